/*
 * Collects a login name and password for a new lock user, validates them, then adds the user to
 * the lock over Bluetooth in two steps. Tapping save runs validateInput, which either starts the
 * exchange or opens the master-code dialog first. startAddUser records the pending command,
 * connects through the shared BluetoothConnection and shows a waiting dialog. Connection and reply
 * events arrive as local broadcasts on "btMessages", and the receiver turns them into delayed
 * commands on the Handler: first the user command, then the smartphone command after the user
 * reply, and the screen finishes on the smartphone reply. The receiver is registered only between
 * onResume and onPause, and onStop drops every queued handler message.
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
import app.lock.parser.LockCommands;

/**
 * Bluetooth replies are handled in messageReceiver; the ConnectionListener side only receives
 * master-code saves, which this class ignores.
 */
public class UserAddActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    Context context;
    Resources resources;
    SharedPreferences prefs;
    MyAppSubclass app = null;
    /**
     * Shared connection held by the application object; it is fetched in each onResume, so it
     * stays null until the first resume.
     */
    BluetoothConnection connection = null;

    /**
     * Created in onCreate, so its messages run on the main thread; it carries both delayed
     * commands (REQUEST_FOR_COMMAND) and reply timeouts (LAST_BT_MESSAGE_RECEIVED).
     */
    Handler handler = null;
    /**
     * Recreated on each resume and cleared after every write in sendBytes.
     */
    private StringBuffer commandBuffer;

    Toolbar toolbar;

    /**
     * Tells a fresh connection what to do: only ADD_USER makes the connected event queue
     * CMD_ADD_USER, and sendAddSmartphone switches it to ADD_SMARTPHONE.
     */
    private String pendingCommand = "";
    TextView lockNameView;
    TextView macAddressView;
    EditText nameField;
    EditText passwordField;
    EditText passwordRepeatField;
    Button saveButton;

    LockInfo lock;
    String deviceAddress;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Reset to 0 whenever the connection reports it is connected.
     */
    int retryCount = 0;
    /**
     * Set by any read reply and cleared by dismissDialog; RETRY_CONNECTION reconnects only while
     * it is false.
     */
    boolean messageReceived = false;

    /**
     * Waiting dialog from startAddUser; closed on timeout, disconnect, connection failure, success
     * or pause.
     */
    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_user_add);

        this.context = this.getApplicationContext();
        this.resources = this.getResources();
        this.prefs = context.getSharedPreferences("securEmmePref", MODE_PRIVATE);

        app = (MyAppSubclass) getApplicationContext();
        // The lock shown and contacted is the one selected app-wide, with or without intent extras.
        deviceAddress = app.getDeviceAddress();

        Bundle parametersPackage = getIntent().getExtras();
        if (parametersPackage != null) {

            parametersPackage.getBundle("LOCK");
        }
        // Looked up in the app database by deviceAddress; its name and MAC address fill the two
        // header views below.
        lock = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        // Recupero le view
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.resources.getString(R.string.title_activity_user_add));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        nameField = (EditText) findViewById(R.id.nameET);
        passwordField = (EditText) findViewById(R.id.passwordET);
        passwordRepeatField = (EditText) findViewById(R.id.passwordRepeatET);
        saveButton = (Button) findViewById(R.id.saveBT);

        // Aggiungo i dati alle view
        lockNameView.setText(lock.getName());
        macAddressView.setText(lock.getMacAddress());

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

        // Only asks the system to turn Bluetooth on; the add itself still starts from the save
        // button.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int REQUEST_ENABLE_BT = 1000;
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate just closes this screen.
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {
        // Only the save button is wired to this listener; other ids are ignored.
        switch (v.getId()) {
            case R.id.saveBT:
                this.validateInput();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed and the receiver unregistered, so this screen reacts to no
        // Bluetooth broadcast until onResume registers it again.
        if (dialog != null) {
            dialog.dismiss();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the connection is fetched here, sendBytes and connectToDevice only work after
        // the first resume.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every pending delayed command and timeout, so a command queued just before the
        // screen stopped is never sent.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty name, the reserved
     * name "serratura", a name over 10 characters, empty password, password and repeat differing,
     * then DialogUtils.isValidPassword. A 10-character name passes; an 11-character name fails.
     */
    private void validateInput() {
        // Verifico che la password abbia i dati giusti
        String inputName = nameField.getText().toString();
        String inputPassword = passwordField.getText().toString();
        String inputRepeatPassword = passwordRepeatField.getText().toString();
        if (inputName.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.keyAdd_loginEmpty), Toast.LENGTH_LONG).show();
            return;
        } else if (inputName.equals("serratura")) {
            Toast.makeText(context, resources.getString(R.string.keyAdd_loginSerraturaReserved), Toast.LENGTH_LONG).show();
            return;
        } else if (inputName.length() > 10) {
            Toast.makeText(context, resources.getString(R.string.keyAdd_logingTooLong), Toast.LENGTH_LONG).show();
            return;
        } else if (inputPassword.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.keyAdd_passwordEmpty), Toast.LENGTH_LONG).show();
            return;
        } else if (!inputPassword.equals(inputRepeatPassword)) {
            Toast.makeText(context, resources.getString(R.string.userAdd_passwordMismatch), Toast.LENGTH_LONG).show();
            return;
        } else if (!DialogUtils.isValidPassword(inputPassword)) {
            Toast.makeText(context, resources.getString(R.string.userAdd_passwordNotCompliant), Toast.LENGTH_LONG).show();
            return;
        }

        // Without a stored master code nothing is sent; the dialog asks for one, and
        // onMasterCodeSaved below does not restart the add.
        if (app.hasMasterCode()) {
            this.startAddUser();
        } else {
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    /**
     * Sends nothing itself: it marks ADD_USER as pending and connects, and the connected broadcast
     * then queues CMD_ADD_USER 100 ms later. The waiting dialog is shown after connect is called.
     */
    public void startAddUser() {

        pendingCommand = LockCommands.ADD_USER;
        connectToDevice();

        dialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * Second step, queued only after the lock's reply to the add-user command; uses the same name
     * field and the app's master code.
     */
    private void sendAddSmartphone() {
        String name = nameField.getText().toString();
        pendingCommand = LockCommands.ADD_SMARTPHONE;
        sendBytes(LockCommands.buildAddSmartphone(app.getMasterCode(), name));
    }

    /**
     * First step; name and password are read from the fields at send time, not at validation time.
     */
    private void sendAddUser() {
        String name = nameField.getText().toString();
        String password = passwordField.getText().toString();
        pendingCommand = LockCommands.ADD_USER;
        sendBytes(LockCommands.buildAddUser(app.getMasterCode(), name, password));
    }

    /**
     * Writes only when the connection reports state 3, the value the receiver treats as connected;
     * otherwise it shows a toast, and the caller's timeout is still scheduled. The string becomes
     * bytes in the platform default charset, and an empty message writes nothing.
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
     * Runs on every resume, so the connection currently held by the app object is picked up each
     * time and the buffer starts empty.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        commandBuffer = new StringBuffer("");
    }

    /**
     * Resolves the stored address to a device and asks the shared connection to connect; the
     * outcome arrives later as a state-change or connection-error broadcast.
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
                // scheduleTimeout stamps the message with its send time and delays it 10000 ms, so
                // on arrival the interval is about 10000; only an interval above 10000, for
                // example 10005 ms, closes the waiting dialog. This check runs even if a reply
                // already arrived.
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageReceivedTime = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    long currentTime = System.currentTimeMillis();
                    int checkLastMessageReceivedInterval = (int) (currentTime - lastMessageReceivedTime);
                    if (checkLastMessageReceivedInterval > 10000) {
                        Log.w("UserAddActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }
                // Commands queued by sendCommandDelayed; each send also queues its own 10000 ms
                // timeout.
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestForCommand = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (requestForCommand) {
                        case "CMD_ADD_USER":
                            sendAddUser();
                            scheduleTimeout();
                            break;
                        case "CMD_ADD_SMARTPHONE":
                            sendAddSmartphone();
                            scheduleTimeout();
                            break;
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;
                        // Reconnects only while no reply has been read since the last
                        // dismissDialog; once a reply is in, the request is ignored.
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
     * Uses a fresh Message and Bundle each time, so several timeouts can be pending at once, one
     * per command sent.
     */
    private void scheduleTimeout() {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, 10000);
    }

    /**
     * Callers use 100 ms before sending the next command and 500 ms before CMD_DISCONNECT; the
     * command then runs on the handler, not inside the broadcast.
     */
    private void sendCommandDelayed(int delay, String command) {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putString("REQUEST_FOR_COMMAND", command);
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, delay);
    }

    /**
     * Turns the connection's broadcast Messages (what 1 to 5) into steps of the add flow; it
     * queues handler work, closes the dialog or finishes, and writes no bytes itself.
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
                                // Only the initial ADD_USER state leads to a send on connect; once
                                // sendAddSmartphone has run, pendingCommand is ADD_SMARTPHONE and
                                // a later connect queues nothing.
                                if (pendingCommand.equals(LockCommands.ADD_USER)) {
                                    sendCommandDelayed(100, "CMD_ADD_USER");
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
                        // Replies are matched by prefix: the add-user reply starts step two, the
                        // add-smartphone reply ends the screen, an error prefix is parsed, and
                        // anything else disconnects.
                        if (readMessage.startsWith(LockCommands.ADD_USER)) {                                   // User Add

                            sendCommandDelayed(100, "CMD_ADD_SMARTPHONE");
                        } else if (readMessage.startsWith(LockCommands.ADD_SMARTPHONE)) {                            // User Smartphone Add

                            dismissDialog();
                            finish();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {                   // Operation Error

                            // The error code is the text after the last ';' minus the final
                            // character; for example "E;10!" gives lastIndexOf 1 and substring(2,
                            // 4), which is "10".
                            int i = readMessage.lastIndexOf(";");
                            String errorMessage = readMessage.substring(i+1, readMessage.length() - 1);
                            if (errorMessage.equals("10")) {    // Master code is not correct

                                Log.w("UserAddActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // The rejected master code is dropped from the app object instead
                                // of being reused by the next command.
                                app.setMasterCode(null);
                            }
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
     * Left empty, so saving a master code through the dialog does not by itself start the add; the
     * add starts only from the next save tap.
     */
    @Override
    public void onMasterCodeSaved() {
    }
}
