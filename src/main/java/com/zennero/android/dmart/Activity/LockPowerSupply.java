/*
 * Reads and changes whether a Bluetooth lock runs on battery or on external power. Each resume
 * registers a local broadcast receiver and takes the app-wide BluetoothConnection. If a master
 * code is stored, it then connects to the lock at the app's device address while a waiting dialog
 * shows. The pendingCommand prefix links the steps: when the connection broadcast reports state 3,
 * the matching get or set request goes through commandHandler, which writes it and arms a 10 s
 * timeout check. Replies arrive as broadcasts and set the radio buttons, save the choice to the
 * database, or handle errors; without a master code, a dialog asks for one and onMasterCodeSaved
 * resumes the flow.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.lock.parser.LockCommands;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.model.LockInfo;

public class LockPowerSupply extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    /**
     * The what code of timeout messages; command messages from sendCommandDelayed keep the default
     * what of 0, so removeMessages(TIMEOUT) in scheduleTimeout leaves queued commands alone.
     */
    private static final int TIMEOUT = 1;

    SharedPreferences prefs;
    Context appContext;
    Resources resources;
    MyAppSubclass app = null;

    Toolbar toolbar;

    String macAddress;

    TextView lockNameView;
    TextView macAddressView;

    Button saveButton;
    RadioButton externalRadio;

    RadioButton batteryRadio;

    // Bluetooth connection to the lock
    BluetoothConnection btService = null;

    /**
     * Loaded in onCreate by the app's device address, and its name and MAC fill the header views;
     * being static, one value is shared by every instance of this activity and each onCreate
     * overwrites it.
     */
    static LockInfo lockInfo;

    Handler commandHandler = null;

    BluetoothAdapter bluetoothAdapter;

    // String buffer for outgoing messages
    private StringBuffer outBuffer;

    /**
     * Prefix of the operation in progress, get or set. It picks which request goes out when the
     * connection comes up and which flow onMasterCodeSaved resumes; the empty start value matches
     * neither, so a connect broadcast then sends nothing.
     */
    private String pendingCommand = "";

    /**
     * Shown while a request is pending; it is closed on pause, on a get reply, on an
     * unable-to-connect error, by the timeout check and by CMD_DISCONNECT.
     */
    AlertDialog waitingDialog = null;

    // Fetch the shared Bluetooth connection
    private void initState() {
        // Runs on every resume, so the connection is fetched again and the outgoing buffer starts
        // empty each time.
        btService = app.getBluetoothConnection();
        outBuffer = new StringBuffer("");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBT:
                // The save flow runs only with a master code; otherwise the user is asked for one
                // and the save goes on once it is entered.
                if (app.hasMasterCode()) {
                    startSetLockPowerSupply();
                } else {
                    pendingCommand = LockCommands.SET_POWER_SUPPLY_PREFIX;
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_power_supply);
        appContext = getApplicationContext();
        resources = getResources();

        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        app = (MyAppSubclass) getApplicationContext();

        macAddress = app.getDeviceAddress();

        // 1. get passed intent
        final Intent intent = getIntent();

        // 2. get message value from intent
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Bundle lock = bundle.getBundle("LOCK");
        }

        // Looked up after the app's device address is read; the header views below read their text
        // from it.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);

        batteryRadio = (RadioButton) findViewById(R.id.batteryRB);
        externalRadio = (RadioButton) findViewById(R.id.externalRB);

        saveButton = (Button) findViewById(R.id.saveBT);

        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());

        saveButton.setOnClickListener(this);

        createCommandHandler();

        // BT adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // If Bluetooth is off, the system is asked to enable it with request code 1000; onCreate
        // does not wait for the answer.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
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
    public void onPause() {
        super.onPause();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        // Paired with the registration in onResume, so lock replies reach this screen only while
        // it is in the foreground.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(appContext).registerReceiver((messageReceiver), new IntentFilter("btMessages"));
        initState();

        // Every resume, including the first, reads the current setting from the lock; without a
        // stored master code the read waits for the dialog.
        if (app.hasMasterCode()) {
            startGetLockPowerSupply();
        } else {
            pendingCommand = LockCommands.GET_POWER_SUPPLY_PREFIX;
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (commandHandler != null) {
            // Drops queued commands and any pending timeout check so none of them runs after the
            // screen stops.
            commandHandler.removeCallbacksAndMessages(null);
        }
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Messages from the Bluetooth layer arrive wrapped under LOCAL_MESSAGE; judging by how
            // each case reads it, what 1 is a state change, 2 bytes read, 3 bytes written, 4 a
            // device name and 5 a connection error.
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");

                switch (msg.what) {
                    case 1: {
                        // connection state changed; 3 means connected
                        switch (msg.arg1) {
                            case 3:
                                if (pendingCommand.equals(LockCommands.GET_POWER_SUPPLY_PREFIX)) {
                                    // Queued with a 100 ms delay on commandHandler, which writes
                                    // the request and then arms the timeout check.
                                    sendCommandDelayed(100, "CMD_GET_LOCK_POWER_SUPPLY");
                                }
                                if (pendingCommand.equals(LockCommands.SET_POWER_SUPPLY_PREFIX)) {
                                    sendCommandDelayed(100, "CMD_SET_LOCK_POWER_SUPPLY");
                                }
                                break;
                        }
                        break;
                    }
                    case 3:
                        byte[] writeBuf = (byte[]) msg.obj;
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2: {
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        if (readMessage.startsWith(LockCommands.GET_POWER_SUPPLY_PREFIX)) {
                            // Example: the get prefix followed by 1 checks External; the prefix
                            // followed by any other character, or by nothing, checks Battery.
                            if (readMessage.startsWith(LockCommands.GET_POWER_SUPPLY_PREFIX + "1")) {
                                externalRadio.setChecked(true);
                            } else {
                                batteryRadio.setChecked(true);
                            }
                            dismissWaitingDialog();
                        } else if (readMessage.startsWith(LockCommands.SET_POWER_SUPPLY_PREFIX)) {
                            // The saved value follows the same rule as the request, 0 when Battery
                            // is checked and 1 otherwise, read from the radios as they are when
                            // the reply arrives.
                            int batteryLevel = 0;
                            if (!batteryRadio.isChecked()) {
                                batteryLevel = 1;
                            }
                            // The lock row is looked up again by address and its battery_level
                            // column is overwritten with that value as text.
                            LockInfo.findByAddress(app.getDatabase(), macAddress).updateSingleValue(app.getDatabase(), "battery_level", Integer.toString(batteryLevel));
                            finish();
                            // commandHandler handles CMD_DISCONNECT by only dismissing the waiting
                            // dialog.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        } else {
                            if (readMessage.startsWith(LockCommands.ERROR)) {
                                // The code is the text after the last ';' without the final
                                // character; a reply ending in ';10' plus one trailing character
                                // yields "10".
                                String errorCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
                                // Error 10 is logged as an incorrect master code, which is then
                                // cleared from the app with setMasterCode(null).
                                if (errorCode.equals("10")) {
                                    Log.w("LockPowerSupply", "Received MASTERCODE_NOT_CORRECT");
                                    Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                    app.setMasterCode(null);
                                }
                                sendCommandDelayed(500, "CMD_DISCONNECT");
                            } else {
                                sendCommandDelayed(500, "CMD_DISCONNECT");
                            }
                        }
                        break;
                    }
                    case 4: {
                        msg.getData().getString("device_name");
                        break;
                    }
                    case 5:
                        String errorCode = msg.getData().getString("btConnectionErrors");
                        // Only UNABLE_TO_CONNECT_DEVICE is reported to the user and closes the
                        // dialog; other connection error strings are ignored here.
                        if (errorCode.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissWaitingDialog();
                        }
                        break;
                }
            }
        }

    };

    @Override
    public void onMasterCodeSaved() {
        // Goes on with the save that asked for the master code, or else reads.
        if (pendingCommand.equals(LockCommands.SET_POWER_SUPPLY_PREFIX)) {
            startSetLockPowerSupply();
        } else {
            startGetLockPowerSupply();
        }
    }

    /**
     * Public entry for reading; the get request itself is written later, once the connection
     * broadcast reports state 3.
     */
    public void startGetLockPowerSupply() {
        pendingCommand = LockCommands.GET_POWER_SUPPLY_PREFIX;
        connectDevice();
        // An earlier waiting dialog is closed before its reference is replaced.
        dismissWaitingDialog();
        waitingDialog = DialogUtils.showWaitingDialog(this);
    }


    private void requestGetLockPowerSupply() {
        pendingCommand = LockCommands.GET_POWER_SUPPLY_PREFIX;
        // The request text is built by LockCommands from the stored master code; setting
        // pendingCommand again keeps it in step with what was last written.
        String sendMessage = LockCommands.buildGetCommand(app.getMasterCode());
        writeCommand(sendMessage);
    }

    private void requestSetLockPowerSupply() {
        // 1 selects external power and 0 battery, matching how a get reply ending in 1 checks the
        // External radio.
        int batteryLevel = 0;
        if (!batteryRadio.isChecked()) {
            batteryLevel = 1;
        }
        pendingCommand = LockCommands.SET_POWER_SUPPLY_PREFIX;
        String sendMessage = LockCommands.buildSetCommand(app.getMasterCode(), batteryLevel);
        writeCommand(sendMessage);
    }

    /**
     * The outcome of the connection attempt is learned from the broadcasts handled by
     * messageReceiver, not from this call.
     */
    private void connectDevice() {
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // Attempt to connect to the device
        btService.connect(device);
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    private void startSetLockPowerSupply() {
        // Same sequence as a read: connect now, then send the set request when state 3 arrives.
        pendingCommand = LockCommands.SET_POWER_SUPPLY_PREFIX;
        connectDevice();
        waitingDialog = DialogUtils.showWaitingDialog(this);
    }

    private void sendCommandDelayed(int delay, String command) {
        // The command name travels in the bundle, and handleMessage tells commands from timeout
        // checks by bundle key, not by what.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        msg.setData(bundle);
        commandHandler.sendMessageDelayed(msg, delay);
    }

    private void scheduleTimeout() {
        // Replaces any queued check with one that carries the current time and fires after 10 s.
        commandHandler.removeMessages(TIMEOUT);
        Message msg = Message.obtain(commandHandler, TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        msg.setData(bundle);
        commandHandler.sendMessageDelayed(msg, 10000L);
    }

    private void createCommandHandler() {
        // Created with the no-argument constructor while onCreate runs, so its messages run on the
        // main thread alongside the UI updates they make.
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long oldTimestamp = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    long newTimestamp = System.currentTimeMillis();
                    // Elapsed milliseconds since the check was armed; a check delivered after its
                    // 10 s delay gives at least about 10000, and only a value above 10000 closes
                    // the dialog.
                    int interval = (int) (newTimestamp - oldTimestamp);
                    if (interval > 10000) {
                        Log.w("LockPowerSupply", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissWaitingDialog();
                    }
                }

                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String command = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (command) {
                        case "CMD_DISCONNECT":
                            dismissWaitingDialog();
                            break;
                        case "CMD_GET_LOCK_POWER_SUPPLY":
                            requestGetLockPowerSupply();
                            // Each request arms its own timeout check after it is written, which
                            // drops the one of an earlier request.
                            scheduleTimeout();
                            break;
                        case "CMD_SET_LOCK_POWER_SUPPLY":
                            requestSetLockPowerSupply();
                            scheduleTimeout();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void writeCommand(String message) {
        // Check that we're actually connected before trying anything
        if (btService.getState() != 3) {
            // 3 is the same connected state the receiver waits for; when not connected the user
            // sees a toast and nothing is written.
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and write them to the connection
            byte[] send = message.getBytes();
            btService.write(send);
            // Reset out string buffer to zero
            outBuffer.setLength(0);
        }
    }

}
