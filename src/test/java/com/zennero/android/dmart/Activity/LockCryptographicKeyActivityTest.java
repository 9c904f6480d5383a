package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.RemoteClientTest;
import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockCryptographicKeyActivityTest {

    @Test
    public void sendsANewKeyWithCode72AndShowsItWhenTheLockAccepts() {
        MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        lock.setLockName("Front door");
        LockInfo.save(app.getDatabase(), lock);
        app.setConnectedAddress("00:11:22:33:44:55");
        final StringBuilder written = new StringBuilder();
        app.setActiveConnection(new BluetoothConnection(app) {
            @Override public synchronized void connect(BluetoothDevice device) { }
            @Override public synchronized int getState() { return 3; }
            @Override public void write(byte[] out) { written.append(new String(out)); }
        });

        Intent start = new Intent(app, LockCryptographicKeyActivity.class).putExtra("LOCK", new Bundle());
        LockCryptographicKeyActivity activity = Robolectric.buildActivity(LockCryptographicKeyActivity.class, start).setup().get();
        activity.findViewById(R.id.createKeyBT).performClick();
        RemoteClientTest.feed(app, 1, 3, null);
        assertTrue(written.toString().matches("72;[0-9A-F]{48}\r"));
        TextView keyView = activity.findViewById(R.id.keyTV);
        assertEquals("", keyView.getText().toString());

        RemoteClientTest.answer(app, "72;01\r");
        assertEquals(written.substring(3, 51), keyView.getText().toString());
    }
}
