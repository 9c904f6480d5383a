/*
 * Checks the two password fields, then sends the selected user's new password to that user's lock
 * over the application's shared Bluetooth connection. validateInput rejects an empty, mismatched
 * or non-compliant password. With a stored master code it calls startChangePassword, which sets
 * pendingCommand, connects and shows a waiting dialog. messageReceiver turns the connected state
 * into a delayed CMD_CHANGE_PASSWORD message; the handler writes the record and queues a 10 s
 * timestamp check that closes the dialog. A reply starting with CODE_03 finishes the screen, any
 * other reply closes the dialog after 500 ms, and an error 10 also clears the stored master code.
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
 * Screen that sets a new password for the user selected app-wide on that user's lock over Bluetooth.
 */
public class UserChangePasswordActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    Context context;
    Resources resources;
    MyAppSubclass app = null;
    /**
     * Fetched from the application in each onResume through initConnection, so it is null until
     * the first one.
     */
    BluetoothConnection connection = null;

    Handler handler = null;

    Toolbar toolbar;

    /**
     * Set to CODE_03 before connecting; the connected-state broadcast requests the write only
     * while it holds that value.
     */
    private String pendingCommand = "";
    TextView lockNameView;
    TextView macAddressView;
    TextView userView;
    EditText passwordField;
    EditText passwordRepeatField;
    Button saveButton;

    UserRecord user;
    LockInfo lock;
    /**
     * Taken from the user's record, not from the application's device address, so the connection
     * goes to the lock that user belongs to.
     */
    String deviceAddress;

    BluetoothAdapter bluetoothAdapter;

    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_user_change_password);

        this.context = this.getApplicationContext();
        this.resources = this.getResources();

        app = (MyAppSubclass) getApplicationContext();

        // The user is found by the application's selected user id; the lock record is then looked
        // up by that user's lock address.
        user = app.getUsers().get(app.getSelectedUserId());
        deviceAddress = user.getLockAddress();
        lock = LockInfo.findByAddress(app.getDatabase(), user.getLockAddress());

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.resources.getString(R.string.userDet_changePassword));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        userView = (TextView) findViewById(R.id.userTV);
        passwordField = (EditText) findViewById(R.id.passwordET);
        passwordRepeatField = (EditText) findViewById(R.id.passwordRepeatET);
        saveButton = (Button) findViewById(R.id.saveBT);

        lockNameView.setText(lock.getName());
        macAddressView.setText(lock.getMacAddress());
        userView.setText(user.getUserName());

        saveButton.setOnClickListener(this);

        this.createHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveBT) {
            this.validateInput();
        }
    }

    /**
     * While paused, the dialog is closed and the receiver removed; onStop later drops any queued
     * handler messages.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The same password checks as UserAddActivity, in the same order.
     */
    private void validateInput() {
        String inputPassword = passwordField.getText().toString();
        String inputRepeatPassword = passwordRepeatField.getText().toString();
        // The checks run in this order and stop at the first failure, so only one toast shows; for
        // example, an empty first field reports empty even if the second field differs.
        if (inputPassword.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.keyAdd_passwordEmpty), Toast.LENGTH_LONG).show();
            return;
        } else if (!inputPassword.equals(inputRepeatPassword)) {
            Toast.makeText(context, resources.getString(R.string.userAdd_passwordMismatch), Toast.LENGTH_LONG).show();
            return;
        } else if (!DialogUtils.isValidPassword(inputPassword)) {
            Toast.makeText(context, resources.getString(R.string.userAdd_passwordNotCompliant), Toast.LENGTH_LONG).show();
            return;
        }

        // Without a stored master code the dialog is shown instead. onMasterCodeSaved is empty, so
        // the change starts only on a later Save press.
        if (app.hasMasterCode()) {
            this.startChangePassword();
        } else {
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    /**
     * Only prepares and connects; the record is written once the connected-state broadcast
     * arrives.
     */
    public void startChangePassword() {
        pendingCommand = LockCommands.CODE_03;
        connectToDevice();

        dialog = DialogUtils.showWaitingDialog(this);
    }

    private void sendChangePassword() {
        pendingCommand = LockCommands.CODE_03;
        // The password is read from the field at send time, about 100 ms after connecting,
        // together with the master code and the user's name.
        sendBytes(LockCommands.formatRecord03(app.getMasterCode(), user.getUserName(), passwordField.getText().toString()));
    }

    private void connectToDevice() {
        // getRemoteDevice builds a device object from the address; connection must already have
        // been set by onResume.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        connection.connect(device);
    }

    private void dismissDialog() {
        // The field keeps the dialog after dismissal, so later calls from the timeout, disconnect
        // and onPause paths dismiss it again.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Handles two kinds of message, told apart by which key the bundle holds: a timestamp check
     * and a named command.
     */
    private void createHandler() {
        this.handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageReceivedTime = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // Milliseconds since scheduleTimeout stamped the message. It is delivered
                    // about 10000 ms later, so a value such as 10003 exceeds the limit and closes
                    // the dialog.
                    int checkLastMessageReceivedInterval = (int) (System.currentTimeMillis() - lastMessageReceivedTime);
                    if (checkLastMessageReceivedInterval > 10000) {
                        Log.w("UserChangePassword", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestForCommand = bundle.getString("REQUEST_FOR_COMMAND");
                    // CMD_CHANGE_PASSWORD writes the record and starts the timeout; CMD_DISCONNECT
                    // only closes the dialog and makes no connection call.
                    switch (requestForCommand) {
                        case "CMD_CHANGE_PASSWORD":
                            sendChangePassword();
                            scheduleTimeout();
                            break;
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Stamps the current wall-clock time into the message, so the handler can measure the elapsed
     * time when the message arrives 10 s later.
     */
    private void scheduleTimeout() {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, 10000);
    }

    private void sendCommandDelayed(int delay, String command) {
        Message tempMsg = Message.obtain();
        Bundle tempBundle = new Bundle();
        tempBundle.putString("REQUEST_FOR_COMMAND", command);
        tempMsg.setData(tempBundle);
        handler.sendMessageDelayed(tempMsg, delay);
    }

    private void sendBytes(String message) {
        // 3 is the connected state, the same value the receiver checks before requesting the
        // write.
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        if (message.length() > 0) {
            connection.write(message.getBytes());
        }
    }

    private void initConnection() {
        connection = app.getBluetoothConnection();
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    case 1: // connection state changed
                        // Only the connected state with the password change pending starts the 100
                        // ms delayed write.
                        if (msg.arg1 == 3 && pendingCommand.equals(LockCommands.CODE_03)) {
                            sendCommandDelayed(100, "CMD_CHANGE_PASSWORD");
                        }
                        break;
                    case 2: // bytes read
                        byte[] readBuf = (byte[]) msg.obj;
                        // msg.arg1 is the number of bytes read, so only that part of the buffer is
                        // decoded.
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        // Any reply starting with CODE_03 counts as success; no status suffix is
                        // checked.
                        if (readMessage.startsWith(LockCommands.CODE_03)) {                     // Password changed

                            dismissDialog();
                            finish();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {                // Operation Error

                            int i = readMessage.lastIndexOf(";");
                            // For a reply whose tail is ";10" plus one trailing character, this
                            // yields "10".
                            String errorMessage = readMessage.substring(i+1, readMessage.length() - 1);
                            // Error 10 is the wrong-master-code case; other error codes only close
                            // the dialog.
                            if (errorMessage.equals("10")) {    // Master code is not correct

                                Log.w("UserChangePassword", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                app.setMasterCode(null);
                            }
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        } else {                                                                // In every other case disconnect

                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        break;
                    case 5: // connection errors
                        // Only UNABLE_TO_CONNECT_DEVICE shows a toast; this case leaves the dialog
                        // as it is.
                        if ("UNABLE_TO_CONNECT_DEVICE".equals(msg.getData().getString("btConnectionErrors"))) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Left empty, so saving in the master-code dialog does not trigger the password write.
     */
    @Override
    public void onMasterCodeSaved() {
    }
}
