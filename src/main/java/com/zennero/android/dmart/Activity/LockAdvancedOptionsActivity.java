/*
 * Shows the selected lock's name and MAC address and sends each of nine buttons to its own
 * settings screen. onCreate loads the lock record through the application's database and device
 * address, then makes this activity the click listener for every id in BUTTONS. onClick maps the
 * pressed id to a screen class and starts it. The toolbar's back arrow finishes the screen.
 */
package com.zennero.android.dmart.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.LockInfo;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

/**
 * Lists the lock's advanced settings: one button per settings screen. Each screen is started with
 * the "LOCK" bundle and reads the lock from the MAC address held by the application.
 */
public class LockAdvancedOptionsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each id here must also be a case in onClick and must exist in the layout, because onCreate
     * calls setOnClickListener on the view found for it.
     */
    private static final int[] BUTTONS = {R.id.closingModeBT, R.id.closingSensorBT, R.id.calibrateMagBT,
            R.id.directionBT, R.id.openingTypeLatchBT, R.id.powerSupplyBT, R.id.motorForceBT,
            R.id.resetFactoryBT, R.id.checkRemoteLoginBT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_advanced_options);
        MyAppSubclass app = (MyAppSubclass) getApplicationContext();
        // The record is looked up by the address the application holds, not by anything in the
        // intent.
        LockInfo lockInfo = LockInfo.findByAddress(app.getDatabase(), app.getDeviceAddress());

        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_lock_advanced_options));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.lockNameTV)).setText(lockInfo.getName());
        ((TextView) findViewById(R.id.macAddressTV)).setText(lockInfo.getMacAddress());
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null only for an id with no matching case; every id registered in onCreate has
        // one.
        Class<?> screen = null;
        switch (v.getId()) {
            case R.id.closingModeBT: screen = LockClosingModeActivity.class; break;
            case R.id.closingSensorBT: screen = LockClosingSensorActivity.class; break;
            case R.id.calibrateMagBT: screen = LockCalibrateMagActivity.class; break;
            case R.id.directionBT: screen = LockDirectionActivity.class; break;
            case R.id.openingTypeLatchBT: screen = LockOpeningTypeLatchActivity.class; break;
            case R.id.powerSupplyBT: screen = LockPowerSupply.class; break;
            case R.id.motorForceBT: screen = LockSetMotorForceActivity.class; break;
            case R.id.resetFactoryBT: screen = LockResetFactoryActivity.class; break;
            case R.id.checkRemoteLoginBT: screen = CheckRemoteLoginActivity.class; break;
        }
        // The screens take the lock from the application, so the bundle carries no entries.
        Intent intent = new Intent(this, screen);
        intent.putExtra("LOCK", new Bundle());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow enabled in onCreate; finishing returns to
        // the previous screen instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
