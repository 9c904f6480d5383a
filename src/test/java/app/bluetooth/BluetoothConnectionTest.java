/*
 * Drives BluetoothConnection against a bonded LockStandIn device and observes it only through the
 * "btMessages" local broadcasts, each carrying a Message under "LOCAL_MESSAGE". listen() records
 * every broadcast into messages. await() polls that list while idling the main looper, because the
 * connection's work finishes on other threads. The tests cover a repeated connect, exchange and
 * stop cycle, a failed attempt, a connect with the adapter off through the DeviceOfAdapter shadow,
 * and a write after reset.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.lock.parser.LockCommands;
import com.zennero.android.dmart.MyAppSubclass;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import lockstub.LockStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    /**
     * The cast requires the test application to be MyAppSubclass; the connection and LockStandIn
     * both take it as their context.
     */
    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen(). It is cleared at the start of each round so await()
     * cannot match a broadcast left over from the previous connection.
     */
    private final List<Message> messages = new ArrayList<>();

    @Test
    public void connectsExchangesRecordsAndConnectsAgainAfterStop() throws Exception {
        // Registering before any connection exists means no early broadcast is missed.
        listen();
        // try-with-resources closes LockStandIn when the test ends, including when an assertion
        // fails.
        try (LockStandIn lock = new LockStandIn(app, "00:11:22:33:44:55", "Front door", "123456")) {
            lock.bond();
            BluetoothConnection connection = new BluetoothConnection(app);

            // Two rounds on the same BluetoothConnection prove that it can connect again after
            // stop().
            for (int round = 0; round < 2; round++) {
                messages.clear();
                connection.connect(lock.getDevice());
                // The state broadcast's arg1 and getState() share one numbering, so 3 here matches
                // the getState() check below.
                await(1, 3); // state connected
                // A what 4 broadcast carries the peer's name in its data bundle. The name must
                // equal the one LockStandIn was created with.
                assertEquals("Front door", await(4, -1).getData().getString("device_name"));
                assertEquals(3, connection.getState());

                connection.write(LockCommands.buildGetInfo().getBytes());
                // The lock's reply arrives as what 2, with obj holding a byte buffer and arg1 the
                // count of valid bytes.
                Message read = await(2, -1);
                // Only the first arg1 bytes are valid, so only that prefix becomes the answer
                // string.
                String answer = new String((byte[]) read.obj, 0, read.arg1);
                // The regex accepts any seven two-digit fields, so the clock values LockStandIn
                // reports don't affect the outcome.
                assertTrue(answer, answer.matches("93;140;001;(\\d\\d;){7}80;2\r"));

                // stop() must drop the state to 0 at once, before the next round connects.
                connection.stop();
                assertEquals(0, connection.getState());
            }
        }
    }

    @Test
    public void aFailedAttemptIsNoLongerConnecting() throws Exception {
        listen();
        try (LockStandIn lock = new LockStandIn(app, "00:11:22:33:44:55", "Front door", "123456")) {
            lock.bond();
            lock.getDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // out of range
            BluetoothConnection connection = new BluetoothConnection(app);
            connection.connect(lock.getDevice());
            // what 5 is the failure broadcast. After it the state must be back at 0 rather than
            // left at a connecting value.
            await(5, -1);
            assertEquals(0, connection.getState());
        }
    }

    /** Bluetooth off: the framework makes no socket, and the attempt ends as a failed one. */
    @Test
    @Config(shadows = DeviceOfAdapter.class)
    public void connectingWithBluetoothOffFails() throws Exception {
        listen();
        // The remote device is fetched before the adapter is switched off, so only socket creation
        // in DeviceOfAdapter sees the disabled state.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new BluetoothConnection(app).connect(device);
        // The failure broadcast's data bundle names its cause under "btConnectionErrors".
        assertEquals("UNABLE_TO_CONNECT_DEVICE", await(5, -1).getData().getString("btConnectionErrors"));
    }

    /** reset() ends the read loop of a live connection; a screen's next write must not crash. */
    @Test
    public void writeAfterResetOfALiveConnection() throws Exception {
        listen();
        try (LockStandIn lock = new LockStandIn(app, "00:11:22:33:44:55", "Front door", "123456")) {
            lock.bond();
            BluetoothConnection connection = new BluetoothConnection(app);
            connection.connect(lock.getDevice());
            // Waiting for what 4 makes sure the connection is live before reset() is called.
            await(4, -1);
            connection.reset();
            // This write must return without throwing, and the state is then expected at 0.
            connection.write(LockCommands.buildGetInfo().getBytes());
            assertEquals(0, connection.getState());
        }
    }

    /** As the framework does: with the adapter off, createRfcommSocketToServiceRecord throws. */
    @Implements(BluetoothDevice.class)
    public static class DeviceOfAdapter extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The adapter is checked at call time, so when a test leaves it enabled the shadow
            // falls through to the normal socket.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is not enabled");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Each call registers a new receiver; each test calls it once, at its start.
     */
    private void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Message.obtain(Message) copies the broadcast message into a new Message held in
                // messages.
                messages.add(Message.obtain((Message) intent.getParcelableExtra("LOCAL_MESSAGE")));
            }
        }, new IntentFilter("btMessages"));
    }

    /** The first broadcast with this what (and arg1, unless -1), idling the main looper while the threads work. */
    private Message await(int what, int arg1) throws InterruptedException {
        // 250 tries with 20 ms sleeps give each await about five seconds before the
        // AssertionError.
        for (int i = 0; i < 250; i++) {
            // Idling runs posted main-looper work, such as broadcast delivery, so messages can
            // grow between checks.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                // Matches are searched in arrival order and the earliest wins. An arg1 of -1
                // accepts any arg1.
                if (m.what == what && (arg1 == -1 || m.arg1 == arg1)) return m;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast what=" + what + " arg1=" + arg1);
    }
}
