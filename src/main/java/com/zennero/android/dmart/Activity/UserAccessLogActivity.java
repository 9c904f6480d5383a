/*
 * Shows the access log of one selected user, or of the whole lock when the user name is
 * "serratura", fetched from the lock over Bluetooth, and lets the user delete that user's log.
 * onResume registers a local broadcast receiver, takes the shared Bluetooth connection from the
 * application and either asks for the master code or connects with pendingRequest set to the
 * wanted request. When the receiver sees the connected state, it posts a command through the
 * handler, which writes the request to the lock. Read messages add parsed records to logEntries
 * until an end marker arrives, and then the sorted list is shown. A delete reply closes the
 * screen, and errors or unknown replies lead to a disconnect command.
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
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.UserAccessLogAdapter;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.AccessLog;
import app.model.LockInfo;
import app.model.UserRecord;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the click listener for the delete button and as the ConnectionListener whose
 * onMasterCodeSaved callback starts the same fetch that onResume starts.
 */
public class UserAccessLogActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    private static final String TAG = "LockAccessLogActivity";
    Toolbar toolbar;
    MyAppSubclass app = null;
    Resources resources;
    Context appContext;
    SharedPreferences prefs;
    String deviceAddress;
    BluetoothConnection btConnection = null;
    Handler handler = null;
    private StringBuffer commandBuffer;

    LockInfo lockData;
    UserRecord userData;

    TextView userText, lockNameText, macAddressText;
    RecyclerView logsList;
    RecyclerView.LayoutManager layoutManager;
    UserAccessLogAdapter logsAdapter;
    RelativeLayout noDataLayout;

    /**
     * Filled one record per read message. requestAccessLog and requestSerraturaAccessLog clear it,
     * so a repeated fetch does not duplicate entries; requestDeleteLogs leaves it as it is.
     */
    ArrayList<AccessLog> logEntries = new ArrayList<AccessLog>();
    /**
     * Holds the LockCommands prefix of the request to send once the link reports the connected
     * state. It starts empty, so a connected event that comes before any connect method has run
     * sends nothing.
     */
    private String pendingRequest = "";
    Button deleteButton;

    BluetoothAdapter bluetoothAdapter;

    int retries = 0;
    /**
     * Set by every read message and cleared by resetConnectionState. RETRY_CONNECTION reconnects
     * only while it is false.
     */
    boolean dataReceived = false;
    /**
     * The waiting dialog from the latest connect method. Each connect call replaces the reference,
     * and resetConnectionState and onPause dismiss it.
     */
    AlertDialog progressDialog = null;
    AlertDialog confirmDialog = null;

    /**
     * Builds the handler that runs commands posted by sendCommandDelayed. It acts only on messages
     * whose bundle has REQUEST_FOR_COMMAND. onCreate calls it before any command can be posted,
     * since sendCommandDelayed and scheduleTimeoutCheck use the handler field directly.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if (bundle.containsKey("REQUEST_FOR_COMMAND")) {
                    String typeRequest = bundle.getString("REQUEST_FOR_COMMAND");
                    switch (typeRequest) {
                        case "CMD_GET_USER_ACCESS_LOG":
                            requestAccessLog();
                            scheduleTimeoutCheck();
                            break;
                        case "CMD_DISCONNECT":
                            resetConnectionState();
                            break;
                        case "CMD_DELETE_USER_LOCK_ACCESS_LOG":
                            requestDeleteLogs();
                            scheduleTimeoutCheck();
                            break;
                        case "CMD_GET_USER_SERRATURA_ACCESS_LOG":
                            requestSerraturaAccessLog();
                            scheduleTimeoutCheck();
                            break;
                        case "RETRY_CONNECTION":
                            if (!dataReceived) {
                                connectToDevice();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Posts a message 10000 ms later, stamped with the time of posting. onStop removes it together
     * with every other pending handler message.
     */
    private void scheduleTimeoutCheck(){
        Message sendMessage = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        sendMessage.setData(bundle);
        handler.sendMessageDelayed(sendMessage, 10000);
    }

    /**
     * Receives Bluetooth events as Message objects wrapped in local broadcasts on the "btMessages"
     * action. It is registered only between onResume and onPause, so events that arrive while the
     * screen is paused are not handled.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");

                switch (msg.what) {
                    case 1:
                        switch (msg.arg1) {
                            // State 3 is the only state that writeToDevice accepts, so the pending
                            // request is posted only after this event. The 100 ms delay through
                            // the handler sends it after the receiver has returned.
                            case 3:
                                retries = 0;
                                if (pendingRequest.equals(LockCommands.USER_ACCESS_LOG)) {
                                    sendCommandDelayed(100, "CMD_GET_USER_ACCESS_LOG");
                                }
                                if (pendingRequest.equals(LockCommands.LOCK_ACCESS_LOG)) {
                                    sendCommandDelayed(100, "CMD_GET_USER_SERRATURA_ACCESS_LOG");
                                }
                                if (pendingRequest.equals(LockCommands.DELETE_USER_ACCESS_LOG)) {
                                    sendCommandDelayed(100, "CMD_DELETE_USER_LOCK_ACCESS_LOG");
                                }
                                break;
                        }
                        break;
                    case 3:
                        byte[] writeBuf = (byte[]) msg.obj;
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2:
                        byte[] readBuf = (byte[]) msg.obj;
                        // Only the first arg1 bytes of the buffer hold the reply. They are decoded
                        // with the platform default charset.
                        String data = new String(readBuf, 0, msg.arg1);

                        dataReceived = true;

                        AccessLog accessLog;
                        // The lock streams one log record per message and ends the stream with
                        // USER_LIST_END. Sorting and showing the list wait for this marker, so records
                        // that arrive earlier are only collected.
                        if (data.startsWith(LockCommands.USER_LIST_END)) {
                            // An empty list after the end marker hides the delete button and the
                            // list and shows the no-data layout instead.
                            if(logEntries.size() > 0) {
                                deleteButton.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                logsList.setVisibility(View.VISIBLE);
                                // Orders the records by AccessLog's natural ordering before they
                                // go to the adapter.
                                Collections.sort(logEntries);
                                logsAdapter.setLogs(logEntries);
                                logsList.setAdapter(logsAdapter);
                                logsAdapter.notifyDataSetChanged();
                            }else{
                                deleteButton.setVisibility(View.GONE);
                                noDataLayout.setVisibility(View.VISIBLE);
                                logsList.setVisibility(View.GONE);
                            }
                            /* Azioni da fare in seguito allo scollegamento */
                            resetConnectionState();
                        } else if (data.startsWith(LockCommands.USER_ACCESS_LOG)) {
                            // Records that LockParser cannot parse come back null and are dropped
                            // without notice.
                            accessLog = LockParser.parseAccessLog(data);
                            if (accessLog != null) {
                                logEntries.add(accessLog);
                            }
                        } else if (data.startsWith(LockCommands.LOCK_ACCESS_LOG)) {
                            accessLog = LockParser.parseAccessLog(data);
                            if (accessLog != null) {
                                logEntries.add(accessLog);
                            }
                        } else if (data.startsWith(LockCommands.DELETE_USER_ACCESS_LOG)) {
                            // A delete reply closes the screen instead of refreshing the list. The
                            // cleared log is seen only when the screen is opened again.
                            resetConnectionState();
                            finish();
                        } else if (data.startsWith(LockCommands.ERROR)) {
                            // Takes the text after the last ';' and drops the final character. For
                            // example, a reply ending in ";10" plus one trailing character gives
                            // errorCode "10".
                            String errorCode = data.substring(data.lastIndexOf(";")+1, data.length()-1);
                            if (errorCode.equals("10")) {//mastercode non corretto
                                Log.w(TAG, "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Clearing the stored master code makes hasMasterCode false. The
                                // next resume or delete tap then asks for the code again.
                                app.setMasterCode(null);
                            }
                            // Any error reply, whatever its code, leads to CMD_DISCONNECT after
                            // 500 ms. That command only clears dataReceived and dismisses the
                            // waiting dialog.
                            sendCommandDelayed(500,"CMD_DISCONNECT");
                        }else{
                            sendCommandDelayed(500,"CMD_DISCONNECT");
                        }
                        break;
                    case 4:
                        String mConnectedDeviceName = msg.getData().getString("device_name");
                        break;
                    case 5:
                        String err = msg.getData().getString("btConnectionErrors");
                        // Only UNABLE_TO_CONNECT_DEVICE is handled. Other error strings leave the
                        // waiting dialog open.
                        if(err.equals("UNABLE_TO_CONNECT_DEVICE")){
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            resetConnectionState();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Writes the delete request with the stored master code and the selected user's name. The
     * reply is handled in the receiver's read branch.
     */
    private void requestDeleteLogs() {
        pendingRequest = LockCommands.DELETE_USER_ACCESS_LOG;
        writeToDevice(LockCommands.buildDeleteUserAccessLog(app.getMasterCode(), userData.getUserName()));
    }

    /**
     * Clears old entries before the request goes out, so only records from this reply reach the
     * list.
     */
    private void requestAccessLog() {
        pendingRequest = LockCommands.USER_ACCESS_LOG;
        logEntries.clear();
        writeToDevice(LockCommands.buildGetUserAccessLog(app.getMasterCode(), userData.getUserName()));
    }

    /**
     * Unlike the per-user request, this one carries only the master code and no user name.
     */
    private void requestSerraturaAccessLog() {
        pendingRequest = LockCommands.LOCK_ACCESS_LOG;
        logEntries.clear();
        writeToDevice(LockCommands.buildGetLockAccessLog(app.getMasterCode()));
    }

    /**
     * Sends nothing unless the connection state is 3, and shows a not-connected toast in that
     * case. An empty message is not written. The text is sent as bytes in the default charset.
     */
    private void writeToDevice(String message) {
        // Check that we're actually connected before trying anything
        if (btConnection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothConnection to write
            byte[] send = message.getBytes();
            btConnection.write(send);

            // Reset out string buffer to zero
            commandBuffer.setLength(0);
        }
    }

    /**
     * Set up the Bluetooth connection and the outgoing buffer.
     */
    private void initConnection() {
        // Initialize the BluetoothConnection to perform bluetooth connections
        btConnection = app.getBluetoothConnection();

        // Initialize the buffer for outgoing messages
        commandBuffer = new StringBuffer("");

    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Only the proceed button starts the
     * delete, through connectForDeleteLogs.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.lockAccessLog_alertDeleteAllTitle))
                .setMessage(resources.getString(R.string.lockAccessLog_alertDeleteAllMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.lockAccessLog_alertProceedBT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        connectForDeleteLogs();
                    }
                })
                .setNegativeButton(resources.getString(R.string.lockAccessLog_alertCancelBT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void connectToDevice(){
        // Resolves the lock from the address the application stored. getRemoteDevice throws
        // IllegalArgumentException if the address is not a valid Bluetooth address.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        btConnection.connect(device);
    }

    /**
     * Does not close the link itself. It clears the received flag, so a later RETRY_CONNECTION can
     * reconnect, and it dismisses the waiting dialog if one was shown.
     */
    private void resetConnectionState() {
        dataReceived = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Wraps the command name in a bundle under REQUEST_FOR_COMMAND, the key that handleMessage
     * switches on, and posts it after delayMillis.
     */
    private void sendCommandDelayed(int delayMillis, String command) {
        Message sendMessage = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        sendMessage.setData(bundle);
        handler.sendMessageDelayed(sendMessage, delayMillis);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.deleteAccessLogBT) {
            return;
        }

        // Deleting needs the master code. Without it, the code dialog opens, and its save callback
        // runs onMasterCodeSaved, which starts a fetch rather than the delete.
        if (!app.hasMasterCode()) {
            DialogUtils.showMasterCodeDialog(app, this);
            return;
        }
        showDeleteAllDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_acces_log);

        appContext = getApplicationContext();
        resources = this.getResources();
        prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);

        // The cast requires the manifest's application class to be MyAppSubclass.
        app = (MyAppSubclass) getApplicationContext();
        deviceAddress = app.getDeviceAddress();

        // The selected user id must be a key of the user map, or userData is null.
        int userId = app.getSelectedUserId();
        // lockData and userData are both used a few lines below, so the selected user and the
        // stored device address must each find an entry.
        userData = app.getUsers().get(userId);
        lockData = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_access_log));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameText = (TextView) findViewById(R.id.lockNameTV);
        macAddressText = (TextView) findViewById(R.id.macAddressTV);
        userText = (TextView) findViewById(R.id.userTV);
        deleteButton = (Button) findViewById(R.id.deleteAccessLogBT);
        noDataLayout = (RelativeLayout) findViewById(R.id.noDataPresentLAY);

        deleteButton.setOnClickListener(this);

        lockNameText.setText(lockData.getName());
        macAddressText.setText(lockData.getMacAddress());
        userText.setText(userData.getUserName());

        logsList = (RecyclerView) findViewById(R.id.logsRV);

        layoutManager = new LinearLayoutManager(this);
        logsList.setLayoutManager(layoutManager);

        logsAdapter = new UserAccessLogAdapter(app);
        logsList.setAdapter(logsAdapter);
        logsList.setHasFixedSize(false);

        initHandler();
        // getDefaultAdapter returns null on a device without Bluetooth. The screen then closes
        // before any connection is attempted.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Matches the registration in onResume, so each resume registers the receiver only once.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        // Takes the connection from the application again on each resume and resets the outgoing
        // buffer.
        initConnection();
        if (!app.hasMasterCode()) {
            DialogUtils.showMasterCodeDialog(app, this);
        } else {
            // The user name "serratura" selects the whole-lock log request instead of the per-user
            // one.
            if(userData.getUserName().equals("serratura")){
                connectForSerraturaLog();
            }else{
                connectForAccessLog();
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        if (handler != null) {
            // Drops every pending delayed command and timeout message, so a command posted before
            // the stop does not run while the screen is not visible.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMasterCodeSaved() {
        // Picks the same request as onResume once a master code has been entered.
        if(userData.getUserName().equals("serratura")){
            connectForSerraturaLog();
        }else{
            connectForAccessLog();
        }
    }

    /**
     * pendingRequest is set before connecting so that the connected-state event posts the delete
     * command. The waiting dialog is shown right after the connect call returns.
     */
    public void connectForDeleteLogs(){
        pendingRequest = LockCommands.DELETE_USER_ACCESS_LOG;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * Same sequence as connectForDeleteLogs, but the connected event sends the per-user log
     * request.
     */
    public void connectForAccessLog(){
        pendingRequest = LockCommands.USER_ACCESS_LOG;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * Same sequence, but for the whole-lock log. When the end marker arrives, the receiver shows
     * the list with the same code as for the per-user log.
     */
    public void connectForSerraturaLog(){
        pendingRequest = LockCommands.LOCK_ACCESS_LOG;
        connectToDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

}
