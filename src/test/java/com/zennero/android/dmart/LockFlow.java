package com.zennero.android.dmart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import app.model.LockKey;
import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.Activity.SplashActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import lockstub.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * End-to-end tests run the app as a user would, under Robolectric, with the stand-in lock
 * (lockstub.LockStandIn) nearby and bonded, Bluetooth on and its permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockFlow {
    /**
     * The tests and the LockStandIn share these, so the app finds the lock under MAC and accepts
     * MASTER_CODE.
     */
    protected static final String MAC = "00:80:E1:26:12:34", NAME = "Front door", MASTER_CODE = "123456";

    protected MyAppSubclass app;
    protected LockStandIn lock;

    @Before
    public void lockNearby() {
        // The cast holds only while the manifest names MyAppSubclass as the application class.
        app = (MyAppSubclass) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        lock = new LockStandIn(app, MAC, NAME, MASTER_CODE);
        // Bonded from the start; unbond() undoes it for tests of an unpaired lock.
        lock.bond();
    }

    /** The lock as if added earlier, with the key of the given user when login is not null. */
    protected LockInfo saveLock(String login, String password) {
        // Opening the helper's database once lets it set up the file before the rows below are
        // saved.
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo info = new LockInfo();
        info.setMacAddress(MAC);
        info.setLockName(NAME);
        LockInfo.save(app.getDatabase(), info);
        if (login != null) {
            LockKey key = new LockKey();
            key.setMacAddress(MAC);
            key.setLogin(login);
            key.setPassword(password);
            LockKey.save(app.getDatabase(), key);
        }
        // Read back rather than returning info, so the caller gets the row as stored.
        return LockInfo.findByAddress(app.getDatabase(), MAC);
    }

    /** From the launcher: the splash, its 3 seconds, then the main screen. */
    protected MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return open(splash, MainActivity.class);
    }

    /** Opens the screen `from` started last, over `from`, which pauses and stops as on a device. */
    protected <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // The intent names its target by class name, so names are compared.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + expected.getName());
        }
        // The screen below pauses and stops before the next one is created, so its onPause and
        // onStop work has run first.
        controller(from).pause().stop();
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The user leaves `top` (done or back arrow) for `under`: top closes, under restarts and resumes as on a device. */
    protected void back(Activity top, Activity under) {
        controller(top).pause().stop().destroy();
        controller(under).restart().resume();
        // Runs what the closing and resuming screens posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lifecycle of a screen, for the steps open() and back() do not take. */
    protected static ActivityController<?> controller(Activity screen) {
        // Robolectric's activity shadow keeps its controller in a private field; reading it fails
        // at run time if that field is renamed.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    /** Lets the app and the lock work (main looper and the connection's threads) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is on the wall clock because the connection's threads run in real time.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            // Each turn also advances the looper's clock by 100 ms; with at least 50 ms of sleep
            // per turn, 20 s allow at most about 400 turns, i.e. up to 40 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met in the last turn still passes.
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                // Gives the connection's and the lock's threads real time between turns.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(String text) {
        // Only the latest toast counts; a toast with the same text left from an earlier step
        // passes at once unless ShadowToast was reset.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the missing view's resource name instead of a NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses a button of the newest dialog (AlertDialog.BUTTON_POSITIVE / _NEGATIVE). */
    protected void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // Screens may show AndroidX or platform dialogs; getButton has no common type to call it
        // on.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the master code in the master-code dialog and confirms it. */
    protected void enterMasterCode(String code) {
        // The newest dialog, so the master-code dialog must be the one shown last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mastercodeDialogET)).setText(code);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The lock is not paired with the phone (a new lock, or its pairing was removed). */
    protected void unbond() {
        // Both the device's bond state and the adapter's bonded set are cleared, so the app sees
        // no pairing whichever it asks.
        shadowOf(lock.getDevice()).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
    }

    /** The lock is out of range: the app's next connection fails (a closed socket refuses connect()); before the app's first connection only. */
    protected void outOfRange() throws IOException {
        lock.getDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
    }

    /** Bluetooth was off: the user turns it on in the prompt the screen started, and is back on the screen. */
    protected void enableBluetoothAtPrompt(Activity screen) {
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The screen pauses while the prompt is in front and resumes after the result, so the
        // result arrives between onPause and onResume.
        controller(screen).pause();
        // Bluetooth is on before the result arrives, so the screen finds it on while handling
        // RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, null);
        controller(screen).resume();
    }

    /**
     * Ends what a test leaves running, so that none of it reaches the next test: the lock, the app's connect
     * threads (they still send "connected" and the device name) and LocalBroadcastManager's one static
     * instance with the receivers of the screens left open.
     */
    @After
    public void settle() throws InterruptedException {
        // Closed first, so the threads waited for below can end.
        lock.close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each such thread is waited for at most 5 s; one still running after that is left as
            // it is.
            if (thread.getName().equals("LockStandIn") || thread.getClass().getName().endsWith("$ConnectThread")) thread.join(5000);
        }
        Thread.sleep(100); // the lock's last answer read
        // The next test then gets a new LocalBroadcastManager without this test's receivers; the
        // field name is the library's private one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
