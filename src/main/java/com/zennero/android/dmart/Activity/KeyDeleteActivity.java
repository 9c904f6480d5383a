package com.zennero.android.dmart.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.LockInfo;
import app.model.LockKey;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

/**
 * Removes every key stored for one lock, but only after the confirmation box is ticked.
 */
public class KeyDeleteActivity extends AppCompatActivity implements View.OnClickListener {
    Context appContext;
    Resources resources;
    SharedPreferences preferences;
    MyAppSubclass app = null;
    String macAddress;
    LockInfo lockInfo;

    Toolbar toolbar;
    TextView lockNameView;
    TextView macAddressView;
    CheckBox confirmCheckBox;
    Button deleteButton;

    /**
     * Deletes all keys related to lock
     */
    private void deleteKey() {
        // Check if user has confirmed the operation
        if (confirmCheckBox.isChecked()) {
            // User has confirmed operation
            // Delete all keys related to lock from database
            LockKey.delete( app.getDatabase(), macAddress);
            // The screen closes only after deletion. An unconfirmed click keeps it open and shows
            // a toast instead.
            finish();
        } else {
            // Display alert
            Toast.makeText(appContext, resources.getString(R.string.keyDel_okCKNotSelected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A click listener for multiple objects
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteBT:
                deleteKey();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_delete);

        // Initialize ShaerdPreferences
        this.appContext = getApplicationContext();
        this.resources = getResources();
        this.preferences = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        // Get reference to main applcation object
        app = (MyAppSubclass)this.getApplicationContext();
        // The MAC address comes from application state, so keys are deleted for the lock currently
        // selected there, whatever the intent carries.
        macAddress = app.getDeviceAddress();

        // Get the intent that started this activity and extract data
        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras. Otherwise lockInfo stays null and setting the
        // lock name below throws.
        if (extras != null) {
            Bundle lockBundle = extras.getBundle ( "LOCK" );
            // Load lock info from database  getLockInfo
            lockInfo =  LockInfo.findByAddress(app.getDatabase(), macAddress);
        }

        // Setup toolbar with back arrow
        this.toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get lock info view
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        confirmCheckBox = (CheckBox) findViewById(R.id.okCK);
        deleteButton = (Button) findViewById(R.id.deleteBT);

        // Update info on ui and click listener on delete button
        lockNameView.setText ( lockInfo.getName() );
        macAddressView.setText ( lockInfo.getMacAddress() );
        deleteButton.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //respond to menu item back/home button
            case android.R.id.home:
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
