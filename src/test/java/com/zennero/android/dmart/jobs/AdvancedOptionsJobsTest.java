/*
 * Drives the lock's advanced-options screen and each screen it opens against LockStandIn. The
 * helpers from LockFlow handle opening and leaving screens and waiting on the looper. The @Before
 * selects this lock in the app and builds the options screen. Each test then clicks a button,
 * enters the master code if the screen asks for it, and waits until the lock's fields or the
 * screen show the expected value. Only the first screen opened in a run needs the master code
 * typed; later screens reuse the code the app keeps for five minutes.
 */
package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bluetooth.RemoteClientTest;
import app.model.LockInfo;
import com.zennero.android.dmart.Activity.CheckRemoteLoginActivity;
import com.zennero.android.dmart.Activity.LockAdvancedOptionsActivity;
import com.zennero.android.dmart.Activity.LockCalibrateMagActivity;
import com.zennero.android.dmart.Activity.LockClosingModeActivity;
import com.zennero.android.dmart.Activity.LockClosingSensorActivity;
import com.zennero.android.dmart.Activity.LockCryptographicKeyActivity;
import com.zennero.android.dmart.Activity.LockDirectionActivity;
import com.zennero.android.dmart.Activity.LockOpeningTypeLatchActivity;
import com.zennero.android.dmart.Activity.LockPowerSupply;
import com.zennero.android.dmart.Activity.LockResetFactoryActivity;
import com.zennero.android.dmart.Activity.LockSetMotorForceActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import lockstub.LockStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AdvancedOptionsJobsTest extends LockFlow {

    private LockAdvancedOptionsActivity options;

    /** Another lock saved first, then this one, selected as LockListAdapter.openLockSettings does; LockDetail's button. */
    @Before
    public void optionsOfTheSelectedLock() {
        // This lock is stored first, without a key, and a second lock is stored after it, so the
        // screens have to use the selected address rather than the only row in the table.
        saveLock(null, null);
        LockInfo other = new LockInfo();
        other.setMacAddress("00:80:E1:26:99:99");
        other.setLockName("Back door");
        LockInfo.save(app.getDatabase(), other);
        app.setConnectedAddress(MAC);
        app.setConnectedDeviceName(NAME);
        // The "LOCK" extra is an empty Bundle, so the screens get nothing from it and the name and
        // address they show must come from the app's selected lock set just above.
        Intent intent = new Intent(app, LockAdvancedOptionsActivity.class).putExtra("LOCK", new Bundle());
        options = Robolectric.buildActivity(LockAdvancedOptionsActivity.class, intent).setup().get();
    }

    /** Presses an option and opens the screen it starts. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        // The click only starts the next screen; open() then builds that screen from the intent
        // and checks that it is of the expected class.
        click(options, button);
        return open(options, screen);
    }

    private <T extends Activity> T openWithMasterCode(int button, Class<T> screen) {
        T activity = open(button, screen);
        // The master-code dialog is the newest dialog once the screen has been set up, so the code
        // is typed into it right after the screen opens.
        enterMasterCode(MASTER_CODE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message of the newest dialog through android.R.id.message, the standard id of
        // an AlertDialog's message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionsOpenEachScreenForTheSelectedLock() {
        // The button ids and the screen classes are parallel lists; index i of each belongs to the
        // same option, so both lists must keep the same order.
        int[] buttons = {R.id.closingModeBT, R.id.closingSensorBT, R.id.calibrateMagBT, R.id.directionBT,
                R.id.openingTypeLatchBT, R.id.powerSupplyBT, R.id.motorForceBT, R.id.resetFactoryBT, R.id.checkRemoteLoginBT};
        List<Class<? extends Activity>> screens = Arrays.asList(LockClosingModeActivity.class, LockClosingSensorActivity.class,
                LockCalibrateMagActivity.class, LockDirectionActivity.class, LockOpeningTypeLatchActivity.class,
                LockPowerSupply.class, LockSetMotorForceActivity.class, LockResetFactoryActivity.class, CheckRemoteLoginActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = open(buttons[i], screens.get(i));
            assertEquals(NAME, text(screen, R.id.lockNameTV));
            assertEquals(MAC, text(screen, R.id.macAddressTV));
            // back() restarts and resumes the options screen, so the next click lands on a running
            // activity.
            back(screen, options);
        }
    }

    /** Started without the "LOCK" extra, each the first of its kind since the app started. */
    @Test
    public void screensStartedWithoutExtrasShowTheSelectedLock() {
        // The static fields are cleared so the name shown has to come from the app's selected
        // lock, not from a value already held in the class.
        ReflectionHelpers.setStaticField(LockSetMotorForceActivity.class, "lockInfo", null);
        ReflectionHelpers.setStaticField(LockClosingModeActivity.class, "lockInfo", null);
        ReflectionHelpers.setStaticField(LockCalibrateMagActivity.class, "lockData", null);
        for (Class<? extends Activity> type : Arrays.asList(LockSetMotorForceActivity.class, LockClosingModeActivity.class,
                LockCalibrateMagActivity.class, CheckRemoteLoginActivity.class)) {
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
            assertEquals(NAME, text(screen, R.id.lockNameTV));
            // Each screen is destroyed before the next one is built, so only one of them runs at a
            // time.
            controller(screen).pause().stop().destroy();
        }
    }

    @Test
    public void aLockOutOfRangeLeavesNoWaitingDialog() throws IOException {
        int[] buttons = {R.id.closingSensorBT, R.id.closingModeBT, R.id.directionBT, R.id.openingTypeLatchBT,
                R.id.powerSupplyBT, R.id.motorForceBT};
        List<Class<? extends Activity>> screens = Arrays.asList(LockClosingSensorActivity.class, LockClosingModeActivity.class,
                LockDirectionActivity.class, LockOpeningTypeLatchActivity.class, LockPowerSupply.class, LockSetMotorForceActivity.class);
        // A single call is enough because outOfRange() affects the app's first connection; every
        // screen in the loop is still expected to report that it cannot connect.
        outOfRange();
        for (int i = 0; i < buttons.length; i++) {
            // The toast record is cleared each round; otherwise waitForToast would match the
            // previous screen's toast at once.
            ShadowToast.reset();
            // Only the first screen needs the master code typed; the code then stays valid for
            // this lock, so the following screens open without asking for it.
            Activity screen = i == 0 ? openWithMasterCode(buttons[i], screens.get(i)) : open(buttons[i], screens.get(i));
            waitForToast(string(R.string.error_unableToConnect));
            // After the failure the waiting dialog must have been dismissed, not merely covered by
            // the toast.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            back(screen, options);
        }
    }

    @Test
    public void closingModeShowsTheLocksModeAndSavesANewOne() {
        // With a closing type of 2 on the lock, the screen should show semi-automatic; choosing
        // automatic should write 3 back to the lock.
        lock.closingType = 2;
        LockClosingModeActivity screen = openWithMasterCode(R.id.closingModeBT, LockClosingModeActivity.class);
        waitUntil("semi-automatic shown", ((RadioButton) screen.findViewById(R.id.typeSemiAutomaticRB))::isChecked);
        click(screen, R.id.typeAutomaticRB);
        click(screen, R.id.saveBT);
        // isFinishing() confirms that the screen closes itself once the lock has accepted the
        // save.
        waitUntil("automatic saved", () -> lock.closingType == 3 && screen.isFinishing());
    }

    @Test
    public void closingSensorShowsTheLocksSensorAndSavesANewOne() {
        // The test expects sensor type 2 to show as wire and magnetic to be saved as 1.
        lock.sensorType = 2;
        LockClosingSensorActivity screen = openWithMasterCode(R.id.closingSensorBT, LockClosingSensorActivity.class);
        waitUntil("wire shown", ((RadioButton) screen.findViewById(R.id.wireRB))::isChecked);
        click(screen, R.id.magRB);
        click(screen, R.id.saveBT);
        waitUntil("magnetic saved", () -> lock.sensorType == 1 && screen.isFinishing());
    }

    @Test
    public void magnetometerShowsLiveValuesAndCalibratesBothDoorPositions() {
        LockCalibrateMagActivity screen = openWithMasterCode(R.id.calibrateMagBT, LockCalibrateMagActivity.class);
        // The sum checked next, 390, is 120 + (-40) + 310, the three values shown here.
        waitUntil("values shown", () -> text(screen, R.id.calibrationDataTV).equals("x=120, y=-40, z=310"));
        assertEquals(string(R.string.lockCalMag_value) + " :390", text(screen, R.id.calibrationDataSumTV));
        assertEquals(string(R.string.lockCalMag_doorClosed), text(screen, R.id.doorStateTV));
        // Changing x from 120 to 20 should bring the sum down to 290 on the next refresh, and door
        // state 1 should show as open.
        lock.magX = 20;
        lock.doorState = 1;
        waitUntil("values refreshed", () -> text(screen, R.id.calibrationDataSumTV).endsWith(" :290")
                && text(screen, R.id.doorStateTV).equals(string(R.string.lockCalMag_doorOpen)));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the next poll of the values is due as the user taps
        click(screen, R.id.calibrateDoorClosedBT);
        waitUntil("closed calibrated", () -> dialogMessage().equals(string(R.string.lockCalMag_calibrateCloseOK)));
        click(screen, R.id.calibrateDoorOpenBT);
        waitUntil("open calibrated", () -> dialogMessage().equals(string(R.string.lockCalMag_calibrateOpenOK)));
    }

    @Test
    public void directionShowsTheLocksRefusesNoChoiceAndSavesANewOne() {
        // The test expects direction 2 to show as left and right to be saved as 1.
        lock.direction = 2;
        LockDirectionActivity screen = openWithMasterCode(R.id.directionBT, LockDirectionActivity.class);
        // the user leaves the waiting dialog and saves before the lock has answered
        ShadowDialog.getLatestDialog().cancel();
        click(screen, R.id.saveBT);
        // Saving while no radio button is checked yet must be refused with a toast before anything
        // is sent to the lock.
        assertEquals(string(R.string.lockDir_noRadioDetected), ShadowToast.getTextOfLatestToast());
        waitUntil("left shown", ((RadioButton) screen.findViewById(R.id.leftRB))::isChecked);
        click(screen, R.id.rightRB);
        click(screen, R.id.saveBT);
        waitUntil("right saved", () -> lock.direction == 1 && screen.isFinishing());
    }

    /** The user saves 3 s after the read; the lock does not answer the save. */
    @Test
    public void directionSaveWaitsItsOwnTimeNotTheReads() throws InterruptedException {
        // The read finishes first, then 3 s of looper time pass before the save, so the read and
        // the save start at different times.
        lock.direction = 2;
        LockDirectionActivity screen = openWithMasterCode(R.id.directionBT, LockDirectionActivity.class);
        waitUntil("left shown", ((RadioButton) screen.findViewById(R.id.leftRB))::isChecked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        synchronized (lock) { // the lock is busy: it reads the save but answers only after this block
            click(screen, R.id.rightRB);
            click(screen, R.id.saveBT);
            // The LockStandIn thread shows up as BLOCKED once it has read the save and is waiting
            // for the monitor this block holds, so its answer is held back.
            waitUntil("the lock has the save", () -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().equals("LockStandIn") && thread.getState() == Thread.State.BLOCKED));
            Thread.sleep(10000); // the app measures its timeouts on the wall clock
            // Together with the 3 s before the save, 10 s of looper time have now passed since the
            // read, so a wait counted from the read would already have ended; the dialog staying
            // open shows that the save keeps its own wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the read's timeout is due
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the save's own timeout
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void openingTypeLatchShowsTheLocksTypeRefusesNoChoiceAndSavesANewOne() {
        // The test expects latch type 2 to show as partial and complete to be saved as 1.
        lock.latchType = 2;
        LockOpeningTypeLatchActivity screen = openWithMasterCode(R.id.openingTypeLatchBT, LockOpeningTypeLatchActivity.class);
        // the user leaves the waiting dialog and saves before the lock has answered
        ShadowDialog.getLatestDialog().cancel();
        click(screen, R.id.saveBT);
        assertEquals(string(R.string.lockOpt_noRadioDetected), ShadowToast.getTextOfLatestToast());
        waitUntil("partial shown", ((RadioButton) screen.findViewById(R.id.partialRB))::isChecked);
        click(screen, R.id.completeRB);
        click(screen, R.id.saveBT);
        waitUntil("complete saved", () -> lock.latchType == 1 && screen.isFinishing());
    }

    @Test
    public void powerSupplyShowsTheLocksSupplyAndSavesANewOne() {
        // The test expects power supply 1 to show as external and battery to be saved as 0.
        lock.powerSupply = 1;
        LockPowerSupply screen = openWithMasterCode(R.id.powerSupplyBT, LockPowerSupply.class);
        waitUntil("external shown", ((RadioButton) screen.findViewById(R.id.externalRB))::isChecked);
        click(screen, R.id.batteryRB);
        click(screen, R.id.saveBT);
        waitUntil("battery saved", () -> lock.powerSupply == 0 && screen.isFinishing());
    }

    @Test
    public void powerSupplySavesTheChoiceOnceTheMasterCodeIsEnteredAgain() {
        lock.powerSupply = 1;
        LockPowerSupply screen = openWithMasterCode(R.id.powerSupplyBT, LockPowerSupply.class);
        waitUntil("external shown", ((RadioButton) screen.findViewById(R.id.externalRB))::isChecked);
        // Six minutes is past the five-minute window, so the save asks for the master code again
        // before it is sent.
        app.setLastAccessTime(System.currentTimeMillis() - 6 * 60 * 1000); // the master-code session ran out
        click(screen, R.id.batteryRB);
        click(screen, R.id.saveBT);
        enterMasterCode(MASTER_CODE);
        waitUntil("battery saved", () -> lock.powerSupply == 0 && screen.isFinishing());
    }

    @Test
    public void motorForceShowsThePercentageKeepsAnUnmovedValueAndSavesANewOne() {
        // A force of 20 on the lock shows as 65 on the screen; saving without moving the slider
        // must leave the lock at 20 rather than write a value converted back from 65.
        lock.motorForce = 20;
        LockSetMotorForceActivity first = openWithMasterCode(R.id.motorForceBT, LockSetMotorForceActivity.class);
        waitUntil("65 % shown", () -> text(first, R.id.motorForceTV).equals("65"));
        click(first, R.id.saveBT);
        waitUntil("saved", first::isFinishing);
        assertEquals(20, lock.motorForce);
        back(first, options);

        // The screen opens without the master-code dialog because the code entered for the first
        // screen is still fresh.
        LockSetMotorForceActivity again = open(R.id.motorForceBT, LockSetMotorForceActivity.class);
        SeekBar slider = again.findViewById(R.id.motorForceSB);
        waitUntil("65 % shown again", () -> slider.getProgress() == 65);
        slider.setProgress(100);
        click(again, R.id.saveBT);
        // With the slider at its top value of 100, the lock is expected to receive 31.
        waitUntil("31 saved", () -> lock.motorForce == 31 && again.isFinishing());
    }

    @Test
    public void resetToFactoryAsksFirstAndShowsTheLocksAnswer() {
        // The closing type is 3 before the reset, and the reset is expected to bring it to 1.
        lock.closingType = 3;
        LockResetFactoryActivity screen = open(R.id.resetFactoryBT, LockResetFactoryActivity.class);
        click(screen, R.id.resetBT);
        // The reset first asks for confirmation in a dialog; the master code is asked only after
        // the user confirms.
        assertEquals(string(R.string.lockResetFac_resetFactoryDialogMessage), dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        enterMasterCode(MASTER_CODE);
        waitUntil("reset done", () -> dialogMessage().equals(string(R.string.lockResetFac_resultOperationDialogMessageOK)));
        assertEquals(1, lock.closingType);
        // Setting 3 again makes it visible if another reset were sent when the connection reports
        // "connected" once more.
        lock.closingType = 3;
        RemoteClientTest.feed(app, 1, 3, null); // the shared connection reports "connected" once more
        app.getBluetoothConnection().write(("01;" + MASTER_CODE + ";Probe\r").getBytes()); // the lock reads this after
        // The lock handles what it receives in order, so once it has stored the name "Probe" it
        // has read everything sent before; closingType still at 3 shows that no second reset was
        // sent.
        waitUntil("lock read all", () -> "Probe".equals(lock.name));
        assertEquals(3, lock.closingType);
        // The answer fed here is expected to turn the result dialog to the error message.
        RemoteClientTest.answer(app, "98;02\r");
        assertEquals(string(R.string.lockResetFac_resultOperationDialogMessageError), dialogMessage());
    }

    @Test
    public void remoteLoginRefusesEmptyFieldsShowsTheLocksErrorAndLeadsToANewKey() {
        // The lock knows the user "anna" with password "secret1"; the empty-field checks below are
        // made on the phone before anything is sent.
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE);
        CheckRemoteLoginActivity check = open(R.id.checkRemoteLoginBT, CheckRemoteLoginActivity.class);
        click(check, R.id.sendCredentialsBT);
        assertEquals(string(R.string.keyAdd_loginEmpty), ShadowToast.getTextOfLatestToast());
        setText(check, R.id.nameET, "anna");
        click(check, R.id.sendCredentialsBT);
        assertEquals(string(R.string.keyAdd_passwordEmpty), ShadowToast.getTextOfLatestToast());
        setText(check, R.id.passwordET, "wrong1");
        click(check, R.id.sendCredentialsBT);
        waitForToast(string(R.string.error_16_wrongPassword));
        // After a wrong password the result layout stays GONE, so the way on to the key screen
        // stays hidden.
        assertEquals(View.GONE, check.findViewById(R.id.resultOkLAY).getVisibility());
        setText(check, R.id.passwordET, "secret1");
        click(check, R.id.sendCredentialsBT);
        waitUntil("login accepted", () -> check.findViewById(R.id.resultOkLAY).getVisibility() == View.VISIBLE);

        click(check, R.id.resultOkBT);
        // The result button starts the key screen from the check screen, so open() builds it from
        // the check screen's started intent.
        LockCryptographicKeyActivity keyScreen = open(check, LockCryptographicKeyActivity.class);
        click(keyScreen, R.id.createKeyBT);
        // The key is shown as 48 characters, and it must equal the key LockStandIn stored.
        waitUntil("key installed", () -> text(keyScreen, R.id.keyTV).length() == 48);
        assertEquals(text(keyScreen, R.id.keyTV), lock.key);
    }
}
