/*
 * Makes a random hex key, writes it to the lock over the application's shared Bluetooth connection
 * and shows it only after the lock confirms it. A click stores the key, sets pendingCommand and
 * starts a connection. messageReceiver gets connection, read and error broadcasts; on the
 * connected state it asks commandHandler to write the record after 100 ms. The handler writes the
 * key record and queues a 10 s timeout that closes the waiting dialog. The receiver is registered
 * only between onResume and onPause, and onStop drops any queued handler messages.
 */
package com.zennero.android.dmart.Activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.DialogUtils;
import app.bluetooth.RemoteClient;
import app.lock.parser.LockCommands;
import app.model.LockInfo;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

/**
 * Reached after a successful remote login check: makes a new cryptographic key, installs it in the
 * lock (code 72) and shows it once the lock has accepted it.
 */
public class LockCryptographicKeyActivity extends AppCompatActivity implements View.OnClickListener {

    Context appContext;
    Resources resources;
    MyAppSubclass app = null;
    /**
     * Taken from the application's device address in onCreate; the same address picks the
     * Bluetooth device to connect to.
     */
    String macAddress;
    LockInfo lockInfo;

    TextView keyView;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched again from the application in each onResume, so it is null until the first resume;
     * clicks can only come after that.
     */
    BluetoothConnection btConnection = null;
    Handler commandHandler = null;
    AlertDialog waitingDialog = null;

    // The key sent to the lock, shown when the lock accepts it
    private String newKey = "";
    /**
     * Holds the command that is waiting for a connection; the connected-state broadcast sends the
     * key only while this equals CODE_72, and both reply branches reset it to empty.
     */
    private String pendingCommand = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_cryptographic_key);
        appContext = getApplicationContext();
        resources = getResources();
        app = (MyAppSubclass) getApplicationContext();
        // The lock is the one held by the application; the "LOCK" bundle carries no entries.
        macAddress = app.getDeviceAddress();
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_advanced_options));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.lockNameTV)).setText(lockInfo.getName());
        ((TextView) findViewById(R.id.macAddressTV)).setText(lockInfo.getMacAddress());
        keyView = (TextView) findViewById(R.id.keyTV);
        findViewById(R.id.createKeyBT).setOnClickListener(this);

        createCommandHandler();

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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.createKeyBT:
                // The key is fixed before connecting, so the record written later and the text
                // shown on success carry the same value.
                newKey = DialogUtils.randomHexString();
                pendingCommand = LockCommands.CODE_72;
                // Connecting is asynchronous: nothing is written here, and the write waits for the
                // connected-state broadcast.
                btConnection.connect(bluetoothAdapter.getRemoteDevice(macAddress));
                waitingDialog = DialogUtils.showWaitingDialog(this);
                break;
        }
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCAL_MESSAGE")) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                switch (msg.what) {
                    case 1:
                        // connection state changed; 3 means connected
                        if (msg.arg1 == 3 && pendingCommand.equals(LockCommands.CODE_72)) {
                            sendCommandDelayed(100, "CMD_SET_KEY");
                        }
                        break;
                    case 2:
                        // msg.arg1 holds the number of bytes read, so only that prefix of the
                        // buffer becomes text.
                        String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                        // Success is the record code followed by "01". Replies that match neither
                        // branch are ignored, which leaves the dialog to the timeout.
                        if (readMessage.startsWith(LockCommands.CODE_72 + "01")) {
                            keyView.setText(newKey);
                            pendingCommand = "";
                            dismissWaitingDialog();
                        } else if (readMessage.startsWith(LockCommands.ERROR)) {
                            // The code is the text after the last ';' less the final character
                            String errorCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
                            // Integer.parseInt needs the parsed text to be digits; for a reply
                            // whose tail is ";10" plus one more character, the code is 10.
                            Toast.makeText(context, RemoteClient.errorText(resources, Integer.parseInt(errorCode)), Toast.LENGTH_LONG).show();
                            pendingCommand = "";
                            dismissWaitingDialog();
                        }
                        break;
                    case 5:
                        if ("UNABLE_TO_CONNECT_DEVICE".equals(msg.getData().getString("btConnectionErrors"))) {
                            Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
                            dismissWaitingDialog();
                        }
                        break;
                }
            }
        }
    };

    private void createCommandHandler() {
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages come from sendCommandDelayed, which puts the command name under this
                // key.
                String command = msg.getData().getString("REQUEST_FOR_COMMAND");
                if ("CMD_SET_KEY".equals(command)) {
                    writeCommand(LockCommands.formatRecord72(newKey));
                    // Gives the lock 10 s to answer
                    sendCommandDelayed(10000, "CMD_TIMEOUT");
                } else if ("CMD_TIMEOUT".equals(command)) {
                    // The timeout is not removed on success, but by then waitingDialog is null, so
                    // this call does nothing.
                    dismissWaitingDialog();
                }
            }
        };
    }

    /**
     * Delivers the command to commandHandler after delay milliseconds, on the thread that created
     * the handler in onCreate.
     */
    private void sendCommandDelayed(int delay, String command) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FOR_COMMAND", command);
        msg.setData(bundle);
        commandHandler.sendMessageDelayed(msg, delay);
    }

    private void writeCommand(String message) {
        // Check that we're actually connected before trying anything
        if (btConnection.getState() != 3) {
            Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the platform default charset to turn the record into bytes.
        btConnection.write(message.getBytes());
    }

    /**
     * Clears the field after dismissing, so repeated calls from the reply, timeout and onPause
     * paths act only once.
     */
    private void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so replies that arrive while the screen is
        // paused are not handled.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
        btConnection = app.getBluetoothConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissWaitingDialog();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a pending key write or timeout so that neither runs after the screen is stopped.
        commandHandler.removeCallbacksAndMessages(null);
    }
}
