/*
 * Lets the user read and change which closing sensor a lock uses, magnetic or wire, over
 * Bluetooth. On a resume or a save, the code checks for a master code, connects to the device
 * address held by the application and shows a waiting dialog. The connected broadcast queues a
 * request on the handler, which writes the sensor command and arms a 10 s timeout. Local
 * broadcasts carry the replies, matched by prefix: a get reply checks a radio, a set reply
 * finishes the activity, and error code 10 clears the stored master code. pendingCommand names the
 * command in flight and links these steps.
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

public class LockClosingSensorActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    /**
     * what code of the timeout message. scheduleTimeout removes only messages with this code, so
     * command requests posted with what 0 stay queued.
     */
    private static final int TIMEOUT = 1;

    Context context;
    Resources resources;
    SharedPreferences prefs;
    Toolbar toolbar;
    TextView lockNameView, macAddressView;
    RadioButton  magneticRadio, wireRadio;
    Button saveButton;
    BluetoothAdapter bluetoothAdapter;
    int state = 0;

    /**
     * Static, so it is shared by all instances and replaced on each onCreate.
     */
    static LockInfo lockInfo;
    MyAppSubclass app = null;
    BluetoothConnection connection = null;
    Handler handler = null;
    /**
     * Holds GET_SENSOR_CLOSING_TYPE or SET_SENSOR_CLOSING_TYPE once a flow starts. The connected
     * broadcast and onMasterCodeSaved branch on it.
     */
    private String pendingCommand = "";
    private StringBuffer commandBuffer;
    String macAddress;
    /**
     * True from the first read broadcast until dismissDialog. While it is true, RETRY_CONNECTION
     * does not reconnect.
     */
    boolean replyReceived = false;

    /**
     * The waiting dialog of the latest fetch or push. A new call replaces the reference.
     */
    AlertDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_closing_sensor);
        context = getApplicationContext();
        resources = getResources();
        prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
        app = (MyAppSubclass) getApplicationContext();

        macAddress = app.getDeviceAddress();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Bundle bundleExtra = extras.getBundle("LOCK");
        }

        // The lock record is found by the application's device address, whatever the intent
        // carries.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView)findViewById(R.id.lockNameTV);
        macAddressView = (TextView)findViewById(R.id.macAddressTV);
        magneticRadio = (RadioButton)findViewById(R.id.magRB);
        wireRadio = (RadioButton)findViewById(R.id.wireRB);
        saveButton = (Button)findViewById(R.id.saveBT);

        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());


        saveButton.setOnClickListener(this);

        // Preselects a radio from the stored record before the lock answers: "RIGHT" checks
        // magnetic, and any other non-null value checks wire. With null, neither radio is checked
        // until a get reply arrives.
        if(lockInfo.getDirection() !=null) {
            if (lockInfo.getDirection().equals("RIGHT"))
                magneticRadio.setChecked(true);
            else wireRadio.setChecked(true);
        }else Log.d("LockClosSenActivity", "direction null");

        // Must run before onResume, since the connected broadcast posts command requests to this
        // handler.
        initHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The activity stays open while the system enable prompt is shown under request code 1000.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1000);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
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
            // Without a master code, the save is parked in pendingCommand and resumed by
            // onMasterCodeSaved once a code is entered.
            case R.id.saveBT:
                if (app.hasMasterCode())
                    pushClosingType();
                else {
                    pendingCommand = LockCommands.SET_SENSOR_CLOSING_TYPE;
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
        }

    }


    /**
     * Sends only while the connection reports state 3; otherwise it shows a toast and drops the
     * command. The handler still schedules a timeout afterwards, so the dialog closes after about
     * 10 s.
     */
    private void sendCommand(String s) {
        // 3: connected
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }


        if (s.length() > 0) {
            // Encoded with the platform default charset.
            byte[] bytes = s.getBytes();
            connection.write(bytes);
            commandBuffer.setLength(0);
        }
    }

    /**
     * Runs on each resume, so sends and connects always use the application's current connection
     * object.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        commandBuffer = new StringBuffer("");
    }


    /**
     * Runs from the handler about 100 ms after the connect succeeds, using the master code held at
     * that moment.
     */
    private void sendGetClosingType() {
        pendingCommand = LockCommands.GET_SENSOR_CLOSING_TYPE;
        String stringToSend = LockCommands.getSensorClosingTypeCommand(app.getMasterCode());
        sendCommand(stringToSend);
    }

    /**
     * Radio-to-code mapping: magnetic 1, wire 2. pushClosingType refuses a save with neither checked.
     */
    private void sendSetClosingType() {
        int mode = 0;
        if (magneticRadio.isChecked())
            mode = 1;
        else if (wireRadio.isChecked())
            mode = 2;

        pendingCommand = LockCommands.SET_SENSOR_CLOSING_TYPE;
        // The master code is read now, so a code just entered in the dialog is used.
        String stringToSend = LockCommands.setSensorClosingTypeCommand(app.getMasterCode(), mode);
        sendCommand(stringToSend);
    }

    /**
     * Without a selection the save stops before any connection or dialog. With one, only the
     * connect starts here; the handler writes the set command after the connected broadcast.
     */
    private void pushClosingType() {
        if (!magneticRadio.isChecked() && !wireRadio.isChecked()) {
            Toast.makeText(context, resources.getString(R.string.lockOpt_noRadioDetected), Toast.LENGTH_LONG).show();
            return;
        }
        pendingCommand = LockCommands.SET_SENSOR_CLOSING_TYPE;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * The connect result arrives later as a broadcast to messageReceiver, either a state change to
     * 3 or an error.
     */
    private void connectToDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        connection.connect(device);
    }

    /**
     * Clearing replyReceived lets a later RETRY_CONNECTION reconnect. The null check covers a
     * screen that never showed a dialog.
     */
    private void dismissDialog() {
        replyReceived = false;
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void initHandler() {
        // Created on the main thread without a Looper argument, so handleMessage may touch the
        // radios and dialogs.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                // Only timeout messages carry this key, stamped by scheduleTimeout when it ran.
                if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageTime = data.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // Elapsed time since the timeout was scheduled. The dialog closes once delta
                    // reaches 10000 ms.
                    int delta = (int) (System.currentTimeMillis() - lastMessageTime);
                    if (delta >= 10000) {
                        Log.w("LockClosSenActivity", "Handler, check last message received exceeded lastBTMessageInterval");
                        dismissDialog();
                    }
                }

                // Request tokens are posted by sendDelayedCommand. An unlisted token does nothing.
                if (data.containsKey("REQUEST_FOR_COMMAND")) {
                    String requestToken = data.getString("REQUEST_FOR_COMMAND");
                    switch (requestToken) {
                        case "CMD_GET_LOCK_SENSOR_CLOSING_TYPE":
                            sendGetClosingType();
                            // Each send arms a 10 s timeout that a reply does not cancel; it replaces
                            // the timeout of an earlier send.
                            scheduleTimeout();
                            break;
                        case "CMD_SET_LOCK_SENSOR_CLOSING_TYPE":
                            sendSetClosingType();
                            scheduleTimeout();
                            break;
                        case "RETRY_CONNECTION":
                            if (!replyReceived) {
                                connectToDevice();
                            }
                            break;
                        // Only closes the waiting dialog and resets replyReceived.
                        case "CMD_DISCONNECT":
                            dismissDialog();
                            break;

                    }
                }
            }
        };
    }

    /**
     * Drops an earlier timeout and posts a new one 10 s later, carrying the current time.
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
     * Command requests are plain messages with what 0, so scheduleTimeout's removal leaves them
     * queued. onStop clears them.
     */
    private void sendDelayedCommand(int delayedTimeMsec, String commandName) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", commandName);
        message.setData(bundle);

        handler.sendMessageDelayed(message, delayedTimeMsec);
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
                                // The command is queued 100 ms later on the handler rather than
                                // written inside the broadcast, and the handler then arms the
                                // timeout.
                                state = 0;
                                if (pendingCommand.equals(LockCommands.GET_SENSOR_CLOSING_TYPE))
                                    sendDelayedCommand(100, "CMD_GET_LOCK_SENSOR_CLOSING_TYPE");
                                if (pendingCommand.equals(LockCommands.SET_SENSOR_CLOSING_TYPE))
                                    sendDelayedCommand(100, "CMD_SET_LOCK_SENSOR_CLOSING_TYPE");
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

                        // Only the first arg1 bytes, the count read, form the reply.
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        replyReceived = true;
                        // Prefix matching decides the branch, not pendingCommand. A get reply
                        // whose digit is neither 1 nor 2 leaves both radios as they are but still
                        // closes the dialog.
                        if (readMessage.startsWith(LockCommands.GET_SENSOR_CLOSING_TYPE)) {

                            if (readMessage.startsWith(LockCommands.GET_SENSOR_CLOSING_TYPE + "1"))
                                magneticRadio.setChecked(true);
                            else if (readMessage.startsWith(LockCommands.GET_SENSOR_CLOSING_TYPE + "2"))
                                wireRadio.setChecked(true);

                            dismissDialog();
                        } else if(readMessage.startsWith(LockCommands.SET_SENSOR_CLOSING_TYPE)){
                            // A set acknowledgment finishes the activity without queuing
                            // CMD_DISCONNECT.
                            finish();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // The error code is the text between the last ';' and the final
                            // character. For a reply ending in ";10" plus one trailing character,
                            // res is "10".
                            String res = readMessage.substring(readMessage.lastIndexOf(";")+1,readMessage.length() - 1);
                            // "10": master code not correct
                            if(res.equals("10")) {
                                Log.w("LockClosSenActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // With the code cleared, the next resume or save asks for it
                                // again.
                                app.setMasterCode(null);
                            }
                            sendDelayedCommand(500, "CMD_DISCONNECT");
                        } else {
                            // Any reply with an unknown prefix closes the dialog after 500 ms.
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
                        // Only this error produces a toast and closes the dialog. Other errors
                        // leave the dialog until a timeout.
                        if (connectionErrors.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissDialog();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Closes a waiting dialog still open when the screen is paused.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Pairs with the registration in onResume, so replies reach this screen only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);


    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver,
                new IntentFilter("btMessages"));

        // Must precede fetchClosingType, which connects through connection.
        initConnection();

        if(app.hasMasterCode())
            fetchClosingType();
        else {
            pendingCommand = LockCommands.GET_SENSOR_CLOSING_TYPE;
            DialogUtils.showMasterCodeDialog(app,this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removes queued command requests and the pending timeout, so nothing is written after the
        // activity stops.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onMasterCodeSaved() {
        // pendingCommand was set before the master code dialog opened, so it decides whether the
        // save or the fetch resumes once a code is saved.
        if (pendingCommand.equals(LockCommands.SET_SENSOR_CLOSING_TYPE))
            pushClosingType();
        else
            fetchClosingType();
    }

    /**
     * Also called once the master code is entered on a resume, which starts a new connect and
     * shows another waiting dialog.
     */
    public void fetchClosingType(){
        pendingCommand = LockCommands.GET_SENSOR_CLOSING_TYPE;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

}
