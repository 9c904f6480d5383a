/*
 * Sends the selected user's weekly opening hours to that user's lock over Bluetooth, from a tabbed
 * pager of pages. When a page reports a change through onResult, showProgressDialog starts a
 * connection and shows a waiting dialog. The connected state then arrives through the local
 * "btMessages" broadcast, and 100 ms later timeoutHandler writes the week-hours command. The
 * lock's reply or error closes the dialog. The broadcast receiver and the handler share
 * pendingRequest and responseReceived, so the receiver must be registered in onResume before a
 * connection completes, and onStop drops whatever the handler still has queued.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.model.LockGroup;
import app.bluetooth.DialogUtils;
import app.bluetooth.ResultCallback;
import app.lock.parser.LockCommands;

import com.google.android.material.tabs.TabLayout;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.model.LockInfo;
import app.model.UserRecord;
import adapter.LockPagerAdapter;

import java.util.HashMap;

/**
 * Serves as the ResultCallback the pager pages report to and as a ConnectionListener;
 * onMasterCodeSaved does nothing here.
 */
public class UserOpeningDaysActivity extends AppCompatActivity implements ResultCallback, ConnectionListener {

    Context context;
    Resources resources;
    SharedPreferences preferences;
    MyAppSubclass app = null;
    BluetoothConnection bluetoothConnection = null;
    String deviceAddress;
    LockInfo lockData;
    BluetoothAdapter bluetoothAdapter;
    Handler timeoutHandler = null;
    private StringBuffer outBuffer;
    /**
     * Set to the week-hours prefix before connecting, so that the connected-state message knows a
     * week-hours command is waiting to be sent.
     */
    private String pendingRequest="";
    int setupStep=0;
    /**
     * Set when any reply is read and cleared by dismissProgressDialog; RETRY_CONNECTION reconnects
     * only while it is false.
     */
    boolean responseReceived=false;
    AlertDialog progressDialog =null;
    UserRecord user;

    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    public LockGroup pendingDevices;

    /**
     * Decodes a Message carried in the "LOCAL_MESSAGE" extra and ignores intents without it; for
     * reads arg1 is the number of valid bytes in obj, for state changes arg1 is the new state.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message message = intent.getParcelableExtra("LOCAL_MESSAGE");
                byte[] readBuf;
                switch (message.what) {
                    // data read from the device
                    case 2:
                        readBuf = (byte[]) message.obj;
                        String response = new String(readBuf, 0, message.arg1);
                        responseReceived=true;
                        if (response.startsWith(LockCommands.WEEK_HOURS)) {
                            // no follow-up command for this reply: the lock stored the week
                            dismissProgressDialog();
                        } else if (response.startsWith(LockCommands.ERROR)) {
                            // Takes the text after the last ';' without its final character, so a
                            // reply ending in ";10" plus one trailing character yields "10".
                            String errorCode=response.substring(response.lastIndexOf(";")+1,response.length()-1);
                            if(errorCode.equals("10") ) {
                                Log.w("UserOpeningDaysActivity","Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // The lock rejected the stored master code, so it is cleared from
                                // the app state.
                                app.setMasterCode(null);
                            }
                            // CMD_DISCONNECT is handled by dismissing the waiting dialog 500 ms
                            // later; the Bluetooth connection itself is not closed here.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        } else {
                            // Any other reply ends the wait the same way.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        break;
                    // data written to the device
                    case 3:
                        readBuf = (byte[]) message.obj;
                        String writeMessage = new String(readBuf);
                        // construct a string from the buffer
                        break;
                    // connected device's name
                    case 4:
                        String name = message.getData().getString(
                                "device_name");
                        break;

                    // connection state change
                    case 1:
                        Bundle bundle;
                        switch (message.arg1) {
                            // State 3 is connected, the same value sendCommand checks; setupStep
                            // restarts and the waiting week-hours request is sent 100 ms later
                            // from timeoutHandler.
                            case 3:
                                setupStep=0;
                                if (pendingRequest.equals(LockCommands.WEEK_HOURS))
                                    sendCommandDelayed(100, "CMD_SET_WEEK_HOURS");
                                break;

                        }
                        break;

                    // connection error
                    case 5:
                        bundle = message.getData();
                        String btConnectionErrors = bundle.getString("btConnectionErrors");
                        // Only this error string ends the wait; other connection errors leave the
                        // dialog open.
                        if (btConnectionErrors.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissProgressDialog();
                        }

                        break;

                }
            }
        }
    };
    /**
     * Builds the command from the current master code, the user name and the seven day-hour values
     * from Sunday to Saturday, then writes it.
     */
    private void sendWeekHoursCommand(){
        pendingRequest = LockCommands.WEEK_HOURS;
        String cmd = LockCommands.buildWeekHours(app.getMasterCode(),user.getUserName(),user.getSundayHours(),user.getMondayHours(),user.getTuesdayHours(),user.getWednesdayHours(),user.getThursdayHours(),user.getFridayHours(),user.getSaturdayHours());
        sendCommand(cmd);
    }
    /**
     * Connects to the device at the user's lock address; the week-hours command is written only
     * once messageReceiver sees the connected state.
     */
    private void connectToDevice( ) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            bluetoothConnection.connect(device);
    }
    /**
     * Also resets responseReceived so the next exchange starts unanswered, and works when no
     * dialog was ever shown, because progressDialog is then null.
     */
    private void dismissProgressDialog(){
        responseReceived=false;
        if(progressDialog!=null)
            progressDialog.dismiss();

    }
    /**
     * A no-argument Handler created in onCreate runs every delayed step on the main thread; each
     * message carries either a LAST_BT_MESSAGE_RECEIVED timestamp for the reply timeout or a
     * REQUEST_FOR_COMMAND name.
     */
    private void initTimeoutHandler(){
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if( bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")){
                    long timestamp = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // The gap is measured from when the check was scheduled. Because the check
                    // fires 10000 ms later, it is at least 10000 and the dialog closes.
                    int elapsed = (int) ( (System.currentTimeMillis() - timestamp));
                    if(elapsed >= 10000){
                        Log.w("UserOpeningDaysActivity","Handler, check last message received exceeded lastBTMessageInterval");
                        dismissProgressDialog();
                    }
                }
                if( bundle.containsKey("REQUEST_FOR_COMMAND")){
                    String request = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (request) {
                        // Reconnects only if no reply has arrived since the last dismissal.
                        case "RETRY_CONNECTION":
                            if(!responseReceived)
                                connectToDevice( );
                         break;
                        case "CMD_SET_WEEK_HOURS":
                            sendWeekHoursCommand();
                            // Arms the 10 s check right after sending; the waiting dialog stays
                            // until the lock replies.
                            scheduleLastMessageCheck();
                        break;
                        case "CMD_DISCONNECT":
                            dismissProgressDialog();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Stamps the current time and posts the check 10000 ms ahead; dismissing the dialog earlier
     * does not cancel it.
     */
    private void scheduleLastMessageCheck(){
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        long timestamp = System.currentTimeMillis();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", timestamp);
        msg.setData(bundle);
        timeoutHandler.sendMessageDelayed(msg, 10000);
    }
    /**
     * Queues a named step for the handler after delay milliseconds; a name that matches no case in
     * initTimeoutHandler does nothing.
     */
    private void sendCommandDelayed(int delay,String cmd){
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", cmd);
        msg.setData(bundle);
        timeoutHandler.sendMessageDelayed(msg, delay);
    }
    /**
     * Shows a not-connected toast and drops the command unless the connection state is 3; an empty
     * string writes nothing.
     */
    private void sendCommand(String cmd){
        // 3: connected
        if(bluetoothConnection.getState()!=3){
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        /* Check that there's actually something to send */
        if (cmd.length() > 0) {

            byte[] send = cmd.getBytes();
            bluetoothConnection.write(send);
            outBuffer.setLength(0);
        }
    }
    /**
     * Called from onResume, so the connection object and an empty output buffer are fetched again
     * each time the screen returns; sendCommand relies on both.
     */
    private void initBluetooth(){
        bluetoothConnection = app.getBluetoothConnection();
        outBuffer = new StringBuffer("");
    }
    @Override
    public void onMasterCodeSaved() {

    }

    @Override
    public void onResult(HashMap resultMap) {
        // Only results carrying an UPDATE_INTERVAL Bundle start a send; the pager then moves to
        // the page index in MPAGE.
        if (resultMap.get("UPDATE_INTERVAL") != null) {
            Bundle bundle = (Bundle) resultMap.get("UPDATE_INTERVAL");
            int mPage=bundle.getInt("MPAGE");

            showProgressDialog();

            viewPager.setCurrentItem(mPage);


        }
    }

    /**
     * Starts connecting, then shows the dialog; the command itself waits for the connected-state
     * broadcast.
     */
    public void showProgressDialog(){
        pendingRequest = LockCommands.WEEK_HOURS;
        connectToDevice( );
        progressDialog = DialogUtils.showWaitingDialog(UserOpeningDaysActivity.this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_opening_days);
        context = getApplicationContext();
        resources = getResources();
        preferences = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);


        app = (MyAppSubclass) getApplicationContext();

        // Assumes the selected user id is a key of the user map.
        int userId = app.getSelectedUserId();
        user = app.getUsers().get(userId);
        deviceAddress = user.getLockAddress();
        lockData = LockInfo.findByAddress(app.getDatabase(),user.getLockAddress());
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
		/*
		 * Init ActionBar with back button and custom toolbar title
		 */
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_opening_days));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Give the TabLayout the ViewPager
        viewPager =  findViewById(R.id.viewpager);
        viewPager.setAdapter(new LockPagerAdapter(getSupportFragmentManager(), this));
        tabLayout =  findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        initTimeoutHandler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if ( bluetoothAdapter== null) {
            Toast.makeText(this, "Bluetooth is not available",
                    Toast.LENGTH_LONG).show();

            // Without an adapter no connection can be made, so the screen closes;
            // initTimeoutHandler has already run, so onStop still finds a handler.
            finish();
            return;
        }

        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on; the screen stays open whatever the answer.
            startActivityForResult(enableIntent, 1000);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog and stops broadcast delivery, so replies that
        // arrive while paused are not seen, while steps already queued on the handler still run
        // until onStop.
        if(progressDialog!=null)
            progressDialog.dismiss();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);

    }

    protected void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver,
                new IntentFilter("btMessages"));
        initBluetooth();
    }
    protected void onStop() {
        super.onStop();
        // Drops every queued command and every pending timeout check.
        if(timeoutHandler!=null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }
}
