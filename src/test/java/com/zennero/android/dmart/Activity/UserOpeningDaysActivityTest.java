package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;
import app.model.UserRecord;

@RunWith(RobolectricTestRunner.class)
public class UserOpeningDaysActivityTest {

    static final String MAC = "00:11:22:33:44:55";
    // Tuesday: 08:00-10:00 (bits 31..28) and 14:00-15:00 (bits 19..18)
    static final long TUESDAY = (0xFL << 28) | (0x3L << 18);

    @Test
    public void sevenDayPagesListAddAndDeleteIntervals() {
        MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress(MAC);
        LockInfo.save(app.getDatabase(), lock);
        UserRecord user = new UserRecord();
        user.setUserId(2);
        user.setUserName("mario");
        user.setLockAddress(MAC);
        user.setTuesdayHours(TUESDAY);
        app.setUsers(new HashMap<>());
        app.getUsers().put(2, user);
        app.setSelectedUserId(2);
        app.setActiveConnection(new BluetoothConnection(app) {
            @Override public void connect(BluetoothDevice device) { }
        });
        UserOpeningDaysActivity activity = Robolectric.buildActivity(UserOpeningDaysActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Monday", tabs.getTabAt(0).getText().toString());
        assertEquals("Sunday", tabs.getTabAt(6).getText().toString());

        View tuesday = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("DAY") == 1) tuesday = page.getView();
        }
        ListView list = tuesday.findViewById(R.id.intervalsLV);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("08:00 - 10:00", ((TextView) first.findViewById(R.id.intervalTV)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("14:00 - 15:00", ((TextView) second.findViewById(R.id.intervalTV)).getText().toString());

        tuesday.findViewById(R.id.addBT).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserIntervalAddActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getBundleExtra("WEEK").getInt("DAY"));

        // delete 08:00-10:00: the mask keeps 14:00-15:00 and the screen goes to page MPAGE = 1
        first.findViewById(R.id.deleteBT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x3L << 18, user.getTuesdayHours());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
