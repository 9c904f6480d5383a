/*
 * Lets the user change a lock's master code over Bluetooth in two round trips: valid input starts
 * a connection, and once a state broadcast reports "connected" the old code is checked, then a
 * reply to that check triggers the set command. Replies arrive as local "btMessages" broadcasts
 * handled by localReceiver, while each outgoing step is posted as a delayed message keyed by
 * REQUEST_FOR_COMMAND on messageHandler. pendingCommand is the shared state that decides whether a
 * fresh connection should send the check. The receiver lives from onResume to onPause, and queued
 * commands are dropped in onStop. On a set confirmation the new code is stored in the application
 * object and the screen closes.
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

public class MastercodeChangeActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener
{
    Context appContext;
    Resources resources;
    SharedPreferences prefs;
    Toolbar toolbar;
    MyAppSubclass app = null;
    LockInfo lockDevice;
    String deviceAddress;

    TextView lockNameView;
    TextView macAddressView;
    EditText oldMastercodeField;
    EditText newMastercodeField;
    EditText verifyMastercodeField;

    Button saveButton;

    BluetoothAdapter bluetoothAdapter;

    BluetoothConnection connection = null;
    Handler messageHandler = null;
    private StringBuffer outputBuffer;

    /**
     * Starts empty, so a connection event before beginVerification sends nothing; it becomes
     * CHECK_MASTERCODE in beginVerification and sendVerifyCommand, and SET_MASTERCODE in
     * sendChangeCommand.
     */
    private String pendingCommand = "";

    int replyStatus = 0;
    /**
     * Set when any reply bytes arrive and cleared by dismissWaitDialog; RETRY_CONNECTION
     * reconnects only while this is false.
     */
    boolean receivedReply = false;
    /**
     * Shown by beginVerification and dismissed on success, on the timeout check, on
     * CMD_DISCONNECT, on a connection error or on pause.
     */
    AlertDialog waitDialog = null;

        // Receives the processed Bluetooth messages broadcast locally
        BroadcastReceiver localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without this extra are ignored.
                if (intent.hasExtra("LOCAL_MESSAGE")){
                    Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                    // what picks the kind of event: 1 state change, 2 bytes read, 3 bytes written,
                    // 4 device name, 5 connection error.
                    switch (msg.what) {
                        case 1:
                            switch (msg.arg1) {
                                case 3: // connected
                                    replyStatus = 0; // reset on connection
                                    // After sendChangeCommand switches pendingCommand to
                                    // SET_MASTERCODE, a later reconnect no longer resends the
                                    // check.
                                    if (pendingCommand.equals(LockCommands.CHECK_MASTERCODE)) // if the command to send is to check if master code is correct, send after the connection state is established
                                        sendDelayedCommand(400, "CMD_MASTERCODE_IS_CORRECT");
                                    break;
                            }
                            break;
                        case 2:
                            byte[] readBuf = (byte[]) msg.obj;
                            // construct a string from the valid bytes in the buffer
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            receivedReply = true;
                            // Replies are matched by prefix; an echo of the check token means the
                            // old code was accepted, and the set command follows 100 ms later.
                            if (readMessage.startsWith(LockCommands.CHECK_MASTERCODE)) { // check if master code is ok first
                                sendDelayedCommand(100, "CMD_SET_MASTERCODE");
                            } else if (readMessage.startsWith(LockCommands.SET_MASTERCODE)) { // change mastercode confirmation if ok
                                // The new code is read from the field when the confirmation
                                // arrives, not when Save was pressed.
                                String newMastercode = newMastercodeField.getText().toString();
                                app.setMasterCode(newMastercode);
                                dismissWaitDialog();
                                finish();
                            } else if (readMessage.startsWith(LockCommands.ERROR)) { // error from lock
                                // Takes the text after the last ';' and drops the final character,
                                // so a reply ending in ";10" plus one terminator yields "10"; with
                                // no ';' the cut starts at index 0.
                                String errorCode = readMessage.substring(readMessage.lastIndexOf(";")+1, readMessage.length()-1);
                                if (errorCode.equals("10")) {
                                    Log.w("MastercodeChaActivity", "Received MASTERCODE_NOT_CORRECT");
                                    Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                    // A wrong old code also clears the master code held by the
                                    // application object.
                                    app.setMasterCode(null);
                                }
                                // CMD_DISCONNECT, as handled below, only dismisses the wait dialog
                                // and clears receivedReply.
                                sendDelayedCommand(500, "CMD_DISCONNECT");
                            } else { // other non-listed answer..
                                sendDelayedCommand(500, "CMD_DISCONNECT");
                            }
                            break;
                        case 3:
                            byte[] writeBuf = (byte[]) msg.obj;
                            // construct a string
                            String writeMessage = new String(writeBuf);
                            break;
                        case 4:
                            Bundle msgData = msg.getData();
                            String devName = msgData.getString("device_name");
                            break;
                        case 5:
                            Bundle bundle = msg.getData();
                            String errString = bundle.getString("btConnectionErrors");
                            // Only this error closes the wait dialog here; other error strings
                            // leave it open.
                            if (errString.equals("UNABLE_TO_CONNECT_DEVICE")) {
                                Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                                if (waitDialog != null)
                                    waitDialog.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

    /**
     * Checks run in order and stop at the first failure with a toast; only when all pass does
     * verification start. The old code is only checked for being non-empty, while
     * DialogUtils.isValidPassword applies to the new code alone.
     */
    private void validateInput(){
        String oldMastercode = oldMastercodeField.getText().toString();
        String newMastercode = newMastercodeField.getText().toString();
        String checkMastercode = verifyMastercodeField.getText().toString();

        if(    oldMastercode.isEmpty()     )
        {
            Toast.makeText(appContext, resources.getString(R.string.masterCh_oldMastercodeEmpty), Toast.LENGTH_LONG).show();
        }
        else if(newMastercode.isEmpty()  )
        {
            Toast.makeText(appContext, resources.getString(R.string.masterCh_newMastercodeEmpty), Toast.LENGTH_LONG).show();
        }
        else if(    !newMastercode.equals(checkMastercode) )
        {
            Toast.makeText(appContext, resources.getString(R.string.masterCh_mastercodeMismatch), Toast.LENGTH_LONG).show();
        }
        else if(! DialogUtils.isValidPassword(newMastercode) )
        {
            Toast.makeText(appContext, resources.getString(R.string.masterCh_passwordNotCompliant), Toast.LENGTH_LONG).show();
        }
        else{
            beginVerification();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBT:
                validateInput();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mastercode_change);
        appContext = getApplicationContext();
        resources = getResources();
        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
        app = (MyAppSubclass) getApplicationContext();
        deviceAddress = app.getDeviceAddress();

        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            Bundle lockBundle = b.getBundle("LOCK");
            // The lock is looked up by the address held by the application object, not by anything
            // in the extras.
            lockDevice = LockInfo.findByAddress(app.getDatabase(), deviceAddress);
        }
        toolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lockNameView = (TextView)findViewById(R.id.lockNameTV);
        macAddressView = (TextView)findViewById(R.id.macAddressTV);
        oldMastercodeField = (EditText)findViewById(R.id.oldMastercodeET);
        newMastercodeField = (EditText)findViewById(R.id.newMastercodeET);
        verifyMastercodeField = (EditText)findViewById(R.id.verifyMastercodeET);

        saveButton = (Button)findViewById(R.id.saveBT);

        lockNameView.setText(lockDevice.getName());
        macAddressView.setText(lockDevice.getMacAddress());

        saveButton.setOnClickListener(this);

        // The handler must exist before the receiver, registered in onResume, can post delayed
        // commands to it.
        createMessageHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check if device supports Bluetooth
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Check if Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            // If not, ask the user to enable Bluetooth
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onMasterCodeSaved(){}
    
    /**
     * pendingCommand is set before connecting so that the "connected" broadcast triggers the
     * check.
     */
    public void beginVerification(){
        pendingCommand = LockCommands.CHECK_MASTERCODE;
        connectDevice();
        waitDialog = DialogUtils.showWaitingDialog(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (waitDialog != null)
            waitDialog.dismiss();

        // Replies that arrive while paused are not handled, because the receiver is gone.
        LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(localReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(localReceiver,
                        new IntentFilter("btMessages"));

        // The connection is fetched again from the application object on every resume.
        initConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops queued commands so none fire once the screen is no longer visible.
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
    }

    private void initConnection() {
        connection = app.getBluetoothConnection();

        // Initialize the buffer for outgoing messages
        outputBuffer = new StringBuffer("");
    }

    private void connectDevice() {

        // Get the BluetoothDevice object
        BluetoothDevice btconnectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        connection.connect(btconnectedDevice);
    }

    private void dismissWaitDialog()
    {
        // Clearing this lets a later RETRY_CONNECTION reconnect.
        receivedReply = false;
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    private void createMessageHandler()
    {
        // Built with the no-argument constructor in onCreate, so it runs on the main thread's
        // looper; the two bundle keys are checked independently.
        messageHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastBTMessageReceived = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    int lastBTMessageInterval = 10000;
                    // Example: a last message 12000 ms ago gives 12000 > 10000 and dismisses the
                    // dialog; exactly 10000 ms does not.
                    int timeIntervalSinceLastMessageReceived = (int)(System.currentTimeMillis() - lastBTMessageReceived);
                    if (timeIntervalSinceLastMessageReceived > lastBTMessageInterval) { // reset if no message received for too long and calls for dismissWaitDialog
                        Log.w("MastercodeChaActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissWaitDialog();
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestForCommand = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (requestForCommand) {
                        case "RETRY_CONNECTION":
                            // Reconnects only when no reply has arrived since the last
                            // dismissWaitDialog.
                            if (!receivedReply) // If no reply was received, try to connect again
                                connectDevice();
                            break;
                        case "CMD_MASTERCODE_IS_CORRECT":
                            sendVerifyCommand();
                            break;
                        case "CMD_SET_MASTERCODE":
                            sendChangeCommand();
                            break;
                        case "CMD_DISCONNECT":
                            dismissWaitDialog();
                            break;
                    }
                }
            }
        };

    }

    private void sendDelayedCommand(int lagTime, String cmd)
    {
        // lagTime is in milliseconds; the command name travels in the bundle and is switched on in
        // handleMessage.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", cmd);
        msg.setData(bundle);
        messageHandler.sendMessageDelayed(msg, lagTime);
    }

    private void sendCommand(String message) {
        // Check that we're actually connected before trying anything
        if (connection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and write them to the connection
            byte[] send = message.getBytes();
            connection.write(send);

            // Reset out string buffer to zero
            outputBuffer.setLength(0);
        }
    }

    private void sendVerifyCommand(){ // Asks if mastercode is ok
        String oldMastercode = oldMastercodeField.getText().toString();

        // Keeps pendingCommand as the check while it is in flight, matching a send started by the
        // connection event.
        pendingCommand = LockCommands.CHECK_MASTERCODE;
        String toSend = LockCommands.buildCheckMastercode(oldMastercode);
        sendCommand(toSend);
    }

    private void sendChangeCommand(){
        String oldMastercode = oldMastercodeField.getText().toString();
        String newMastercode = newMastercodeField.getText().toString();

        // From here on a reconnect will not resend the check, because pendingCommand no longer
        // matches it.
        pendingCommand = LockCommands.SET_MASTERCODE;
        String toSend = LockCommands.buildSetMastercode(oldMastercode,newMastercode);
        sendCommand(toSend);
    }

}
