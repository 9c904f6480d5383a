package com.zennero.android.dmart.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.RemoteClient;
import app.model.LockInfo;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.HashMap;

/**
 * Asks the lock to verify a login and password for the MAC address held by the application. The
 * answer arrives asynchronously as a local broadcast with action "localMessages".
 */
public class CheckRemoteLoginActivity extends AppCompatActivity implements View.OnClickListener {
    Context appContext;
    Resources resources;
    SharedPreferences preferences;
    MyAppSubclass app = null;

    String macAddress;
    LockInfo lockInfo;
    AlertDialog progressDialog = null;

    Toolbar toolbar;
    TextView lockNameView;
    TextView macAddressView;
    EditText loginField;
    EditText passwordField;
    LinearLayout waitingLayout;
    LinearLayout inputBoxLayout;
    LinearLayout resultOkLayout;
    Button sendCredentialsButton;
    Button resultOkButton;

    /**
     * Receives the result of the remote login check.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            data.keySet();

            // Verify which message of login we should receive:
            if (intent.hasExtra( "checkLoginSent" )) {
                // Payload keys: "result" (boolean), and on failure "resultCode" (int) and
                // "resultDetail" (String). A missing "result" makes the unboxing cast throw.
                // Broadcasts without "checkLoginSent" are ignored.
                HashMap hashMap = (HashMap)intent.getSerializableExtra( "checkLoginSent" );
                boolean result = (boolean) hashMap.get( "result" );
                // This runs first and shows the input box. The success branch then hides it again,
                // so the order of these calls matters.
                showWaiting( false );

                // Updates ui according local broadcast received
                if (result) {
                    resultOkLayout.setVisibility( View.VISIBLE );
                    inputBoxLayout.setVisibility( View.GONE );
                } else {
                    inputBoxLayout.setVisibility( View.VISIBLE );
                    int resultCode = (int) hashMap.get( "resultCode" );
                    String resultDetail = (String) hashMap.get( "resultDetail" );
                    Toast.makeText(context, resultDetail, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Requests a check of the login against the lock
     */
    private void sendCredentials() {
        // Get login and password to check
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        // Login is checked before password, so at most one toast is shown per click.
        if (login.isEmpty()) {
            Toast.makeText(appContext, resources.getString(R.string.keyAdd_loginEmpty), Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(appContext, resources.getString(R.string.keyAdd_passwordEmpty), Toast.LENGTH_LONG).show();
        } else {
            // Show please wait and request login check
            showWaiting( true );
            // Nothing is returned here. The reply reaches loginReceiver only if it arrives between
            // onResume and onPause, because a LocalBroadcastManager receiver that is not
            // registered gets no broadcasts.
            RemoteClient.checkLogin( app, login, password, macAddress );
        }
    }

    /**
     * Setup toggle between inserting credentials and waiting result layouts
     * @param waiting true to show the waiting layout
     */
    private void showWaiting(boolean waiting) {
        // Switches only between the waiting and input layouts. resultOkLayout is left as it is.
        if (waiting) {
            waitingLayout.setVisibility( View.VISIBLE );
            inputBoxLayout.setVisibility( View.GONE );
        } else {
            waitingLayout.setVisibility( View.GONE );
            inputBoxLayout.setVisibility( View.VISIBLE );
        }
    }

    /**
     * A click listener for multiple objects
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendCredentialsBT:
                sendCredentials();
                break;
            case R.id.resultOkBT:
                // Start LockCryptographicKeyActivity
                Intent intent = new Intent(CheckRemoteLoginActivity.this, LockCryptographicKeyActivity.class);
                // This "LOCK" bundle is sent with no entries. finish() then removes this screen,
                // so Back does not return to it.
                Bundle lockBundle = new Bundle ();
                intent.putExtra ( "LOCK", lockBundle );
                startActivity ( intent );
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_remote_login);

        // Initialize ShaerdPreferences
        this.appContext = getApplicationContext();
        this.resources = getResources();
        // Same preferences file name as the key add and delete screens.
        this.preferences = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        // Get reference to main applcation object
        app = (MyAppSubclass)this.getApplicationContext();

        // The lock is chosen from application state, not from the intent.
        macAddress = app.getDeviceAddress();

        // Get the intent that started this activity and extract data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Bundle lockBundle = extras.getBundle ( "LOCK" );
        }
        // Load lock info from database  getLockInfo
        lockInfo =  LockInfo.findByAddress(app.getDatabase(), macAddress);

        // Setup toolbar with back arrow
        this.toolbar = (Toolbar) findViewById(R.id.myToolbar);

        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_advanced_options));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get lock info view
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        loginField = (EditText) findViewById(R.id.nameET);
        passwordField = (EditText) findViewById(R.id.passwordET);
        waitingLayout = (LinearLayout) findViewById(R.id.waitingLAY);
        inputBoxLayout = (LinearLayout) findViewById(R.id.inputBoxLAY);
        resultOkLayout = (LinearLayout) findViewById(R.id.resultOkLAY);
        sendCredentialsButton = (Button) findViewById(R.id.sendCredentialsBT);
        resultOkButton = (Button) findViewById(R.id.resultOkBT);

        // Update info on ui and click listeners on buttons
        lockNameView.setText ( lockInfo.getName() );
        macAddressView.setText ( lockInfo.getMacAddress() );
        sendCredentialsButton.setOnClickListener(this);
        resultOkButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //respond to menu item back/home button
            case android.R.id.home:
                // The toolbar arrow simply closes this screen, returning to whatever started it.
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Delete progress dialog if still opened
        if (progressDialog != null) {
            // Dismissed and cleared so no dialog outlives the paused screen.
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unregister the Broadcast Receiver when the application
        // is paused or destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    @Override
    protected void onResume() {
        // Registration here is paired with unregistration in onPause, so login results are handled
        // only while this screen is in the foreground.
        super.onResume();

        // register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                new IntentFilter("localMessages"));
        // A reply that came while the screen was paused is lost: the input box comes back.
        if (waitingLayout.getVisibility() == View.VISIBLE)
            showWaiting( false );


    }
}
