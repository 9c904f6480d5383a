/*
 * Each resume registers for "btMessages" and, once a master code is held, marks the access log as
 * pending, connects to the selected lock and shows a waiting dialog. The connected-state message
 * schedules the read on the handler 100 ms later; requestAccessLog writes the command, and the
 * handler closes the dialog 10 s afterwards if nothing else did. Read messages add each parsed
 * record to logEntries until the end marker, when showLogs sorts and displays them; error replies
 * close the dialog, and error 10 also clears the stored master code. The receiver and the handler
 * share pendingRequest, logEntries and the dialog, both running on the main thread.
 */
package com.zennero.android.dmart.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AccessLogAdapter;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.AccessLog;
import app.model.LockInfo;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Screen that reads the lock's whole access log over the shared Bluetooth connection and lists it
 * newest first. Reading needs the master code; without it the master-code dialog is shown instead.
 */
public class LockAccessLogActivity extends AppCompatActivity implements ConnectionListener {

    private static final String TAG = "LockAccessLogActivity";
    /**
     * Source of the selected device address, the database, the shared connection and the master
     * code.
     */
    MyAppSubclass app = null;
    Resources resources;
    Context appContext;
    String deviceAddress;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Taken from the application on each resume; still null before the first onResume.
     */
    BluetoothConnection btConnection = null;
    /**
     * Created in onCreate without a looper argument, so delayed commands run on the main thread.
     */
    Handler handler = null;

    RecyclerView logsList;
    AccessLogAdapter logsAdapter;
    RelativeLayout noDataLayout;

    ArrayList<AccessLog> logEntries = new ArrayList<AccessLog>();
    /**
     * Stays set after the first onMasterCodeSaved, so any later connected-state message requests
     * the log again.
     */
    private String pendingRequest = "";
    /**
     * Null until the first onMasterCodeSaved; dismissProgressDialog checks for that.
     */
    AlertDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_access_log);
        appContext = getApplicationContext();
        resources = getResources();
        app = (MyAppSubclass) getApplicationContext();

        // The "LOCK" bundle of the intent is empty: the lock is the one the application selected.
        deviceAddress = app.getDeviceAddress();
        // Looked up by the same address the connection later uses, so the header matches the lock
        // that is read.
        LockInfo lockData = LockInfo.findByAddress(app.getDatabase(), deviceAddress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_access_log));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.lockNameTV)).setText(lockData.getName());
        ((TextView) findViewById(R.id.macAddressTV)).setText(lockData.getMacAddress());
        noDataLayout = (RelativeLayout) findViewById(R.id.noDataPresentLAY);

        logsList = (RecyclerView) findViewById(R.id.logsRV);
        logsList.setLayoutManager(new LinearLayoutManager(this));
        logsAdapter = new AccessLogAdapter(app);
        logsList.setAdapter(logsAdapter);

        // Set up before the Bluetooth checks, so onStop can clear it even when the screen finishes
        // at once.
        initHandler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1000);
        }
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each command name travels in the message's data bundle, as sendCommandDelayed
                // puts it there.
                String command = msg.getData().getString("REQUEST_FOR_COMMAND");
                if ("CMD_GET_LOCK_ACCESS_LOG".equals(command)) {
                    requestAccessLog();
                    // Without an answer within 10 s the waiting dialog is closed.
                    sendCommandDelayed(10000, "CMD_CLOSE_DIALOG");
                } else if ("CMD_CLOSE_DIALOG".equals(command)) {
                    dismissProgressDialog();
                }
            }
        };
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcasts on the same action carry no message and are ignored.
            if (!intent.hasExtra("LOCAL_MESSAGE")) {
                return;
            }
            Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
            switch (msg.what) {
                case 1: // state change; 3 means connected
                    // The read waits 100 ms after the connect, as in RemoteClient.
                    if (msg.arg1 == 3 && pendingRequest.equals(LockCommands.LOCK_ACCESS_LOG)) {
                        sendCommandDelayed(100, "CMD_GET_LOCK_ACCESS_LOG");
                    }
                    break;
                case 2: // read
                    // arg1 gives how many bytes of the buffer in obj were read.
                    String data = new String((byte[]) msg.obj, 0, msg.arg1);
                    // The lock sends one record per message and ends the log with USER_LIST_END.
                    if (data.startsWith(LockCommands.USER_LIST_END)) {
                        showLogs();
                        dismissProgressDialog();
                    } else if (data.startsWith(LockCommands.LOCK_ACCESS_LOG)) {
                        AccessLog accessLog = LockParser.parseAccessLog(data);
                        // Records the parser rejects are skipped without stopping the read.
                        if (accessLog != null) {
                            logEntries.add(accessLog);
                        }
                    } else {
                        if (data.startsWith(LockCommands.ERROR)) {
                            // Error code is the text between the last ';' and the final character.
                            String errorCode = data.substring(data.lastIndexOf(";") + 1, data.length() - 1);
                            if (errorCode.equals("10")) {
                                Log.w(TAG, "Received MASTERCODE_NOT_CORRECT");
                                Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
                                // The next resume asks the user for the master code again.
                                app.setMasterCode(null);
                            }
                        }
                        // Any reply other than a record or the end marker ends the wait half a
                        // second later; the shown list stays as it was.
                        sendCommandDelayed(500, "CMD_CLOSE_DIALOG");
                    }
                    break;
                case 5: // connection error
                    // Only this connection error gets a message; the dialog closes for any.
                    if ("UNABLE_TO_CONNECT_DEVICE".equals(msg.getData().getString("btConnectionErrors"))) {
                        Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                    }
                    dismissProgressDialog();
                    break;
            }
        }
    };

    private void showLogs() {
        // The empty state is decided before sorting, which doesn't change the count.
        boolean empty = logEntries.isEmpty();
        noDataLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        logsList.setVisibility(empty ? View.GONE : View.VISIBLE);
        // AccessLog sorts newest first.
        Collections.sort(logEntries);
        // Hands this same list object to the adapter.
        logsAdapter.setLogs(logEntries);
        logsAdapter.notifyDataSetChanged();
    }

    private void requestAccessLog() {
        // State 3 is connected; without it nothing is written, and the 10 s close still follows
        // from the handler.
        if (btConnection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // A new list, so the adapter keeps showing the previous one until this read ends.
        logEntries = new ArrayList<AccessLog>();
        // The master code travels inside the command.
        btConnection.write(LockCommands.buildGetLockAccessLog(app.getMasterCode()).getBytes());
    }

    private void sendCommandDelayed(int delayMillis, String command) {
        Message sendMessage = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        sendMessage.setData(bundle);
        handler.sendMessageDelayed(sendMessage, delayMillis);
    }

    private void dismissProgressDialog() {
        // Null until a read was started.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onMasterCodeSaved() {
        // Set before connecting so the connected-state message finds it.
        pendingRequest = LockCommands.LOCK_ACCESS_LOG;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        btConnection.connect(device);
        // Closed by the end marker, an error reply, a connection error, the 10 s timeout or
        // onPause.
        progressDialog = DialogUtils.showWaitingDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so replies arriving while paused never
        // reach this screen.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        btConnection = app.getBluetoothConnection();
        // Every resume reads the log again.
        if (app.hasMasterCode()) {
            onMasterCodeSaved();
        } else {
            // Once the user saves a code, onMasterCodeSaved is called and the read starts as on a
            // normal resume.
            DialogUtils.showMasterCodeDialog(app, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending delayed commands so none run after the screen is stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
