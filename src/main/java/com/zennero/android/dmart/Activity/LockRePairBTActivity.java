/*
 * Re-pairs the phone with a lock over Bluetooth. onCreate loads the lock by the MAC address passed
 * in the LOCK bundle and shows its name and address. It then asks the system to enable Bluetooth
 * if needed and to make the device discoverable for 120 s. When that request is accepted, or when
 * the user taps the button, startPairing begins bonding with the lock behind a waiting dialog.
 * bondReceiver, registered only while the screen is in the foreground, closes the screen once the
 * lock appears among the bonded devices.
 */
package com.zennero.android.dmart.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;
import java.util.Set;

import app.model.LockInfo;

public class LockRePairBTActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    Context appContext;
    Resources resources;
    MyAppSubclass app = null;

    Toolbar toolbar;

    String macAddress;
    LockInfo lockInfo;

    TextView lockNameView;
    TextView macAddressView;

    Button repairButton;

    /**
     * Set by startPairing; onPause dismisses it if present.
     */
    AlertDialog waitingDialog;

    BluetoothAdapter bluetoothAdapter;

    ArrayList foundDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_re_pair_bt);
        appContext = getApplicationContext();
        resources = getResources();

        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        app = (MyAppSubclass) getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_rePairBT));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 1. get passed intent
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Bundle lock = bundle.getBundle("LOCK");
            // macAddress and lockInfo are set only when the intent has extras; the header views,
            // startPairing and bondReceiver all read them.
            macAddress = lock.getString("MAC_ADDRESS");
            lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);
        }

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);

        repairButton = (Button) findViewById(R.id.lockPairAgainBT);

        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());

        repairButton.setOnClickListener(this);

        // BT adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, resources.getString(R.string.lockAdd_not_available), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
        }

        foundDevices = new ArrayList();

        // 2 * 60 asks for 120 seconds of discoverability; the answer comes back to
        // onActivityResult under request code 2000.
        Intent requestBT = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        requestBT.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 2 * 60);
        startActivityForResult(requestBT, 2000);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
        switch (m.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(m);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(bondReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered here and unregistered in onPause, so bond changes are seen only while the
        // screen is in the foreground; found-device events lead to no action and scan mode changes
        // are only logged.
        registerReceiver(bondReceiver, filter);
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                Log.i("LockRePairBTActivity", "bla" + action);
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                boolean isPaired = false;

                // Bonded devices are rescanned on every bond state change. Only the lock, once
                // bonded with the broadcast's address, closes the screen.
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // If there are paired devices
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice d : pairedDevices) {
                        // Both checks must hold, so a bond change for another device does not
                        // close the screen even when the lock is already bonded, and the lock's
                        // own change closes it only once the lock is in the bonded set.
                        if (d.getAddress().equals(device.getAddress()) && d.getAddress().equals(macAddress)) {
                            isPaired = true;
                        }
                    }
                }
                if (isPaired) {
                    finish();
                }
            }
        }
    };

    /**
     * Builds the dialog on a white-background theme, shows it and returns it already visible;
     * being cancelable, it can be closed with back.
     */
    private AlertDialog createWaitingDialog() {
        AlertDialog dialog;
        LayoutInflater li = LayoutInflater.from(appContext);
        View promptsView = li.inflate(R.layout.dialog_waiting, null);

        TextView waitingText = (TextView) promptsView.findViewById(R.id.waitingTextTV);

        waitingText.setText(resources.getString(R.string.lockAdd_dialog__btPair_request));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        dialogBuilder.setView(promptsView);

        dialogBuilder.setCancelable(true);

        dialog = dialogBuilder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lockPairAgainBT:
                startPairing();
                break;
        }
    }

    public void startPairing() {
        // The dialog stays up while bonding runs; it closes on failure below, in onPause, or when
        // bondReceiver finishes the screen.
        waitingDialog = createWaitingDialog();

        bluetoothAdapter.cancelDiscovery();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        try {
            // If bonding fails to start, the waiting dialog closes and the user is told.
            if (device.createBond()) {
                // true means bonding has started; its result comes later as a bond state broadcast
                // to bondReceiver.
                return;
            }
        } catch (Exception e) {
            // An exception is handled like a false return: its stack trace is printed, then the
            // failure path below runs.
            e.printStackTrace();
        }
        waitingDialog.dismiss();
        Toast.makeText(appContext, R.string.error_unableToConnect, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1000:
                // Request 1000 is the enable prompt; a refusal only shows a toast and the screen
                // stays open.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(appContext, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
                }
                break;
            case 2000:
                // For the discoverable request, the result code is the granted duration, or 0 when
                // the user refuses; accepting the 120 s request gives 120, so pairing starts
                // without a tap.
                if (resultCode > 0) {
                    startPairing();
                }
                break;
        }
    }

}
