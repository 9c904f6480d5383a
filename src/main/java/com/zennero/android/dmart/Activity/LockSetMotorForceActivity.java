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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import app.lock.parser.LockParser;

/**
 * Screen that reads and sets a lock's motor force. The lock works in the range 0..31, and the
 * slider shows it as 0..100. Each read or write runs as its own connect, send, reply and
 * disconnect-request cycle, with a 10 s timeout.
 */
public class LockSetMotorForceActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {
    private static final int TIMEOUT = 1;

    Context appContext;

    MyAppSubclass app = null;

    Resources resources;

    SharedPreferences prefs;

    /*********
     * bluetooth
     ****************/
    BluetoothConnection connection = null;
    BluetoothAdapter bluetoothAdapter;


    // Handler
    Handler handler = null;

    /*******
     * variables
     **********/
    String deviceAddress;

    /**
     * Static, so the value is shared by every instance of this screen and survives after the
     * activity is gone.
     */
    static LockInfo lockInfo;

    private String pendingCommand = "";

    private StringBuffer commandBuffer;

    int attempts = 0;

    boolean responseReceived = false;

    androidx.appcompat.app.AlertDialog waitingDialog = null;

    /********
     * layout
     *************/
    TextView lockNameView;

    TextView macAddressView;

    TextView motorForceView;

    SeekBar forceSeekBar;

    Button saveButton;

    Toolbar toolbar;


    /*******
     * onCreate
     *******/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_set_motor_force);

        appContext = getApplicationContext();

        // get resources
        resources = getResources();

        // get the preferences
        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        /*********
         * get the Application object
         ****************/
        app = (MyAppSubclass) getApplicationContext();

        // get the deviceInfo
        deviceAddress = app.getDeviceAddress();

        /** get data from intent extra (lock info) */
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // If there is data...
        if (bundle != null) {
            // lockBundle is never read. The lock is loaded from the database by address, whether
            // or not the intent has extras.
            Bundle lockBundle = bundle.getBundle("LOCK");
        }
        lockInfo = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        // Initialize the toolbar
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);

        // get references
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        motorForceView = (TextView) findViewById(R.id.motorForceTV);
        forceSeekBar = (SeekBar) findViewById(R.id.motorForceSB);
        saveButton = (Button) findViewById(R.id.saveBT);

        // set fields
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        // Zero to 100, because the slider shows a percentage and not the lock's raw 0..31 value.
        forceSeekBar.setMax(100);
        forceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, including the setProgress call made when a read
                // reply arrives.
                motorForceView.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // set the click listener
        saveButton.setOnClickListener(this);

            /*********
             * Set up the custom toolbar
             ****************/
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        // set the appropriate views visible
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize the handler
        initHandler();

        // get a handle to Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the device doesn't support Bluetooth exit
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // if bluetooth not enabled request enabling
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled :)
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
        }
    }

    private void initConnection() {

        /********
         * initialize the bluetooth Connection and the command buffer
         **************/
        connection = app.getBluetoothConnection();
        commandBuffer = new StringBuffer("");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.saveBT:
                // check for BT connectivity
                if (app.hasMasterCode()) { // if bluetooth is enabled
                    // send the motor force
                    startSetMotorForce();
                } else {//show alert dialog
                    pendingCommand = LockCommands.SET_MOTOR_FORCE;
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here also hides the dialog that startGetMotorForce opens on every resume.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        // unregister before pausing
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // register the receiver for localBroadcastManager
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));

        //init the bluetooth connection
        initConnection();

        // check for BT connectivity
        if (app.hasMasterCode()) { // if bluetooth is enabled

            // Every resume reads the force again, so the slider shows the lock's current value.
            // Returning from another screen therefore reconnects.
            startGetMotorForce();

        } else {//show alert dialog
            pendingCommand = LockCommands.GET_MOTOR_FORCE;
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (handler != null) {
            // Also removes a pending 10 s timeout, so it does not fire after the screen stops.
            handler.removeCallbacksAndMessages(null);
        }

    }

    /*****************
     * receiver
     ******************/
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");

                switch (msg.what) {
                    // state change
                    case 1:
                        switch (msg.arg1) {
                            // connected
                            case 3:
                                // reset the attempts
                                attempts = 0;
                                // check which command is waiting to be sent
                                if (pendingCommand.equals(LockCommands.GET_MOTOR_FORCE)) { // send get motor force command
                                    sendCommandDelayed(100, "CMD_GET_MOTOR_FORCE");
                                }

                                if (pendingCommand.equals(LockCommands.SET_MOTOR_FORCE)) { // send set motor force command
                                    sendCommandDelayed(100, "CMD_SET_MOTOR_FORCE");
                                }

                                break;
                        }
                        break;

                    // write
                    case 3:
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;

                    // read
                    case 2:

                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);

                        responseReceived = true;

                        //check if command received is the one asked
                        if (readMessage.startsWith(LockCommands.GET_MOTOR_FORCE)) { // get motor force value
                            int value = LockParser.parseMotorForce(readMessage);
                            // compute percentage
                            int percentage = Math.round((value * 100)/31f);
                            forceSeekBar.setProgress(percentage);
                            motorForceView.setText(Integer.toString(percentage));

                            // disconnect device
                            sendCommandDelayed(500, "CMD_DISCONNECT");

                        } else if (readMessage.startsWith(LockCommands.SET_MOTOR_FORCE)) { // set motor force value

                            // close the activity
                            closeThisActivity();

                        } else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // Takes the text after the last ';' and drops the final character. If
                            // the reply ends with ';' the end index falls below the start and
                            // substring throws.
                            String errorCode = readMessage.substring((readMessage.lastIndexOf(";") + 1), readMessage.length() - 1);
                            // check error code
                            if (errorCode.equals("10")) { // (err_10) MASTER CODE NOT CORRECT
                                Log.w("LockSetMotorFActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Clears the stored master code when the lock rejects it, so the
                                // next attempt does not send the same wrong code.
                                app.setMasterCode(null);
                            }
                            // disconnect device
                            sendCommandDelayed(500, "CMD_DISCONNECT");

                        } else {
                            // disconnect device
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        break;

                    // device name
                    case 4:

                        Bundle bundle = msg.getData();
                        String connectedDeviceName = bundle.getString("device_name");

                        break;

                    // connection errors
                    case 5:

                        bundle = msg.getData();
                        String errors = bundle.getString("btConnectionErrors");

                        if (errors.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissWaitingDialog();
                        }

                        break;
                }
            }

        }
    };


    /****************
     * ConnectionListener interface methods
     ********************/
    @Override
    public void onMasterCodeSaved() {

        // Called through ConnectionListener once the master code is entered. It goes on with the
        // save that asked for it, or else reads the force.
        if (pendingCommand.equals(LockCommands.SET_MOTOR_FORCE)) {
            startSetMotorForce();
        } else {
            startGetMotorForce();
        }
    }

    public void startGetMotorForce() {
        pendingCommand = LockCommands.GET_MOTOR_FORCE; // get motor force command

        //connect the device
        connectDevice();

        //show a progress dialog
        waitingDialog = DialogUtils.showWaitingDialog(this);
    }

    public void startSetMotorForce() {
        pendingCommand = LockCommands.SET_MOTOR_FORCE; // set motor force command

        //connect the device
        connectDevice();

        //show a progress dialog
        waitingDialog = DialogUtils.showWaitingDialog(this);
    }

    /****************
     * utility methods
     *************************/
    private void sendGetMotorForce() {
        pendingCommand = LockCommands.GET_MOTOR_FORCE;
        String command = LockCommands.buildGetMotorForce(app.getMasterCode());
        sendData(command);
    }

    private void sendSetMotorForce() {

        // get value form seek bar
        int value = forceSeekBar.getProgress();
        // remap the percentage to the 0..31 range
        int remappedValue = Math.round((value * 31)/100f);
        pendingCommand = LockCommands.SET_MOTOR_FORCE;
        String command = LockCommands.buildSetMotorForce(app.getMasterCode(), remappedValue);
        sendData(command);
    }

    private void connectDevice() {
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        connection.connect(device);
    }

    private void closeThisActivity() {
        finish();
    }



    /*******************
     * utility for handler and dialogs
     ************************/
    private void dismissWaitingDialog() {
        responseReceived = false;
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final Bundle data = msg.getData();

                if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastBTMessage = data.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // Time since the command was sent. A scheduled check comes back about 10 s
                    // later, so it is just over 10000 ms and the dialog is dismissed whether or
                    // not a reply came. The int cast holds for gaps under about 24 days.
                    int lastBTMessageInterval = (int) (System.currentTimeMillis() - lastBTMessage);

                    if (lastBTMessageInterval > 10000) {
                        Log.w("LockSetMotorFActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        // dismiss the waiting dialog
                        dismissWaitingDialog();
                    }
                }

                if (data.containsKey("REQUEST_FOR_COMMAND")) {
                    String command = data.getString("REQUEST_FOR_COMMAND");

                    switch (command) {

                        case "CMD_GET_MOTOR_FORCE":
                            //send the command
                            sendGetMotorForce();
                            //issue a timeout
                            scheduleTimeout();
                            break;

                        case "CMD_SET_MOTOR_FORCE":
                            //send the command
                            sendSetMotorForce();
                            //issue a timeout
                            scheduleTimeout();
                            break;

                        // Nothing in this class posts RETRY_CONNECTION. If something does, it
                        // reconnects only while no reply has arrived for the current exchange.
                        case "RETRY_CONNECTION":
                            //if response not already received
                            if (!responseReceived) {
                                //connect the device
                                connectDevice();
                            }
                            break;

                        case "CMD_DISCONNECT":
                            //dismissWaitingDialog
                            dismissWaitingDialog();
                            break;

                    }
                }
            }
        };
    }

    /**
     * Posts a check 10 s ahead that carries the send time, so the waiting dialog can't stay open
     * for ever. It is not cancelled when a reply arrives, only by the check of a later command.
     */
    private void scheduleTimeout() {
        handler.removeMessages(TIMEOUT);
        Message msg = Message.obtain(handler, TIMEOUT);
        Bundle bundle = new Bundle();

        //bundle
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());

        //setData
        msg.setData(bundle);

        //send message delayed
        handler.sendMessageDelayed(msg, 10000L);
    }

    private void sendCommandDelayed(int delay, String command) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();

        //bundle
        bundle.putString("REQUEST_FOR_COMMAND", command);

        //setData
        msg.setData(bundle);

        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendData(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (connection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the connection to write
            byte[] send = message.getBytes();
            connection.write(send);

            // Reset out string buffer to zero
            commandBuffer.setLength(0);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                //close this activity
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
