/*
 * Shows one lock's stored details, keeps them current with replies from the lock over Bluetooth,
 * and opens the other lock screens from its buttons. On the first resume it checks that Bluetooth
 * is enabled and that the lock's address is among the bonded devices, then asks the connection to
 * connect; for an unbonded lock it offers to re-pair or delete the lock instead. Connection events
 * arrive as local broadcasts carrying a Message. When the connected state is reported while
 * pendingCommand holds the time command, a Handler sends the info request 100 ms later and
 * schedules a 10-second check. The info reply updates the time label, the battery icon and the
 * stored battery and firmware values, and the receiver only listens between onResume and onPause.
 */
package com.zennero.android.dmart.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothConnection;
import app.model.LockInfo;
import app.model.LockKey;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Fields are filled in stages: views, handler and adapter in onCreate, then connection and command
 * buffer in onResume, so sending a command only works after the first resume.
 */
public class LockDetailActivity extends AppCompatActivity implements View.OnClickListener {

    MyAppSubclass app = null;
    String macAddress;
    LockInfo lockInfo;
    Toolbar toolbar;
    TextView lockNameView;
    TextView macAddressView;
    Button changeNameButton;
    TextView chNameLockNameView;
    TextView lockTimeView;
    ImageView batteryIcon;
    TextView shutdownCodeView;
    Button lockTimeButton;
    Button manageKeyButton;
    Button accessLogButton;
    Button changeMastercodeButton;
    Button shutdownCodeButton;
    Button advancedOptionsButton;
    Button deleteKeyButton;
    Button deleteLockButton;
    LinearLayout deleteKeyLayout;
    TextView appVersionView;
    Context context;
    Resources resources;
    SharedPreferences prefs;
    /**
     * Formats the lock's reported time as day/month/year with a 24-hour clock, and is used only
     * from the receiver, which runs on the main thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    BluetoothAdapter bluetoothAdapter;
    /**
     * Taken from the application object in initConnection on each resume, and null until then.
     */
    BluetoothConnection connection = null;
    /**
     * Emptied after every successful write; nothing in this class appends to it.
     */
    private StringBuffer commandBuffer;
    /**
     * Set to the time command by connectLock and sendInfoRequest and never cleared here, so every
     * later connected-state broadcast also triggers another info request.
     */
    private String pendingCommand = "";
    /**
     * Goes from 0 to 1 on the first resume and is not reset here, so the Bluetooth check and the
     * connect run once, not again when returning from the screens opened by onClick.
     */
    int resumeCount = 0;
    /**
     * Created in onCreate by initHandler and used for delayed commands and the 10-second check;
     * its queue is emptied in onStop and before the re-pair dialog is shown.
     */
    Handler handler = null;

    /**
     * Receives the 'btMessages' local broadcasts while registered; each carries a Message under
     * LOCAL_MESSAGE whose what picks the event, and intents without that extra are ignored.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    case 1:
                        // connection state changed; 3 means connected
                        if (msg.arg1 == 3 && pendingCommand.equals(LockCommands.GET_TIME_COMMAND)) {
                            // The command is not sent from here: its name is queued through the
                            // Handler after 100 ms, and the Handler maps it to sendInfoRequest.
                            sendCommandDelayed(100, "CMD_GET_INFO");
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

                        // Only a reply that starts with the time command counts as the info reply;
                        // time, door state, battery and firmware are all parsed from this same
                        // text.
                        if (readMessage.startsWith(LockCommands.GET_TIME_COMMAND)) {
                            try {
                                // A null result leaves the label as it was, while any exception
                                // from the parse shows the 'time not available' text instead.
                                Calendar parsedTime = LockParser.parseDateTime(readMessage);
                                if (parsedTime != null) {
                                    String dateStr = dateFormat.format(parsedTime.getTime());
                                    lockTimeView.setText(dateStr);
                                    lockTimeView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                lockTimeView.setText(resources.getString(R.string.lockDet_timeNotAvailable));
                                lockTimeView.setVisibility(View.VISIBLE);
                            }

                            // A door state of 1 makes the battery level count as 0, so the icon is
                            // hidden and 0 is saved. Otherwise a parsed level of 0 falls back to
                            // the stored level without writing it, and any other value is shown
                            // and saved. For example, a parsed 36 shows battery_3 and stores '36'.
                            int doorState = LockParser.parseDoorState(readMessage);
                            if (doorState == 1) {
                                updateBatteryIcon(0);
                                LockInfo.findByAddress(app.getDatabase(), macAddress).updateSingleValue(app.getDatabase(), "battery_level", Integer.toString(0));
                            } else {
                                int batteryLevel = LockParser.parseCodeAt32(readMessage);
                                if (batteryLevel == 0) {
                                    int bLevel = lockInfo.getBatteryLevel();
                                    updateBatteryIcon(bLevel);
                                } else {
                                    updateBatteryIcon(batteryLevel);
                                    LockInfo.findByAddress(app.getDatabase(), macAddress).updateSingleValue(app.getDatabase(), "battery_level", Integer.toString(batteryLevel));
                                }
                            }
                            // The firmware number is saved as text in the firmware_release column
                            // of the row found by the current MAC address.
                            int firmwareReleaseNr = LockParser.parseNumberAt3(readMessage);
                            LockInfo li = LockInfo.findByAddress(app.getDatabase(), macAddress);
                            try {
                                li.updateSingleValue(app.getDatabase(), "firmware_release", Integer.toString(firmwareReleaseNr));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {

                            // The code is the text after the last semicolon without its final
                            // character; for a reply ending in ';10' plus one trailing character,
                            // responseCode is '10'. With no semicolon, lastIndexOf gives -1 and
                            // the code starts at the beginning of the reply.
                            String responseCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
                            if (responseCode.equals("10")) {
                                // response code 10: master code not correct
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Only code 10 shows a message and clears the master code held by
                                // the application; every error reply, whatever its code, then
                                // calls onDisconnected.
                                app.setMasterCode(null);
                            }
                            onDisconnected();
                        }
                        break;
                    case 4:
                        // This message carries a device name in its data bundle; it becomes the
                        // lock's stored name and the text of both name labels.
                        String mConnectedDeviceName = msg.getData().getString("device_name");
                        // store the new name and update the labels
                        lockInfo.updateSingleValue(app.getDatabase(), "lock_name", mConnectedDeviceName);
                        lockNameView.setText(mConnectedDeviceName);
                        chNameLockNameView.setText(mConnectedDeviceName);
                        break;
                    case 5:
                        // connection error
                        Bundle errorBundle = msg.getData();
                        String errorMessage = errorBundle.getString("btConnectionErrors");
                        // Only this error string gets a toast; other connection errors reach this
                        // case with no visible effect.
                        if (errorMessage.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Sets pendingCommand before writing, so a later connected broadcast repeats the request;
     * sendCommand drops the write with a toast when the connection is not in state 3.
     */
    private void sendInfoRequest() {
        pendingCommand = LockCommands.GET_TIME_COMMAND;
        sendCommand(LockCommands.buildGetInfo());
    }

    /**
     * Ensure the lock is BONDED
     */
    private void ensureBonded() {
        //first, check this BT device has been already bonded to this ANDROID DEVICE
        BluetoothDevice bDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        // Bonding is decided by comparing the address strings of the bonded set with the device
        // built from macAddress; an empty set leaves alreadyBonded false.
        Boolean alreadyBonded = false;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(bDevice.getAddress())) {
                    alreadyBonded = true;
                }
            }
        }
        if (alreadyBonded) {
            // Only a bonded lock is connected; the connected state then comes back through
            // messageReceiver, which starts the info request.
            connection.connect(bDevice);
        } else {
            /* dialog box with pair again / delete */
            if (handler != null) {
                // Pending info requests and checks are dropped so none fire while the dialog
                // waits; because the dialog cannot be cancelled, the user must pick one of its two
                // buttons.
                handler.removeCallbacksAndMessages(null);
            }
            // instantiate CUSTOM dialogBox
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
            builder.setTitle(resources.getString(R.string.lockDet_alertBTRePairTitle))
                    .setMessage(resources.getString(R.string.lockDet_alertBTRePairMessage))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.lockDet_alertBTRePairPairAgaingBT), new DialogInterface.OnClickListener() {
                        // user pressed pair again BT so move to LockRePairBTActivity
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Both choices pass the MAC address inside a 'LOCK' bundle and finish
                            // this screen, so going back from the opened screen does not return
                            // here.
                            Intent intent = new Intent(LockDetailActivity.this, LockRePairBTActivity.class);
                            Bundle b = new Bundle();
                            b.putString("MAC_ADDRESS", macAddress);
                            intent.putExtra("LOCK", b);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.lockDet_alertBTRePairDeleteLockBT), new DialogInterface.OnClickListener() {
                        // user pressed delete lock BT so move to LockDeleteActivity
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(LockDetailActivity.this, LockDeleteActivity.class);
                            Bundle b = new Bundle();
                            b.putString("MAC_ADDRESS", macAddress);
                            intent.putExtra("LOCK", b);
                            startActivity(intent);
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // The colour is set after show(), because getButton returns the button only once the
            // dialog has been shown.
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.btn_normal));
        }

    }

    private void onDisconnected() {
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate, so its messages run on the UI thread. A single message may carry a
        // timestamp check, a command request, or both.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long msgTimestamp = bundle.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // The timestamp is the moment scheduleLastMessageCheck posted the message, and
                    // delivery comes at least 10000 ms later, so the elapsed time is at least
                    // that. The warning is logged only when it is strictly greater.
                    long intervalElapsed = System.currentTimeMillis() - msgTimestamp;
                    int lastBTMessageInterval = 10000;
                    if ((int) intervalElapsed > lastBTMessageInterval) {
                        Log.w("LockDetailActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                    }
                }
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestCommand = bundle.getString("REQUEST_FOR_COMMAND");
                    // Unknown command names are ignored; CMD_DISCONNECT calls onDisconnected.
                    switch (requestCommand) {
                        case "CMD_GET_INFO":
                            sendInfoRequest();
                            scheduleLastMessageCheck();
                            break;
                        case "CMD_DISCONNECT":
                            onDisconnected();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Posts a message that the Handler reads 10000 ms later as a timestamp check; one is posted
     * after each info request.
     */
    private void scheduleLastMessageCheck() {
        // add to bundle for new handler
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        msg.setData(b);
        int lastBTMessageInterval = 10000;
        handler.sendMessageDelayed(msg, lastBTMessageInterval);
    }

    /**
     * The command name travels in the message bundle rather than in what, and the Handler runs it
     * after delay ms unless onStop has dropped it first.
     */
    private void sendCommandDelayed(int delay, String command) {
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putString("REQUEST_FOR_COMMAND", command);
        msg.setData(b);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendCommand(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and write them to the connection
            byte[] send = message.getBytes();
            // getBytes uses the platform default charset; an empty message writes nothing and
            // leaves the buffer untouched.
            connection.write(send);
            // Reset the outgoing buffer to zero
            commandBuffer.setLength(0);
        }
    }

    /**
     * Runs on every resume, so the connection reference is fetched again from the application and
     * the outgoing buffer starts empty each time.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        // Initialize the buffer for outgoing messages
        commandBuffer = new StringBuffer("");
    }

    /**
     * A level of 0 hides the icon and returns. Any other value picks one of five images: up to 32
     * gives battery_0, 33–34 battery_1, 35 battery_2, 36–37 battery_3, and 38 or more battery_4.
     * For example, 34 shows battery_1 and a negative value shows battery_0.
     */
    private void updateBatteryIcon(int batteryLevel) {
        if (batteryLevel == 0) {
            batteryIcon.setVisibility(View.GONE);
            return;
        } else {
            batteryIcon.setVisibility(View.VISIBLE);
        }
        if (batteryLevel <= 32) {
            batteryIcon.setImageResource(R.mipmap.battery_0);
        } else if (batteryLevel >= 33 && batteryLevel <= 34) {
            batteryIcon.setImageResource(R.mipmap.battery_1);
        } else if (batteryLevel == 35) {
            batteryIcon.setImageResource(R.mipmap.battery_2);
        } else if (batteryLevel >= 36 && batteryLevel <= 37) {
            batteryIcon.setImageResource(R.mipmap.battery_3);
        } else if (batteryLevel >= 38) {
            batteryIcon.setImageResource(R.mipmap.battery_4);
        }
    }

    @Override
    public void onClick(View v) {
        // Each button opens its screen on top of this one without finishing it, so onResume
        // reloads the name, key row and battery when the user returns. Most screens get an empty
        // 'LOCK' bundle; only the delete key and delete lock screens receive the MAC address in
        // it.
        switch (v.getId()) {
            case R.id.changeNameBT:
                Intent intentChangeName = new Intent(this, LockChangeNameActivity.class);
                Bundle b = new Bundle();
                intentChangeName.putExtra("LOCK", b);
                startActivity(intentChangeName);
                break;
            case R.id.lockTimeBT:
                Intent intentLockTime = new Intent(this, LockSetTimeActivity.class);
                b = new Bundle();
                intentLockTime.putExtra("LOCK", b);
                startActivity(intentLockTime);
                break;
            case R.id.manageKeyBT:
                Intent intentManageKey = new Intent(this, UserManageActivity.class);
                b = new Bundle();
                intentManageKey.putExtra("LOCK", b);
                startActivity(intentManageKey);
                break;
            case R.id.accessLogBT:
                Intent intentAccessLog = new Intent(this, LockAccessLogActivity.class);
                b = new Bundle();
                intentAccessLog.putExtra("LOCK", b);
                startActivity(intentAccessLog);
                break;
            case R.id.changeMastercodeBT:
                Intent intentChangeMastercode = new Intent(this, MastercodeChangeActivity.class);
                b = new Bundle();
                intentChangeMastercode.putExtra("LOCK", b);
                startActivity(intentChangeMastercode);
                break;
            case R.id.shutdownCodeBT:
                Intent intentShutdownCode = new Intent(this, LockShutdownCodeActivity.class);
                b = new Bundle();
                intentShutdownCode.putExtra("LOCK", b);
                startActivity(intentShutdownCode);
                break;
            case R.id.advancedOptionsBT:
                Intent intentAdvancedOptions = new Intent(this, LockAdvancedOptionsActivity.class);
                b = new Bundle();
                intentAdvancedOptions.putExtra("LOCK", b);
                startActivity(intentAdvancedOptions);
                break;
            case R.id.deleteKeyBT:
                Intent intentDeleteKey = new Intent(this, KeyDeleteActivity.class);
                b = new Bundle();
                b.putString("MAC_ADDRESS", macAddress);
                intentDeleteKey.putExtra("LOCK", b);
                startActivity(intentDeleteKey);
                break;
            case R.id.deleteLockBT:
                Intent intentDeleteLock = new Intent(this, LockDeleteActivity.class);
                b = new Bundle();
                b.putString("MAC_ADDRESS", macAddress);
                intentDeleteLock.putExtra("LOCK", b);
                startActivity(intentDeleteLock);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_detail);
        context = getApplicationContext();
        resources = getResources();
        prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
        // Set initial variables
        app = (MyAppSubclass) getApplicationContext();
        // The lock address comes from the application object, not from the intent; lockInfo is
        // loaded only when the intent has extras, and the labels below read from it.
        macAddress = app.getDeviceAddress();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            b.getBundle("LOCK");
            lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);
        }
        toolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        // Support - show the title of the activity and the back/forward arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        batteryIcon = (ImageView) findViewById(R.id.batteryIV);
        shutdownCodeView = (TextView) findViewById(R.id.shutdownCodeTV);
        changeNameButton = (Button) findViewById(R.id.changeNameBT);
        chNameLockNameView = (TextView) findViewById(R.id.chNameLockNameTV);
        lockTimeView = (TextView) findViewById(R.id.lockTimeTV);
        lockTimeButton = (Button) findViewById(R.id.lockTimeBT);
        manageKeyButton = (Button) findViewById(R.id.manageKeyBT);
        accessLogButton = (Button) findViewById(R.id.accessLogBT);
        changeMastercodeButton = (Button) findViewById(R.id.changeMastercodeBT);
        shutdownCodeButton = (Button) findViewById(R.id.shutdownCodeBT);
        advancedOptionsButton = (Button) findViewById(R.id.advancedOptionsBT);
        deleteKeyButton = (Button) findViewById(R.id.deleteKeyBT);
        deleteLockButton = (Button) findViewById(R.id.deleteLockBT);
        deleteKeyLayout = (LinearLayout) findViewById(R.id.deleteKeyLAY);
        appVersionView = findViewById(R.id.appVersionTV);
        // Set lock detail
        lockNameView.setText(lockInfo.getName());
        chNameLockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        shutdownCodeView.setText(lockInfo.getShutdownCode());
        // set listener on buttons
        changeNameButton.setOnClickListener(this);
        lockTimeButton.setOnClickListener(this);
        manageKeyButton.setOnClickListener(this);
        accessLogButton.setOnClickListener(this);
        changeMastercodeButton.setOnClickListener(this);
        shutdownCodeButton.setOnClickListener(this);
        advancedOptionsButton.setOnClickListener(this);
        deleteKeyButton.setOnClickListener(this);
        deleteLockButton.setOnClickListener(this);
        initHandler();
        // finish() does not end onCreate, so the version label below is still set when Bluetooth
        // is missing.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }

        try {
            // The version name shown comes from the installed package info; if the package is not
            // found, the error is only logged and the label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionView.setText(resources.getString(R.string.lockDet_appVersion) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LockDetailActivity", "onCreate: setAppVersion " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action closes this activity.
        switch (item.getItemId()) {
            // The up arrow finishes this screen rather than opening a parent, which returns to
            // whichever screen started it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering here pairs with the registration in onResume, so lock replies reach the
     * receiver only while this screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // unregister the message receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume, so changes made by the opened screens, such as a new name, show
        // up here.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);
        if (lockInfo != null) {
            lockNameView.setText(lockInfo.getName());
            chNameLockNameView.setText(lockInfo.getName());
        }
        // show or hide deleteKey button based on whether a key is stored
        LockKey lockKey = LockKey.findByMac(app.getDatabase(), macAddress);
        // The delete-key row is visible only when a key is stored for this MAC address.
        if (lockKey == null) {
            deleteKeyLayout.setVisibility(View.GONE);
        } else {
            deleteKeyLayout.setVisibility(View.VISIBLE);
        }
        if (lockInfo != null) {
            // load stored battery level
            updateBatteryIcon(lockInfo.getBatteryLevel());
            // load stored shutdown code
            shutdownCodeView.setText(lockInfo.getShutdownCode());
        }
        // Registered before initConnection and connectLock, so the connected-state broadcast that
        // follows a connect can reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initConnection();
        // If request not already made
        if (resumeCount == 0) {
            // Incremented before any connect attempt, so later resumes only refresh the displayed
            // data.
            resumeCount++;
            // making sure bluetooth is enabled
            if (!bluetoothAdapter.isEnabled()) {
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1000; resumeCount is already 1, so onActivityResult connects once
                // the user enables Bluetooth.
                startActivityForResult(btIntent, 1000);
            } else {
                // check for bluetooth enabled again
                if (!bluetoothAdapter.isEnabled()) {
                    Toast.makeText(context, resources.getString(R.string.bt_not_enabled), Toast.LENGTH_LONG).show();
                } else {
                    // trying to connect to lock
                    connectLock();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping all Handler messages stops queued info requests and the 10-second check while
        // the screen is not visible; nothing re-posts them on restart unless a new connected
        // broadcast arrives.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted enable request connects; if the user declines, no connect is attempted
        // again, because resumeCount stays 1.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            connectLock();
        }
    }

    /**
     * Setting pendingCommand before ensureBonded lets messageReceiver start the info request once
     * the connected state arrives; an unbonded lock shows the re-pair dialog instead.
     */
    public void connectLock() {
        pendingCommand = LockCommands.GET_TIME_COMMAND;
        ensureBonded();
    }

}
