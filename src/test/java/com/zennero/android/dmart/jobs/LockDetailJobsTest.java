/*
 * Drives the lock detail screen and the screens it opens against LockStandIn, each test starting
 * from a lock stored in the app's database. Most tests launch the app through the splash, open the
 * detail from the settings icon of the lock's row on the main screen, then press a detail button
 * to reach a job screen. There they enter the master code when the dialog asks for it and wait
 * until LockStandIn, the database or the screens show the result. back() hands control from a
 * finished screen to the one below, so tests can check that the detail and main screens refresh
 * what they show.
 */
package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.LockInfo;
import app.model.LockKey;
import com.zennero.android.dmart.Activity.KeyDeleteActivity;
import com.zennero.android.dmart.Activity.LockAccessLogActivity;
import com.zennero.android.dmart.Activity.LockChangeNameActivity;
import com.zennero.android.dmart.Activity.LockDeleteActivity;
import com.zennero.android.dmart.Activity.LockDetailActivity;
import com.zennero.android.dmart.Activity.LockSetTimeActivity;
import com.zennero.android.dmart.Activity.LockShutdownCodeActivity;
import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.Activity.MastercodeChangeActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lockstub.LockStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the lock detail screen and the screens it opens, from the main list's settings icon on. */
public class LockDetailJobsTest extends LockFlow {

    /**
     * Matches the lock time as the detail screen shows it, to minutes without seconds. It uses the
     * JVM's default time zone, the same one System.currentTimeMillis() is compared in.
     */
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /** The settings icon of the lock's row on the main screen opens the detail. */
    private LockDetailActivity detail(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.locksRV);
        // A RecyclerView creates no child views until it is measured and laid out; the fixed
        // 1000x2000 layout gives row 0 room to exist.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Row 0 is the only lock stored in these tests, so its settings icon opens the detail for
        // MAC.
        list.getChildAt(0).findViewById(R.id.settingsIV).performClick();
        return open(main, LockDetailActivity.class);
    }

    /** A button of the detail opens its screen. */
    private <T extends Activity> T fromDetail(LockDetailActivity detail, int button, Class<T> screen) {
        click(detail, button);
        return open(detail, screen);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The newest dialog counts as the master-code prompt only when it is showing and contains the
     * master-code field; any other dialog, or none at all, gives false.
     */
    private boolean masterCodeAsked() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.mastercodeDialogET) != null;
    }

    @Test
    public void detailShowsTheLockAndReadsItsInfo() {
        // The shutdown code is written straight into the database column, so the detail must show
        // it without asking the lock.
        saveLock(null, null).updateSingleValue(app.getDatabase(), "bt_shutdown_code", "4321");
        lock.setClock(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 10, 30, 15));
        MainActivity main = startApp();
        lock.nearby();
        TextView connectedTo = main.findViewById(R.id.connectedToTV);
        // The main screen reports "connected to" plus the lock's name once the connection is up,
        // and the detail is opened only after that.
        waitUntil("connected", () -> connectedTo.getText().toString().equals(string(R.string.main_connectedTo) + ": " + NAME));
        LockDetailActivity detail = detail(main);
        assertEquals(NAME, text(detail, R.id.lockNameTV));
        assertEquals(MAC, text(detail, R.id.macAddressTV));
        assertEquals("4321", text(detail, R.id.shutdownCodeTV));
        assertEquals(string(R.string.lockDet_appVersion) + " 1.0", text(detail, R.id.appVersionTV));
        // The battery icon stays hidden until the lock's info has been read.
        assertEquals(View.GONE, detail.findViewById(R.id.batteryIV).getVisibility());

        // The clock was set to 10:30:15; matching only up to "10:3" also accepts the minutes 31 to
        // 39, should the lock's clock have moved on.
        waitUntil("lock time shown", () -> text(detail, R.id.lockTimeTV).startsWith("12/12/2026 10:3"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.batteryIV).getVisibility());
        LockInfo stored = LockInfo.findByAddress(app.getDatabase(), MAC);
        // The battery level and firmware release come from the lock's answer, and the detail
        // stores them in the database.
        assertEquals(80, stored.getBatteryLevel());
        assertEquals("140", stored.getFirmwareRelease());
    }

    @Test
    public void detailReadsTheLockOnceBluetoothIsTurnedOnAtItsPrompt() {
        saveLock(null, null);
        MainActivity main = startApp();
        // Bluetooth is turned off after the main screen has started, so the detail finds it off
        // and starts the enable prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LockDetailActivity detail = detail(main);
        enableBluetoothAtPrompt(detail);
        waitUntil("lock time shown", () -> !text(detail, R.id.lockTimeTV).isEmpty());
    }

    @Test
    public void aLockOutOfRangeEndsTheWaitOfShutdownCodeAndRename() throws IOException {
        saveLock(null, null);
        app.setConnectedAddress(MAC);
        // The connection fails on the app's first attempt; no screen has connected before this
        // point.
        outOfRange();
        // The shutdown code screen is built directly and asks for the master code as it starts.
        LockShutdownCodeActivity code = Robolectric.buildActivity(LockShutdownCodeActivity.class).setup().get();
        enterMasterCode(MASTER_CODE);
        waitForToast(string(R.string.error_unableToConnect));
        assertFalse("waiting dialog closed", ShadowDialog.getLatestDialog().isShowing());

        controller(code).pause().stop().destroy();
        // The toast record is cleared so that the rename has to produce its own unable-to-connect
        // toast.
        ShadowToast.reset();
        Intent intent = new Intent(app, LockChangeNameActivity.class).putExtra("LOCK", new Bundle());
        // No master code is typed for the rename; its save is expected to go straight to the
        // failed connection.
        click(Robolectric.buildActivity(LockChangeNameActivity.class, intent).setup().get(), R.id.saveBT);
        waitForToast(string(R.string.error_unableToConnect));
        assertFalse("waiting dialog closed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void masterCodeIsAskedUsedBoundAndAWrongOneForgotten() {
        saveLock(null, null);
        lock.shutdownCode = "2468";
        LockShutdownCodeActivity screen = fromDetail(detail(startApp()), R.id.shutdownCodeBT, LockShutdownCodeActivity.class);
        assertTrue(masterCodeAsked());
        // An empty code is not kept: the app still has no master code afterwards.
        enterMasterCode("");
        assertNull(app.getMasterCode());

        click(screen, R.id.saveBT);
        // A wrong code is sent to the lock, which answers with an error; the app shows the
        // incorrect-master-code toast and keeps no code.
        enterMasterCode("999999");
        waitForToast(string(R.string.error_10_masterCodeNotCorrect));
        assertNull(app.getMasterCode());

        click(screen, R.id.saveBT);
        enterMasterCode(MASTER_CODE);
        // The code shown must come from the lock, read with the correct master code that was just
        // entered.
        waitUntil("code read with the saved master code", () -> text(screen, R.id.readShutdownCodeTV).equals("2468"));
        assertEquals(MASTER_CODE, app.getMasterCode());
        // Selecting another address makes the stored code invalid, because it stays bound to MAC.
        app.setConnectedAddress("00:80:E1:26:99:99");
        assertFalse("bound to the lock it was given for", app.hasMasterCode());
    }

    @Test
    public void changeNameRefusesAnEmptyNameAndRenamesTheLock() {
        saveLock(null, null);
        LockDetailActivity detail = detail(startApp());
        LockChangeNameActivity screen = fromDetail(detail, R.id.changeNameBT, LockChangeNameActivity.class);
        setText(screen, R.id.nameET, "");
        click(screen, R.id.saveBT);
        assertEquals(string(R.string.lockChName_emptyName), ShadowToast.getTextOfLatestToast());
        // An empty name is refused on the phone, before the master code is asked for.
        assertFalse(masterCodeAsked());

        setText(screen, R.id.nameET, "Back door");
        click(screen, R.id.saveBT);
        enterMasterCode(MASTER_CODE);
        waitUntil("renamed", screen::isFinishing);
        assertEquals("Back door", lock.name);
        LockInfo stored = LockInfo.findByAddress(app.getDatabase(), MAC);
        // The rename changes the lock itself and both the name and the alias in the database row.
        assertEquals("Back door", stored.getName());
        assertEquals("Back door", stored.getLockAlias());
        back(screen, detail);
        // After back(), the detail screen shows the new name, so it reloads the lock when it
        // resumes.
        assertEquals("Back door", text(detail, R.id.lockNameTV));
    }

    @Test
    public void setTimeSetsTheLocksClockToThePhones() throws Exception {
        saveLock(null, null);
        lock.setClock(new GregorianCalendar(2020, Calendar.JANUARY, 1, 0, 0));
        MainActivity main = startApp();
        LockDetailActivity detail = detail(main);
        waitUntil("old time read", () -> text(detail, R.id.lockTimeTV).startsWith("01/01/2020"));
        LockSetTimeActivity screen = fromDetail(detail, R.id.lockTimeBT, LockSetTimeActivity.class);
        click(screen, R.id.setTimeBT);
        enterMasterCode(MASTER_CODE);
        waitUntil("time set", screen::isFinishing);
        assertEquals(string(R.string.lockSetTime_timeSet), ShadowToast.getTextOfLatestToast());
        // The lock's clock must now be within a minute of the phone's time.
        assertTrue(Math.abs(lock.clock().getTimeInMillis() - System.currentTimeMillis()) < 60_000);

        back(screen, detail);
        back(detail, main);
        LockDetailActivity again = detail(main);
        waitUntil("new time read", () -> !text(again, R.id.lockTimeTV).isEmpty());
        // The displayed time is parsed without seconds, so the difference can reach up to 59 s;
        // the 60 s bound allows for that.
        long shown = SHOWN.parse(text(again, R.id.lockTimeTV)).getTime();
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void changeMasterCodeChecksTheOldOneAndSetsTheNewOne() {
        saveLock(null, null);
        MastercodeChangeActivity screen = fromDetail(detail(startApp()), R.id.changeMastercodeBT, MastercodeChangeActivity.class);
        // Each row gives the old code, the new code, the repeated new code and the name of the
        // string resource expected as the toast. getIdentifier below turns that name into the
        // resource id.
        String[][] refused = {
                {"", "abc123", "abc123", "masterCh_oldMastercodeEmpty"},
                {MASTER_CODE, "", "", "masterCh_newMastercodeEmpty"},
                {MASTER_CODE, "abc123", "abc124", "masterCh_mastercodeMismatch"},
                {MASTER_CODE, "abcdef", "abcdef", "masterCh_passwordNotCompliant"}};
        for (String[] entry : refused) {
            enterCodes(screen, entry[0], entry[1], entry[2]);
            assertEquals(string(app.getResources().getIdentifier(entry[3], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        // The format checks pass with these codes, so the wrong old code reaches the lock, which
        // refuses it and keeps its master code.
        enterCodes(screen, "654321", "abc123", "abc123");
        waitForToast(string(R.string.error_10_masterCodeNotCorrect));
        assertEquals(MASTER_CODE, lock.masterCode);

        enterCodes(screen, MASTER_CODE, "abc123", "abc123");
        waitUntil("master code changed", screen::isFinishing);
        assertEquals("abc123", lock.masterCode);
    }

    /**
     * Fills all three fields and saves; the fields are overwritten on each call, so every entry in
     * the table starts from its own values.
     */
    private void enterCodes(Activity screen, String old, String code, String again) {
        setText(screen, R.id.oldMastercodeET, old);
        setText(screen, R.id.newMastercodeET, code);
        setText(screen, R.id.verifyMastercodeET, again);
        click(screen, R.id.saveBT);
    }

    @Test
    public void shutdownCodeIsReadCheckedAndSet() {
        saveLock(null, null);
        lock.shutdownCode = "2468";
        LockDetailActivity detail = detail(startApp());
        LockShutdownCodeActivity screen = fromDetail(detail, R.id.shutdownCodeBT, LockShutdownCodeActivity.class);
        enterMasterCode(MASTER_CODE);
        waitUntil("code read", () -> text(screen, R.id.readShutdownCodeTV).equals("2468"));
        // An empty code, a code of three digits and a code starting with 0 are each refused with
        // their own toast, and none of them reaches the lock.
        String[][] refused = {{"", "lockShut_codeEmpty"}, {"123", "lockShut_codeLenghtError"}, {"0123", "lockShut_pinStartWithZeroError"}};
        for (String[] entry : refused) {
            setText(screen, R.id.shutdownCodeET, entry[0]);
            click(screen, R.id.saveBT);
            assertEquals(string(app.getResources().getIdentifier(entry[1], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals("2468", lock.shutdownCode);

        setText(screen, R.id.shutdownCodeET, "5791");
        click(screen, R.id.saveBT);
        waitForToast(string(R.string.lockShut_shutdownCodeSet));
        assertEquals("5791", lock.shutdownCode);
        assertEquals("5791", text(screen, R.id.readShutdownCodeTV));
        // A code that was set successfully reaches the lock, the screen, the database and, after
        // back(), the detail screen.
        assertEquals("5791", LockInfo.findByAddress(app.getDatabase(), MAC).getShutdownCode());
        back(screen, detail);
        assertEquals("5791", text(detail, R.id.shutdownCodeTV));
    }

    @Test
    public void deleteKeyNeedsTheBoxTicked() {
        saveLock("anna", "secret1");
        LockDetailActivity detail = detail(startApp());
        // The delete-key layout is visible only because a key for "anna" was stored with the lock.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.deleteKeyLAY).getVisibility());
        KeyDeleteActivity screen = fromDetail(detail, R.id.deleteKeyBT, KeyDeleteActivity.class);
        click(screen, R.id.deleteBT);
        assertEquals(string(R.string.keyDel_okCKNotSelected), ShadowToast.getTextOfLatestToast());
        // Without the box ticked, the key row stays in the database.
        assertNotNull(LockKey.findByMac(app.getDatabase(), MAC));

        ((CheckBox) screen.findViewById(R.id.okCK)).setChecked(true);
        click(screen, R.id.deleteBT);
        // Once the box is ticked, the key is removed at once, with no master code and nothing sent
        // to the lock.
        assertNull(LockKey.findByMac(app.getDatabase(), MAC));
        assertTrue(screen.isFinishing());
        back(screen, detail);
        assertEquals(View.GONE, detail.findViewById(R.id.deleteKeyLAY).getVisibility());
    }

    @Test
    public void deleteLockRemovesLockAndKeyFromTheList() {
        saveLock("anna", "secret1");
        MainActivity main = startApp();
        LockDeleteActivity screen = fromDetail(detail(main), R.id.deleteLockBT, LockDeleteActivity.class);
        click(screen, R.id.deleteBT);
        // Deletion is confirmed in a dialog, after which both the lock row and its key row are
        // gone.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(LockInfo.findByAddress(app.getDatabase(), MAC));
        assertNull(LockKey.findByMac(app.getDatabase(), MAC));
        Intent toMain = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings the existing main screen back and closes the screens
        // above it; back() below stands in for that return.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        back(screen, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDataPresentLAY).getVisibility());
        // With no lock left, the main list is empty and the no-data layout is shown instead.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.locksRV)).getAdapter().getItemCount());
    }

    @Test
    public void accessLogListsTheLocksLogNewestFirst() {
        saveLock(null, null);
        LockDetailActivity detail = detail(startApp());
        LockAccessLogActivity screen = fromDetail(detail, R.id.accessLogBT, LockAccessLogActivity.class);
        enterMasterCode(MASTER_CODE);
        // An empty log on the lock shows the no-data layout.
        waitUntil("no data", () -> screen.findViewById(R.id.noDataPresentLAY).getVisibility() == View.VISIBLE);
        back(screen, detail);

        // The second number of each entry selects the access type text, and the third selects the
        // icon: 1 shows the ok icon and 2 the error icon. The rows are added out of date order.
        lock.log.add(new LockStandIn.Entry("anna", 1, 1, new GregorianCalendar(2026, Calendar.JANUARY, 10, 8, 30)));
        lock.log.add(new LockStandIn.Entry("bruno", 2, 2, new GregorianCalendar(2026, Calendar.MARCH, 5, 18, 0)));
        lock.log.add(new LockStandIn.Entry("serratura", 5, 1, new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 59)));
        LockAccessLogActivity again = fromDetail(detail, R.id.accessLogBT, LockAccessLogActivity.class);
        RecyclerView list = again.findViewById(R.id.logsRV);
        waitUntil("log listed", () -> list.getAdapter().getItemCount() == 3);
        // The list is laid out so that its rows exist as child views before they are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(View.GONE, again.findViewById(R.id.noDataPresentLAY).getVisibility());
        // The rows are expected newest first. The user "serratura" is shown as the localized
        // lock-user string.
        String[][] rows = {
                {"bruno", "05/03/2026 18:00", string(R.string.lockAccessLog_accType2)},
                {"anna", "10/01/2026 08:30", string(R.string.lockAccessLog_accType1)},
                {string(R.string.lockAccessLog_lockUserLocalized), "31/12/2025 23:59", string(R.string.lockAccessLog_accType5)}};
        int[] icons = {R.mipmap.log_access_err, R.mipmap.log_access_ok, R.mipmap.log_access_ok};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.userName)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.accessTime)).getText().toString());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.accessType)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.accessResponseIV)).getDrawable()).getCreatedFromResId());
        }
    }
}
