/*
 * Lets the user read and change a lock's motor direction over Bluetooth, shown as a right/left
 * radio pair. Every exchange follows one chain. A start method stores the wanted protocol prefix
 * in pendingCommand and connects. The connected-state broadcast makes messageReceiver post a
 * command to the handler 100 ms later, and the handler writes the request and arms a 10-second
 * timeout check. The lock's reply then either refreshes the radio buttons or closes the screen.
 * Both reads and writes need the master code, so when it is missing a dialog asks for it and
 * onMasterCodeSaved resumes the chain.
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

import androidx.appcompat.app.ActionBar;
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

public class LockDirectionActivity extends AppCompatActivity implements View.OnClickListener , ConnectionListener {

    /**
     * Message 'what' used only for timeout checks, so scheduleTimeoutCheck can drop an earlier
     * check without touching command messages, which keep the default 'what' of 0.
     */
    private static final int TIMEOUT = 1;

    MyAppSubclass app = null;

    /**
     * Static, so it is shared by every instance of this activity; onCreate reloads it from the
     * database by the application's current device address.
     */
    static LockInfo lockInfo;

    Resources resources;
    Context appContext;
    Handler handler = null;

    BluetoothConnection btService = null;
    /**
     * Protocol prefix of the command in flight. The connected-state broadcast reads it to pick
     * which request to send. onMasterCodeSaved treats any value other than the SET prefix,
     * including the initial empty string, as a read.
     */
    private String pendingCommand = "";
    int connectAttempts = 0 ;
    /**
     * Set when any reply is read and cleared by resetConnection; a RETRY_CONNECTION request
     * reconnects only while it is false.
     */
    boolean responseReceived = false;


    SharedPreferences prefs;
    String deviceAddress;

    TextView lockNameView, macAddressView;

    RadioButton leftRadioButton, rightRadioButton;

    Button saveButton;

    Toolbar toolbar;

    AlertDialog progress;

    BluetoothAdapter bluetoothAdapter;

    private StringBuffer outBuffer;

    /**
     * Callback once the master code is entered. It goes on with the save that asked for it, or
     * else starts a fresh read, so the radio buttons are refreshed from the lock.
     */
    @Override
    public void onMasterCodeSaved() {
        if (pendingCommand.equals(LockCommands.SET_MOTOR_DIRECTION)) {
            startSaveDirection(appContext , resources);
        } else
            startGetDirection();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.saveBT:
                // Writing needs the master code. Without it the user is prompted first, and the
                // save goes on once it is entered.
                if(app.hasMasterCode()) {
                    startSaveDirection(appContext , resources);
                } else {
                    pendingCommand = LockCommands.SET_MOTOR_DIRECTION;
                    DialogUtils.showMasterCodeDialog(app , this);
                }
                break;
            default:
                break;

        }

    }


    /**
     * Writes one command string to the lock through the shared connection. Unless the connection
     * reports state 3 it shows a not-connected toast and sends nothing, and an empty string is
     * skipped without a message. Bytes come from String.getBytes, so the platform default charset
     * applies.
     */
    private void sendData(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (btService.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            btService.write(send);

            // Reset out string buffer to zero
            outBuffer.setLength(0);
        }
    }

    /**
     * Must run before any connect or send, since connectDevice and sendData both use btService;
     * onResume calls it each time, so the connection object is fetched again from the application.
     */
    private void initService(){
        btService =  app.getBluetoothConnection();
        outBuffer = new StringBuffer("");
    }

    /**
     * Starts a read: the GET prefix makes the connected broadcast send the read request, and the
     * waiting dialog stays up until resetConnection or onPause dismisses it.
     */
    public void startGetDirection(){
        pendingCommand = LockCommands.GET_MOTOR_DIRECTION;
        connectDevice();

        progress = DialogUtils.showWaitingDialog(this);
    }
    /**
     * Runs from the handler once connected; the request carries the stored master code, and the
     * matching reply is parsed in messageReceiver.
     */
    private void requestDirection(){
        pendingCommand = LockCommands.GET_MOTOR_DIRECTION;
        sendData(LockCommands.buildGetMotorDirection(app.getMasterCode()));
    }

    /**
     * A checked right button sends true; otherwise false is sent for left, since
     * startSaveDirection refuses a save with neither button checked.
     */
    private void sendDirection(){
        boolean sendRight = rightRadioButton.isChecked();
        pendingCommand = LockCommands.SET_MOTOR_DIRECTION;
        sendData(LockCommands.buildSetMotorDirection(app.getMasterCode() , sendRight));
    }
    /**
     * The result of connect is not returned here; it arrives later as a state-change or error
     * broadcast to messageReceiver.
     */
    private void connectDevice() {
        // Get the device from its MAC address
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        btService.connect(device);
    }
    /**
     * Ends an exchange on the UI side. It clears responseReceived so a later retry may reconnect,
     * and closes the waiting dialog; it makes no call on the Bluetooth connection.
     */
    private void resetConnection(){
        responseReceived = false;
        if(progress != null)
            progress.dismiss();


    }
    /**
     * Main-thread handler that both runs delayed commands and checks timeouts. A message may carry
     * a LAST_BT_MESSAGE_RECEIVED stamp, a REQUEST_FOR_COMMAND name, or both, and the two checks
     * run independently of each other.
     */
    private void createHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")){
                    long lastBTMessage =bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // Age of the stamp in milliseconds. A timeout message is delivered about 10000
                    // ms after its stamp, and the reset happens only once more than 10000 ms have
                    // passed; for example, a stamp from t=0 handled at t=10005 gives 10005 and
                    // resets the connection.
                    int lastBTMessageInterval = (int) (System.currentTimeMillis() - lastBTMessage);
                    if(lastBTMessageInterval>10000){
                        Log.w("LockDirectionActivity" , "Handler, check last message received exceeded lastBTMessageInterval");
                        resetConnection();
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")){
                    String request = bundle.getString("REQUEST_FOR_COMMAND");

                    // Names come from sendCommandDelayed; a name not listed here is ignored.
                    switch (request) {
                        case "RETRY_CONNECTION":
                            if(!responseReceived){
                                connectDevice();
                                break;
                            }
                            return;

                        case "CMD_SET_LOCK_MOTOR_DIRECTION" :
                            sendDirection();
                            // Each sent command arms its own timeout message, which drops the
                            // one of an earlier command. Both are cleared in onStop.
                            scheduleTimeoutCheck();
                            break;

                        case "CMD_GET_LOCK_MOTOR_DIRECTION":
                            requestDirection();
                            scheduleTimeoutCheck();
                            break;

                        case "CMD_DISCONNECT":
                            resetConnection();
                            break;
                    }
                }

            }
        };
    }

    /**
     * Replaces any pending timeout check with one stamped now and delivered 10 seconds later,
     * where the handler compares the stamp against the clock.
     */
    private void scheduleTimeoutCheck(){
        handler.removeMessages(TIMEOUT);
        Message message = Message.obtain(handler, TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED",System.currentTimeMillis());
        message.setData(bundle);
        handler.sendMessageDelayed(message,10000);

    }

    /**
     * Starts a write of the chosen direction. With no radio button checked it only shows a toast,
     * so no connection is made and no dialog opens. Otherwise it stores the SET prefix and
     * connects, and the connected broadcast sends the command.
     */
    private void startSaveDirection(Context context , Resources resources){
        if(!rightRadioButton.isChecked() && !leftRadioButton.isChecked()) {
            Toast.makeText(context, resources.getString(R.string.lockDir_noRadioDetected), Toast.LENGTH_LONG).show();
            return;
        }

        pendingCommand = LockCommands.SET_MOTOR_DIRECTION;
        connectDevice();
        progress = DialogUtils.showWaitingDialog(this);

    }
    /**
     * Posts a named command to the handler after delayMillis. The message keeps the default 'what'
     * of 0, so removeMessages(TIMEOUT) never drops it; only removeCallbacksAndMessages in onStop
     * does.
     */
    private void sendCommandDelayed(int delayMillis , String command){
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND",command);
        message.setData(bundle);
        handler.sendMessageDelayed(message ,delayMillis);
    }



    /**
     * Receives connection events as local broadcasts with action btMessages, each wrapping a
     * Message under LOCAL_MESSAGE whose 'what' gives the event kind. It is registered only from
     * onResume to onPause, so events while paused never reach it.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    // device name
                    case 4:
                        String connectedDeviceName = msg.getData().getString("device_name");

                        break;

                    // data read from the lock
                    case 2:
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);

                        // A response arrived, so no connection retry is needed

                        responseReceived = true;

                        // Replies are matched by command prefix. For a read reply the character
                        // right after the prefix picks the button: '1' checks right, '2' checks
                        // left, and anything else leaves both unchanged. The exchange ends in
                        // every case.
                        if (readMessage.startsWith(LockCommands.GET_MOTOR_DIRECTION)) {
                            if (readMessage.startsWith(LockCommands.GET_MOTOR_DIRECTION + "1")) {
                                rightRadioButton.setChecked(true);

                            } else if (readMessage.startsWith(LockCommands.GET_MOTOR_DIRECTION + "2")) {
                                leftRadioButton.setChecked(true);

                            }
                            resetConnection();
                        } else if (readMessage.startsWith(LockCommands.SET_MOTOR_DIRECTION)) {

                            // A reply to the write closes the screen; the new direction is not
                            // read back.
                            finish();

                        }else if (readMessage.startsWith(LockCommands.ERROR)){
                            // Takes the text between the last ';' and the final character. For
                            // example, a reply whose tail after the last ';' is '10' plus one
                            // closing character gives '10'. Code 10 is handled as a wrong master
                            // code: a toast is shown and the stored code is cleared.
                            String result = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length()-1);
                            if(result.equals("10")) {
                                Log.w("LockDirectionActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                app.setMasterCode(null);
                            }
                            // Errors and unrecognised replies alike end the exchange half a second
                            // later through the handler.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }else {
                            sendCommandDelayed(500, "CMD_DISCONNECT");

                        }
                        break;

                    // data written to the lock
                    case 3:
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);

                        break;

                    // connection state change
                    case 1:
                            // Only state 3, connected, is acted on: the pending command is posted
                            // 100 ms later, and the handler sends it and arms the timeout.
                            switch (msg.arg1) {
                            // connected
                            case 3:
                                connectAttempts = 0 ;
                                if(pendingCommand.equals(LockCommands.GET_MOTOR_DIRECTION)){
                                    sendCommandDelayed(100,"CMD_GET_LOCK_MOTOR_DIRECTION");
                                }
                                if(pendingCommand.equals(LockCommands.SET_MOTOR_DIRECTION)){
                                    sendCommandDelayed(100,"CMD_SET_LOCK_MOTOR_DIRECTION");
                                }

                                break;

                        }
                        break;

                    // connection errors
                    case 5:
                            String messageType = msg.getData().getString("btConnectionErrors");
                            // Only this error name is acted on; other connection errors are
                            // ignored here.
                            if(messageType.equals("UNABLE_TO_CONNECT_DEVICE")){
                            Toast.makeText(context,resources.getString(R.string.error_unableToConnect),Toast.LENGTH_LONG).show();
                            resetConnection();
                        }
                        break;
                }
            }
        }

};

    /**
     * Builds the screen from the stored lock record and prepares Bluetooth, but starts no
     * exchange; the first read begins in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_direction);
        appContext = getApplicationContext();
        resources = getResources();
        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        app = (MyAppSubclass)getApplicationContext();
        deviceAddress = app.getDeviceAddress();
        //get lockInfo
        Bundle extras = getIntent().getExtras();
        Bundle lockBundle;

        if (extras != null) {
            lockBundle = extras.getBundle("LOCK");
        }
        // The record must exist for the application's device address, since its name and MAC
        // address are shown just below.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        //SET toolbar
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = this.getSupportActionBar();
        ab.setTitle(resources.getString(R.string.title_activity_lock_detail)); // set the top title
        ab.setDisplayHomeAsUpEnabled(true); // show the up button

        // SET UI ref
        lockNameView = (TextView)findViewById(R.id.lockNameTV);
        macAddressView = (TextView)findViewById(R.id.macAddressTV);
        rightRadioButton = (RadioButton) findViewById(R.id.rightRB);
        leftRadioButton = (RadioButton) findViewById(R.id.leftRB);
        saveButton = (Button)findViewById(R.id.saveBT);
        //SET UI VALUES
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        saveButton.setOnClickListener(this);

        // A stored direction of RIGHT checks the right button and any other non-null value checks
        // left; with none stored, both stay unchecked until a read reply arrives.
        if(lockInfo.getDirection()!=null){

            if (lockInfo.getDirection().equals("RIGHT")){
                rightRadioButton.setChecked(true);
            }else
                leftRadioButton.setChecked(true);
        }else
            Log.d("LockDirectionActivity","direction null");

        // Created before the Bluetooth checks, so the handler already exists when onResume and the
        // receiver post commands to it.
        createHandler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1000);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Paired with onResume: the dialog is closed and the receiver unregistered, so replies
     * arriving while paused go unhandled.
     */
    @Override
    public void onPause(){
        super.onPause();

        if(progress != null)
            progress.dismiss();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);

    }
    /**
     * Each return to the foreground re-registers the receiver, fetches the connection again and
     * starts a fresh read. If the master code is missing it asks for it first, and
     * onMasterCodeSaved then reads because pendingCommand holds the GET prefix.
     */
    @Override
    protected void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initService();
        if(app.hasMasterCode()) {
            startGetDirection();
        } else {
            pendingCommand = LockCommands.GET_MOTOR_DIRECTION;
            DialogUtils.showMasterCodeDialog(app , this);
        }
    }
    /**
     * Queued messages are dropped, but no call is made on the connection itself; the next exchange
     * starts from onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Drop pending commands and timeout checks
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }


    }
}
