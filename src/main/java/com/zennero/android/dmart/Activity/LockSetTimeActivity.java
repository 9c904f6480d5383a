/*
 * A click, or a saved master code, calls startSetLockTime, which sets pendingCommand to CODE_92,
 * connects and shows a waiting dialog. When messageReceiver sees the connected state with that
 * command pending, it asks commandHandler for CMD_SET_LOCK_TIME after 100 ms. The handler writes
 * the time record and schedules a dialog close 10 s later. A confirming reply closes the screen.
 * An error reply clears the stored master code if the lock rejected it, and the dialog then closes
 * after 500 ms.
 */
package com.zennero.android.dmart.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.Calendar;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.lock.parser.LockCommands;
import app.model.LockInfo;

/**
 * Screen that sets the lock's clock to the phone's over the shared Bluetooth connection. The
 * command needs the master code; without it the master-code dialog is shown instead.
 */
public class LockSetTimeActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    Context appContext;
    Resources resources;
    MyAppSubclass app = null;
    /**
     * The application's device address; it selects both the database record and the Bluetooth
     * device.
     */
    String macAddress;
    LockInfo lockInfo;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Reassigned from the application on every onResume, so it is null before the first one.
     */
    BluetoothConnection btConnection = null;
    Handler commandHandler = null;

    /**
     * Set to CODE_92 by startSetLockTime; the connected-state broadcast sends the time only while
     * it holds that value.
     */
    private String pendingCommand = "";
    AlertDialog waitingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_set_time);
        appContext = getApplicationContext();
        resources = getResources();
        app = (MyAppSubclass) getApplicationContext();

        // The "LOCK" bundle of the intent is empty: the lock is the one the application selected.
        macAddress = app.getDeviceAddress();
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.lockNameTV)).setText(lockInfo.getName());
        ((TextView) findViewById(R.id.macAddressTV)).setText(lockInfo.getMacAddress());
        ((Button) findViewById(R.id.setTimeBT)).setOnClickListener(this);

        createCommandHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1000);
        }
    }

    /**
     * Every click ends here, since setTimeBT is the only view given this listener.
     */
    @Override
    public void onClick(View v) {
        if (app.hasMasterCode()) {
            startSetLockTime();
        } else {
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    /**
     * Runs the same start as a click that finds a master code.
     */
    @Override
    public void onMasterCodeSaved() {
        startSetLockTime();
    }

    private void startSetLockTime() {
        pendingCommand = LockCommands.CODE_92;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // The connection starts here, but no bytes are written; the write waits for the
        // connected-state broadcast.
        btConnection.connect(device);
        waitingDialog = DialogUtils.showWaitingDialog(this);
    }

    private void requestSetLockTime() {
        // Check that we're actually connected before trying anything
        if (btConnection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // The time is read when the record is written, about 100 ms after connecting, not when the
        // button was pressed.
        btConnection.write(LockCommands.formatTimestampRecord92(app.getMasterCode(), Calendar.getInstance()).getBytes());
    }

    private void dismissWaitingDialog() {
        // The field is not cleared, so later calls from the timeout or onPause dismiss the same
        // dialog again.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Posts the command to commandHandler, which runs it after delay milliseconds on the thread
     * that created it in onCreate.
     */
    private void sendCommandDelayed(int delay, String command) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        msg.setData(bundle);
        commandHandler.sendMessageDelayed(msg, delay);
    }

    private void createCommandHandler() {
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String command = msg.getData().getString("REQUEST_FOR_COMMAND");
                if ("CMD_SET_LOCK_TIME".equals(command)) {
                    requestSetLockTime();
                    // Without an answer within 10 s the waiting dialog is closed.
                    sendCommandDelayed(10000, "CMD_CLOSE_DIALOG");
                } else if ("CMD_CLOSE_DIALOG".equals(command)) {
                    // Reached both 10 s after the write and 500 ms after a non-confirming reply.
                    // The 10 s close stays queued on success, but finishing leads to onStop, which
                    // drops it.
                    dismissWaitingDialog();
                }
            }
        };
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("LOCAL_MESSAGE")) {
                return;
            }
            Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
            switch (msg.what) {
                case 1: // state change; 3 means connected
                    if (msg.arg1 == 3 && pendingCommand.equals(LockCommands.CODE_92)) {
                        sendCommandDelayed(100, "CMD_SET_LOCK_TIME");
                    }
                    break;
                case 2: // read
                    // msg.arg1 is the number of bytes read, so only that many bytes of the buffer
                    // are decoded.
                    String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                    // A reply that starts with the code followed by "01" confirms the time;
                    // anything else goes to the else branch.
                    if (readMessage.startsWith(LockCommands.CODE_92 + "01")) {
                        dismissWaitingDialog();
                        Toast.makeText(context, resources.getString(R.string.lockSetTime_timeSet), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        if (readMessage.startsWith(LockCommands.ERROR)) {
                            // Error code is the text between the last ';' and the final character.
                            String errorCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
                            // For a reply whose tail is ";10" plus one trailing character,
                            // errorCode is "10", the wrong-master-code case; other codes only
                            // close the dialog.
                            if (errorCode.equals("10")) {
                                Log.w("LockSetTimeActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // The next attempt asks the user for the master code again.
                                app.setMasterCode(null);
                            }
                        }
                        // Runs for every non-confirming reply, whether it is an error or not, and
                        // closes the waiting dialog after 500 ms.
                        sendCommandDelayed(500, "CMD_CLOSE_DIALOG");
                    }
                    break;
                case 5: // connection error
                    if ("UNABLE_TO_CONNECT_DEVICE".equals(msg.getData().getString("btConnectionErrors"))) {
                        Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                    }
                    // The dialog closes on any connection error, while the toast appears only for
                    // UNABLE_TO_CONNECT_DEVICE.
                    dismissWaitingDialog();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so lock replies are handled only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        btConnection = app.getBluetoothConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissWaitingDialog();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending delayed commands so none run after the screen is stopped.
        commandHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
