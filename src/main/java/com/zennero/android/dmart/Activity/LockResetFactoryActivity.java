/*
 * Shows a lock's name and MAC address and, once the user confirms, connects over Bluetooth and
 * sends a factory-reset command that carries the stored master code. The confirm dialog, or the
 * master-code callback, calls startResetConnection, which sets pendingCommand and starts the
 * connection. The connection then reports back through local broadcasts handled by
 * messageReceiver. On the connected event, a delayed handler message calls sendFactoryReset, and
 * the lock's reply decides whether the success or the error text is shown before the activity
 * closes. The receiver is registered in onResume and unregistered in onPause, and the handler's
 * queued messages are dropped in onStop.
 */
package com.zennero.android.dmart.Activity;

import android.app.Activity;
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
import app.lock.parser.LockCommands;

import java.util.StringTokenizer;

/**
 * Implements ConnectionListener so that the master-code dialog can call back onMasterCodeSaved
 * once a code has been stored.
 */
public class LockResetFactoryActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {
    Context appContext;

    /**
     * The application object supplies the device address, the database, the shared Bluetooth
     * connection and the master code.
     */
    MyAppSubclass app = null;

    Resources resources;

    SharedPreferences prefs;

    /*********
     * bluetooth
     ****************/
    BluetoothConnection connection = null;
    BluetoothAdapter bluetoothAdapter;

    // Activity
    Activity activity;

    // Handler
    Handler handler = null;

    /*******
     * variables
     **********/
    String deviceAddress;

    LockInfo lockInfo;

    /**
     * Holds the command to send as soon as the connection reports connected; an empty string means
     * nothing is waiting.
     */
    private String pendingCommand = "";

    /**
     * Recreated by initConnection and emptied after each successful write in sendData.
     */
    private StringBuffer commandBuffer;

    int attempts = 0;

    /**
     * Set to true by any read from the lock and set back to false by dismissWaitingDialog.
     */
    boolean responseReceived = false;

    /**
     * Assigned by startResetConnection; dismissed when a result arrives, on CMD_DISCONNECT, on a
     * connect failure, on the 10 s check in the handler, or in onPause.
     */
    androidx.appcompat.app.AlertDialog waitingDialog = null;

    /********
     * layout
     *************/
    TextView lockNameView;

    TextView macAddressView;

    Button resetButton;

    Toolbar toolbar;

    /*******
     * onCreate
     *******/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_reset_factory);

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
        // The result is used right away for the name and address views, so a lock row must exist
        // for this address.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        // Initialize the toolbar
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);

        // get references
        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        resetButton = (Button) findViewById(R.id.resetBT);

        // set fields
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());

        // set the click listener
        resetButton.setOnClickListener(this);

            /*********
             * Set up the custom toolbar
             ****************/
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_reset_factory));
        // set the appropriate views visible
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept so that the anonymous dialog listeners can pass the Activity to
        // showMasterCodeDialog and call finish on it.
        activity = this;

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
            // Only asks the user to turn Bluetooth on; onCreate carries on without waiting for the
            // answer.
            startActivityForResult(enableBtIntent, 1000);
        }
    }


    /**
     * Runs on every onResume, so the activity always uses the connection the application currently
     * holds and starts with an empty buffer.
     */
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

            case R.id.resetBT:

                // show confirmation dialog
                showResetConfirmDialog();

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is unregistered just below, so no later reply could close this dialog; it
        // is dismissed here instead.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        // unregister before pausing
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume so that a name changed while this screen was hidden is shown.
        lockInfo = LockInfo.findByAddress(app.getDatabase(), deviceAddress);
        lockNameView.setText(lockInfo.getName());

        // register the receiver for localBroadcastManager
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));

        //init the bluetooth connection
        initConnection();
    }

    /**
     * Drops delayed command messages so that a reset queued 100 ms after connecting does not run
     * while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    /*****************
     * receiver
     ******************/
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Each broadcast wraps a Message: what is 1 for a state change, 2 for a read, 3 for a
        // write, 4 for the device name and 5 for a connection error.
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
                                // check if command to send is the reset factory command
                                if (pendingCommand.equals(LockCommands.RESET_FACTORY_DEFAULT)) { // reset factory command
                                    // The send goes through the handler 100 ms later. It happens
                                    // only while the reset is pending, and sendFactoryReset clears
                                    // the pending command, so a later reconnect sends nothing.
                                    sendCommandDelayed(100, "CMD_RESET_FACTORY_DEFAULT");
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

                        // arg1 is the number of valid bytes, so only that prefix of the buffer is
                        // decoded.
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);

                        responseReceived = true;
                        //check if command received is the one asked
                        if (readMessage.startsWith(LockCommands.RESET_FACTORY_DEFAULT)) { // reset factory command
                            // The reply is split on ';'. For a reply such as prefix;01;x, the
                            // tokens are prefix, 01 and x, and only the second decides the
                            // outcome. A reply with fewer than two tokens shows no dialog and
                            // leaves the waiting dialog open.
                            StringTokenizer st = new StringTokenizer(readMessage, ";");
                            int count = 0;
                            String resultString = "";
                            while (st.hasMoreTokens()) {
                                String token = st.nextToken();
                                count++;
                                if (count == 2) {
                                    // Any second token that begins with "01" counts as success;
                                    // every other value shows the error text.
                                    if (token.startsWith("01")) {
                                        resultString = resources.getString(R.string.lockResetFac_resultOperationDialogMessageOK);
                                    } else {
                                        resultString = resources.getString(R.string.lockResetFac_resultOperationDialogMessageError);
                                    }
                                    // dismiss the dialog
                                    dismissWaitingDialog();

                                    // show the dialog
                                    showResultDialog(resultString);

                                }
                            }
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // Takes the text after the last ';' and drops the final character; for
                            // example, a reply ending in ";10#" gives "10". If there is no ';',
                            // lastIndexOf returns -1, so the whole reply minus its last character
                            // is used.
                            String errorCode = readMessage.substring((readMessage.lastIndexOf(";") + 1), readMessage.length() - 1);
                            // check error code
                            if (errorCode.equals("10")) { // (err_10) MASTER CODE NOT CORRECT
                                Log.w("LockResetFactoryAct", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Clears the stored master code that the lock rejected, so the
                                // next confirm takes the master-code dialog path instead of
                                // reusing it.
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

                        // Only this error string closes the waiting dialog; any other value leaves
                        // it open.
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

        // The user already confirmed before the master-code dialog appeared, so the reset starts
        // without asking again.
        startResetConnection();
    }

    /**
     * Sets the pending command before connecting, so the connected event that follows knows to
     * send the reset. The waiting dialog stays open until a reply, a disconnect request or a
     * failed connection dismisses it.
     */
    public void startResetConnection() {

        pendingCommand = LockCommands.RESET_FACTORY_DEFAULT; // send reset factory command

        //connect the device
        connectDevice();

        //show a progress dialog
        waitingDialog = DialogUtils.showWaitingDialog(this);

    }

    /****************
     * utility methods
     *************************/
    private void sendFactoryReset() {
        // Sent now, so a later connected event sends no second reset.
        pendingCommand = "";
        // The master code is read at send time, so a code saved while connecting is the one used.
        String command = LockCommands.buildResetFactoryDefault(app.getMasterCode());
        sendData(command);
    }

    /**
     * The connection is asynchronous; its outcome comes back as a state-change or error broadcast
     * to messageReceiver.
     */
    private void connectDevice() {
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        connection.connect(device);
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

    /**
     * The Handler is created on the thread that runs onCreate, so its messages run on the main
     * thread. It reacts to two bundle keys: a timestamp check and a command request.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final Bundle data = msg.getData();

                if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastBTMessage = data.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // For example, a timestamp taken 12000 ms ago gives 12000, which is above
                    // 10000, so the waiting dialog is dismissed.
                    int lastBTMessageInterval = (int) (System.currentTimeMillis() - lastBTMessage);

                    if (lastBTMessageInterval > 10000) {
                        Log.w("LockResetFactoryAct", "Handler, check last message received exceeded lastBTMessageInterval");
                        // dismiss the waiting dialog
                        dismissWaitingDialog();
                    }
                }

                if (data.containsKey("REQUEST_FOR_COMMAND")) {
                    String command = data.getString("REQUEST_FOR_COMMAND");

                    switch (command) {

                        case "CMD_RESET_FACTORY_DEFAULT":
                            sendFactoryReset();
                            break;

                        // Here this request only dismisses the waiting dialog and clears
                        // responseReceived.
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
     * setCancelable(false) means only the OK or Cancel buttons close this dialog.
     */
    private void showResetConfirmDialog() {
        // make the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));

        builder.setTitle(resources.getString(R.string.lockResetFacy_resetFactoryDialogTitle))
                .setMessage(resources.getString(R.string.lockResetFac_resetFactoryDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // With a master code already stored, the reset starts at once.
                                // Otherwise the master-code dialog is shown, and the reset
                                // continues through onMasterCodeSaved.
                                if (app.hasMasterCode()) { // if bluetooth is enabled

                                    // start the communication
                                    startResetConnection();

                                } else {//show alert dialog
                                    DialogUtils.showMasterCodeDialog(app, activity);
                                }

                                dialog.cancel();
                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the button only after show() has built the dialog, so the text color
        // must be set after that call.
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(appContext,
                R.color.btn_normal));

    }

    /**
     * Shown for both success and error; pressing OK also finishes the activity.
     */
    private void showResultDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        builder.setMessage(message)
                .setCancelable(false)

                .setPositiveButton(resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                                // finish the activity
                                activity.finish();

                            }
                        });
        // Create and show the AlertDialog
        builder.create().show();

    }

    /**
     * The message has what set to 0 and carries the command name under REQUEST_FOR_COMMAND for
     * handleMessage to dispatch. onStop clears any of these messages still waiting.
     */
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
     * State 3 is the same connected value the receiver checks in arg1, so a reset requested before
     * connecting only shows a toast.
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
            // The string is encoded with the platform default charset before writing.
            connection.write(send);

            // Reset out string buffer to zero
            commandBuffer.setLength(0);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here; every other item goes to the superclass.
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
