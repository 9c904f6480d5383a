/*
 * Sets a keypad PIN for an existing lock user over Bluetooth and records keypad access in the
 * app's user map. onCreate reads the selected user from the app object and takes the lock address
 * from that user; tapping save checks the PIN when a master code is stored, otherwise it opens the
 * master-code dialog. startAddKeypad marks ADD_KEYPAD as pending and connects; the connected
 * broadcast queues CMD_ADD_KEYPAD on the Handler, which sends the command and a 10000 ms timeout.
 * A keypad reply sets bit 8 in the user's access flags, stores the user back and closes the
 * screen, while errors and other replies lead to a delayed disconnect.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.LockInfo;
import app.model.UserRecord;
import app.lock.parser.LockCommands;

/**
 * Bluetooth replies are handled in messageReceiver; the ConnectionListener side only receives
 * master-code saves, which are ignored here.
 */
public class UserAddKeypadActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    Context context;
    Resources resources;
    SharedPreferences prefs;
    MyAppSubclass app = null;
    /**
     * Shared connection from the application object, assigned in each onResume and null before the
     * first one.
     */
    BluetoothConnection connection = null;

    /**
     * Created in onCreate on the main thread; carries delayed commands and 10000 ms reply
     * timeouts.
     */
    Handler handler = null;
    private StringBuffer commandBuffer;

    Toolbar toolbar;

    /**
     * Set to ADD_KEYPAD by startAddKeypad and sendAddKeypad; a connected broadcast queues
     * CMD_ADD_KEYPAD only while it holds that value.
     */
    private String pendingCommand = "";
    TextView lockNameView;
    TextView macAddressView;
    TextView userView;
    EditText pinField;
    EditText pinRepeatField;
    Button saveButton;

    /**
     * User chosen through app.getSelectedUserId(); it supplies the lock address, the name sent to
     * the lock, and the access flags updated on success.
     */
    UserRecord keypadUser;
    LockInfo lock;
    String deviceAddress;

    BluetoothAdapter bluetoothAdapter;
    int retryCount = 0;
    /**
     * Set by any read reply and cleared by dismissDialog; gates RETRY_CONNECTION.
     */
    boolean messageReceived = false;

    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_user_add_keypad);

        this.context = this.getApplicationContext();
        this.resources = this.getResources();
        this.prefs = context.getSharedPreferences("securEmmePref", MODE_PRIVATE);

        app = (MyAppSubclass) getApplicationContext();

        int selectedUserRecordKey = app.getSelectedUserId();

        // The users map is keyed by the selected id; the same key is used when the updated user is
        // put back after a keypad reply.
        keypadUser = app.getUsers().get(selectedUserRecordKey);
        deviceAddress = keypadUser.getLockAddress();
        // Found by the user's lock address, the same address later used to connect.
        lock = LockInfo.findByAddress(app.getDatabase(), keypadUser.getLockAddress());

        // Recupero le view
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.resources.getString(R.string.title_activity_user_detail));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        userView = (TextView) findViewById(R.id.userTV);
        pinField = (EditText) findViewById(R.id.pinET);
        pinRepeatField = (EditText) findViewById(R.id.pinRepeatET);
        saveButton = (Button) findViewById(R.id.saveBT);

        // Aggiungo i dati alle view
        lockNameView.setText(lock.getName());
        macAddressView.setText(lock.getMacAddress());
        userView.setText(keypadUser.getUserName());

        // Setto i listener
        saveButton.setOnClickListener(this);

        // Initialize my handler
        this.createHandler();

        // Initialize the BluetoothAdapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // Without an adapter the lock cannot be reached, so the screen closes before any
            // connection is tried.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Only asks the system to turn Bluetooth on; the add still starts from the save button.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int REQUEST_ENABLE_BT = 1000;
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Without a stored master code the PIN is not checked and the master-code dialog opens
     * instead. With one, checks stop at the first failure: empty, shorter than 4 characters,
     * leading 0, or repeat mismatch; "123" fails on length and "0123" on the leading zero.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBT:
                // Verifico che la password abbia i dati giusti
                String inputPin = pinField.getText().toString();
                String inputRepeatPin = pinRepeatField.getText().toString();

                if (app.hasMasterCode()) {
                    if (inputPin.isEmpty()) {

                        Toast.makeText(context, resources.getString(R.string.userAddKeypad_pinEmpty), Toast.LENGTH_LONG).show();
                        // Each break leaves the switch, so a failed check skips startAddKeypad.
                        break;
                    } else if (inputPin.length() < 4) {

                        Toast.makeText(context, resources.getString(R.string.userAddKeypad_pinLenghtError), Toast.LENGTH_LONG).show();
                        break;
                    } else if (inputPin.startsWith("0")) {

                        Toast.makeText(context, resources.getString(R.string.userAddKeypad_pinStartWithZeroError), Toast.LENGTH_LONG).show();
                        break;
                    } else if (!inputPin.equals(inputRepeatPin)) {

                        Toast.makeText(context, resources.getString(R.string.userAddKeypad_pinMismatch), Toast.LENGTH_LONG).show();
                        break;
                    }
                    this.startAddKeypad();
                } else {

                    // Only the dialog opens here; onMasterCodeSaved does nothing, so the add
                    // starts only from the next save tap.
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the waiting dialog and stops handling Bluetooth broadcasts until onResume
        // registers the receiver again.
        if (dialog != null) {
            dialog.dismiss();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        // Because the connection is fetched here, connectToDevice and sendBytes only work after
        // the first resume.
        initConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending commands and timeouts, so nothing queued is sent after the screen stops.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sends nothing itself; the connected broadcast turns the pending ADD_KEYPAD into
     * CMD_ADD_KEYPAD 100 ms later.
     */
    public void startAddKeypad() {

        pendingCommand = LockCommands.ADD_KEYPAD;
        connectToDevice();

        dialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * PIN is read from the field at send time; the user name comes from keypadUser, not from any
     * input on this screen.
     */
    private void sendAddKeypad() {
        String pin = pinField.getText().toString();
        pendingCommand = LockCommands.ADD_KEYPAD;
        sendBytes(LockCommands.buildAddKeypad(app.getMasterCode(), keypadUser.getUserName(), pin));
    }

    /**
     * The outcome arrives later as a state-change or connection-error broadcast.
     */
    private void connectToDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        connection.connect(device);
    }

    /**
     * Also clears messageReceived, so the next exchange starts as if no reply had been read.
     */
    private void dismissDialog() {
        messageReceived = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void createHandler() {
        this.handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                // The stamp is the time scheduleTimeout queued the message 10000 ms earlier; only
                // an interval above 10000, for example 10003 ms, closes the waiting dialog, even
                // if a reply already came.
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageReceivedTime = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    long currentTime = System.currentTimeMillis();
                    int checkLastMessageReceivedInterval = (int) (currentTime - lastMessageReceivedTime);
                    if (checkLastMessageReceivedInterval > 10000) {
                        Log.w("UserChAccMetActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestForCommand = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (requestForCommand) {
                        case "CMD_ADD_KEYPAD":
                            sendAddKeypad();
                            scheduleTimeout();
                            break;
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;
                        // Reconnects only while no reply has been read since the last
                        // dismissDialog.
                        case "RETRY_CONNECTION":
                            if (!messageReceived) {
                                connectToDevice();
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * A new Message and Bundle per call, so each sent command has its own pending timeout.
     */
    private void scheduleTimeout() {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, 10000);
    }

    /**
     * Callers use 100 ms before CMD_ADD_KEYPAD and 500 ms before CMD_DISCONNECT; the command runs
     * on the handler, not inside the broadcast.
     */
    private void sendCommandDelayed(int delay, String command) {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putString("REQUEST_FOR_COMMAND", command);
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, delay);
    }

    /**
     * Writes only when the connection reports state 3, the value the receiver treats as connected;
     * otherwise it toasts, and the timeout scheduled after it still runs. Bytes use the platform
     * default charset, and an empty message writes nothing.
     */
    private void sendBytes(String message) {
        // Check that we're actually connected before trying anything
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothConnection to write
            byte[] send = message.getBytes();
            connection.write(send);

            // Reset the command buffer
            commandBuffer.setLength(0);
        }
    }

    /**
     * Runs on every resume, so the connection currently held by the app object is used and the
     * buffer starts empty.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        commandBuffer = new StringBuffer("");
    }

    /**
     * Turns the connection's broadcast Messages (what 1 to 5) into steps of the keypad add; it
     * queues handler work, updates the user or closes the dialog, and writes no bytes itself.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    case 1: // connection state changed

                        switch (msg.arg1) {
                            case 3: // connected

                                retryCount = 0;
                                // Only while ADD_KEYPAD is pending does a new connection queue the
                                // keypad command.
                                if (pendingCommand.equals(LockCommands.ADD_KEYPAD)) {
                                    sendCommandDelayed(100, "CMD_ADD_KEYPAD");
                                }
                                break;
                        }
                        break;
                    case 3: // bytes written

                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2: // bytes read

                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        // Any read, even an unrecognised one, counts as a reply for
                        // RETRY_CONNECTION.
                        messageReceived = true;
                        // Replies are matched by prefix: the keypad reply records access and
                        // closes the screen, an error prefix is parsed, and anything else
                        // disconnects after 500 ms.
                        if (readMessage.startsWith(LockCommands.ADD_KEYPAD)) {                                   // Keypad Add

                            // Segno che la tastiera ha l'accesso

                            int accessFlags = keypadUser.getAccessFlags();
                            // Sets the keypad bit 8, so a repeated success leaves the flags as they
                            // are. For example, 8 stays 8.
                            accessFlags = accessFlags |  8;
                            keypadUser.setAccessFlags(accessFlags);


                            // Stores the updated user back under the selected id so the app's user
                            // map holds the new flags.
                            app.getUsers().put(app.getSelectedUserId(), keypadUser);

                            // The keypad add has no second step, so success closes the screen
                            // right away.
                            dismissDialog();
                            finish();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {                   // Operation Error

                            // The error code is the text after the last ';' minus the final
                            // character; for example "X;A;10*" gives lastIndexOf 3 and
                            // substring(4, 6), which is "10".
                            int i = readMessage.lastIndexOf(";");
                            String errorMessage = readMessage.substring(i+1, readMessage.length() - 1);
                            if (errorMessage.equals("10")) {    // Master code is not correct

                                Log.w("UserChAccMetActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // The rejected master code is dropped from the app object instead
                                // of being reused by the next command.
                                app.setMasterCode(null);
                            }
                            // Every error, whatever its code, ends with a delayed CMD_DISCONNECT
                            // that closes the waiting dialog.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        } else {                                                                // In every other case disconnect

                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        break;
                    case 4: // device name
                        // save the connected device's name
                        Bundle bundInfo = msg.getData();
                        String deviceName = bundInfo.getString("device_name");
                        break;
                    // Only UNABLE_TO_CONNECT_DEVICE is acted on; it ends the wait with a toast but
                    // keeps the screen open for another save.
                    case 5: // connection errors
                        bundInfo = msg.getData();
                        String errorMessage = bundInfo.getString("btConnectionErrors");
                        switch (errorMessage) {
                            case "UNABLE_TO_CONNECT_DEVICE":
                                Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                                dismissDialog();
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
    };

    /**
     * Left empty, so a master code saved through the dialog does not start the keypad add by
     * itself.
     */
    @Override
    public void onMasterCodeSaved() {
    }
}
