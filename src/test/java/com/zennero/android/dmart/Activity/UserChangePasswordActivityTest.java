package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import app.model.UserRecord;

@RunWith(RobolectricTestRunner.class)
public class UserChangePasswordActivityTest {

    static final String MAC = "00:11:22:33:44:55";
    final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
    final StringBuilder sent = new StringBuilder();
    UserChangePasswordActivity activity;

    @Before
    public void openScreen() {
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress(MAC);
        lock.setLockName("Front door");
        LockInfo.save(app.getDatabase(), lock);
        UserRecord user = new UserRecord();
        user.setUserId(2);
        user.setUserName("mario");
        user.setLockAddress(MAC);
        app.setUsers(new HashMap<>());
        app.getUsers().put(2, user);
        app.setSelectedUserId(2);
        app.setConnectedAddress(MAC);
        app.setMasterCode("123456");
        app.setLastAccessTime(System.currentTimeMillis());
        app.setBoundMacAddress(MAC);
        // the lock's link: connected, records what the screen writes
        app.setActiveConnection(new BluetoothConnection(app) {
            @Override public void connect(BluetoothDevice device) { }
            @Override public synchronized int getState() { return 3; }
            @Override public void write(byte[] out) { sent.append(new String(out)); }
        });
        activity = Robolectric.buildActivity(UserChangePasswordActivity.class, new Intent()).setup().get();
    }

    private void save(String password, String repeat) {
        ((EditText) activity.findViewById(R.id.passwordET)).setText(password);
        ((EditText) activity.findViewById(R.id.passwordRepeatET)).setText(repeat);
        activity.findViewById(R.id.saveBT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fromLock(int what, int arg1, String record) {
        Message msg = Message.obtain(null, what, arg1, -1, record == null ? null : record.getBytes());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("btMessages").putExtra("LOCAL_MESSAGE", msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void refusesMismatchAndNonCompliantPasswords() {
        save("abc123", "abc124");
        assertEquals(app.getString(R.string.userAdd_passwordMismatch), ShadowToast.getTextOfLatestToast());
        save("abcdef", "abcdef");
        assertEquals(app.getString(R.string.userAdd_passwordNotCompliant), ShadowToast.getTextOfLatestToast());
        assertEquals("", sent.toString());
    }

    @Test
    public void sendsTheNewPasswordAndFinishesWhenTheLockAccepts() {
        save("abc123", "abc123");
        fromLock(1, 3, null);
        assertEquals("03;123456;mario;abc123\r", sent.toString());
        assertFalse(activity.isFinishing());
        fromLock(2, 6, "03;01\r");
        assertTrue(activity.isFinishing());
    }
}
