/*
 * Shows a lock user's access methods as four check boxes read from bits of the user's access
 * flags, and changes them over Bluetooth. A click stores a pending command, starts the connection
 * and shows a waiting dialog; once messageReceiver sees connection state 3, it posts the matching
 * command name, and the handler writes the command built with the app's master code, usually with
 * a 10-second timeout. Replies arrive through the same receiver and are matched by LockCommands
 * prefix; they update the flags and boxes, and most then post a disconnect. User-list replies are
 * gathered line by line and merged into the app's user map at the end marker.
 */
package com.zennero.android.dmart.Activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.LockInfo;
import app.model.UserRecord;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;

import java.util.ArrayList;

public class UserChangeAccessMethodActivity extends AppCompatActivity
        implements View.OnClickListener, ConnectionListener {

    // Local Bluetooth adapter
    BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched from the application object on every resume; sendBytes writes only while its state
     * is 3.
     */
    BluetoothConnection connection = null;
    String deviceAddress;
    /**
     * Cleared after each write in sendBytes; nothing in this class appends to it.
     */
    private StringBuffer commandBuffer;
    LockInfo lock;
    /**
     * The user being edited, looked up by the app's selected user id. Its access flags drive every
     * check box and are changed in place when the lock confirms a change.
     */
    UserRecord userRecord;
    CheckBox smartphoneCheck, transponderCheck, keypadCheck, remoteControlCheck;
    TextView lockNameView, macAddressView, userView;
    MyAppSubclass app = null;
    Toolbar toolbar;
    Context context;
    Resources resources;
    SharedPreferences prefs;
    /**
     * Raw list of String user-list lines, each added only once a chunk ending in carriage return
     * has arrived; replaced with an empty list when the end marker is handled.
     */
    ArrayList receivedLines = new ArrayList();
    /**
     * Holds a user-list line whose carriage return has not arrived yet, or null when no line is in
     * progress.
     */
    String partialLine = null;
    /**
     * The waiting dialog from the latest start method; dismissed by disconnect, by the user-list
     * end marker and in onPause.
     */
    androidx.appcompat.app.AlertDialog dialog = null;
    Handler handler = null;
    /**
     * Set by the start methods before connecting; the connected-state branch of messageReceiver
     * compares it with LockCommands constants to choose which command name to post to the handler.
     */
    private String pendingCommand = "";
    int retryCount = 0;
    /**
     * Set true by any reply read in messageReceiver and false by disconnect; the RETRY_CONNECTION
     * case reconnects only while it is false.
     */
    boolean messageReceived = false;


    /**
     * Each send method sets pendingCommand again and writes one command built from the app's
     * master code and, for every command except the user list, the selected user's name.
     */
    private void sendAddRemoteControl() {
        pendingCommand = LockCommands.ADD_REMOTE_CONTROL;
        sendBytes(LockCommands.buildAddRemoteControl(app.getMasterCode(),
                userRecord.getUserName()));
    }

    private void sendAddSmartphone() {
        pendingCommand = LockCommands.ADD_SMARTPHONE;
        sendBytes(LockCommands.buildAddSmartphone(app.getMasterCode(),
                userRecord.getUserName()));
    }

    private void sendAddTransponder() {
        pendingCommand = LockCommands.ADD_TRANSPONDER;
        sendBytes(LockCommands.buildAddTransponder(app.getMasterCode(),
                userRecord.getUserName()));
    }

    private void sendGetUserList() {
        pendingCommand = LockCommands.USER_LIST;
        sendBytes(LockCommands.buildGetUserList(app.getMasterCode()));
    }

    private void sendRemoveKeypad() {
        pendingCommand = LockCommands.REMOVE_KEYPAD_OK;
        sendBytes(LockCommands.buildRemoveKeypad(app.getMasterCode(),
                userRecord.getUserName()));
    }

    private void sendRemoveSmartphone() {
        pendingCommand = LockCommands.REMOVE_SMARTPHONE;
        sendBytes(LockCommands.buildRemoveSmartphone(app.getMasterCode(),
                userRecord.getUserName()));
    }

    private void sendRemoveTransponder() {
        pendingCommand = LockCommands.REMOVE_TRANSPONDER;
        sendBytes(LockCommands.buildRemoveTransponder(app.getMasterCode(),
                userRecord.getUserName()));
    }

    /**
     * Connect device
     */
    private void connectDevice() {
        // The stored lock address selects the device. The command is not sent here: it waits until
        // messageReceiver sees the connected state.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        connection.connect(device);
    }

    /**
     * Resets messageReceived and closes the waiting dialog; the connection object itself is not
     * called here.
     */
    private void disconnect() {
        messageReceived = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void createHandler() {
        // Created in onCreate on the main thread, so the handler runs its messages there. Each
        // message carries either a send timestamp from scheduleTimeout or a command name from
        // sendDelayedCommand.
        handler =  new Handler()  {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle b = msg.getData();

                // timestamp stored when the command was sent
                if (b.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastBTMessageReceived = b.getLong("LAST_BT_MESSAGE_RECEIVED");
                    int lastBTMessageInterval = (int) (System.currentTimeMillis() -
                            lastBTMessageReceived);
                    // Example: a timeout stamped at t and handled at t plus 10003 ms gives an
                    // interval of 10003, which is over 10000, so disconnect closes the waiting
                    // dialog. The check does not look at messageReceived.
                    if (lastBTMessageInterval > 10000) {
                        Log.w("UserChAccMetActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        disconnect();
                    }
                }
                if (b.containsKey("REQUEST_FOR_COMMAND")) {
                    String command = b.getString("REQUEST_FOR_COMMAND");
                    // Every send case except the user list also schedules a 10-second timeout
                    // after the write; CMD_DISCONNECT only runs disconnect.
                    switch (command) {
                        case "CMD_ADD_REMOTE_CONTROL": {
                            sendAddRemoteControl();
                            scheduleTimeout();
                            break;
                        }
                        case "CMD_ADD_SMARTPHONE": {
                            sendAddSmartphone();
                            scheduleTimeout();
                            break;
                        }
                        case "CMD_ADD_TRANSPONDER": {
                            sendAddTransponder();
                            scheduleTimeout();
                            break;
                        }
                        case "CMD_DISCONNECT": {
                            disconnect();
                            break;
                        }
                        // No timeout is scheduled here; the waiting dialog for the list closes
                        // when the end marker or an error reply is handled.
                        case "CMD_GET_USER_LIST": {
                            sendGetUserList();
                            break;
                        }
                        case "CMD_REMOVE_KEYPAD": {
                            sendRemoveKeypad();
                            scheduleTimeout();
                            break;
                        }
                        case "CMD_REMOVE_SMARTPHONE": {
                            sendRemoveSmartphone();
                            scheduleTimeout();
                            break;
                        }
                        case "CMD_REMOVE_TRANSPONDER": {
                            sendRemoveTransponder();
                            scheduleTimeout();
                            break;
                        }
                        case "RETRY_CONNECTION": {
                            // retry connection if I have not received any message
                            if (!messageReceived) { connectDevice(); } else { break; }
                        }
                    }
                }
            }
        };
    }

    /**
     * The message carries the send time rather than a command, so the handler's first branch
     * compares it with the clock when the message runs 10 seconds later.
     */
    private void scheduleTimeout() {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED",
                System.currentTimeMillis());
        message.setData(bundle);
        // checked by the handler after 10 seconds
        handler.sendMessageDelayed(message, 10000L);
    }

    /**
     * Posts a command name for the handler's switch after ms milliseconds; onStop removes every
     * such message that has not run yet.
     */
    private void sendDelayedCommand(int ms, String command) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        message.setData(bundle);
        handler.sendMessageDelayed(message, ms);
    }

    /**
     * The BroadcastReceiver that gets notifications from the BluetoothConnection
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Intents reach this receiver only while it is registered, between onResume and onPause.
        // Each intent carries a Message whose what value selects the case; cases 3 and 4 only
        // build local values.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");

                switch (msg.what) {
                    case 1:
                        switch (msg.arg1) {
                            case 3:
                                // arg1 3 is the same state value that sendBytes requires, so the
                                // pending command is posted only once the write check can pass.
                                // The 100 ms delay moves the send into the handler instead of
                                // running it inside the receiver.
                                retryCount = 0;
                                // now since I just established connection, I can send the pending command
                                if (pendingCommand.equals(LockCommands.ADD_SMARTPHONE)) {
                                    sendDelayedCommand(100, "CMD_ADD_SMARTPHONE");
                                }
                                if (pendingCommand.equals(LockCommands.REMOVE_SMARTPHONE)) {
                                    sendDelayedCommand(100, "CMD_REMOVE_SMARTPHONE");
                                }
                                if (pendingCommand.equals(LockCommands.ADD_TRANSPONDER)) {
                                    sendDelayedCommand(100, "CMD_ADD_TRANSPONDER");
                                }
                                if (pendingCommand.equals(LockCommands.REMOVE_TRANSPONDER)) {
                                    sendDelayedCommand(100, "CMD_REMOVE_TRANSPONDER");
                                }
                                if (pendingCommand.equals(LockCommands.REMOVE_KEYPAD_OK)) {
                                    sendDelayedCommand(100, "CMD_REMOVE_KEYPAD");
                                }
                                if (pendingCommand.equals(LockCommands.ADD_REMOTE_CONTROL)) {
                                    sendDelayedCommand(100, "CMD_ADD_REMOTE_CONTROL");
                                }
                                if (pendingCommand.equals(LockCommands.USER_LIST)) {
                                    sendDelayedCommand(100, "CMD_GET_USER_LIST");
                                }
                                break;
                        }
                        break;
                    case 3:
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2:
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        messageReceived = true;
                        // process the incoming message
                        if (readMessage.startsWith(LockCommands.ADD_SMARTPHONE)) {
                            smartphoneCheck.setChecked(true);
                            // Adding a method sets its bit. For example, flags 4 (transponder)
                            // become 6 after a smartphone is added.
                            int af = userRecord.getAccessFlags() | 2;
                            userRecord.setAccessFlags(af);
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (readMessage.startsWith(LockCommands.REMOVE_SMARTPHONE)) {
                            smartphoneCheck.setChecked(false);
                            // Removing a method clears its bit.
                            // For example, flags 6 become 4 after the smartphone is removed.
                            int af = userRecord.getAccessFlags() & ~2;
                            userRecord.setAccessFlags(af);
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (readMessage.startsWith(LockCommands.ADD_TRANSPONDER)) {
                            transponderCheck.setChecked(true);
                            // Example: flags 2 become 6 when the transponder bit 4 is set.
                            int af = userRecord.getAccessFlags() | 4;
                            userRecord.setAccessFlags(af);
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (readMessage.startsWith(LockCommands.REMOVE_TRANSPONDER)) {
                            transponderCheck.setChecked(false);
                            // Example: flags 6 become 2 when bit 4 is cleared.
                            int af = userRecord.getAccessFlags() & ~4;
                            userRecord.setAccessFlags(af);
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (readMessage.startsWith(LockCommands.REMOVE_KEYPAD_OK)) {
                            keypadCheck.setChecked(false);
                            // Keypad uses bit 8; for example, flags 0x1A become 0x12. Only removal
                            // is handled here, because adding a keypad opens
                            // UserAddKeypadActivity.
                            int af = userRecord.getAccessFlags() & ~8;
                            userRecord.setAccessFlags(af);
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (readMessage.startsWith(LockCommands.ADD_REMOTE_CONTROL)) {
                            // the remote control pairing continues in UserWaitForRemoteActivity
                            disconnect();
                            // The pending action makes onResume request the full user list when
                            // this screen returns. That way the remote control bit is read back
                            // from the lock instead of being set here.
                            app.setPendingAction(true);
                            Intent listeningIntent = new Intent(
                                    UserChangeAccessMethodActivity.this,
                                    UserWaitForRemoteActivity.class);
                            startActivity(listeningIntent);
                        } else if (readMessage.startsWith(LockCommands.USER_LIST_END)) {
                            for (Object receivedLine : receivedLines) {
                                String line = (String) receivedLine;
                                // Lines the parser rejects with null are skipped, and a record
                                // whose id is already in the app's map replaces the old entry.
                                UserRecord u = LockParser.parseUserRecord(line);
                                if (u != null) {
                                    // set the deviceAddress for the current lock
                                    // when I receive the user record, it doesn't know the address
                                    u.setLockAddress(deviceAddress);
                                    app.getUsers().put(u.getUserId(), u);
                                }
                            }
                            receivedLines = new ArrayList<>();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            int uid = app.getSelectedUserId();
                            // userRecord is swapped for the newly parsed entry, so the boxes show
                            // the lock's current flags.
                            userRecord = app.getUsers().get(uid);
                            updateCheckBoxes();
                        } else if (readMessage.startsWith(LockCommands.USER_LIST)) {
                            // A line is taken only while no line is being held. A line that ends
                            // in carriage return is complete and goes straight to the list. A line
                            // without one stays held until the chunk that ends it arrives.
                            if (partialLine == null) {
                                partialLine = readMessage; // store the first "half" of received line
                                // check whether the line contains RETURN
                                if (readMessage.endsWith("\r")) {
                                    // the line is complete, do not wait for the second half
                                    receivedLines.add(partialLine);
                                    partialLine = null;
                                }
                            }
                        } else if ((readMessage.startsWith(LockCommands.ERROR))) {
                            // The code is the text after the last semicolon, with the final
                            // character dropped. For example, a reply ending in ";10" plus one
                            // trailing character gives "10".
                            int errIndex = readMessage.lastIndexOf(";");
                            String errCode = "";
                            try {
                                // If the semicolon is the last character, the start index passes
                                // the end and substring throws. The catch then shows the master
                                // code error and clears the stored code, and errCode stays empty.
                                errCode = readMessage.substring(errIndex + 1, readMessage.length() - 1);
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        resources.getString(R.string.error_10_masterCodeNotCorrect),
                                        Toast.LENGTH_LONG).show();
                                app.setMasterCode(null);
                            }
                            // Only code 10 gets its own message; every error reply then restores
                            // the boxes and disconnects after 500 ms.
                            if (errCode.equals("10")) { // MASTERCODE_NOT_CORRECT
                                Log.w("UserChAccMetActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context,
                                        resources.getString(R.string.error_10_masterCodeNotCorrect),
                                        Toast.LENGTH_LONG).show();
                                app.setMasterCode(null);
                                remoteControlCheck.setChecked(false);
                            }
                            // The lock refused the change: the boxes show its flags again.
                            updateCheckBoxes();
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else if (partialLine != null) {
                            // The rest of a held user record line completes it once it ends in
                            // carriage return.
                            partialLine += readMessage;
                            if (readMessage.endsWith("\r")) {
                                receivedLines.add(partialLine);
                                partialLine = null;
                            }
                        } else {
                            // A reply that matches no prefix while no user-list line is held ends
                            // the exchange after 500 ms.
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        }
                        break;
                    case 4:
                        // Save the connected device's name
                        String connectedDeviceName = msg.getData().getString("device_name");
                        break;
                    case 5:
                        String errors = msg.getData().getString("btConnectionErrors");
                        // Only this error value is acted on. The boxes are redrawn from the
                        // unchanged flags because the click had already toggled one.
                        if (errors.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context,
                                    resources.getString(R.string.error_unableToConnect),
                                    Toast.LENGTH_LONG).show();
                            disconnect();
                            updateCheckBoxes();
                        }
                        break;
                }
            }
        }
    };

    private void initConnection() {
        connection = app.getBluetoothConnection();
        // A new empty buffer is made on every resume, together with the fresh connection
        // reference.
        commandBuffer = new StringBuffer("");
    }

    private void showAddRemoteControlDialog() {
        // The dialog cannot be cancelled, so one of its buttons must be pressed. OK starts the
        // add-remote exchange, and cancel unchecks the box that the click had just checked.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(UserChangeAccessMethodActivity.this,
                        R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.userChangeAccMeth_addRemoteControlDialogTitle))
                .setMessage(resources.getString(R.string.userChangeAccMeth_addRemoteControlDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // initiate the Add Remote Control procedure
                                startAddRemoteControl();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                remoteControlCheck.setChecked(false);
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
        Button p = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        // getButton returns the button only after show, so the colour is set after alert.show.
        p.setTextColor(ContextCompat.getColor(context, R.color.btn_normal));
    }

    private void showRemoveRemoteControlDialog() {
        // Has only an OK button; the remote control bit is not changed from this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(UserChangeAccessMethodActivity.this,
                        R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.userChangeAccMeth_addRemoteControlDialogTitle))
                .setMessage(resources.getString(R.string.userChangeAccMeth_removeRemoteControlDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every start method follows one order: set pendingCommand, start the connection, then show
     * the waiting dialog. The command itself is written only after the connected state is
     * broadcast.
     */
    public void startAddRemoteControl() {
        pendingCommand = LockCommands.ADD_REMOTE_CONTROL;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startAddSmartphone() {
        pendingCommand = LockCommands.ADD_SMARTPHONE;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startAddTransponder() {
        pendingCommand = LockCommands.ADD_TRANSPONDER;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startRemoveKeypad() {
        pendingCommand = LockCommands.REMOVE_KEYPAD_OK;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startRemoveSmartphone() {
        pendingCommand = LockCommands.REMOVE_SMARTPHONE;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startRemoveTransponder() {
        pendingCommand = LockCommands.REMOVE_TRANSPONDER;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    public void startUserListRequest() {
        pendingCommand = LockCommands.USER_LIST;
        connectDevice();
        dialog = DialogUtils.showWaitingDialog(this);
    }

    @Override
    public void onClick(View v) {
        // A CheckBox has already toggled when onClick runs, so isChecked gives the state the user
        // asked for. updateCheckBoxes sets the boxes back if the lock refuses or the connection
        // fails.
        int id = v.getId();
        switch(id) {
            case R.id.smartphoneCK:
                if (!smartphoneCheck.isChecked()) {
                    // user chose not to have smartphone access
                    startRemoveSmartphone();
                } else {
                    startAddSmartphone();
                }
                break;
            case R.id.transponderCK:
                if (!transponderCheck.isChecked()) {
                    // user chose not to have transponder access
                    startRemoveTransponder();
                } else {
                    startAddTransponder();
                }
                break;
            case R.id.keypadCK:
                if (!keypadCheck.isChecked()) {
                    // user chose not to have keypad access
                    startRemoveKeypad();
                } else {
                    // Adding a keypad is done in UserAddKeypadActivity, not by a command from this
                    // screen.
                    Intent i = new Intent(UserChangeAccessMethodActivity.this,
                            UserAddKeypadActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.remoteControlCK:
                if (!remoteControlCheck.isChecked()) {
                    // user chose not to have remote control access
                    // the remote control cannot be removed from here
                    showRemoveRemoteControlDialog();
                    // The box is checked again at once because this screen cannot remove a remote
                    // control.
                    remoteControlCheck.setChecked(true);
                } else {
                    // user chose to have a remote control
                    showAddRemoteControlDialog();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_access_method);

        context = getApplicationContext();
        resources = this.getResources();
        prefs = context.getSharedPreferences("securEmmePref",
                Context.MODE_PRIVATE);
        app = (MyAppSubclass) this.getApplicationContext();

        // userRecord must be set before deviceAddress, the lock lookup and the text views, because
        // all of them read from it.
        int userId = app.getSelectedUserId();
        userRecord = app.getUsers().get(userId);

        deviceAddress = userRecord.getLockAddress();
        // The lock is looked up in the app database by the user's lock address, and its name and
        // MAC address fill the header views.
        lock = LockInfo.findByAddress(app.getDatabase(), userRecord.getLockAddress());

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        userView = (TextView) findViewById(R.id.userTV);
        smartphoneCheck = (CheckBox) findViewById(R.id.smartphoneCK);
        transponderCheck = (CheckBox) findViewById(R.id.transponderCK);
        keypadCheck = (CheckBox) findViewById(R.id.keypadCK);
        remoteControlCheck = (CheckBox) findViewById(R.id.remoteControlCK);

        lockNameView.setText(lock.getName());
        macAddressView.setText(lock.getMacAddress());
        userView.setText(userRecord.getUserName());

        smartphoneCheck.setOnClickListener(this);
        transponderCheck.setOnClickListener(this);
        keypadCheck.setOnClickListener(this);
        remoteControlCheck.setOnClickListener(this);

        // The handler is created before the click listeners can be triggered, so it exists before
        // any command is posted.
        createHandler();

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }
        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request is started with code 1000, and onCreate returns without waiting
            // for its result.
            startActivityForResult(enableIntent, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed and the receiver unregistered, so broadcasts during the pause are
        // not handled. Delayed handler messages are still delivered until onStop removes them.
        if (dialog != null) {
            dialog.dismiss();
        }
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Boxes are redrawn from userRecord first, so they match it after returning from another
        // screen.
        updateCheckBoxes();

        // messages received from BluetoothConnection
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(messageReceiver,
                        new IntentFilter("btMessages"));

        initConnection();

        // The flag is set before UserWaitForRemoteActivity starts. On return, the user list is
        // requested, or the master code dialog is shown when no code is stored, and the flag is
        // cleared so this runs once.
        if (app.isPendingAction()) {
            if (app.hasMasterCode()) {
                startUserListRequest();
            } else {
                // ask user to input masterCode
                DialogUtils.showMasterCodeDialog(app, this);
            }
            app.setPendingAction(false);
        }
    }

    private void updateCheckBoxes() {
        // Each bit sets one box. For flags 0x16, the smartphone (2), transponder (4) and remote
        // control (0x10) boxes are checked, and keypad (8) is not.
        int af = userRecord.getAccessFlags();
        if ((af & 2) != 0) {
            smartphoneCheck.setChecked(true);
        } else {
            smartphoneCheck.setChecked(false);
        }
        if ((af & 4) != 0) {
            transponderCheck.setChecked(true);
        } else {
            transponderCheck.setChecked(false);
        }
        if ((af & 8) != 0) {
            keypadCheck.setChecked(true);
        } else {
            keypadCheck.setChecked(false);
        }
        if ((af & 0x10) != 0) {
            remoteControlCheck.setChecked(true);
        } else {
            remoteControlCheck.setChecked(false);
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendBytes(String message) {
        // Check that we're actually connected before trying anything
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothConnection to write
            byte[] send = message.getBytes();
            connection.write(send);

            // Reset out string buffer to zero
            commandBuffer.setLength(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            // Removing with a null token drops every pending timeout and delayed command, so a
            // waiting exchange does not continue after the screen stops.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMasterCodeSaved() {
        startUserListRequest();
    }
}
