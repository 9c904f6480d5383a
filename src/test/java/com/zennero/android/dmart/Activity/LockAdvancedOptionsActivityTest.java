package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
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
public class LockAdvancedOptionsActivityTest {

    @Test
    public void eachButtonStartsItsScreenWithTheLockBundle() {
        MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        lock.setLockName("Front door");
        LockInfo.save(app.getDatabase(), lock);
        app.setConnectedAddress("00:11:22:33:44:55");

        Intent start = new Intent(app, LockAdvancedOptionsActivity.class).putExtra("LOCK", new Bundle());
        LockAdvancedOptionsActivity activity = Robolectric.buildActivity(LockAdvancedOptionsActivity.class, start).setup().get();

        int[] buttons = {R.id.closingModeBT, R.id.closingSensorBT, R.id.calibrateMagBT, R.id.directionBT,
                R.id.openingTypeLatchBT, R.id.powerSupplyBT, R.id.motorForceBT, R.id.resetFactoryBT, R.id.checkRemoteLoginBT};
        Class<?>[] screens = {LockClosingModeActivity.class, LockClosingSensorActivity.class, LockCalibrateMagActivity.class,
                LockDirectionActivity.class, LockOpeningTypeLatchActivity.class, LockPowerSupply.class,
                LockSetMotorForceActivity.class, LockResetFactoryActivity.class, CheckRemoteLoginActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertNotNull(next.getBundleExtra("LOCK"));
            // the screen opens with the extras it was given
            Robolectric.buildActivity((Class<android.app.Activity>) screens[i], next).create();
        }
    }
}
