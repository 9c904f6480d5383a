package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockSetTimeAndAccessLogTest {

    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();

    @Before
    public void selectASavedLock() {
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        lock.setLockName("Front door");
        LockInfo.save(app.getDatabase(), lock);
        app.setConnectedAddress("00:11:22:33:44:55");
    }

    /** Opens the screen with the extras LockDetailActivity passes. */
    private <T extends Activity> T openFromLockDetail(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("LOCK", new Bundle())).setup().get();
        assertEquals("Front door", ((TextView) activity.findViewById(R.id.lockNameTV)).getText().toString());
        return activity;
    }

    /** Hands each record to the screen the way BluetoothConnection does. */
    private void lockAnswers(String... records) {
        for (String record : records) {
            Message msg = Message.obtain(null, 2, record.length(), -1, record.getBytes());
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("btMessages").putExtra("LOCAL_MESSAGE", msg));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setTimeAsksForTheMasterCodeAndFinishesWhenTheLockAccepts() {
        LockSetTimeActivity screen = openFromLockDetail(LockSetTimeActivity.class);
        screen.findViewById(R.id.setTimeBT).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.mastercodeDialogET));

        lockAnswers("92;01\r");
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.lockSetTime_timeSet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessLogListsTheRecordsNewestFirst() {
        LockAccessLogActivity screen = openFromLockDetail(LockAccessLogActivity.class);
        lockAnswers("64;anna;1;1;26;01;10;08;30\r", "64;carla;5;2;26;03;05;18;00\r", "64;bruno;2;1;25;12;31;23;59\r", "00;\r");

        RecyclerView list = screen.findViewById(R.id.logsRV);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getChildCount());
        String[] names = {"carla", "anna", "bruno"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.userName)).getText().toString());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.noDataPresentLAY).getVisibility());
    }

    @Test
    public void accessLogShowsNoDataWhenTheLogIsEmpty() {
        LockAccessLogActivity screen = openFromLockDetail(LockAccessLogActivity.class);
        lockAnswers("00;\r");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataPresentLAY).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logsRV).getVisibility());
    }
}
