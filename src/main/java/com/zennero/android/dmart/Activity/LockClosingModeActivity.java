/*
 * Lets the user read and change the closing mode of one lock over Bluetooth, shown as three radio
 * buttons. On each resume, and on each save, the code first makes sure the application holds a
 * master code, then connects to the selected device and shows a waiting dialog. The connected
 * broadcast queues a request on the handler, which writes the command and arms a 10 s timeout.
 * Replies arrive as local broadcasts and are told apart by prefix: a get reply checks a radio, a
 * set reply closes the activity, and an error reply may clear the master code. pendingCommand
 * tells each of these steps which command is in flight.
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

public class LockClosingModeActivity extends AppCompatActivity implements View.OnClickListener,ConnectionListener {

    /**
     * The what code of the timeout message, so scheduleTimeout can remove an earlier timeout
     * before posting a new one. Command requests from sendDelayedCommand use Message.obtain() with
     * what 0, so that removal leaves them queued.
     */
    private static final int TIMEOUT = 1;

    Context context;
    Resources resources;
    SharedPreferences prefs;

    Toolbar toolbar;
    TextView lockNameView, macAddressView;
    RadioButton  manualRadio, semiAutomaticRadio, automaticRadio;

    Button saveButton;

    BluetoothAdapter bluetoothAdapter;

    MyAppSubclass app = null;
    BluetoothConnection connection = null;

    /**
     * Static, so every instance of this activity shares one record, and each onCreate replaces it.
     */
    static LockInfo lockInfo;

    Handler handler = null;

    /**
     * Holds GET_CLOSING_TYPE or SET_CLOSING_TYPE once a flow starts. The connected broadcast and
     * onMasterCodeSaved both branch on it to pick the command to send or the flow to resume.
     */
    private String pendingCommand = "";
    private StringBuffer commandBuffer;


    int state = 0;
    String macAddress;

    /**
     * Set on every read broadcast and cleared by dismissDialog. RETRY_CONNECTION reconnects only
     * while it is false.
     */
    boolean replyReceived = false;

    /**
     * The waiting dialog of the latest fetch or push. Each call replaces the reference, and
     * dismissDialog, the timeout and onPause close whichever dialog it holds at that moment.
     */
    AlertDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_closing_mode);

        context = getApplicationContext();
        resources = this.getResources();
        prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        app = (MyAppSubclass) getApplicationContext();

        macAddress = app.getDeviceAddress();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Bundle bundleExtra = extras.getBundle("LOCK");
        }
        // The lock is looked up by the selected MAC address from the application, not from the
        // "LOCK" bundle, whether or not the intent carries extras.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView)findViewById(R.id.lockNameTV);
        macAddressView = (TextView)findViewById(R.id.macAddressTV);
        manualRadio = (RadioButton)findViewById(R.id.typeManualRB);
        semiAutomaticRadio = (RadioButton)findViewById(R.id.typeSemiAutomaticRB);
        automaticRadio = (RadioButton)findViewById(R.id.typeAutomaticRB);
        saveButton = (Button)findViewById(R.id.saveBT);

        // The name and address shown come from the stored lock record, not from the connected
        // device.
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());


        saveButton.setOnClickListener(this);

        // The handler must exist before onResume runs, because the connected broadcast posts its
        // command requests to it.
        initHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Bluetooth being off does not close the activity; it stays open while the system enable
        // prompt is shown under request code 1000.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        switch (id) {
            case R.id.saveBT:
                // Saving needs the master code, because the set command is built from it. Without
                // the code the user is asked for it first, and the save goes on once it is entered.
                if (app.hasMasterCode())
                    pushClosingType();
                else {
                    pendingCommand = LockCommands.SET_CLOSING_TYPE;
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Writes only while the connection reports state 3; otherwise it shows a toast and drops the
     * command. The handler still arms its timeout after a dropped command, so the waiting dialog
     * closes about 10 s later.
     */
    private void sendCommand(String message) {
        // 3: connected
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }


        // Check that there's actually something to send
        if (message.length() > 0) {
            // getBytes with no charset argument uses the platform default encoding.
            byte[] bytes = message.getBytes();
            connection.write(bytes);
            commandBuffer.setLength(0);
        }
    }
    /**
     * Must run before any send or connect, since both use connection. onResume calls it every
     * time, so the application's current connection is picked up again.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        commandBuffer = new StringBuffer("");
    }

    /**
     * Called from the handler about 100 ms after the connected broadcast. The request is built
     * from the master code held at that moment.
     */
    private void sendGetClosingType() {
        pendingCommand = LockCommands.GET_CLOSING_TYPE;
        String stringToSend = LockCommands.getClosingTypeCommand(app.getMasterCode());
        sendCommand(stringToSend);
    }

    /**
     * Maps the checked radio to the lock's code: manual 1, semi-automatic 2, automatic 3.
     * pushClosingType refuses a save with none checked.
     */
    private void sendSetClosingType() {
        int mode = 0;
        if (manualRadio.isChecked())
            mode = 1;
        else if (semiAutomaticRadio.isChecked())
            mode = 2;
        else if (automaticRadio.isChecked())
            mode = 3;

        pendingCommand = LockCommands.SET_CLOSING_TYPE;
        // The master code is read at send time, so a code entered in the dialog just before
        // connecting is the one used.
        String stringToSend = LockCommands.setClosingTypeCommand(app.getMasterCode(), mode);
        sendCommand(stringToSend);
    }


    /**
     * The result is not returned here: it arrives later as a state-change or error broadcast to
     * messageReceiver.
     */
    private void connectToDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        connection.connect(device);
    }

    /**
     * Resetting replyReceived lets a later RETRY_CONNECTION reconnect. The null check covers the
     * case where no fetch or push has shown a dialog yet.
     */
    private void dismissDialog() {
        replyReceived = false;
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void initHandler() {
        // Built without a Looper argument while on the main thread, so handleMessage runs on the
        // UI thread and may change views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                // Only timeout messages carry this key. It holds the time scheduleTimeout ran, so
                // delta is how long the timeout waited, and the dialog closes only when delta is
                // more than 10000 ms.
                if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageTime = data.getLong("LAST_BT_MESSAGE_RECEIVED");
                    int delta = (int) (System.currentTimeMillis() - lastMessageTime);
                    if (delta > 10000) {
                        Log.w("LockClosingModeActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }

                // Request tokens come from sendDelayedCommand. A token the switch does not list
                // does nothing.
                if (data.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestToken = data.getString("REQUEST_FOR_COMMAND");
                    switch (requestToken) {
                        case "CMD_GET_CLOSING_TYPE":
                            sendGetClosingType();
                            // Each command send arms its own 10 s timeout and drops an earlier one. A
                            // reply does not cancel it; the timeout fires anyway and only dismisses
                            // the dialog.
                            scheduleTimeout();
                            break;
                        case "CMD_SET_CLOSING_TYPE":
                            sendSetClosingType();
                            scheduleTimeout();
                            break;
                        // Reconnects only if no reply has arrived since the last dismissDialog.
                        case "RETRY_CONNECTION":
                            if (!replyReceived) {
                                connectToDevice();
                            }
                            break;
                        // Only closes the waiting dialog and resets replyReceived. No call is made
                        // on connection here.
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;

                    }
                }
            }
        };
    }

    /**
     * Replaces any pending timeout with a new one 10 s out, stamped with the current time for the
     * delta check in handleMessage.
     */
    private void scheduleTimeout() {
        handler.removeMessages(TIMEOUT);
        Message message = Message.obtain(handler, TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        message.setData(bundle);
        handler.sendMessageDelayed(message, 10000L);

    }

    /**
     * Checks the selection before connecting, so no connection or dialog starts without a mode.
     * The set command itself is written later, once the connected broadcast reaches the handler.
     */
    private void pushClosingType() {
        if (!manualRadio.isChecked() && !semiAutomaticRadio.isChecked() && !automaticRadio.isChecked()) {
            Toast.makeText(context, resources.getString(R.string.lockOpt_noRadioDetected), Toast.LENGTH_LONG).show();
            return;
        }
        pendingCommand = LockCommands.SET_CLOSING_TYPE;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }


    /**
     * Starts the "get" path. It runs on every resume, or once the master code is entered, so the
     * lock's current mode is reloaded each time.
     */
    public void fetchClosingType(){
        pendingCommand = LockCommands.GET_CLOSING_TYPE;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }


    /**
     * The delay is measured from now. onStop clears any request still queued.
     */
    private void sendDelayedCommand(int delayedTimeMsec, String commandName) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", commandName);
        message.setData(bundle);

        handler.sendMessageDelayed(message, delayedTimeMsec);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so replies are handled only between resume
        // and pause. A reply that arrives while the activity is paused is not delivered here.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver,
                new IntentFilter("btMessages"));

        // Must come before fetchClosingType, which connects through connection.
        initConnection();

        if(app.hasMasterCode())
            fetchClosingType();
        else {
            pendingCommand = LockCommands.GET_CLOSING_TYPE;
            DialogUtils.showMasterCodeDialog(app,this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes a waiting dialog left open when the screen leaves the foreground.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops queued command requests, the pending timeout and any queued disconnect, so the
        // handler writes nothing to the lock after the activity stops.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

    }

    /**
     * Called after the master code dialog saves a code. pendingCommand was set before the dialog
     * opened, so it decides whether the save or the fetch resumes.
     */
    @Override
    public void onMasterCodeSaved() {
        if (pendingCommand.equals(LockCommands.SET_CLOSING_TYPE))
            pushClosingType();
        else
            fetchClosingType();
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    case 1: // connection state changed

                        switch (msg.arg1) {
                            case 3: // connected
                                // The command is not written here. It is queued 100 ms later on
                                // the handler, which also arms the timeout.
                                state = 0;
                                if (pendingCommand.equals(LockCommands.GET_CLOSING_TYPE))
                                    sendDelayedCommand(100, "CMD_GET_CLOSING_TYPE");
                                if (pendingCommand.equals(LockCommands.SET_CLOSING_TYPE))
                                    sendDelayedCommand(100, "CMD_SET_CLOSING_TYPE");
                                break;
                        }
                        break;
                    case 3: // data written
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2: // data read
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        replyReceived = true;
                        // Replies are told apart by prefix, not by pendingCommand. The digit after
                        // the get prefix uses the same codes as sendSetClosingType. With any other
                        // digit no radio changes, but the dialog still closes.
                        if (readMessage.startsWith(LockCommands.GET_CLOSING_TYPE)) {


                            if (readMessage.startsWith(LockCommands.GET_CLOSING_TYPE + "1"))
                                manualRadio.setChecked(true);
                            else if (readMessage.startsWith(LockCommands.GET_CLOSING_TYPE + "2"))
                                semiAutomaticRadio.setChecked(true);
                            else if (readMessage.startsWith(LockCommands.GET_CLOSING_TYPE + "3"))
                                automaticRadio.setChecked(true);

                            dismissDialog();
                        } else if(readMessage.startsWith(LockCommands.SET_CLOSING_TYPE)){
                            // A set acknowledgment closes the screen. The disconnect request goes
                            // to the handler, and onStop clears the handler's queue.
                            finish();
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        }  else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // The error code is the text between the last ';' and the final
                            // character. For a reply ending in ";10" plus one trailing character,
                            // res is "10".
                            String res = readMessage.substring(readMessage.lastIndexOf(";")+1,readMessage.length() - 1);
                            // "10": master code not correct
                            if(res.equals("10")) {
                                Log.w("LockClosingModeActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Clearing the code makes the next resume or save ask for it
                                // again.
                                app.setMasterCode(null);
                            }
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else {
                            // A reply with any other prefix ends the flow the same way, closing
                            // the dialog after 500 ms.
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        }
                        break;
                    case 4: // device name
                        Bundle data = msg.getData();
                        String deviceName = data.getString("device_name");
                        break;
                    case 5: // connection error
                        data = msg.getData();
                        String connectionErrors = data.getString("btConnectionErrors");
                        // Only UNABLE_TO_CONNECT_DEVICE is shown to the user, and it closes the
                        // waiting dialog. Other error strings are ignored, and the dialog stays.
                        if (connectionErrors.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissDialog();
                        }
                        break;
                }
            }
        }
    };

}
