/*
 * Shows the users stored on a Bluetooth lock and lets the operator enable or disable all of them
 * at once. Each action records the wanted command in lastCommand, starts a connection and opens a
 * waiting dialog. When the connection broadcast reports state 3, the receiver posts that command
 * to commandHandler. The handler sends it and schedules a 10-second inactivity check. Replies
 * arrive as local broadcasts. User-list lines are joined across chunks until the end marker, then
 * parsed into the application's user map and shown in the RecyclerView. Enable-all and disable-all
 * replies trigger a fresh list request.
 */
package com.zennero.android.dmart.Activity;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.ui.UserListAdapter;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.LockInfo;
import app.model.UserRecord;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for its own buttons and as the ConnectionListener whose
 * onMasterCodeSaved callback starts loading the list.
 */
public class UserManageActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {
    /**
     * The what code of inactivity-check messages, so removeMessages(TIMEOUT) cancels only those
     * checks; delayed command messages keep the default what of 0.
     */
    private static final int TIMEOUT = 1;
    private StringBuffer outputBuffer;
    MyAppSubclass app = null;
    /**
     * Complete user-list lines, each ending in "\r", kept until the end-of-list reply arrives;
     * replaced by an empty list after each parse.
     */
    ArrayList pendingLines = new ArrayList<>();
    ArrayList userList = new ArrayList<>();
    String deviceAddress;
    /**
     * The user-list line still being assembled from chunks; null when no line is in progress.
     */
    String partialLine = null;

    LockInfo lockInfo;

    /**
     * Set on every data-read broadcast and cleared by disconnectDevice; RETRY_CONNECTION connects
     * again only while it is false.
     */
    boolean receivedData = false;
    /**
     * Time of the latest data-read broadcast, used by the inactivity check alongside the check's
     * own stamp.
     */
    long lastReplyTime = 0;
    BluetoothAdapter bluetoothAdapter;
    BluetoothConnection connection = null;
    Handler commandHandler = null;

    /*
     * layout variables
     */
    Toolbar toolbar;
    TextView lockNameView, macAddressView;
    LinearLayout headerLayout;
    FloatingActionButton addUserButton;
    RelativeLayout noDataLayout;
    RecyclerView usersRecyclerView;
    RecyclerView.LayoutManager layoutManager;
    UserListAdapter userAdapter;
    Button disableAllButton, enableAllButton;
    androidx.appcompat.app.AlertDialog progressDialog = null;
    /**
     * The command to send once the connection reports state 3; it starts empty, so a connected
     * event sends nothing until an action has set it.
     */
    private String lastCommand ="";
    /**
     * Reset to zero when the connection reports state 3.
     */
    int retryCount = 0;
    SharedPreferences prefs;
    Context context;
    Resources resources;

    /**
     * Unpacks the Message carried under "LOCAL_MESSAGE"; it is registered in onResume and
     * unregistered in onPause, so replies are handled only while the screen is in front.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message message = intent.getParcelableExtra("LOCAL_MESSAGE");
                UserRecord ur;
                // Message kinds: 1 is a state change, 2 a read, 3 a write, 4 the device name and 5
                // a connection error; any other kind is ignored.
                switch (message.what) {

                    case 1: // connection state change
                        switch (message.arg1) {
                            case 3: // connected
                                retryCount = 0;
                                // Example: confirmEnableAll sets ENABLE_ALL_USERS and connects; on
                                // state 3, CMD_ENABLE_ALL_USER is posted and reaches
                                // requestEnableAllUsers 100 ms later.
                                if (lastCommand.equals(LockCommands.USER_LIST)) {
                                    sendCommandDelayed(100, "CMD_GET_USER_LIST");
                                }
                                if (lastCommand.equals(LockCommands.ENABLE_ALL_USERS)) {
                                    sendCommandDelayed(100, "CMD_ENABLE_ALL_USER");
                                }
                                if (lastCommand.equals(LockCommands.DISABLE_ALL_USERS)) {
                                    sendCommandDelayed(100, "CMD_DISABLE_ALL_USER");
                                }
                                break;
                        }
                        break;

                    case 3: // data written
                        byte[] writeBuf = (byte[]) message.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;

                    case 2: // data read
                        byte[] readBuf = (byte[]) message.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, message.arg1);
                        receivedData = true;
                        // Refreshing this stamp makes a pending inactivity check measure from this
                        // reply rather than from when the check was scheduled.
                        lastReplyTime = System.currentTimeMillis();
                        // Because this test comes first in the chain, a chunk matching both this
                        // prefix and the user-list prefix is treated as the end of the list.
                        if (readMessage.startsWith(LockCommands.USER_LIST_END)) { //manage full list of users

                            // Lines that fail to parse, giving null, are skipped; two lines with
                            // the same user id leave only the later record in the map.
                            for (Object o : pendingLines) {
                                ur = LockParser.parseUserRecord((String) o);

                                if (ur != null) {
                                    ur.setLockAddress(deviceAddress);
                                    Integer userCode = ur.getUserId();
                                    app.getUsers().put(userCode, ur);
                                }
                            }
                            // Switches between the list and the empty panel according to the map
                            // size; the adapter then gets a fresh copy of the map's values.
                            refreshUserList(false);
                            userList = new ArrayList(app.getUsers().values());
                            userAdapter.setUsers(userList);
                            usersRecyclerView.setAdapter(userAdapter);
                            userAdapter.notifyDataSetChanged();
                            // Cleared so the next list request starts from no buffered lines.
                            pendingLines = new ArrayList();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                        } else if (readMessage.startsWith(LockCommands.USER_LIST)) {
                            //it's the first line
                            if (partialLine == null) {
                                // A line is started only when none is in progress; a user-list
                                // chunk that arrives while one is in progress matches this branch
                                // and is ignored.
                                partialLine = readMessage;

                                // A line that arrives whole, ending in "\r", is buffered at once,
                                // so the next chunk can start a new line.
                                if (readMessage.endsWith("\r")) {
                                    pendingLines.add(partialLine);
                                    partialLine = null;
                                }
                            }
                        } else if (readMessage.startsWith(LockCommands.ENABLE_ALL_USERS)) {
                            // Requesting the list again after an enable-all reply refreshes the
                            // view and resets lastCommand to the list command.
                            requestUserList();

                        } else if (readMessage.startsWith(LockCommands.DISABLE_ALL_USERS)) {
                            requestUserList();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // Takes the text after the last ';' minus its final character, so a
                            // reply ending in ";10\r" yields "10".
                            if (readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1).equals("10")) {
                                Log.w("UserManageActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // Clears the stored master code after the code-10 error.
                                app.setMasterCode(null);
                            }
                            // Every error reply, whatever its code, posts CMD_DISCONNECT after 500
                            // ms.
                            sendCommandDelayed(500, "CMD_DISCONNECT");
                        }
                        else if (partialLine != null) {
                            partialLine += readMessage;
                            if (readMessage.endsWith("\r")) {
                                pendingLines.add(partialLine);
                                partialLine = null;
                            }
                        }
                        break;

                    case 4: // device name
                        String connectedDeviceName = message.getData().getString("device_name");
                        break;

                    case 5: // connection errors
                        String requestedMessage = message.getData().getString("btConnectionErrors");
                        // Only this error text gets a toast and a session reset; other error texts
                        // are ignored.
                        if (requestedMessage.equals("UNABLE_TO_CONNECT_DEVICE")) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            disconnectDevice();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Builds one main-thread handler for two kinds of message: timeout checks, which carry a
     * stamp, and delayed commands, which carry a command name. It must exist before
     * sendCommandDelayed or scheduleTimeoutCheck is called, which is why onCreate creates it.
     */
    private void createCommandHandler() {
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int elapsedTime = 0;
                //check if a message was received in the meantime
                Bundle data = msg.getData();

                if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastMessageReceived = data.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // The stamp is taken when the check is scheduled, and the check is delivered
                    // 10000 ms later. The session ends only if more than 10000 ms have passed
                    // since the stamp and since the lock's last reply.
                    elapsedTime = (int)(System.currentTimeMillis() - Math.max(lastMessageReceived, lastReplyTime));
                    // Example: a check stamped at t=0 is delivered at t=10000; if the lock replied
                    // at t=3000, elapsed is 7000 and nothing happens. No new check is scheduled
                    // then, so the next one comes only with the next command.
                    if (elapsedTime > 10000) {
                        Log.w("UserManageActivity","Handler, check last message received exceeded lastBTMessageInterval");
                        disconnectDevice();
                    }
                }
                if (data.containsKey("REQUEST_FOR_COMMAND")) {
                    String cmd = data.getString("REQUEST_FOR_COMMAND");
                    // Each command that writes to the lock also schedules a fresh inactivity check
                    // after writing.
                    switch (cmd) {
                        case "CMD_GET_USER_LIST":
                            requestUserList();
                            scheduleTimeoutCheck();
                            break;
                        case "CMD_DISCONNECT":
                            disconnectDevice();
                            break;
                        case "CMD_DISABLE_ALL_USER":
                            requestDisableAllUsers();
                            scheduleTimeoutCheck();
                            break;
                        case "CMD_ENABLE_ALL_USER":
                            requestEnableAllUsers();
                            scheduleTimeoutCheck();
                            break;
                        case "RETRY_CONNECTION":
                            // Connects again only when nothing has been read since receivedData
                            // was last cleared.
                            if (!receivedData)
                                connectDevice();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Posts a message stamped with the current time, to be checked 10000 ms later. It replaces the
     * check of an earlier command, so only the latest command's check ends the session.
     */
    private void scheduleTimeoutCheck() {
        Message timeoutMsg = Message.obtain();
        timeoutMsg.what = TIMEOUT;
        Bundle data = new Bundle();
        data.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
        timeoutMsg.setData(data);
        commandHandler.removeMessages(TIMEOUT);
        commandHandler.sendMessageDelayed(timeoutMsg, 10000L);
    }

    /**
     * Each call posts a separate message with what 0, so repeated calls queue repeated commands;
     * removeMessages(TIMEOUT) does not cancel them, but onStop does.
     */
    private void sendCommandDelayed(int ms, String command) {
        Message idleMsg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("REQUEST_FOR_COMMAND", command);
        idleMsg.setData(data);
        commandHandler.sendMessageDelayed(idleMsg, ms);
    }

    private void sendData(String data) {
        /*
         * return if current bluetooth state is not connected
         */
        if (connection.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        /*
         * check if there's something to send
         */
        if (data.length() > 0) {
            // Get the message bytes and tell the connection to write
            byte[] send = data.getBytes();
            connection.write(send);
            // reset out string buffer to zero
            outputBuffer.setLength(0);
        }
    }

    /**
     * Runs on every onResume and takes the connection held by the application object;
     * connectDevice and sendData rely on it being set.
     */
    private void initConnection() {
        connection = app.getBluetoothConnection();
        outputBuffer = new StringBuffer("");
    }

    /**
     * Asks for confirmation; only the OK button calls confirmDisableAll, and setCancelable(false)
     * stops the back key from closing the dialog.
     */
    private void showDisableAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.userMan_enableUserDialogTitle))
                .setMessage(resources.getString(R.string.userMan_disableUserDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDisableAll();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same flow as the disable dialog, but OK leads to confirmEnableAll.
     */
    private void showEnableAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));

        builder.setTitle(resources.getString(R.string.userMan_enableUserDialogTitle))
                .setMessage(resources.getString(R.string.userMan_enableUserDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmEnableAll();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Chooses the view from the application's user map. With loading true, the empty panel stays
     * hidden even when the map is empty. Example: onResume empties the map, so size 0 hides the
     * RecyclerView, and loading true then hides the panel as well, leaving only the header until
     * the list arrives.
     */
    private void refreshUserList(boolean loading) {
        /*
         * check if there are users, there are show the RecyclerView
         */
        HashMap<Integer, UserRecord> company_users = app.getUsers();
        if (company_users.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            headerLayout.setBackgroundColor(resources.getColor(R.color.white));
            usersRecyclerView.setVisibility(View.VISIBLE);
            /*
             * create user list
             */
            ArrayList users = new ArrayList(company_users.values());
            /*
             * specify the adapter
             */

            userAdapter.setUsers(users);
            // The adapter is set again on each refresh, so the RecyclerView binds to the newly
            // built list.
            usersRecyclerView.setAdapter(userAdapter);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            usersRecyclerView.setHasFixedSize(true);
        } else {
            /*
             * show a page with a message: no user present
             */
            noDataLayout.setVisibility(View.VISIBLE);
            headerLayout.setBackgroundColor(resources.getColor(R.color.noDataBg));
            usersRecyclerView.setVisibility(View.GONE);
        }

        if (loading) {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records the command first, so a later connected event sends it again.
     */
    private void requestDisableAllUsers() {
        lastCommand = LockCommands.DISABLE_ALL_USERS;
        sendData(LockCommands.buildDisableAllUsers(app.getMasterCode()));
    }

    private void requestEnableAllUsers() {
        lastCommand = LockCommands.ENABLE_ALL_USERS;
        sendData(LockCommands.buildEnableAllUsers(app.getMasterCode()));
    }

    private void requestUserList() {
        lastCommand = LockCommands.USER_LIST;
        sendData(LockCommands.buildGetUserList(app.getMasterCode()));
    }

    /**
     * The connection result arrives later as a state broadcast, and the receiver then sends
     * lastCommand.
     */
    private void connectDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Attempt to connect to the device
        connection.connect(device);
    }

    /**
     * Clears receivedData so a later RETRY_CONNECTION may connect again, and closes the waiting
     * dialog if one was shown.
     */
    private void disconnectDevice() {
        receivedData = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * lastCommand is set before connecting so the connected event requests the user list.
     */
    public void connectAndShowProgress() {
        lastCommand = LockCommands.USER_LIST;
        connectDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Enable-all and disable-all need a master code; without one the code dialog is shown
        // instead, and onMasterCodeSaved then loads the list rather than running the chosen bulk
        // action.
        switch (v.getId()) {
            case R.id.addUserFAB:
                intent = new Intent(this, UserAddActivity.class);
                Bundle bundle = new Bundle();
                // Passes an empty bundle under the "LOCK" key.
                intent.putExtra("LOCK", bundle);
                startActivity(intent);
                break;
            case R.id.disableAllUserBT:
                if (app.hasMasterCode()) {
                    showDisableAllDialog();
                } else {
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
            case R.id.enableAllUserBT:
                if (app.hasMasterCode()) {
                    showEnableAllDialog();
                } else {
                    DialogUtils.showMasterCodeDialog(app, this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);
        context = getApplicationContext();
        resources = getResources();
        prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
        // Assumes the application class is MyAppSubclass; the cast fails otherwise.
        app = (MyAppSubclass) getApplicationContext();
        deviceAddress = app.getDeviceAddress();
        Bundle bundle = getIntent().getExtras();
        // lockInfo is looked up only when the intent has extras, and the lookup uses the address
        // stored in the application, not anything from the bundle.
        if (bundle != null) {
            bundle.getBundle("LOCK");
            lockInfo = LockInfo.findByAddress(app.getDatabase(), deviceAddress);
        }
        toolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_manage));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        usersRecyclerView = findViewById(R.id.usersRV);
        lockNameView = findViewById(R.id.lockNameTV);
        macAddressView = findViewById(R.id.macAddressTV);
        headerLayout = findViewById(R.id.headerLAY);
        addUserButton = findViewById(R.id.addUserFAB);
        noDataLayout = findViewById(R.id.noDataPresentLAY);
        enableAllButton = findViewById(R.id.enableAllUserBT);
        disableAllButton = findViewById(R.id.disableAllUserBT);
        // Reads lockInfo, so this line depends on the lookup above having found a record.
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        addUserButton.setOnClickListener(this);
        enableAllButton.setOnClickListener(this);
        disableAllButton.setOnClickListener(this);

        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        usersRecyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        userAdapter = new UserListAdapter(app);
        
        /*
         * setup hander command and BlueTooth
         */
        createCommandHandler();
        // The handler is created before this check, and the method returns early when the device
        // has no Bluetooth adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on; onResume still runs and shows a toast if
            // Bluetooth is off at that moment.
            startActivityForResult(enableIntent, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closing the dialog and unregistering the receiver here means replies that arrive while
     * paused are not handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    /**
     * Registers the receiver before connecting, so the connected event is not missed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        initConnection();
        if (!bluetoothAdapter.isEnabled())
            Toast.makeText(context, resources.getString(R.string.bt_not_enabled), Toast.LENGTH_LONG).show();
        else {
            // Without a master code, the code dialog comes first, and the list loads after the
            // code is saved.
            if (app.hasMasterCode())
                connectAndShowProgress();
            else
                DialogUtils.showMasterCodeDialog(app, this);
        }
        /*
         * reset the users kept in the application context
         * and refresh the user list
         */
        HashMap<Integer,UserRecord> company_users = new HashMap<Integer,UserRecord>();
        // Emptying the map right after the connect request is safe for the list: local broadcasts
        // run on the main thread, so no reply can be handled until onResume returns.
        app.setUsers(company_users);
        refreshUserList(true);
    }

    /**
     * Drops every pending handler message, both delayed commands and inactivity checks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (commandHandler != null) {
            commandHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called once a master code has been saved; it starts loading the user list.
     */
    @Override
    public void onMasterCodeSaved() {
        connectAndShowProgress();
    }

    /**
     * Records the command and connects; the connected event sends the command, and its reply then
     * triggers a new list request.
     */
    public void confirmDisableAll() {
        lastCommand = LockCommands.DISABLE_ALL_USERS;
        connectDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * Same sequence as confirmDisableAll, with the enable-all command.
     */
    public void confirmEnableAll() {
        lastCommand = LockCommands.ENABLE_ALL_USERS;
        connectDevice();
        progressDialog = DialogUtils.showWaitingDialog(this);
    }
}
