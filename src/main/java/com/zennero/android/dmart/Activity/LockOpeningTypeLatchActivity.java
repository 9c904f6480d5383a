/*
 * Reads and writes a lock's latch opening type, complete or partial, over Bluetooth through two
 * radio buttons. Each exchange runs the same chain. A start method stores the wanted protocol
 * prefix in pendingCommand and connects. The connected-state broadcast makes messageReceiver post
 * a command to the handler 100 ms later, and the handler sends it and arms a 10-second timeout
 * check. The reply either checks a radio button or closes the screen. Without a master code a
 * dialog asks for one and onMasterCodeSaved continues. The receiver is registered from onResume to
 * onPause, and onStop clears the handler queue.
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

public class LockOpeningTypeLatchActivity extends AppCompatActivity implements View.OnClickListener , ConnectionListener {
    /**
     * 'What' value reserved for timeout checks; command messages keep the default 0, so dropping
     * an old timeout never cancels a queued command.
     */
    private static final int TIMEOUT = 1;
    MyAppSubclass app = null;

    Resources resources;
    Context appContext;
    Handler handler = null;

    /**
     * Static and so shared by every instance; onCreate reloads it by the application's device
     * address and uses it only for the name and MAC labels.
     */
    static LockInfo lockInfo;

    BluetoothConnection btService = null;
    /**
     * Protocol prefix of the command in flight, read on connection to choose the request.
     * onMasterCodeSaved starts a read for anything but the SET prefix, the initial empty string
     * included.
     */
    private String pendingCommand = "";
    int connectAttempts = 0 ;
    /**
     * True once any reply has been read, false again after resetConnection; RETRY_CONNECTION
     * reconnects only while it is false.
     */
    boolean responseReceived = false;

    SharedPreferences prefs;
    String deviceAddress;


    TextView lockNameView, macAddressView;

    RadioButton completeRadioButton, partialRadioButton;

    Button saveButton;

    Toolbar toolbar;


    AlertDialog progress;

    BluetoothAdapter bluetoothAdapter;

    private StringBuffer outBuffer;




    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.saveBT:
                // Writing needs the master code. Without it the user is prompted, and the save goes
                // on once it is entered.
                if(app.hasMasterCode()) {
                    startSaveLatch();
                } else {
                    pendingCommand = LockCommands.SET_OPENING_TYPE_LATCH;
                    DialogUtils.showMasterCodeDialog(app , this);
                }
                break;
            default:
                break;

        }

    }

    /**
     * Callback once the master code is entered. It goes on with the save that asked for it, or
     * else refreshes the radio buttons from the lock.
     */
    @Override
    public void onMasterCodeSaved() {
        if (pendingCommand.equals(LockCommands.SET_OPENING_TYPE_LATCH)) {
            startSaveLatch();
        } else
            startGetLatch();
    }

    /**
     * Sends one command string over the shared connection. State 3 (connected) is required,
     * otherwise a toast is shown and nothing is sent; an empty string sends nothing. The bytes use
     * the platform default charset.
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
     * Has to precede connectDevice and sendData, which both use btService; it runs on every
     * onResume, so the connection is fetched again from the application.
     */
    private void initService() {
        btService =  app.getBluetoothConnection();
        outBuffer = new StringBuffer("");
    }
    /**
     * Starts a read. The GET prefix tells the connected broadcast which request to send, and the
     * waiting dialog lasts until resetConnection or onPause closes it.
     */
    public void startGetLatch(){
        pendingCommand = LockCommands.GET_OPENING_TYPE_LATCH;
        connectDevice();

        progress = DialogUtils.showWaitingDialog(this);
    }
    /**
     * Handler-side step after connecting; the request carries the stored master code, and the
     * reply is parsed in messageReceiver.
     */
    private void requestLatchType(){
        pendingCommand = LockCommands.GET_OPENING_TYPE_LATCH;
        sendData(LockCommands.buildGetOpeningTypeLatch(app.getMasterCode()));
    }

    /**
     * Complete maps to 1 and partial to 2, the same digits the read reply uses to check those
     * buttons.
     */
    private void sendLatchType(){
        // startSaveLatch refuses a save with no button checked, so the type is 1 or 2.
        int typeNumber = 0;
        if(completeRadioButton.isChecked()) {
            typeNumber = 1;
        }else if(partialRadioButton.isChecked()){
            typeNumber = 2;
        }

        pendingCommand = LockCommands.SET_OPENING_TYPE_LATCH;
        sendData(LockCommands.buildSetOpeningTypeLatch(app.getMasterCode() , typeNumber));
    }

    /**
     * Connection progress arrives later as a state-change or error broadcast to messageReceiver,
     * not as a return value.
     */
    private void connectDevice() {
        // Get the device from its MAC address
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        btService.connect(device);
    }
    /**
     * Ends an exchange on the UI side only: it clears responseReceived and closes the waiting
     * dialog, with no call on the connection.
     */
    private void resetConnection(){
        responseReceived = false;
        if(progress != null)
            progress.dismiss();
    }
    /**
     * Main-thread handler for both delayed commands and timeout checks. A stamped message triggers
     * the age check, a REQUEST_FOR_COMMAND message runs the named step, and a message carrying
     * both gets both.
     */
    private void createHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")){
                    long lastBTMessage =bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // Milliseconds since the stamp. The timeout message arrives about 10000 ms
                    // after stamping, and only an age above 10000 resets; a stamp at t=0 handled
                    // at t=10003 gives 10003 and closes the dialog.
                    int lastBTMessageInterval = (int) (System.currentTimeMillis() - lastBTMessage);
                    if(lastBTMessageInterval>10000){
                        Log.w("LockOpenTLatchActivity" , "Handler, check last message received exceeded lastBTMessageInterval");
                        resetConnection();
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")){
                    String request = bundle.getString("REQUEST_FOR_COMMAND");

                    // Names are posted by sendCommandDelayed; names not listed here are ignored.
                    switch (request) {
                        case "RETRY_CONNECTION":
                            if(!responseReceived){
                                connectDevice();
                                break;
                            }
                            return;

                        case "CMD_GET_LOCK_OPENING_TYPE_LATCH":
                            requestLatchType();
                            scheduleTimeoutCheck();
                            break;
                        case "CMD_SET_LOCK_OPENING_TYPE_LATCH":
                            sendLatchType();
                            // Each write arms its own timeout, which drops the one of an earlier
                            // command. Both are cleared in onStop.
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
     * Drops any earlier timeout check and posts a new one stamped now, delivered after 10 seconds.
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
     * A save with neither button checked only shows a toast and starts nothing. Otherwise the SET
     * prefix is stored and the device is connected, and the connected broadcast later sends the
     * new type.
     */
    private void startSaveLatch(){
        if(!completeRadioButton.isChecked() && !partialRadioButton.isChecked()) {
            Toast.makeText(appContext, resources.getString(R.string.lockOpt_noRadioDetected), Toast.LENGTH_LONG).show();
            return;
        }
        pendingCommand = LockCommands.SET_OPENING_TYPE_LATCH;
        connectDevice();

        progress = DialogUtils.showWaitingDialog(this);

    }
    /**
     * Command messages keep 'what' 0, so removeMessages(TIMEOUT) leaves them queued;
     * removeCallbacksAndMessages in onStop clears them.
     */
    private void sendCommandDelayed(int delayMillis , String command){
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND",command);
        message.setData(bundle);
        handler.sendMessageDelayed(message ,delayMillis);
    }

    /**
     * Handles connection events sent as local btMessages broadcasts, each wrapping a Message under
     * LOCAL_MESSAGE whose 'what' gives the event kind. Events that arrive between onPause and
     * onResume are not seen.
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

                        // Matched by command prefix. In a read reply, '1' after the prefix checks
                        // complete and '2' checks partial, while any other character leaves the
                        // buttons as they are; the exchange ends either way.
                        if (readMessage.startsWith(LockCommands.GET_OPENING_TYPE_LATCH)) {
                            if (readMessage.startsWith(LockCommands.GET_OPENING_TYPE_LATCH + "1")) {
                                completeRadioButton.setChecked(true);

                            } else if (readMessage.startsWith(LockCommands.GET_OPENING_TYPE_LATCH + "2")) {
                                partialRadioButton.setChecked(true);

                            }
                            resetConnection();
                        } else if (readMessage.startsWith(LockCommands.SET_OPENING_TYPE_LATCH)) {

                            // A reply to the write closes the screen without reading the value
                            // back.
                            finish();

                        }else if (readMessage.startsWith(LockCommands.ERROR)){
                            // Keeps the text after the last ';' minus the final character, e.g. a
                            // tail of '10' plus one closing character yields '10'. Code 10 is
                            // treated as a wrong master code: a toast is shown and the stored code
                            // is cleared.
                            String result = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length()-1);
                            if(result.equals("10")) {
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                app.setMasterCode(null);
                            }
                            // Both errors and unrecognised replies end the exchange through the
                            // handler 500 ms later.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        else {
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
                        // Only the connected state, 3, is handled: the pending command is posted
                        // 100 ms later, and the handler sends it and arms the timeout.
                        switch (msg.arg1) {
                            // connected
                            case 3:
                                connectAttempts = 0 ;
                                if(pendingCommand.equals(LockCommands.GET_OPENING_TYPE_LATCH)){
                                    sendCommandDelayed(100,"CMD_GET_LOCK_OPENING_TYPE_LATCH");
                                }
                                if(pendingCommand.equals(LockCommands.SET_OPENING_TYPE_LATCH)){
                                    sendCommandDelayed(100,"CMD_SET_LOCK_OPENING_TYPE_LATCH");
                                }

                                break;

                        }
                        break;

                    // connection errors
                    case 5:
                        String messageType = msg.getData().getString("btConnectionErrors");
                        // Other connection error names are ignored here.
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
     * Sets up the screen and Bluetooth without starting any exchange; the first read of the latch
     * type begins in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_opening_type_latch);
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
        // A record must exist for this address, since its name and MAC address fill the labels
        // below.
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
        completeRadioButton = (RadioButton) findViewById(R.id.completeRB);
        partialRadioButton = (RadioButton) findViewById(R.id.partialRB);
        saveButton = (Button)findViewById(R.id.saveBT);

        //SET UI VALUES
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        // The radio buttons start unchecked; only the lock's read reply checks one.
        saveButton.setOnClickListener(this);



        // Made before the Bluetooth checks so that it exists when onResume and the receiver post
        // to it.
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
     * Mirrors onResume: the dialog is closed and the receiver removed, so replies arriving while
     * paused are not handled.
     */
    @Override
    public void onPause(){
        super.onPause();

        if(progress != null)
            progress.dismiss();

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);

    }
    /**
     * Every resume registers the receiver, refetches the connection and rereads the latch type.
     * Without a master code it prompts first, and onMasterCodeSaved then starts the read because
     * the GET prefix is pending.
     */
    @Override
    protected void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initService();
        if(app.hasMasterCode()) {
            startGetLatch();
        } else {
            pendingCommand = LockCommands.GET_OPENING_TYPE_LATCH;
            DialogUtils.showMasterCodeDialog(app , this);
        }
    }

    /**
     * Only queued messages are dropped; no call is made on the connection, and the next exchange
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
