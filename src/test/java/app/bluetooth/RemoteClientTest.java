/*
 * Drives RemoteClient.checkLogin against a connection whose connect() does nothing. The lock's
 * replies are faked by feed() and answer(), which send "btMessages" broadcasts shaped like
 * BluetoothConnection's and then idle the main looper for 200 ms. Results are read from the
 * "checkLoginSent" map broadcast on "localMessages". The test shows each request gets exactly one
 * result, so a later reply does not reach an earlier request's receiver.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zennero.android.dmart.MyAppSubclass;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {

    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();

    /** Feeds a broadcast the way BluetoothConnection sends it. */
    public static void feed(Context context, int what, int arg1, Object obj) {
        // The target is null and arg2 is fixed at -1; receivers read only what, arg1 and obj.
        Message msg = Message.obtain(null, what, arg1, -1, obj);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("btMessages").putExtra("LOCAL_MESSAGE", msg));
        // Idling 200 ms of main-looper time delivers the broadcast, and any work it posts within
        // that time, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static void answer(Context context, String reply) {
        // what 2 is the read broadcast and arg1 its byte count. reply.length() equals the byte
        // count only for single-byte characters, as in these ASCII replies.
        feed(context, 2, reply.length(), reply.getBytes());
    }

    @Test
    public void eachCheckIsAnsweredOnceWithTheLocksCode() {
        // The active connection is replaced by one whose connect() does nothing, so only the fed
        // answers drive checkLogin.
        app.setActiveConnection(new BluetoothConnection(app) {
            @Override public synchronized void connect(BluetoothDevice device) { }
        });
        final List<HashMap> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Each "checkLoginSent" extra is a HashMap read below for "result" and
                // "resultCode".
                results.add((HashMap) intent.getSerializableExtra("checkLoginSent"));
            }
        }, new IntentFilter("localMessages"));

        RemoteClient.checkLogin(app, "anna", "secret1", "00:11:22:33:44:55");
        // A reply led by 04 answers the check. The error form below repeats 04 after "ER" and ends
        // with the code 16.
        answer(app, "04;01\r");
        RemoteClient.checkLogin(app, "anna", "wrong1", "00:11:22:33:44:55");
        answer(app, "ER;04;16\r");
        // the first request's receiver is gone: one answer each
        assertEquals(2, results.size());
        assertEquals(false, results.get(1).get("result"));
        // The error reply's last field comes back as the integer resultCode.
        assertEquals(16, results.get(1).get("resultCode"));
    }
}
