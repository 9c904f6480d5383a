package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.BluetoothConnection;
import app.model.LockInfo;
import app.model.LockKey;
import com.zennero.android.dmart.Activity.KeyAddActivity;
import com.zennero.android.dmart.Activity.LockAddActivity;
import com.zennero.android.dmart.Activity.LockRePairBTActivity;
import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.Activity.WebViewActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lockstub.LockStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenJobsTest extends LockFlow {

    /**
     * Waits until the list has laid out at least one child and returns the topmost one, so callers
     * never see an empty list.
     */
    private View row(RecyclerView list) {
        waitUntil("a row", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private View row(MainActivity main) {
        return row((RecyclerView) main.findViewById(R.id.locksRV));
    }

    /**
     * Compares the whole label: the localized prefix, a colon, a space and then NAME. A connection
     * to any other device name keeps the wait going.
     */
    private void waitConnected(MainActivity main) {
        TextView connectedTo = main.findViewById(R.id.connectedToTV);
        waitUntil("connected", () -> connectedTo.getText().toString().equals(string(R.string.main_connectedTo) + ": " + NAME));
    }

    /** Started with the saved lock nearby: discovery finds it and the app connects. */
    private MainActivity connected() {
        MainActivity main = startApp();
        lock.nearby();
        waitConnected(main);
        return main;
    }

    @Test
    public void addALockFoundByDiscoveryPairsAndSavesIt() {
        // Removes the bond first, so selecting the found device has to go through pairing.
        unbond();
        MainActivity main = startApp();
        click(main, R.id.addLockFAB);
        LockAddActivity add = open(main, LockAddActivity.class);
        // The lock becomes visible only after the add screen is open, so the row comes from that
        // screen's own discovery.
        lock.nearby();
        View found = row((RecyclerView) add.findViewById(R.id.devicesRV));
        found.findViewById(R.id.mainRowLAY).performClick();
        // The first tap only asks to pair; the wait below holds until the pairing dialog has
        // closed.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("paired", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A second tap on the now-paired device adds it and finishes the add screen.
        found.findViewById(R.id.mainRowLAY).performClick();
        assertTrue(add.isFinishing());

        back(add, main);
        assertEquals(NAME, ((TextView) row(main).findViewById(R.id.title)).getText().toString());
        assertEquals(MAC, ((TextView) row(main).findViewById(R.id.macAddress)).getText().toString());

        // Adding the same lock again must be refused. The row is tapped without calling nearby
        // again, and the dialog reports the lock as already managed.
        click(main, R.id.addLockFAB);
        add = open(main, LockAddActivity.class);
        row((RecyclerView) add.findViewById(R.id.devicesRV)).findViewById(R.id.mainRowLAY).performClick();
        assertEquals(string(R.string.lockAdd_alert_already_managed_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withoutAKeyOpenAndCloseAskForOneAndTheNextOpenUsesIt() {
        // No saved login or password, so both the open and close buttons must send the user to the
        // key screen first.
        saveLock(null, null);
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE);
        MainActivity main = connected();
        row(main).findViewById(R.id.closeBT).performClick();
        // Leaving the key screen without saving keeps the lock keyless, so the following open asks
        // for a key again.
        back(open(main, KeyAddActivity.class), main); // left without a key
        row(main).findViewById(R.id.openBT).performClick();
        KeyAddActivity keyAdd = open(main, KeyAddActivity.class);
        // Save validates in order: an empty login is reported before an empty password, and the
        // screen finishes only when both are filled.
        click(keyAdd, R.id.saveBT);
        assertEquals(string(R.string.keyAdd_loginEmpty), ShadowToast.getTextOfLatestToast());
        setText(keyAdd, R.id.nameET, "anna");
        click(keyAdd, R.id.saveBT);
        assertEquals(string(R.string.keyAdd_passwordEmpty), ShadowToast.getTextOfLatestToast());
        setText(keyAdd, R.id.passwordET, "secret1");
        click(keyAdd, R.id.saveBT);
        assertTrue(keyAdd.isFinishing());

        back(keyAdd, main);
        row(main).findViewById(R.id.openBT).performClick();
        waitUntil("opened", () -> lock.log.size() == 1);
        assertEquals("anna", lock.log.get(0).user);
        assertEquals(1, lock.doorState);
    }

    @Test
    public void openAsksInfoThenUnlocksWithTheLocksTime() {
        saveLock("anna", "secret1");
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE);
        // A level of 34 leads to the battery-low alert asserted below.
        lock.battery = 34;
        // Only hour 3 and minute 15 are checked later; the date just has to be a valid calendar.
        lock.setClock(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 3, 15));
        MainActivity main = connected();

        row(main).findViewById(R.id.openBT).performClick();
        waitUntil("opened", () -> lock.log.size() == 1);
        assertEquals("anna", lock.log.get(0).user);
        // The close test expects type 2 for its command, so type 1 here marks the open.
        assertEquals(1, lock.log.get(0).type);
        assertEquals(1, lock.log.get(0).result);
        assertEquals(1, lock.doorState);
        // UNLOCK carries the time the lock reported in its INFO answer
        assertEquals(3, lock.log.get(0).time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, lock.log.get(0).time.get(Calendar.MINUTE));
        // The battery level reaches the database asynchronously, so it is polled by MAC rather
        // than read once.
        waitUntil("battery saved", () -> LockInfo.findByAddress(app.getDatabase(), MAC).getBatteryLevel() == 34);
        assertEquals(string(R.string.main_sent_alertBatteryLowTitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Checked after the battery wait, so the stored INFO values are already in place when the
        // firmware release of 140 is read.
        assertEquals("140", LockInfo.findByAddress(app.getDatabase(), MAC).getFirmwareRelease());
        assertEquals(View.VISIBLE, row(main).findViewById(R.id.batteryIV).getVisibility());
    }

    @Test
    public void closeSendsLockAndTheLockCloses() {
        saveLock("anna", "secret1");
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE);
        // The door starts in state 1, as after an open, so the close has to move it to 2.
        lock.doorState = 1;
        MainActivity main = connected();
        row(main).findViewById(R.id.closeBT).performClick();
        waitUntil("closed", () -> lock.log.size() == 1);
        assertEquals(2, lock.log.get(0).type);
        assertEquals(1, lock.log.get(0).result);
        assertEquals(2, lock.doorState);
    }

    /** Open on the main screen once taps are allowed again (2 s after the last one) until the lock's refusal shows. */
    private void refused(MainActivity main, int message) {
        // Advances only the looper clock, which is what the tap guard uses here, so no real sleep
        // is needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(main).findViewById(R.id.openBT).performClick();
        waitForToast(string(message));
    }

    @Test
    public void lockErrorsShowTheirMessagesAndAWrongKeyIsAskedForAgain() {
        saveLock("anna", "secret1");
        // Flags of 0 leave out SMARTPHONE, so the first open is refused with error 12.
        LockStandIn.User anna = lock.addUser("anna", "secret1", 0);
        MainActivity main = connected();
        refused(main, R.string.error_12_userSmartphoneNotAllowed);
        anna.flags = LockStandIn.SMARTPHONE | LockStandIn.DISABLED;
        refused(main, R.string.error_23_userDisabled);
        anna.flags = LockStandIn.SMARTPHONE;
        // Zeroing every day mask removes all enabled slots, whatever day the lock's clock reads.
        Arrays.fill(anna.hours, 0);
        refused(main, R.string.error_11_userHasNotThisHourEnabled);
        // Refusals caused by flags or hours keep the stored key.
        assertNotNull(LockKey.findByMac(app.getDatabase(), MAC));

        // Changing the password on the lock makes the stored secret1 wrong. The app then deletes
        // the key and opens the key screen.
        anna.password = "changed";
        refused(main, R.string.error_16_wrongPassword);
        assertNull(LockKey.findByMac(app.getDatabase(), MAC));
        KeyAddActivity keyAdd = open(main, KeyAddActivity.class);
        setText(keyAdd, R.id.nameET, "bruno");
        setText(keyAdd, R.id.passwordET, "secret2");
        click(keyAdd, R.id.saveBT);
        back(keyAdd, main);
        refused(main, R.string.error_15_userNotExists);
        assertNull(LockKey.findByMac(app.getDatabase(), MAC));
        open(main, KeyAddActivity.class);
    }

    @Test
    public void onStartDiscoveryFindsTheSavedLockConnectsAndStoresItsName() {
        // The stored name starts as Old name, so the assertion proves that connecting overwrote it
        // with the lock's name.
        saveLock(null, null).updateSingleValue(app.getDatabase(), "lock_name", "Old name");
        connected();
        assertEquals(NAME, LockInfo.findByAddress(app.getDatabase(), MAC).getName());
        assertEquals(MAC, app.getDeviceAddress());
    }

    @Test
    public void bluetoothTurnedOnAtTheLaunchPromptFindsTheSavedLock() {
        saveLock(null, null);
        // Bluetooth is off at launch, so the app must prompt to enable it before any discovery can
        // run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = startApp();
        enableBluetoothAtPrompt(main);
        // The lock appears only after Bluetooth has been enabled at the prompt.
        lock.nearby();
        waitConnected(main);
    }

    @Test
    public void tappingALocksDescriptionConnectsToIt() {
        saveLock(null, null);
        MainActivity main = startApp();
        // There is no nearby call here; tapping the row's description is what starts the
        // connection to the saved lock.
        row(main).findViewById(R.id.rowDescLAY).performClick();
        waitConnected(main);
        assertEquals(MAC, app.getDeviceAddress());
    }

    @Test
    public void aSavedLockThatIsNotPairedIsPairedAgain() {
        saveLock(null, null);
        // The lock stays saved but its bond is removed, so finding it sends the app to the re-pair
        // screen.
        unbond();
        MainActivity main = startApp();
        lock.nearby();
        // Runs the pending looper work so the discovery result is handled before open looks for
        // the re-pair activity.
        shadowOf(Looper.getMainLooper()).idle();
        LockRePairBTActivity rePair = open(main, LockRePairBTActivity.class);
        click(rePair, R.id.lockPairAgainBT);
        // The re-pair screen finishes itself once pairing again succeeds.
        waitUntil("paired again", rePair::isFinishing);
    }

    @Test
    public void theMenuOpensThePortal() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_goDsmartWeb);
        WebViewActivity web = open(main, WebViewActivity.class);
        // Checks the address the WebView actually loaded, not the intent that started the screen.
        assertEquals("https://vendor.example/portal", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void tenSecondsAfterACommandWithNoFurtherMessageTheConnectionIsStopped() throws InterruptedException {
        saveLock("anna", "secret1");
        lock.addUser("anna", "secret1", 0);
        MainActivity main = connected();
        row(main).findViewById(R.id.openBT).performClick();
        waitForToast(string(R.string.error_12_userSmartphoneNotAllowed));
        BluetoothConnection connection = app.getBluetoothConnection();
        // State 3 is read right after the refused command; after the idle period the test expects
        // 0.
        assertEquals(3, connection.getState());
        // The check compares System.currentTimeMillis(), which is the real clock here, while the
        // handler runs on the looper's clock: let ten seconds pass on both.
        Thread.sleep(10_000);
        // With both clocks ten seconds ahead, the looper runs the timeout check, which finds no
        // message since the command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, connection.getState());
    }
}
