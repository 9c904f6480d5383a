package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import app.model.LockKey;

@RunWith(RobolectricTestRunner.class)
public class LockDeleteActivityTest {

    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();

    @Test
    public void deletesTheLockAndItsKeyAndGoesBackToMain() {
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        lock.setLockName("Front door");
        LockInfo.save(app.getDatabase(), lock);
        LockKey key = new LockKey();
        key.setMacAddress("00:11:22:33:44:55");
        LockKey.save(app.getDatabase(), key);
        Bundle b = new Bundle();
        b.putString("MAC_ADDRESS", "00:11:22:33:44:55");

        LockDeleteActivity activity = Robolectric.buildActivity(LockDeleteActivity.class,
                new Intent().putExtra("LOCK", b)).setup().get();
        assertEquals("Front door", ((TextView) activity.findViewById(R.id.lockNameTV)).getText().toString());
        activity.findViewById(R.id.deleteBT).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(LockInfo.findByAddress(app.getDatabase(), "00:11:22:33:44:55"));
        assertNull(LockKey.findByMac(app.getDatabase(), "00:11:22:33:44:55"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
