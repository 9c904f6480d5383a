/*
 * Shows one lock user's details and runs four lock operations over Bluetooth: showing the user's
 * credentials, deleting the user, enabling the user and disabling the user. Each operation follows
 * the same steps. It stores the request in pendingCommand, asks the shared connection to connect
 * and opens a wait dialog. The local broadcast receiver, registered between onResume and onPause,
 * sees the connected state and schedules the matching command through the handler, which builds
 * and writes it. The lock's reply comes back through the same receiver and is matched by prefix to
 * update the in-memory user record, show a dialog or close the screen.
 */
package com.zennero.android.dmart.Activity;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.lock.parser.LockCommands;

import app.model.LockInfo;
import app.model.UserRecord;

import java.util.StringTokenizer;

/**
 * Handles its own view clicks and receives connection callbacks; the Bluetooth traffic itself
 * arrives as local broadcasts rather than through the listener.
 */
public class UserDetailActivity extends AppCompatActivity implements  View.OnClickListener, ConnectionListener {

    Context appContext;
    Resources resources;
    SharedPreferences preferences;
    Toolbar toolbar;
    /**
     * Application object that supplies the selected user id, the user map, the database, the
     * shared Bluetooth connection and the master code.
     */
    MyAppSubclass app = null;
    /**
     * Taken from the user record; it is used to look up the remote device and is also shown as the
     * address in the credentials dialog.
     */
    String macAddress;
    LockInfo lockInfo;
    UserRecord user;
    TextView lockNameTV;
    TextView macAddressTV;
    TextView userTV;
    CheckBox userEnabledCK;
    TextView enableUserTV;
    Button showCredentialsBT;
    Button modifyAccessMethodBT;
    Button changePasswordBT;
    Button modifyIntervalBT;
    Button accessListBT;
    Button userDeleteBT;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until onResume calls setupConnection; sendMessage and connectDevice rely on it
     * being set by then.
     */
    BluetoothConnection btConnection = null;
    /**
     * Created in onCreate before any command can be scheduled; sendCommandDelayed and
     * scheduleLastMessageCheck post to it.
     */
    Handler handler = null;
    private StringBuffer outStringBuffer;
    /**
     * Holds one of the LockCommands constants. It is set by the four action methods and again by
     * each send method, and the receiver reads it on the connected state to choose which command
     * to schedule.
     */
    private String pendingCommand = "";
    int connectionAttempts  = 0; // number of connection attempts
    /**
     * The receiver sets this on every read and dismissWaitDialog clears it; RETRY_CONNECTION
     * reconnects only while it is false.
     */
    boolean messageReceived = false; //bluetooth message received=true, false otherwise
    /**
     * Replaced each time an action starts. It is dismissed on a reply, an error, the disconnect
     * step or onPause.
     */
    AlertDialog waitDialog = null; // generic wait dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        appContext=this.getApplicationContext();
        resources=this.getResources();
        preferences = appContext.getSharedPreferences("securEmmePref",Context.MODE_PRIVATE);
        app=(MyAppSubclass)this.getApplicationContext();
        int userId=app.getSelectedUserId();
        // The selected user id keys the application's user map. The lock is then looked up by
        // that user's MAC address, and its name and MAC fill the header.
        user=app.getUsers().get(userId);
        macAddress=user.getLockAddress();
        lockInfo=LockInfo.findByAddress(app.getDatabase(),user.getLockAddress());
        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //view
        lockNameTV=(TextView) findViewById(R.id.lockNameTV);
        macAddressTV=(TextView) findViewById(R.id.macAddressTV);
        userTV=(TextView) findViewById(R.id.userTV);
        userEnabledCK=(CheckBox) findViewById(R.id.userEnabledCK);
        enableUserTV=(TextView) findViewById(R.id.enableUserTV);
        showCredentialsBT=(Button) findViewById(R.id.showCredentialsBT);
        modifyAccessMethodBT=(Button) findViewById(R.id.modifyAccessMethodBT);
        changePasswordBT=(Button) findViewById(R.id.changePasswordBT);
        modifyIntervalBT=(Button) findViewById(R.id.modifyIntervalBT);
        accessListBT=(Button) findViewById(R.id.accessListBT);
        userDeleteBT=(Button) findViewById(R.id.userDeleteBT);
        // set values
        lockNameTV.setText(lockInfo.getName());
        macAddressTV.setText(lockInfo.getMacAddress());
        userTV.setText(user.getUserName());
        // click listener
        userEnabledCK.setOnClickListener(this);
        showCredentialsBT.setOnClickListener(this);
        modifyAccessMethodBT.setOnClickListener(this);
        changePasswordBT.setOnClickListener(this);
        modifyIntervalBT.setOnClickListener(this);
        accessListBT.setOnClickListener(this);
        userDeleteBT.setOnClickListener(this);
        //handler
        initHandler();
        // getDefaultAdapter returns null on a device without Bluetooth; the early return then
        // skips updateUserStatusView.
        bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter==null){
            Toast.makeText(this,"Bluetooth is not available",Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The enable request runs asynchronously, and the screen carries on without waiting for
        // its result.
        if (!bluetoothAdapter.isEnabled()){
            Intent enableBT=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT,1000);
        }
        // The checkbox and label start from the stored access flags, not from the lock.
        updateUserStatusView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the receiver is registered here and removed in onPause, lock replies that arrive
        // while the screen is not in the foreground are not handled.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(btMessageReceiver,new IntentFilter("btMessages"));
        // The shared connection is fetched again on every resume, and the outgoing buffer is
        // recreated.
        setupConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The wait dialog is closed here so that it does not outlive the visible activity.
        if (waitDialog!=null){
            waitDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(btMessageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler!=null){
            // Passing null removes every pending message on this handler, so no delayed command,
            // reconnect or last-message check runs after the screen stops.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMasterCodeSaved() {
    }

    //local broadcast receiver
    BroadcastReceiver btMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying a parcelled Message are processed, and its what field
            // selects the kind of event.
            if (intent.hasExtra("LOCAL_MESSAGE")){
                Message msg =intent.getParcelableExtra("LOCAL_MESSAGE");
                switch(msg.what){
                    case 1: // state change
                        switch (msg.arg1) {
                            case 3: // connected
                                connectionAttempts=0;
                                // Only the constant that equals pendingCommand schedules its
                                // command. The command is posted 100 ms later through the handler
                                // instead of being written inside the state callback.
                                if (pendingCommand.equals(LockCommands.GET_USER_CREDENTIALS)){
                                    sendCommandDelayed(100,"CMD_GET_USER_CREDENTIALS");
                                }
                                if (pendingCommand.equals(LockCommands.DELETE_USER)){
                                    sendCommandDelayed(100,"CMD_DELETE_USER");
                                }
                                if (pendingCommand.equals(LockCommands.ENABLE_USER)){
                                    sendCommandDelayed(100,"CMD_ENABLE_SINGLE_USER");
                                }
                                if (pendingCommand.equals(LockCommands.DISABLE_USER)){
                                    sendCommandDelayed(100,"CMD_DISABLE_SINGLE_USER");
                                }
                                break;
                        }
                        break;
                    case 3: // write
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        break;
                    case 2: // read
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        // This marks that the lock answered, which stops a queued RETRY_CONNECTION
                        // from reconnecting.
                        messageReceived=true;
                        // Replies are matched by prefix against the same constants used for
                        // pendingCommand. A delete reply closes the screen, since the user no
                        // longer exists on the lock.
                        if (readMessage.startsWith(LockCommands.DELETE_USER)) {
                            dismissWaitDialog();
                            finish();
                        }else if(readMessage.startsWith(LockCommands.GET_USER_CREDENTIALS)){
                            dismissWaitDialog();
                            showUserCredentials(readMessage);
                        }else if (readMessage.startsWith(LockCommands.ENABLE_USER)){
                            userEnabledCK.setChecked(true);
                            int currValue=user.getAccessFlags();
                            // The status word is changed locally from the lock's reply alone, so
                            // the in-memory record follows what the lock confirmed rather than
                            // what the checkbox showed when it was tapped. Enabled clears the
                            // disabled bit 0x20.
                            int newValue=currValue & ~0x20;
                            user.setAccessFlags(newValue);
                            enableUserTV.setText(resources.getString(R.string.userDet_userEnabled));
                            enableUserTV.setTextColor(ContextCompat.getColor(app.getApplicationContext(), R.color.rowItemTitle));
                            // The disconnect step runs 500 ms later and only dismisses the wait
                            // dialog.
                            sendCommandDelayed(500,"CMD_DISCONNECT");
                        }else if (readMessage.startsWith(LockCommands.DISABLE_USER)){
                            userEnabledCK.setChecked(false);
                            int currValue=user.getAccessFlags();
                            // Disabling sets bit 0x20. For example, flags 0x05 become 0x25, and
                            // enabling turns 0x25 back into 0x05.
                            int newValue=currValue | 0x20;
                            user.setAccessFlags(newValue);
                            enableUserTV.setText(resources.getString(R.string.userDet_userDisabled));
                            enableUserTV.setTextColor(ContextCompat.getColor(app.getApplicationContext(), R.color.btn_pressed));
                            sendCommandDelayed(500,"CMD_DISCONNECT");
                        }else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // error code is the last field of the reply
                            int lastSemicolonPos = readMessage.lastIndexOf(";");
                            // The substring starts after the last ';' and stops before the reply's
                            // final character. For a reply ending in ";10" plus one trailing
                            // character, err becomes "10".
                            String err = readMessage.substring(lastSemicolonPos + 1, readMessage.length() - 1);
                            if (err.equals("10")) { // MASTERCODE_NOT_CORRECT
                                Log.w("UserDetailActivity", "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // With the master code cleared, the next delete confirmation opens
                                // the master code dialog instead of sending, because
                                // showDeleteUserDialog checks hasMasterCode.
                                app.setMasterCode(null);   // delete masterCode
                            }
                            dismissWaitDialog();
                            // the lock refused: show the status it keeps
                            updateUserStatusView();
                        }
                        break;
                    case 4: // device name
                        String deviceName = msg.getData().getString("device_name");
                        break;
                    case 5: // connection errors
                        String err=msg.getData().getString("btConnectionErrors");
                        // Only this connection error is acted on; any other value leaves the wait
                        // dialog open.
                        if (err.equals("UNABLE_TO_CONNECT_DEVICE")){
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissWaitDialog();
                            updateUserStatusView();
                        }
                        break;
                }
            }
        }
    };

    // GENERIC wait dialog
    private void dismissWaitDialog() {
        //dismiss wait dialog if displayed
        messageReceived=false;
        if (waitDialog!=null){
            waitDialog.dismiss();
        }
    }

    // handler for delayed commands and the last message check --------------------------------
    private void initHandler(){
        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // main thread because onCreate calls this. UI updates from handleMessage are therefore
        // allowed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message can carry a timestamp, a command name or both, and each key is checked
                // independently.
                Bundle b = msg.getData();
                // CHECK LAST MESSAGE
                if (b.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
                    long lastBTMessageTime = b.getLong("LAST_BT_MESSAGE_RECEIVED");
                    // only a warning is logged when the interval is exceeded
                    int elapsed = (int)(System.currentTimeMillis() - lastBTMessageTime);
                    long lastBTMessageInterval= 10000; // error if above 10 sec.
                    if (elapsed>lastBTMessageInterval){
                        Log.w("UserDetailActivity","Handler, check last message received exceeded lastBTMessageInterval");
                    }
                }
                // WHICH COMMAND
                String command;
                if (b.containsKey("REQUEST_FOR_COMMAND")){
                    command = b.getString("REQUEST_FOR_COMMAND");
                    switch(command){
                        // Each send case writes its command and then queues a check of the last
                        // message.
                        case "CMD_GET_USER_CREDENTIALS": //get user security code and passcode values
                            sendGetUserCredentialsCommand();
                            scheduleLastMessageCheck();
                            break;
                        case "CMD_DELETE_USER":
                            sendDeleteUserCommand();
                            scheduleLastMessageCheck();
                            break;
                        case "CMD_ENABLE_SINGLE_USER":
                            sendEnableUserCommand();
                            scheduleLastMessageCheck();
                            break;
                        case "CMD_DISABLE_SINGLE_USER":
                            sendDisableUserCommand();
                            scheduleLastMessageCheck();
                            break;
                        case "RETRY_CONNECTION":
                            // A reconnect happens only if no reply has been read since the last
                            // dismissWaitDialog.
                            if (!messageReceived){
                                connectDevice();
                            }
                            break;
                        case "CMD_DISCONNECT":
                            // Dismissing the wait dialog is the only effect; the connection object
                            // itself is not told to disconnect here.
                            dismissWaitDialog();
                            break;
                    }
                }
            }
        };
    }

    // schedule a check of the time of the last message
    private void scheduleLastMessageCheck(){
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message reupdate = Message.obtain();
        Bundle b = new Bundle();
        b.putLong("LAST_BT_MESSAGE_RECEIVED",System.currentTimeMillis());
        reupdate.setData(b);
        long lastBTMessageInterval= 10000; // error if above 10 sec.
        handler.sendMessageDelayed(reupdate,lastBTMessageInterval);
    }

    /**
     * The delay is in milliseconds. The handler must exist already, which onCreate guarantees
     * before any caller can run.
     */
    private void sendCommandDelayed(int delay, String cmd) {
        Message reupdate = Message.obtain();
        Bundle b = new Bundle();
        b.putString("REQUEST_FOR_COMMAND",cmd);
        reupdate.setData(b);
        handler.sendMessageDelayed(reupdate,delay);
    }

    // Sends a command message.
    private void sendMessage(String command) {
        // Check that we're actually connected before trying anything
        if (btConnection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // Check that there's actually something to send
        if (command.length() > 0) {
            // Get the message bytes and tell the connection to write
            byte[] send = command.getBytes();
            btConnection.write(send);
            // Reset out string buffer to zero
            outStringBuffer.setLength(0);
        }
    }

    // show whether the user is enabled or disabled
    private void updateUserStatusView() {
        int userStatus = user.getAccessFlags();
        // Bit 0x20 set means disabled. For example, flags 0x24 show as disabled and 0x04 show as
        // enabled.
        if ((userStatus & 0x20)!=0){
            userEnabledCK.setChecked(false);
            enableUserTV.setText(resources.getString(R.string.userDet_userDisabled));
            enableUserTV.setTextColor(ContextCompat.getColor(app.getApplicationContext(), R.color.btn_pressed));
        }else {
            userEnabledCK.setChecked(true);
            enableUserTV.setText(resources.getString(R.string.userDet_userEnabled));
            enableUserTV.setTextColor(ContextCompat.getColor(app.getApplicationContext(), R.color.rowItemTitle));
        }
    }

    private void setupConnection() {
        // The connection is owned by the application object and shared, not created by this
        // screen.
        btConnection=app.getBluetoothConnection();
        outStringBuffer = new StringBuffer("");
    }

    /**
     * The activity is passed so that the master code dialog can attach to it. When there is no
     * master code, the delete is not started, and because onMasterCodeSaved does nothing, the user
     * has to confirm again after saving the code.
     */
    private void showDeleteUserDialog(Activity act){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogWhiteBG));
        builder.setCancelable(true)
                .setTitle(resources.getString(R.string.userDet_dialogDeleteUserTitle))
                .setMessage(resources.getString(R.string.userDet_dialogDeleteUserMessage))
                .setPositiveButton(resources.getString(R.string.mastercode_dialog_okBT), new DialogInterface.OnClickListener() {
                    // The delete starts only after this confirmation, and only when a master code
                    // is held.
                    public void onClick(DialogInterface dialog, int id) {
                        if (app.hasMasterCode()){
                            deleteUser();
                        }else{
                            DialogUtils.showMasterCodeDialog(app, act);
                        }
                }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // connect to the device; the pending command is sent once connected
    public void disableUser(){
        // pendingCommand is set before connecting, so the connected event finds it however quickly
        // it arrives. The command itself is written only after that event.
        pendingCommand=LockCommands.DISABLE_USER;
        connectDevice();
        waitDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * Follows the same order as disableUser: request first, then connect, then the wait dialog.
     */
    public void enableUser(){
        pendingCommand=LockCommands.ENABLE_USER;
        connectDevice();
        waitDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * The credentials reply is displayed by showUserCredentials once it arrives.
     */
    public void showCredentials(){
        pendingCommand=LockCommands.GET_USER_CREDENTIALS; // get user credentials command
        connectDevice();
        waitDialog = DialogUtils.showWaitingDialog(this);
    }

    /**
     * The click has already unchecked the box. Cancel checks it again, while OK leaves it
     * unchecked until the lock's reply sets it. The dialog cannot be dismissed without choosing,
     * so the box never stays in a state nobody decided.
     */
    private void showDisableUserDialog() {
        android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.userChangeAccMeth_enableUserDialogTitle))
                .setMessage(resources.getString(R.string.userChangeAccMeth_disableUserDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // The dialog closes at once; progress is then shown by the wait dialog that
                    // disableUser opens.
                    public void onClick(DialogInterface dialog, int id) {
                        disableUser();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        userEnabledCK.setChecked(true);
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * This is the mirror of showDisableUserDialog: cancel unchecks the box that the click had
     * checked.
     */
    private void showEnableUserDialog() {
        android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogWhiteBG));
        builder.setTitle(resources.getString(R.string.userChangeAccMeth_enableUserDialogTitle))
                .setMessage(resources.getString(R.string.userChangeAccMeth_enableUserDialogMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enableUser();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Undoes the click's toggle, because no command is sent.
                    public void onClick(DialogInterface dialog, int id) {
                        userEnabledCK.setChecked(false);
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert=builder.create();
        alert.show();
    }

    // Show user credentials -----------------------------------------------------------------
    // the third field of the reply is the password, the fourth the keypad pin
    private void showUserCredentials(String readMessage){
        String M=null;
        String KEYPAD_PIN=null;

        // Drops the reply's final character before splitting.
        String readMessageNoCR = readMessage.substring(0,readMessage.length()-1);
        // StringTokenizer merges consecutive ';' characters, so an empty field shifts the later
        // positions. For example, "X;u;abc;1234" plus a final character yields M "abc" and
        // KEYPAD_PIN "1234".
        StringTokenizer st = new StringTokenizer(readMessageNoCR,";");
        int token=0;
        while (st.hasMoreTokens()) {
            String tok=st.nextToken();
            token++;
            switch(token){
                case 3:
                    M=tok;
                    break;
                case 4:
                    KEYPAD_PIN=tok;
                    break;
                }
        } // end WHILE
        LayoutInflater inflater = LayoutInflater.from(appContext);
        final View v1 = inflater.inflate(R.layout.dialog_show_user_credentials,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogWhiteBG));
        builder.setView(v1);
        // These locals hold the dialog's own views and hide the activity's header fields that
        // share their names.
        TextView lockNameTV =v1.findViewById(R.id.lockNameTV);
        TextView macAddressTV=v1.findViewById(R.id.macAddressTV);
        TextView passwordTV =v1.findViewById(R.id.passwordTV);
        TextView keypadPinTV =v1.findViewById(R.id.keypadPinTV);

        // The lock name comes from lockInfo, while the address comes from the user record's
        // macAddress.
        lockNameTV.setText(lockInfo.getName());
        macAddressTV.setText(macAddress);
        passwordTV.setText(M); // M = password
        keypadPinTV.setText(KEYPAD_PIN);
        //btn
        builder.setCancelable(true)
                .setPositiveButton(resources.getString(R.string.userDet_dialogShowCredentialsCloseBT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendDeleteUserCommand() {
        String msg = "";
        // The user name is what identifies the user on the lock.
        String userName = user.getUserName();
        // pendingCommand is assigned again here with the value the action method already set.
        pendingCommand = LockCommands.DELETE_USER;
        msg= LockCommands.buildDeleteUser(app.getMasterCode(), userName);
        sendMessage(msg);
    }

    private void sendDisableUserCommand() {
        String msg = "";
        pendingCommand = LockCommands.DISABLE_USER;
        // Uses the same master code and user name as the other builders.
        msg= LockCommands.buildDisableUser(app.getMasterCode(), user.getUserName());
        sendMessage(msg);
    }

    private void sendEnableUserCommand() {
        String msg = "";
        String userName = user.getUserName();
        pendingCommand = LockCommands.ENABLE_USER;
        // The reply to this command clears bit 0x20 in the receiver.
        msg= LockCommands.buildEnableUser(app.getMasterCode(),userName);
        sendMessage(msg);
    }

    private void sendGetUserCredentialsCommand() {
        String msg = "";
        String userName = user.getUserName();
        pendingCommand = LockCommands.GET_USER_CREDENTIALS;
        // Its reply is split by showUserCredentials.
        msg= LockCommands.buildGetUserCredentials(app.getMasterCode(),userName);
        sendMessage(msg);
    }

    private void connectDevice() {
        // getRemoteDevice throws IllegalArgumentException if macAddress is not a valid Bluetooth
        // address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // connect only starts the connection; the result arrives later as a state-change
        // broadcast.
        btConnection.connect(device);
    }

    public void deleteUser(){
        // Called from the delete confirmation once a master code is held.
        pendingCommand=LockCommands.DELETE_USER; // delete user command
        connectDevice();
        waitDialog=DialogUtils.showWaitingDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.userDeleteBT:
                showDeleteUserDialog(this);
                break;
            case R.id.showCredentialsBT:
                showCredentials();
                break;
            case R.id.accessListBT: // access list
                // No extras are passed to any of the screens started here.
                startActivity(new Intent(this, UserAccessLogActivity.class));
                break;
            case R.id.modifyAccessMethodBT:
                startActivity(new Intent(this, UserChangeAccessMethodActivity.class));
                break;
            case R.id.changePasswordBT: // change password
                startActivity(new Intent(this,UserChangePasswordActivity.class));
                break;
            case R.id.modifyIntervalBT:
                startActivity(new Intent(this,UserOpeningDaysActivity.class));
                break;
            case R.id.userEnabledCK:
                // The click has already toggled the box, so unchecked means the user asked to
                // disable.
                if (!userEnabledCK.isChecked()){
                    showDisableUserDialog();
                }else{
                    showEnableUserDialog();
                }
                break;
        }
    }
}
