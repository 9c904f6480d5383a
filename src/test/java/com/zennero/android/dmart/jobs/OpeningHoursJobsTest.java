package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennero.android.dmart.Activity.CheckRemoteLoginActivity;
import com.zennero.android.dmart.Activity.UserDetailActivity;
import com.zennero.android.dmart.Activity.UserIntervalAddActivity;
import com.zennero.android.dmart.Activity.UserManageActivity;
import com.zennero.android.dmart.Activity.UserOpeningDaysActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import lockstub.LockStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening hours of a user: pages 0 Monday .. 6 Sunday, the lock's masks Sunday first. */
public class OpeningHoursJobsTest extends LockFlow {
    /**
     * Every half-hour slot of a day set; the expected weeks use it for days the tests leave
     * untouched.
     */
    static final long ALL = LockStandIn.ALL_HOURS;
    // Tuesday 08:00-10:00 (bits 31..28) and 14:00-15:00 (bits 19..18); Sunday none; other days all day
    static final long TUESDAY = (0xFL << 28) | (0x3L << 18);

    /** The user's opening days, reached as a user does: lock's user list, the user, opening-hours button. */
    private UserOpeningDaysActivity openDays() {
        saveLock(null, null);
        // Tuesday is mask index 2 because masks start at Sunday. Slot n, counted in half hours
        // from midnight, is bit 47 - n: for example, 08:00 is slot 16, which is bit 31.
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE).hours[2] = TUESDAY;
        // Index 0 is Sunday, so Sunday gets no hours.
        lock.user("anna").hours[0] = 0;
        // Marks MAC as the connected lock directly, skipping discovery.
        app.setConnectedAddress(MAC);
        // Started with an empty LOCK bundle; the screen then asks for the master code entered on
        // the next line.
        UserManageActivity manage = Robolectric.buildActivity(UserManageActivity.class,
                new Intent().putExtra("LOCK", new Bundle())).setup().get();
        enterMasterCode(MASTER_CODE);
        RecyclerView users = manage.findViewById(R.id.usersRV);
        waitUntil("users listed", () -> users.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = users.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("anna")) row.findViewById(R.id.mainRowLAY).performClick();
        }
        UserDetailActivity detail = open(manage, UserDetailActivity.class);
        click(detail, R.id.modifyIntervalBT);
        return open(detail, UserOpeningDaysActivity.class);
    }

    /** Shows the day's tab and returns its page. */
    private View page(UserOpeningDaysActivity days, int day) {
        ((TabLayout) days.findViewById(R.id.sliding_tabs)).getTabAt(day).select();
        // Idles so the selected page's fragment is created before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : days.getSupportFragmentManager().getFragments()) {
            // Matches pages by their DAY argument rather than by position in the fragment list.
            if (page.getArguments().getInt("DAY") == day) return page.getView();
        }
        throw new AssertionError("no page " + day);
    }

    /**
     * Builds each row through the adapter instead of reading the ListView's children, so rows
     * count even before the list is laid out.
     */
    private List<String> intervals(View page) {
        ListView list = page.findViewById(R.id.intervalsLV);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.intervalTV)).getText().toString());
        }
        return shown;
    }

    /** Sets from and to (in half hours) on the add screen and presses add. */
    private void addInterval(UserIntervalAddActivity add, int from, int to) {
        ((SeekBar) add.findViewById(R.id.startSB)).setProgress(from);
        ((SeekBar) add.findViewById(R.id.endSB)).setProgress(to);
        // For example, progress values of 24 and 26 give 12:00 to 13:00, and 18 gives 09:00.
        click(add, R.id.addBT);
    }

    @Test
    public void sevenDayTabsListTheUsersIntervals() {
        UserOpeningDaysActivity days = openDays();
        TabLayout tabs = days.findViewById(R.id.sliding_tabs);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Monday", tabs.getTabAt(0).getText().toString());
        assertEquals("Sunday", tabs.getTabAt(6).getText().toString());
        // Page 0 is Monday, mask index 1, which is ALL and shows as a single full-day interval.
        assertEquals(Arrays.asList("00:00 - 24:00"), intervals(page(days, 0)));
        assertEquals(Arrays.asList("08:00 - 10:00", "14:00 - 15:00"), intervals(page(days, 1)));
        // Page 6 is Sunday, mask 0, so its list is empty.
        assertEquals(Arrays.asList(), intervals(page(days, 6)));
    }

    @Test
    public void addRefusesBadIntervalsAndSendsTheWeek() {
        UserOpeningDaysActivity days = openDays();
        page(days, 1).findViewById(R.id.addBT).performClick();
        UserIntervalAddActivity add = open(days, UserIntervalAddActivity.class);
        // The checks fire in order: equal ends, then an end before the start, then an overlap. 18
        // to 22 is 09:00-11:00, which overlaps 08:00-10:00.
        addInterval(add, 20, 20);
        assertEquals(string(R.string.userIntervalAdd_startEndAreEquals), ShadowToast.getTextOfLatestToast());
        addInterval(add, 20, 18);
        assertEquals(string(R.string.userIntervalAdd_toInLessThanFrom), ShadowToast.getTextOfLatestToast());
        addInterval(add, 18, 22);
        assertEquals(string(R.string.userIntervalAdd_intervalOverlaps), ShadowToast.getTextOfLatestToast());

        addInterval(add, 24, 26); // 12:00-13:00
        waitUntil("week sent and screen closed", add::isFinishing);
        // 12:00-13:00 is slots 24 and 25, which are bits 23 and 22, so Tuesday gains 0x3 << 22
        // while the other six masks stay the same.
        assertArrayEquals(new long[] {0, ALL, TUESDAY | (0x3L << 22), ALL, ALL, ALL, ALL}, lock.user("anna").hours);
        back(add, days);
        // The list is kept in time order, so the new interval sits between the two old ones.
        assertEquals(Arrays.asList("08:00 - 10:00", "12:00 - 13:00", "14:00 - 15:00"), intervals(page(days, 1)));
    }

    @Test
    public void deleteSendsTheWeekAndStaysOnTheDay() {
        UserOpeningDaysActivity days = openDays();
        View tuesday = page(days, 1);
        ListView list = tuesday.findViewById(R.id.intervalsLV);
        synchronized (lock) { // the lock has not answered yet: the screen waits for it
            // Row 0 is 08:00-10:00, the first Tuesday interval.
            list.getAdapter().getView(0, null, list).findViewById(R.id.deleteBT).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        waitUntil("week sent", () -> lock.user("anna").hours[2] != TUESDAY && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(new long[] {0, ALL, 0x3L << 18, ALL, ALL, ALL, ALL}, lock.user("anna").hours);
        // After the week is sent, the pager stays on Tuesday instead of returning to Monday.
        assertEquals(1, ((ViewPager) days.findViewById(R.id.viewpager)).getCurrentItem());
        // The page view fetched before the delete is updated in place.
        assertEquals(Arrays.asList("14:00 - 15:00"), intervals(tuesday));
    }

    @Test
    public void anAddTheLockRefusesLeavesTheDayAsItWas() {
        UserOpeningDaysActivity days = openDays();
        page(days, 1).findViewById(R.id.addBT).performClick();
        UserIntervalAddActivity add = open(days, UserIntervalAddActivity.class);
        // The add goes out with the old master code, so the lock refuses it with error 10.
        lock.masterCode = "654321"; // changed from another phone
        addInterval(add, 24, 26);
        waitForToast(string(R.string.error_10_masterCodeNotCorrect));
        back(add, days);
        // The refused interval is not kept on the page.
        assertEquals(Arrays.asList("08:00 - 10:00", "14:00 - 15:00"), intervals(page(days, 1)));
    }

    @Test
    public void theLockLetsTheUserInOnlyWithinTheHours() {
        UserOpeningDaysActivity days = openDays();
        page(days, 6).findViewById(R.id.addBT).performClick();
        UserIntervalAddActivity add = open(days, UserIntervalAddActivity.class);
        // Slots 16 and 17 set bits 31 and 30 of mask 0.
        addInterval(add, 16, 18); // Sunday 08:00-09:00
        waitUntil("week sent", add::isFinishing);
        back(add, days);

        // The lock checks the login against its own clock, so the clock set below decides the
        // answer.
        CheckRemoteLoginActivity check = Robolectric.buildActivity(CheckRemoteLoginActivity.class,
                new Intent().putExtra("LOCK", new Bundle())).setup().get();
        setText(check, R.id.nameET, "anna");
        setText(check, R.id.passwordET, "secret1");
        lock.setClock(new GregorianCalendar(2026, Calendar.JANUARY, 4, 9, 0)); // a Sunday, just after the interval
        click(check, R.id.sendCredentialsBT);
        // 09:00 is the interval's end and lies outside it, which gives error 11.
        waitForToast(string(R.string.error_11_userHasNotThisHourEnabled));
        // 08:30 falls in slot 17, inside the interval, so the login is accepted.
        lock.setClock(new GregorianCalendar(2026, Calendar.JANUARY, 4, 8, 30));
        click(check, R.id.sendCredentialsBT);
        waitUntil("login accepted", () -> check.findViewById(R.id.resultOkLAY).getVisibility() == View.VISIBLE);
    }
}
