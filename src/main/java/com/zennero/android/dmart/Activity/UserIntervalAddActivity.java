/*
 * Lets the user add one time window to a lock user's schedule for a single weekday, then sends the
 * whole week to the lock over Bluetooth. Two seek bars set the start and end times. A click checks
 * them, merges the window into the day's bit mask in userRecord and the app's user map, then
 * connects and shows a waiting dialog. Connection and reply events arrive as local broadcasts
 * while the activity is resumed; on connect, a delayed handler message sends the week-hours
 * command and arms a 10-second timeout. A reply that acknowledges the command closes the activity,
 * while an error reply or a failed connection takes the added bits back out of the day.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.lock.parser.LockCommands;
import app.model.LockInfo;
import app.model.UserRecord;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

public class UserIntervalAddActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener,
        ConnectionListener {

    Resources resources;
    Toolbar toolbar;
    Context context;
    MyAppSubclass app = null;
    /**
     * Working copy of the selected day's half-hour mask. addInterval loads it from userRecord,
     * merges the new window and writes it back. removeAddedInterval subtracts from this same
     * value, so it must still hold that day when a failure arrives.
     */
    Long weekBits = 0L;
    // the bits addInterval put in the day, until the lock has answered
    long addedHours = 0L;
    /**
     * Day index read from the "DAY" extra in onCreate, 0 for Monday through 6 for Sunday as the
     * branches in addInterval map it. -1 or any other value matches no branch, so no day is read
     * or written.
     */
    int weekDay = -1;
    /**
     * Times chosen on the seek bars: whole hours with minutes of 0 or 30. endMinute is set to 30
     * in onCreate to match the end bar's starting position.
     */
    int startHour = 0,
        startMinute = 0,
        endHour=0,
        endMinute=0;
    SharedPreferences prefs;
    // layout
    TextView lockNameView, macAddressView;
    TextView userView;
    Button addButton;
    SeekBar startSeekBar;
    TextView startTextView;
    SeekBar endSeekBar;
    TextView endTextView;
    /**
     * Lock MAC address taken from userRecord; connectToDevice turns it into a device on each call.
     */
    String deviceAddress;
    LockInfo lockInfo;
    UserRecord userRecord;
    BluetoothAdapter bluetoothAdapter;
    BluetoothConnection btConnection = null;
    /**
     * Emptied after each successful write in sendCommand.
     */
    private StringBuffer buffer;
    Handler handler = null;

    ///// delayed BT communication
    private String pendingCommand = "";
    int pendingStep = 0;
    /**
     * Set once any reply is read from the lock and cleared by dismissDialog; the RETRY_CONNECTION
     * command reconnects only while it is false.
     */
    boolean messageReceived = false;

    /**
     * Waiting dialog created in showProgressDialog; it is closed on a reply, a timeout, an error,
     * a connection failure or onPause.
     */
    AlertDialog progressDialog = null;

    /**
     * Called from onResume, so the connection object is fetched from the application before any
     * click can reach sendCommand or connectToDevice.
     */
    private void initConnection() {
        btConnection = app.getBluetoothConnection();
        // Initialize the buffer for outgoing messages
        buffer = new StringBuffer("");
    }

    /**
     * adds an interval to the day's bit-string
     */
    private void addInterval() {
        // read the selected day's bits
        if (weekDay == 0) weekBits = userRecord.getMondayHours();
        else if (weekDay == 1) weekBits = userRecord.getTuesdayHours();
        else if (weekDay == 2) weekBits = userRecord.getWednesdayHours();
        else if (weekDay == 3) weekBits = userRecord.getThursdayHours();
        else if (weekDay == 4) weekBits = userRecord.getFridayHours();
        else if (weekDay == 5) weekBits = userRecord.getSaturdayHours();
        else if (weekDay == 6) weekBits = userRecord.getSundayHours();
        int startIndex = DialogUtils.computeRowIndex(startHour, startMinute);
        // The end index comes from the end time less 30 minutes, the last half hour inside the
        // window; for 08:00 to 10:00 it is computed from 09:30.
        int endIndex = DialogUtils.computeRowIndex(endHour, endMinute - 30);
        // Indexes above 47 fall outside the day's 48 half-hour slots; in that case the day is left
        // unchanged and only a warning is logged.
        if (endIndex <= 47) {
            long weekHours = DialogUtils.buildBitRange(startIndex, endIndex);
            // verify that the interval does not overlap with another one.
            if ((weekBits & weekHours) > 0) {
                // Any shared bit means overlap; the day stays as it was and no connection is
                // started.
                Toast.makeText(context,
                        resources.getString(R.string.userIntervalAdd_intervalOverlaps), Toast.LENGTH_LONG).show();
                return;
            }
            // The overlap test above guarantees no common bits, so adding the masks equals OR-ing
            // them, and subtracting addedHours later restores the old day exactly. For example,
            // day 0b0011 plus window 0b1100 gives 0b1111, and minus 0b1100 gives 0b0011 again.
            weekBits += weekHours;
            // Kept so that an error reply or a connection failure can take back exactly these
            // bits.
            addedHours = weekHours;
            if (weekDay == 0) userRecord.setMondayHours(weekBits);
            else if (weekDay == 1) userRecord.setTuesdayHours(weekBits);
            else if (weekDay == 2) userRecord.setWednesdayHours(weekBits);
            else if (weekDay == 3) userRecord.setThursdayHours(weekBits);
            else if (weekDay == 4) userRecord.setFridayHours(weekBits);
            else if (weekDay == 5) userRecord.setSaturdayHours(weekBits);
            else if (weekDay == 6) userRecord.setSundayHours(weekBits);

            // save the userRecord to the app.getUsers()
            app.getUsers().put(userRecord.getUserId(), userRecord);
            // send the record to the device
            // update the user on the lock, as soon as there is connection
            showProgressDialog();
        } else {
            Log.w("UserIntervalAddActivity", "addInterval() endBit=" + endIndex + " out of scale");
        }
    }

    /**
     * Takes the interval of addInterval out of the day again, when the lock did not store it.
     */
    private void removeAddedInterval() {
        // Meant to follow addInterval for the same weekDay. Because addedHours is zeroed
        // afterwards, a second call subtracts zero and rewrites the unchanged mask.
        weekBits -= addedHours;
        addedHours = 0L;
        if (weekDay == 0) userRecord.setMondayHours(weekBits);
        else if (weekDay == 1) userRecord.setTuesdayHours(weekBits);
        else if (weekDay == 2) userRecord.setWednesdayHours(weekBits);
        else if (weekDay == 3) userRecord.setThursdayHours(weekBits);
        else if (weekDay == 4) userRecord.setFridayHours(weekBits);
        else if (weekDay == 5) userRecord.setSaturdayHours(weekBits);
        else if (weekDay == 6) userRecord.setSundayHours(weekBits);
    }

    /**
     * Compares in minutes since midnight; equal or reversed times are refused with a toast, so
     * addInterval only ever sees start before end.
     */
    private boolean isIntervalValid() {
        int startOre = startHour * 60 + startMinute;
        int endOre = endHour * 60 + endMinute;
        if (startOre == endOre) {
            Toast.makeText(context, resources.getString(R.string.userIntervalAdd_startEndAreEquals), Toast.LENGTH_LONG).show();
            return false;
        }
        // Start 08:30 is 510 and end 08:00 is 480, so this test refuses it.
        if (endOre < startOre) {
            Toast.makeText(context, resources.getString(R.string.userIntervalAdd_toInLessThanFrom), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sends all seven days, not only the edited one, so the lock receives userRecord's full week;
     * the days are passed Sunday first.
     */
    private void sendWeekHours() {
        pendingCommand = LockCommands.WEEK_HOURS;
        sendCommand(LockCommands.buildWeekHours(app.getMasterCode(),
                userRecord.getUserName(),
                userRecord.getSundayHours(),
                userRecord.getMondayHours(),
                userRecord.getTuesdayHours(),
                userRecord.getWednesdayHours(),
                userRecord.getThursdayHours(),
                userRecord.getFridayHours(),
                userRecord.getSaturdayHours()));
    }

    /**
     * Needs deviceAddress from onCreate and btConnection from onResume. Connection progress
     * arrives later as broadcasts handled by messageReceiver.
     */
    private void connectToDevice() {
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        btConnection.connect(device);
    }

    /**
     * Also clears messageReceived, so the RETRY_CONNECTION check starts fresh for the next
     * exchange.
     */
    private void dismissDialog() {
        messageReceived = false;
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void createHandler() {
        // Built in onCreate on the main thread. Each message carries a Bundle with either a
        // timeout timestamp or a command name, and both keys are checked below.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                // check last message received
                if (b.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMsg = b.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // A message posted by scheduleTimeoutCheck carries its own posting time, so
                    // this difference is at least 10000 ms when it fires, and it dismisses.
                    int diffMillis = (int) (System.currentTimeMillis() - lastMsg);
                    if (diffMillis >= 10000) {
                        Log.w("UserIntervalAddActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }
                // Command names posted by sendDelayedCommand.
                if (b.containsKey("REQUEST_FOR_COMMAND")) {
                    String cmd = b.getString("REQUEST_FOR_COMMAND");
                    switch (cmd) {
                        case "RETRY_CONNECTION":
                            if (!messageReceived)
                                connectToDevice();
                            break;
                        // Sends the week and arms the 10-second timeout; if no reply arrives in
                        // time, the timeout message closes the dialog.
                        case "CMD_SET_WEEK_HOURS":
                            sendWeekHours();
                            // timeout check-up
                            scheduleTimeoutCheck();
                            break;
                        // Posted 500 ms after an error reply; here it only closes the waiting
                        // dialog.
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Stamps the message with its posting time and delivers it 10000 ms later; onStop drops it if
     * the activity stops first.
     */
    private void scheduleTimeoutCheck() {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 10000);
    }

    /**
     * Posts the command name to the handler after delay milliseconds, so it runs on the main
     * thread once the current broadcast has been handled.
     */
    private void sendDelayedCommand(int delay, String command) {
        // restart unlock timer
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendCommand(String message) {
        // state 3: connected
        if (btConnection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the connection to write
            byte[] send = message.getBytes();
            // Only a non-empty message is written; for an empty one nothing is sent and the buffer
            // is left as is.
            btConnection.write(send);

            // Reset the outgoing buffer
            buffer.setLength(0);
        }
    }

    /**
     * Registered in onResume and removed in onPause, so lock events are handled only while the
     * activity is in the foreground. Each event is an android.os.Message carried in the
     * "LOCAL_MESSAGE" extra and dispatched on its what field.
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
                                // The week is sent only when showProgressDialog set
                                // pendingCommand, and it goes 100 ms later through the handler
                                // instead of directly inside the broadcast.
                                pendingStep = 0;
                                // now we can send a proper command
                                if (pendingCommand.equals(LockCommands.WEEK_HOURS)) {
                                    sendDelayedCommand(100, "CMD_SET_WEEK_HOURS");
                                }
                                break;
                        }
                        break;
                    case 3: // data written
                        break;
                    case 2: // data read
                        // msg.arg1 holds the number of valid bytes, so only that prefix of the
                        // buffer is decoded.
                        byte[] readBuffer = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String readMessage = new String(readBuffer, 0, msg.arg1);
                        messageReceived = true;
                        if (readMessage.startsWith(LockCommands.WEEK_HOURS)) {
                            // the command was acknowledged
                            dismissDialog();
                            // The lock stored the week; userRecord and the app's user map already
                            // hold the new day, so the activity simply closes.
                            finish();
                        } else {
                            if (readMessage.startsWith(LockCommands.ERROR)) {
                                // The error code is the text after the last ';' minus the final
                                // character; a reply ending in ";10" followed by one trailing
                                // character yields "10".
                                String errorCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
                                if (errorCode.equals("10")) {
                                    // code 10: master code not correct
                                    Log.w("UserIntervalAddActivity", "Received MASTERCODE_NOT_CORRECT");
                                    Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                    // and reset masterCode in app
                                    app.setMasterCode(null);
                                }
                                // the lock did not store the week
                                removeAddedInterval();
                                // The dialog closes 500 ms later through the handler. The activity
                                // stays open, so the user can choose another time.
                                sendDelayedCommand(500, "CMD_DISCONNECT");
                            } else {
                                // any other reply ends the wait
                                dismissDialog();
                            }
                        }
                        break;
                    case 4: // device name
                        msg.getData().getString("device_name");
                        break;
                    case 5: // connection error
                        String result = msg.getData().getString("btConnectionErrors");
                        // Only this error text undoes the interval and closes the dialog; any
                        // other text leaves both as they are.
                        if (result.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            removeAddedInterval();
                            dismissDialog();
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_interval_add);
        context = getApplicationContext();
        resources = getResources();
        prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
        app = (MyAppSubclass) getApplicationContext();
        // The record being edited belongs to the user the app marks as selected; the lock address
        // and lock details are both taken from it.
        int userId = app.getSelectedUserId();
        userRecord = app.getUsers().get(userId);
        deviceAddress = userRecord.getLockAddress();
        // Looked up in the app database by the user's lock address; here it only fills the name
        // and MAC labels.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), userRecord.getLockAddress());

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_interval_add));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Expects a "WEEK" bundle inside the extras that holds the "DAY" index.
            Bundle bundle = extras.getBundle("WEEK");
            weekDay = bundle.getInt("DAY");
        }

        // layout
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        userView = (TextView) findViewById(R.id.userTV);
        addButton = (Button) findViewById(R.id.addBT);
        startSeekBar = (SeekBar) findViewById(R.id.startSB);
        startTextView = (TextView) findViewById(R.id.startTV);
        endSeekBar = (SeekBar) findViewById(R.id.endSB);
        endTextView = (TextView) findViewById(R.id.endTV);

        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        userView.setText(userRecord.getUserName());
        startTextView.setText(resources.getString(R.string.userIntervalAdd_from) + " 00:00");
        endTextView.setText(resources.getString(R.string.userIntervalAdd_to) + " 00:30");
        addButton.setOnClickListener(this);

        // Each step is half an hour, so 0 to 48 covers 00:00 to 24:00. Progress p maps to hour p/2
        // and minute (p%2)*30; for example, 17 gives 08:30.
        startSeekBar.setMax(48);
        startSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                int h = progress / 2;
                int m = (progress % 2) * 30;
                String hs = String.format("%02d", h);
                String ms = String.format("%02d", m);
                startTextView.setText(resources.getString(R.string.userIntervalAdd_from) + " " + hs + ":" + ms);
                startHour = h;
                startMinute = m;
                // Keeps the end one slot after the start and fires the end listener when the value
                // changes. Moving start to 48 asks for 49, which the bar clamps to 48, giving
                // equal times that isIntervalValid refuses.
                endSeekBar.setProgress(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        // The setProgress(1) below runs before the end listener is attached, so endHour and
        // endMinute are set by hand here to match 00:30.
        endMinute = 30;
        endSeekBar.setMax(48);
        endSeekBar.setProgress(1);
        endSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                int h = progress / 2;
                int m = (progress % 2) * 30;
                String hs = String.format("%02d", h);
                String ms = String.format("%02d", m);
                endTextView.setText(resources.getString(R.string.userIntervalAdd_to) + " " + hs + ":" + ms);
                endHour = h;
                endMinute = m;
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        // Created before the Bluetooth checks, so the handler exists even if onCreate returns
        // early.
        createHandler();

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on; onCreate goes on without waiting for the answer.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1000);
        }
    }

    /**
     * Only the add button is handled; validation runs first, so addInterval always receives a
     * start before the end.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addBT:
                if (isIntervalValid()) {
                    addInterval();
                }
                break;
        }
    }

    // Implement UI callbacks here
    @Override
    public void onMasterCodeSaved() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen without sending anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the send sequence: it marks week hours as pending, begins connecting and shows the
     * waiting dialog. The actual send happens when the connected broadcast arrives.
     */
    public void showProgressDialog() {
        pendingCommand = LockCommands.WEEK_HOURS;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed here because the receiver is unregistered just below, so no reply
        // could close it while the activity is paused.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the "btMessages" action; this is registered before initConnection runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver,
                new IntentFilter("btMessages"));
        // initialize BT connection machinery
        initConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending commands and timeout checks, including a queued week send, so none of them
        // run while the activity is stopped.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

}
