/*
 * Collects a login and password for one lock and stores them as a key in the app database.
 * onCreate reads the lock's MAC address from the "LOCK" bundle in the starting intent, loads that
 * lock's info for the header, and wires the save button to this activity. A click on save runs
 * saveKey, which checks both fields and then writes a LockKey tied to that MAC address before
 * closing the screen.
 */
package com.zennero.android.dmart.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.LockInfo;
import app.model.LockKey;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

public class KeyAddActivity extends AppCompatActivity implements View.OnClickListener {
    Context appContext;
    Resources resources;
    SharedPreferences preferences;
    MyAppSubclass app = null;
    /**
     * Taken from the starting intent rather than the application's connected address; it is both
     * the lookup key for lockInfo and the lock address stored on the new key.
     */
    String macAddress;
    LockInfo lockInfo;

    Toolbar toolbar;
    TextView lockNameView;
    TextView macAddressView;
    EditText loginField;
    EditText passwordField;
    Button saveButton;

    /**
     * Save key related to lock on database
     */
    private void saveKey() {
        // Saves the key
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        // Login is checked first, so when both fields are empty only the login message is shown.
        if (login.isEmpty()) {
            Toast.makeText(appContext, resources.getString(R.string.keyAdd_loginEmpty), Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(appContext, resources.getString(R.string.keyAdd_passwordEmpty), Toast.LENGTH_LONG).show();
        } else {
            // The key is linked to its lock only through the MAC address; login and password are
            // stored as typed, without trimming.
            LockKey lockKey = new LockKey();
            lockKey.setMacAddress(macAddress);
            lockKey.setLogin(login);
            lockKey.setPassword(password);
            LockKey.save(app.getDatabase(), lockKey);
            // The screen closes only after a save; on a validation message it stays open with the
            // typed text kept.
            finish();
        }
    }

    /**
     * A click listener for multiple objects
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Only the save button is registered with this listener, so any other view id falls
        // through with no effect.
        switch (v.getId()) {
            case R.id.saveBT:
                saveKey();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_add);

        // Initialize ShaerdPreferences
        this.appContext = getApplicationContext();
        this.resources = getResources();
        this.preferences = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        // Get reference to main applcation object
        app = (MyAppSubclass)this.getApplicationContext();

        // Get the intent that started this activity and extract data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Bundle lockBundle = extras.getBundle ( "LOCK" );
            // The address sits inside a nested bundle under "MAC_ADDRESS", not directly in the
            // intent extras.
            macAddress = lockBundle.getString( "MAC_ADDRESS" );
            // Load lock info from database  getLockInfo
            lockInfo =  LockInfo.findByAddress(app.getDatabase(), macAddress);
        }

        // Setup toolbar with back arrow
        this.toolbar = (Toolbar) findViewById(R.id.myToolbar);
        // The toolbar must be installed as the action bar first, because the two calls below act
        // on the bar this sets.
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle( resources.getString(R.string.title_activity_key_add) );
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get lock info view
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        loginField = (EditText) findViewById(R.id.nameET);
        passwordField = (EditText) findViewById(R.id.passwordET);
        saveButton = (Button) findViewById(R.id.saveBT);

        // Update info on ui and click listener on save button
        lockNameView.setText ( lockInfo.getName() );
        macAddressView.setText ( lockInfo.getMacAddress() );
        saveButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //respond to menu item back/home button
            case android.R.id.home:
                // Going back discards the typed credentials; nothing is saved on this path.
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
