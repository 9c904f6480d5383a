/*
 * Robolectric tests of one lock's user screens: the list, adding a user, user detail, access
 * methods, keypad PIN, remote-control wait, password change and access log. Each test seeds the
 * LockStandIn held in `lock` with users, flags and log entries, opens UserManageActivity through
 * openManage, and drives the views with clicks, typed text and dialog presses. Because the lock
 * answers on its own thread, tests wait until the lock's fields and the views agree before
 * asserting. The `manage` field holds the list screen that openManage opens, and userRow and
 * openUser read it, so openManage must run first.
 */
package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.RemoteClient;
import app.model.UserRecord;
import com.zennero.android.dmart.Activity.UserAccessLogActivity;
import com.zennero.android.dmart.Activity.UserAddActivity;
import com.zennero.android.dmart.Activity.UserAddKeypadActivity;
import com.zennero.android.dmart.Activity.UserChangeAccessMethodActivity;
import com.zennero.android.dmart.Activity.UserChangePasswordActivity;
import com.zennero.android.dmart.Activity.UserDetailActivity;
import com.zennero.android.dmart.Activity.UserManageActivity;
import com.zennero.android.dmart.Activity.UserWaitForRemoteActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

import lockstub.LockStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The users of a lock, from lock detail's "manage keys" (UserManageActivity), with the stand-in lock. */
public class UserJobsTest extends LockFlow {

    /**
     * Short names for LockStandIn's flag bits, combined with | just as the lock's flags are; for
     * example SMARTPHONE | KEYPAD is 0x02 | 0x08 = 0x0A.
     */
    private static final int SMARTPHONE = LockStandIn.SMARTPHONE, TRANSPONDER = LockStandIn.TRANSPONDER, KEYPAD = LockStandIn.KEYPAD;

    /**
     * Set by openManage; userRow, openUser and the later back and finished calls use it as the
     * list screen.
     */
    private UserManageActivity manage;

    /** "Manage keys" of the lock saved and selected as the lock list does; the master code is asked once. */
    private UserManageActivity openManage() {
        saveLock(null, null);
        app.setConnectedAddress(MAC);
        app.setConnectedDeviceName(NAME);
        // The "LOCK" extra is an empty Bundle; setup() takes the screen through create, start and
        // resume.
        manage = Robolectric.buildActivity(UserManageActivity.class, new Intent().putExtra("LOCK", new Bundle())).setup().get();
        enterMasterCode(MASTER_CODE);
        // Row 0 always exists once the list is read, because LockStandIn keeps its own user
        // "serratura" first even when no other users were added.
        waitUntil("the users listed", () -> row(manage, R.id.usersRV, 0) != null);
        return manage;
    }

    /** The row shown at index, or null while the list is hidden. */
    private View row(Activity screen, int list, int index) {
        RecyclerView rows = screen.findViewById(list);
        // getChildAt returns null past the last laid-out child, so a null here marks the end of
        // the rows; a hidden list counts as having no rows at all.
        return rows.getVisibility() == View.VISIBLE ? rows.getChildAt(index) : null;
    }

    /** The user list's row showing the name, or null. */
    private View userRow(String name) {
        // Stops at the first index where row returns null; each row is fetched again inside the
        // loop rather than kept from the test.
        for (int i = 0; row(manage, R.id.usersRV, i) != null; i++) {
            View row = row(manage, R.id.usersRV, i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private int shown(Activity screen, int list) {
        // Counts the adapter's items, not the laid-out children, so it also counts rows that are
        // not on screen.
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private static String minutes(Calendar time) {
        // Minute precision, the way the rows print times, so a Calendar taken from lock.clock()
        // can be compared with the shown text even though its seconds differ.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(time.getTime());
    }

    /** {@code screen} finishes by itself: the screen under it comes back. */
    private void finished(Activity screen, Activity under) {
        // Waits for the screen to finish on its own before returning to the screen under it.
        waitUntil("finished", screen::isFinishing);
        back(screen, under);
    }

    /** From the list, the detail of a user. */
    private UserDetailActivity openUser(String name) {
        waitUntil(name + " listed", () -> userRow(name) != null);
        userRow(name).performClick();
        // The click on the row started UserDetailActivity from the list screen; open takes that
        // started activity.
        return open(manage, UserDetailActivity.class);
    }

    /** Types the values into the fields and saves. */
    private void save(Activity screen, int[] fields, Object... values) {
        // The values are Objects so that refuses can pass rows with a message id on the end; only
        // the first fields.length entries are cast to String and typed.
        for (int i = 0; i < fields.length; i++) setText(screen, fields[i], (String) values[i]);
        click(screen, R.id.saveBT);
    }

    /** Each case (the fields' values, then the message) is refused with its message. */
    private void refuses(Activity screen, int[] fields, Object[][] cases) {
        // Each row holds fields.length strings and then a string resource id; with three fields,
        // {"", "abc123", "abc123", R.string.keyAdd_loginEmpty} types the three strings and expects
        // index 3 as the toast.
        for (Object[] values : cases) {
            save(screen, fields, values);
            // Only the latest toast is read, so each refused save must show its own toast.
            assertEquals(string((Integer) values[fields.length]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void listShowsUsersWithLastAccessAndDisabledOnesOrNoData() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE);
        // A lastResult of 1 means ok, so anna's row should show her time and the ok icon; bruno
        // has no lastAccess and is disabled.
        anna.lastAccess = lock.clock();
        anna.lastResult = 1;
        lock.addUser("bruno", "secret2", SMARTPHONE | LockStandIn.DISABLED);
        UserManageActivity screen = openManage();
        // Three rows: "serratura", anna and bruno.
        waitUntil("three rows", () -> row(screen, R.id.usersRV, 2) != null);
        // The lock's own user appears under the localized label, not under "serratura".
        assertNotNull(userRow(string(R.string.lockAccessLog_lockUserLocalized)));
        assertEquals(string(R.string.userMan_lastAccess) + " " + minutes(anna.lastAccess), text(userRow("anna"), R.id.lastAccessTime));
        ImageView result = userRow("anna").findViewById(R.id.accessResponseIV);
        assertEquals(R.mipmap.log_access_ok, shadowOf(result.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, userRow("anna").findViewById(R.id.userDisabledIV).getVisibility());
        // A null lastAccess goes out as zeros in the 02 record, which the row shows as having no
        // access log.
        assertEquals(string(R.string.userMan_noAccessLog), text(userRow("bruno"), R.id.lastAccessTime));
        assertEquals(View.VISIBLE, userRow("bruno").findViewById(R.id.userDisabledIV).getVisibility());

        // This also removes "serratura", so the 02 reply carries only its "00;" terminator; the
        // test depends on resume reading the users again.
        lock.users.clear();
        controller(manage).pause().resume();
        waitUntil("no data", () -> screen.findViewById(R.id.noDataPresentLAY).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.usersRV).getVisibility());
    }

    @Test
    public void disableAllThenEnableAll() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE);
        LockStandIn.User bruno = lock.addUser("bruno", "secret2", SMARTPHONE);
        UserManageActivity screen = openManage();
        // First pass disables every user, second enables them again; commands 37 and 13 change
        // DISABLED on every user except the first.
        for (boolean disable : new boolean[] {true, false}) {
            click(screen, disable ? R.id.disableAllUserBT : R.id.enableAllUserBT);
            pressDialog(DialogInterface.BUTTON_POSITIVE);
            // A separate value for each pass, captured by the lambda below; it holds the disabled
            // icon's expected visibility.
            int marked = disable ? View.VISIBLE : View.GONE;
            waitUntil("rows marked", () -> userRow("anna") != null && userRow("bruno") != null
                    && userRow("anna").findViewById(R.id.userDisabledIV).getVisibility() == marked
                    && userRow("bruno").findViewById(R.id.userDisabledIV).getVisibility() == marked);
            assertEquals(disable, (anna.flags & LockStandIn.DISABLED) != 0);
            assertEquals(disable, (bruno.flags & LockStandIn.DISABLED) != 0);
        }
    }

    @Test
    public void addUserRefusesBadNamesAndPasswordsThenAddsWithSmartphone() {
        openManage();
        click(manage, R.id.addUserFAB);
        UserAddActivity add = open(manage, UserAddActivity.class);
        int[] fields = {R.id.nameET, R.id.passwordET, R.id.passwordRepeatET};
        // Five refused saves: empty name, the reserved name "serratura", an 11-character name, a
        // repeat that differs, and a password of letters only.
        refuses(add, fields, new Object[][] {{"", "abc123", "abc123", R.string.keyAdd_loginEmpty},
                {"serratura", "abc123", "abc123", R.string.keyAdd_loginSerraturaReserved},
                {"abcdefghijk", "abc123", "abc123", R.string.keyAdd_logingTooLong},
                {"carla", "abc123", "abc124", R.string.userAdd_passwordMismatch},
                {"carla", "abcdef", "abcdef", R.string.userAdd_passwordNotCompliant}});
        // No refused save reached the lock; only its own user is there.
        assertEquals(1, lock.users.size());

        save(add, fields, "carla", "abc123", "abc123");
        finished(add, manage);
        assertEquals("abc123", lock.user("carla").password);
        // Command 22 creates a user with flags 0, so SMARTPHONE here shows that the app also sent
        // 33 after adding.
        assertEquals(SMARTPHONE, lock.user("carla").flags);
        waitUntil("carla listed", () -> userRow("carla") != null);
    }

    @Test
    public void userDetailDisablesEnablesShowsCredentialsAndDeletes() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE | KEYPAD);
        anna.pin = "4711";
        openManage();
        UserDetailActivity detail = openUser("anna");
        // First pass disables anna, second enables her again.
        for (boolean enable : new boolean[] {false, true}) {
            click(detail, R.id.userEnabledCK);
            pressDialog(DialogInterface.BUTTON_POSITIVE);
            String label = string(enable ? R.string.userDet_userEnabled : R.string.userDet_userDisabled);
            // The label changes only after the lock answers, so the wait checks both the lock's
            // flag and the shown text.
            waitUntil("the lock answered", () -> enable == ((anna.flags & LockStandIn.DISABLED) == 0)
                    && label.equals(text(detail.getWindow().getDecorView(), R.id.enableUserTV)));
            assertEquals(enable, checked(detail, R.id.userEnabledCK));
            // The app's cached UserRecord must carry the same flags as the lock, so the app read
            // the user again after the change.
            assertEquals(anna.flags, app.getUsers().get(anna.id).getAccessFlags());
        }

        click(detail, R.id.showCredentialsBT);
        // The credentials come from the lock's 08 reply, which is name;password;pin.
        waitUntil("credentials shown", () -> ShadowDialog.getLatestDialog().findViewById(R.id.passwordTV) != null);
        View credentials = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("secret1", text(credentials, R.id.passwordTV));
        assertEquals("4711", text(credentials, R.id.keypadPinTV));

        click(detail, R.id.userDeleteBT);
        // Command 05 removes any user except the lock's first one.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        finished(detail, manage);
        assertNull(lock.user("anna"));
        // Only "serratura" is left, so exactly one item should be shown.
        waitUntil("only the lock's user listed", () -> row(manage, R.id.usersRV, 0) != null && shown(manage, R.id.usersRV) == 1);
    }

    @Test
    public void accessMethodsAddAndRemoveKeypadWithPinRulesAndRemoteControl() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE | KEYPAD);
        lock.splitRecords = true; // each user record reaches the app in two reads
        openManage();
        UserDetailActivity detail = openUser("anna");
        click(detail, R.id.modifyAccessMethodBT);
        UserChangeAccessMethodActivity methods = open(detail, UserChangeAccessMethodActivity.class);
        // Each step pairs a box with the flags expected after clicking it. Starting from 0x0A:
        // transponder on gives 0x0E, smartphone off gives 0x0C, smartphone on gives 0x0E,
        // transponder off gives 0x0A, and keypad off gives 0x02.
        int[][] steps = {{R.id.transponderCK, SMARTPHONE | KEYPAD | TRANSPONDER}, {R.id.smartphoneCK, KEYPAD | TRANSPONDER},
                {R.id.smartphoneCK, SMARTPHONE | KEYPAD | TRANSPONDER}, {R.id.transponderCK, SMARTPHONE | KEYPAD}, {R.id.keypadCK, SMARTPHONE}};
        for (int[] step : steps) {
            // The box must end opposite to its state before the click, once the lock has answered.
            boolean on = !checked(methods, step[0]);
            click(methods, step[0]);
            waitUntil("flags " + step[1], () -> anna.flags == step[1] && checked(methods, step[0]) == on);
        }
        // Command 73 clears KEYPAD and empties the PIN as well.
        assertEquals("", anna.pin);

        // With keypad unticked, ticking it opens the PIN screen instead of changing flags at once.
        click(methods, R.id.keypadCK);
        UserAddKeypadActivity keypad = open(methods, UserAddKeypadActivity.class);
        int[] fields = {R.id.pinET, R.id.pinRepeatET};
        // Refused PINs: empty, three digits, a leading zero, and a repeat that differs.
        refuses(keypad, fields, new Object[][] {{"", "", R.string.userAddKeypad_pinEmpty}, {"123", "123", R.string.userAddKeypad_pinLenghtError},
                {"0123", "0123", R.string.userAddKeypad_pinStartWithZeroError}, {"1234", "1235", R.string.userAddKeypad_pinMismatch}});
        save(keypad, fields, "4321", "4321");
        finished(keypad, methods);
        // Command 24 stores the PIN and sets KEYPAD again.
        assertEquals("4321", anna.pin);
        assertTrue(checked(methods, R.id.keypadCK));

        click(methods, R.id.remoteControlCK);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the started intent in place, so open can still take it.
        waitUntil("listening for a remote", () -> shadowOf(methods).peekNextStartedActivity() != null);
        UserWaitForRemoteActivity waiting = open(methods, UserWaitForRemoteActivity.class);
        // The countdown starts at 59 and drops by one for each second of main-looper time.
        assertEquals("59", text(waiting.getWindow().getDecorView(), R.id.countTV));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58", text(waiting.getWindow().getDecorView(), R.id.countTV));
        // Together with the second already waited, sixty seconds pass, which ends the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        finished(waiting, methods);
        waitUntil("flags read again", () -> checked(methods, R.id.remoteControlCK));
        // Only command 50 sets REMOTE in LockStandIn, so the bit shows the app asked for it, and
        // the app's record was read again afterwards.
        assertEquals(LockStandIn.REMOTE, app.getUsers().get(anna.id).getAccessFlags() & LockStandIn.REMOTE);
    }

    /** The keypad screen for a user who has a keypad already: the lock's answer keeps the other access methods. */
    @Test
    public void keypadAddedAgainKeepsTheOtherAccessMethods() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE | KEYPAD);
        openManage();
        // The list screen is paused and stopped so that the keypad screen, built next, is the one
        // in front.
        controller(manage).pause().stop();
        // The selected user is set directly, as the detail screen would set it.
        app.setSelectedUserId(anna.id);
        UserAddKeypadActivity keypad = Robolectric.buildActivity(UserAddKeypadActivity.class).setup().get();
        save(keypad, new int[] {R.id.pinET, R.id.pinRepeatET}, "4321", "4321");
        waitUntil("the lock answered", keypad::isFinishing);
        // Command 24 ORs KEYPAD into 0x0A, which leaves it 0x0A; the app's record must keep
        // SMARTPHONE as well.
        assertEquals(SMARTPHONE | KEYPAD, app.getUsers().get(anna.id).getAccessFlags());
    }

    /** Another phone deleted the user: the lock refuses each change, and the boxes show what it keeps. */
    @Test
    public void refusedChangesLeaveTheBoxesAsTheLockKeepsThem() {
        lock.addUser("anna", "secret1", SMARTPHONE);
        openManage();
        UserDetailActivity detail = openUser("anna");
        // Removed after the detail opened, so every per-user command now answers ER;code;15.
        lock.users.remove(lock.user("anna"));
        click(detail, R.id.userEnabledCK);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Captured right after the confirmation, so this is the waiting dialog shown while the
        // lock answers.
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitUntil("the lock refused", () -> !waiting.isShowing());
        // The box goes back to enabled, the state the lock still reports.
        assertTrue(checked(detail, R.id.userEnabledCK));
        assertEquals(string(R.string.userDet_userEnabled), text(detail.getWindow().getDecorView(), R.id.enableUserTV));

        click(detail, R.id.modifyAccessMethodBT);
        UserChangeAccessMethodActivity methods = open(detail, UserChangeAccessMethodActivity.class);
        click(methods, R.id.transponderCK);
        Dialog waitingToo = ShadowDialog.getLatestDialog();
        waitUntil("the lock refused", () -> !waitingToo.isShowing());
        // The transponder box stays unticked after the refusal.
        assertFalse(checked(methods, R.id.transponderCK));
    }

    /** Screens opened before any connection, the lock out of range: each wait ends with the message. */
    @Test
    public void outOfRangeEndsTheWaitAndTheBoxShowsTheStatusKept() throws IOException {
        saveLock(null, null);
        app.setConnectedAddress(MAC);
        app.setMasterCode(MASTER_CODE);
        app.setLastAccessTime(System.currentTimeMillis());
        outOfRange();
        // With no extras, the screen still shows the lock's name, which the assertion checks
        // against NAME.
        UserAddActivity add = Robolectric.buildActivity(UserAddActivity.class).setup().get(); // no extras
        assertEquals(NAME, text(add.getWindow().getDecorView(), R.id.lockNameTV));
        save(add, new int[] {R.id.nameET, R.id.passwordET, R.id.passwordRepeatET}, "carla", "abc123", "abc123");
        waitForToast(string(R.string.error_unableToConnect));
        // The waiting dialog is dismissed once the connection fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Destroyed before the detail screen is built, so the two screens never run at the same
        // time.
        controller(add).pause().stop().destroy();

        // No list was read, so the user is built locally, put in the app's users map and selected
        // by its id.
        UserRecord anna = new UserRecord();
        anna.setUserName("anna");
        anna.setLockAddress(MAC);
        app.getUsers().put(anna.getUserId(), anna);
        app.setSelectedUserId(anna.getUserId());
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        // Cleared so that the earlier toast with the same text cannot end the next wait.
        ShadowToast.reset();
        click(detail, R.id.userEnabledCK);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(string(R.string.error_unableToConnect));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The box keeps its enabled state because the change never reached the lock.
        assertTrue(checked(detail, R.id.userEnabledCK));
    }

    @Test
    public void changePasswordRefusesBadOnesThenTheNewOneLogsIn() {
        LockStandIn.User anna = lock.addUser("anna", "secret1", SMARTPHONE);
        openManage();
        UserDetailActivity detail = openUser("anna");
        click(detail, R.id.changePasswordBT);
        UserChangePasswordActivity change = open(detail, UserChangePasswordActivity.class);
        int[] fields = {R.id.passwordET, R.id.passwordRepeatET};
        refuses(change, fields, new Object[][] {{"", "", R.string.keyAdd_passwordEmpty},
                {"abc123", "abc124", R.string.userAdd_passwordMismatch}, {"abcdef", "abcdef", R.string.userAdd_passwordNotCompliant}});
        // None of the refused saves changed the lock's password.
        assertEquals("secret1", anna.password);

        save(change, fields, "newpass1", "newpass1");
        finished(change, detail);
        // A one-element array, because the anonymous receiver cannot assign a local variable from
        // outside it.
        HashMap<?, ?>[] login = new HashMap<?, ?>[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                login[0] = (HashMap<?, ?>) intent.getSerializableExtra("checkLoginSent");
            }
        }, new IntentFilter("localMessages"));
        // Command 04 compares against the password that command 03 stored when the change was
        // saved.
        RemoteClient.checkLogin(app, "anna", "newpass1", MAC);
        waitUntil("login checked", () -> login[0] != null);
        assertEquals(true, login[0].get("result"));
    }

    @Test
    public void accessLogNewestFirstOnceEachDeleteAllAndTheLocksWholeLog() {
        lock.addUser("anna", "secret1", SMARTPHONE);
        // Three clocks from the lock: older is moved back two days, newer one day, and now stays
        // the lock's present time.
        Calendar older = lock.clock(), newer = lock.clock(), now = lock.clock();
        older.add(Calendar.DAY_OF_MONTH, -2);
        newer.add(Calendar.DAY_OF_MONTH, -1);
        lock.log.add(new LockStandIn.Entry("anna", 1, 1, older));
        // Bruno's entry must not appear, because command 81 returns only the entries of the named
        // user.
        lock.log.add(new LockStandIn.Entry("bruno", 1, 2, older));
        lock.log.add(new LockStandIn.Entry("anna", 2, 1, newer));
        openManage();
        UserDetailActivity detail = openUser("anna");
        click(detail, R.id.accessListBT);
        UserAccessLogActivity log = open(detail, UserAccessLogActivity.class);
        waitUntil("two entries", () -> row(log, R.id.logsRV, 1) != null);
        assertEquals(2, shown(log, R.id.logsRV));
        // The older entry sits in row 1, so the newest is shown first.
        assertEquals(minutes(older), text(row(log, R.id.logsRV, 1), R.id.accessTime));

        // opened again after one more opening: each entry once, the newest first
        lock.log.add(new LockStandIn.Entry("anna", 1, 1, now));
        // Pausing and resuming makes the screen read the log again, now with a third anna entry.
        controller(log).pause().resume();
        waitUntil("the new entry first", () -> !ShadowDialog.getLatestDialog().isShowing()
                && minutes(now).equals(text(row(log, R.id.logsRV, 0), R.id.accessTime)));
        // Three rows rather than five: entries read before are not added twice.
        assertEquals(3, shown(log, R.id.logsRV));
        assertEquals(minutes(newer), text(row(log, R.id.logsRV, 1), R.id.accessTime));

        click(log, R.id.deleteAccessLogBT);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        finished(log, detail);
        // Command 25 removed anna's three entries, leaving only bruno's.
        assertEquals(1, lock.log.size());

        back(detail, manage);
        // The lock's own user, under its localized label, shows the whole log (command 64), which
        // now holds just bruno's entry.
        UserDetailActivity lockUser = openUser(string(R.string.lockAccessLog_lockUserLocalized));
        click(lockUser, R.id.accessListBT);
        UserAccessLogActivity whole = open(lockUser, UserAccessLogActivity.class);
        waitUntil("the lock's log", () -> row(whole, R.id.logsRV, 0) != null);
        assertEquals(1, shown(whole, R.id.logsRV));
    }
}
