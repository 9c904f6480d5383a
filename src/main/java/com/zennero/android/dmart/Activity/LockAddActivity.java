/*
 * Each resume registers for device-found and bond-state broadcasts and, when the Bluetooth
 * permissions are held, lists the bonded devices and restarts discovery. Found devices are kept
 * once per MAC address in foundDevices and handed to LockAddAdapter, which also receives the
 * current bonded set. When the adapter calls pairDevice, a waiting dialog stays up while the bond
 * is being made; the bond-state broadcast refreshes the bonded set and closes it. onPause closes
 * the dialog and unregisters the receiver, so broadcasts reach this screen only while it is in
 * front.
 */
package com.zennero.android.dmart.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;

import app.bluetooth.DialogUtils;
import app.ui.LockAddAdapter;

/**
 * Lists the bonded and the discovered Bluetooth devices. LockAddAdapter decides what a tap does:
 * it asks to pair an unpaired device (pairDevice), and saves a paired one as a new lock.
 */
@SuppressLint("MissingPermission")
public class LockAddActivity extends AppCompatActivity {

    Resources resources;
    MyAppSubclass app = null;

    Toolbar toolbar;
    RecyclerView devicesRecyclerView;
    LockAddAdapter lockAddAdapter;

    /**
     * Shown only by pairDevice; closed when bonding ends or the screen pauses.
     */
    AlertDialog waitingDialog;

    BluetoothAdapter bluetoothAdapter;

    /**
     * Never cleared, so devices found in earlier scans stay listed across resumes.
     */
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_add);
        resources = getResources();

        app = (MyAppSubclass) getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_add));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        devicesRecyclerView = (RecyclerView) findViewById(R.id.devicesRV);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity so a tap can call pairDevice.
        lockAddAdapter = new LockAddAdapter(app, this);
        devicesRecyclerView.setAdapter(lockAddAdapter);

        // BT adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // onResume and onPause also return early on a null adapter, so the finishing screen
            // never registers the receiver.
            Toast.makeText(this, resources.getString(R.string.lockAdd_not_available), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1000 is answered in onActivityResult.
            startActivityForResult(enableBtIntent, 1000);
        }

        // Check permission for Android 12+; the scan starts in onResume once they are granted
        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions();
        }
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
    public void onResume() {
        super.onResume();
        if (bluetoothAdapter == null) return;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Paired with unregisterReceiver in onPause; the same null guard keeps both on the same
        // path.
        registerReceiver(deviceReceiver, filter);

        if (hasBluetoothPermissions()) {
            // Without permissions nothing is scanned; a later resume tries again.
            startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothAdapter == null) return;
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        // Unregister broadcast listeners
        unregisterReceiver(deviceReceiver);
    }

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the device in EXTRA_DEVICE.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // The adapter reads the paired set on tap: a freshly bonded device is saved by the
                // next tap on its row.
                lockAddAdapter.setPairedDevices(bluetoothAdapter.getBondedDevices());
                // Closes for any state but bonding, so both a finished bond and a failed one end
                // the wait; a missing extra reads as ERROR and closes it too.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) != BluetoothDevice.BOND_BONDING
                        && waitingDialog != null) {
                    waitingDialog.dismiss();
                }
            }
        }
    };

    private void startScan() {
        // The bonded set goes to the adapter first, then each bonded device is listed even if
        // discovery won't find it.
        lockAddAdapter.setPairedDevices(bluetoothAdapter.getBondedDevices());
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
            addDevice(d);
        }
        // Cancelling first makes each resume start a fresh discovery.
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // Deduplicates by MAC address, since a bonded device can also turn up in discovery; the
        // check is linear in the list size.
        for (BluetoothDevice d : foundDevices) {
            if (d.getAddress().equals(device.getAddress())) return;
        }
        foundDevices.add(device);
        // The same list is passed each time, grown by one device.
        lockAddAdapter.setDevices(foundDevices);
    }

    /**
     * Bonds the device tapped in the list (LockAddAdapter's pair dialog).
     */
    public void pairDevice(String macAddress) {
        // Shown before the bond starts, so it covers the whole attempt.
        waitingDialog = DialogUtils.showWaitingDialog(this);
        ((TextView) waitingDialog.findViewById(R.id.waitingTextTV)).setText(R.string.lockAdd_dialog__btPair_request);

        // An active scan can slow down or disrupt the bond attempt
        bluetoothAdapter.cancelDiscovery();
        // The outcome arrives as ACTION_BOND_STATE_CHANGED through deviceReceiver.
        bluetoothAdapter.getRemoteDevice(macAddress).createBond();
    }

    /**
     * && binds tighter than ||: true below Android 12, otherwise only when both scan and connect
     * are granted.
     */
    private boolean hasBluetoothPermissions() {
        // Runtime permissions from Android 12; older versions grant Bluetooth at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBluetoothPermissions() {
        // Not cancelable, so the user must pick a button; only OK asks the system, with request
        // code 101.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.lockAdd_dialog_requestLocPermTitle))
                .setMessage(resources.getString(R.string.lockAdd_dialog_requestBTPermMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(LockAddActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 101);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a refusal is reported; the screen stays open.
        if (requestCode == 1000 && resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
        }
    }
}
