/*
 * Renames a lock over Bluetooth and, once the lock confirms, stores the new name in the local
 * database as both alias and name, then closes the screen. Save rejects an empty field and, with a
 * master code, sets currentCommand, asks the shared BluetoothConnection to connect and shows a
 * waiting dialog. The local broadcast receiver sees the connected event and queues
 * CMD_SET_LOCK_NAME. The handler then reads the field into sentName, sends it and arms a 10-second
 * no-reply check. Every reply queues CMD_DISCONNECT, which clears receivedData and closes the
 * waiting dialog, and onResume must register the receiver and take the connection before any send.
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
import android.widget.CheckBox;
import android.widget.EditText;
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

/**
 * Implements ConnectionListener so that saving a master code goes straight on to the rename.
 */
public class LockChangeNameActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {


  Context appContext;
  Resources resources;
  SharedPreferences prefs;
  Toolbar toolbar;
  String macAddress;
  /**
   * Set in onCreate only when the intent carries extras, yet onCreate reads its name, so the
   * screen must be started with extras.
   */
  LockInfo lockData;


  TextView lockNameView;
  TextView macAddressView;
  EditText nameEditText;
  CheckBox modifyNameCheckBox;
  Button saveButton;

  MyAppSubclass app = null;

  BluetoothAdapter bluetoothAdapter;
  BluetoothConnection bluetoothService = null;


  Handler handler = null;
  private StringBuffer outputBuffer;

  /**
   * Holds SET_LOCK_NAME while a rename is pending; the connected event sends the rename only when
   * it matches.
   */
  private String currentCommand = "";
  int retryCount = 0;
  /**
   * Set by any read reply and cleared by resetConnection; RETRY_CONNECTION reconnects only while
   * it is false.
   */
  boolean receivedData = false;
  long lastReplyTime = 0;

  /**
   * Waiting dialog of the latest startSetName; onPause dismisses it and sets it back to null.
   */
  AlertDialog progressDialog = null;
  private static final int TIMEOUT = 1;
  /**
   * The name actually sent, captured when the command goes out; a success reply stores this value.
   */
  String sentName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lock_change_name);
    appContext = getApplicationContext();
    resources = getResources();
    prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
    app = (MyAppSubclass) getApplicationContext();
    macAddress = app.getDeviceAddress();

    Bundle b = getIntent().getExtras();
    if (b != null) {
      // The LOCK bundle is read and discarded, and the lock is looked up by the MAC address held
      // in the application object.
      b.getBundle("LOCK");
      lockData = LockInfo.findByAddress(app.getDatabase(), macAddress);
    }

    toolbar = (Toolbar) findViewById(R.id.myToolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail)); // set toolbar title
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    lockNameView = (TextView) findViewById(R.id.lockNameTV);
    macAddressView = (TextView) findViewById(R.id.macAddressTV);

    nameEditText = (EditText) findViewById(R.id.nameET);
    modifyNameCheckBox = (CheckBox) findViewById(R.id.modifyBTNameCK);
    saveButton = (Button) findViewById(R.id.saveBT);

    lockNameView.setText(lockData.getName());
    macAddressView.setText(lockData.getMacAddress());

    // The field starts with the current name, so saving it unchanged sends the same name again.
    nameEditText.setText(lockData.getName());

    saveButton.setOnClickListener(this);

    initHandler();

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // If the adapter is null, then Bluetooth is not supported
    if (bluetoothAdapter == null) {
      Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // When Bluetooth is off the user is asked to enable it with request code 1000; setup does not
    // wait for the answer.
    if (!bluetoothAdapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableIntent, 1000);
    }


  }

  private void initHandler() {
    handler = new Handler() {
      @Override
      public void handleMessage(android.os.Message msg) {
        super.handleMessage(msg);
        Bundle data;
        data = msg.getData();

        if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
          long lastMsgTime = data.getLong("LAST_BT_MESSAGE_RECEIVED");
          // Time since the rename was sent or, if later, since the lock's last reply. The check is
          // posted 10 s after scheduling, so it resets state only when no reply came since the
          // rename; a later rename removes the check armed for an earlier one.
          int lastMessageTimeout = (int) (System.currentTimeMillis() - Math.max(lastMsgTime, lastReplyTime));
          // Worked case: rename sent at t=0, reply at t=3000, check runs at t=10000, so elapsed is
          // 7000 and nothing is reset.
          if (lastMessageTimeout > 10000) {
            Log.w("LockDetailActivity", "Handler, check last message received exceeded lastBTMessageInterval");
            resetConnection();
          }
        }
        if (data.containsKey("REQUEST_FOR_COMMAND")) {
          String msgData = data.getString("REQUEST_FOR_COMMAND");
          switch (msgData) {
            // The field is read here, after connecting, so the name sent is its text at this
            // moment.
            case "CMD_SET_LOCK_NAME":
              sendNewLockName();
              scheduleLastMessageCheck();
              break;
            // Ends the exchange on the screen side only: receivedData is cleared and the waiting
            // dialog closed, while the link is left alone.
            case "CMD_DISCONNECT":
              resetConnection();
              break;
            case "RETRY_CONNECTION":
              if (!receivedData) {
                connectDevice();
              }
              break;
          }
        }
      }
    };
  }

  private void scheduleLastMessageCheck() {
    Message msg = Message.obtain();
    // construct a bundle
    Bundle data = new Bundle();
    data.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
    msg.setData(data);
    msg.what = TIMEOUT;
    // Removing before posting leaves only this newest check pending.
    handler.removeMessages(TIMEOUT);
    handler.sendMessageDelayed(msg, 10000L);
  }

  /**
   * Queues a command name for the handler after millis ms; a name with no case in handleMessage is
   * ignored.
   */
  private void sendCommandDelayed(int millis, String cmd) {
    Message msg = Message.obtain();
    // construct a bundle
    Bundle data = new Bundle();
    data.putString("REQUEST_FOR_COMMAND", cmd);
    msg.setData(data);
    handler.sendMessageDelayed(msg, millis);
  }

  /**
   * Sends a message.
   *
   * @param message A string of text to send.
   */
  private void sendData(String message) {
    // Check that we're actually connected before trying anything
    if (bluetoothService.getState() != 3) {
      Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
      return;
    }

    // Check that there's actually something to send
    if (message.length() > 0) {
      // Get the message bytes and tell the BluetoothService to write
      byte[] send = message.getBytes();
      // Bytes use the platform default charset, and success is known only from a later read reply
      // or the no-reply check.
      bluetoothService.write(send);

      // Reset out string buffer to zero
      outputBuffer.setLength(0);

    }
  }

  /**
   * Must run before sendData, which reads bluetoothService and outputBuffer.
   */
  private void initConnection() {
    bluetoothService = app.getBluetoothConnection();
    outputBuffer = new StringBuffer("");
  }

  /**
   * Registered only between onResume and onPause, so a confirmation that arrives while paused is
   * not stored.
   */
  private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Message msg;
      byte[] writeBuf;
      byte[] readBuf;
      String writeMessage;
      String readMessage;
      String errorMessage;


      if (intent.hasExtra("LOCAL_MESSAGE")) {
        msg = intent.getParcelableExtra("LOCAL_MESSAGE");
        switch (msg.what) {
          case 4: // device name
            msg.getData().getString("device_name");
            break;

          case 2: // read

            readBuf = (byte[]) msg.obj;
            // construct a string from the buffer
            readMessage = new String(readBuf, 0, msg.arg1);

            receivedData = true;
            lastReplyTime = System.currentTimeMillis();

            if (readMessage.startsWith(LockCommands.SET_LOCK_NAME)) {
              // Saves the name that was sent, not the field, which may have been edited while
              // waiting.
              String lockName = sentName;
              lockData.updateSingleValue(app.getDatabase(), "lock_alias", lockName);
              lockData.updateSingleValue(app.getDatabase(), "lock_name", lockName);
              // finish() only asks the screen to close, so the next line still queues the
              // disconnect, which onStop then clears with the rest of the handler queue.
              finish();
              sendCommandDelayed(500, "CMD_DISCONNECT");
            } else if (readMessage.startsWith(LockCommands.ERROR)) {
              // The code is the text after the last ';' minus the final character: a reply ending
              // in ";10" plus one trailing character gives "10".
              String resultCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
              if (resultCode.equals("10")) {
                Log.w("LockDetailActivity", "Received MASTERCODE_NOT_CORRECT");
                errorMessage = resources.getString(R.string.error_10_masterCodeNotCorrect);
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                // Only error 10 clears the stored master code; other codes just end the exchange.
                app.setMasterCode(null);
              }
              sendCommandDelayed(500, "CMD_DISCONNECT");
            } else {
              sendCommandDelayed(500, "CMD_DISCONNECT");
            }
            break;

          case 3: // write
            writeBuf = (byte[]) msg.obj;
            // construct a string from the buffer
            writeMessage = new String(writeBuf);
            break;
          case 1: // state change
            switch (msg.arg1) {
              case 3: // connected
                // A successful connection resets retryCount and sends the rename 100 ms later.
                retryCount = 0;
                if (currentCommand.equals(LockCommands.SET_LOCK_NAME)) {
                  sendCommandDelayed(100, "CMD_SET_LOCK_NAME");
                }
                break;
            }
            break;

          case 5: // connection error

            errorMessage = msg.getData().getString("btConnectionErrors");
            // Only UNABLE_TO_CONNECT_DEVICE is acted on, and the error string must be present
            // because equals is called on it.
            if (errorMessage.equals("UNABLE_TO_CONNECT_DEVICE")) {
              errorMessage = resources.getString(R.string.error_unableToConnect);
              Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
              resetConnection();
            }
            break;
        }
      }
    }
  };


  /**
   * Bluetooth methods
   */


  private void connectDevice() {
    // Get the BluetoothDevice object
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
    // Attempt to connect to the device
    bluetoothService.connect(device);
  }

  /**
   * Leaves currentCommand as it is, so a later connected event would send the rename again.
   */
  private void resetConnection() {
    receivedData = false;
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
  }

  /**
   * Only prepares the receiver and connection; nothing is sent until Save is pressed or a master
   * code is saved.
   */
  @Override
  protected void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
    initConnection();
  }

  /**
   * Clearing the handler drops pending commands and the no-reply check.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Records the command, connects and shows the waiting dialog; the name goes out only after the
   * connected broadcast.
   */
  public void startSetName() {
    currentCommand = LockCommands.SET_LOCK_NAME;
    connectDevice();
    progressDialog = DialogUtils.showWaitingDialog(LockChangeNameActivity.this);
  }

  private void sendNewLockName() {
    sentName = nameEditText.getText().toString();
    currentCommand = LockCommands.SET_LOCK_NAME;
    sendData(LockCommands.buildSetLockName(app.getMasterCode(), sentName));
  }

  /**
   * An empty field stops here with a toast; otherwise a missing master code opens the code dialog
   * instead of connecting.
   */
  private void attemptSave() {
    if (nameEditText.getText().toString().isEmpty()) {
      Toast.makeText(appContext, resources.getString(R.string.lockChName_emptyName), Toast.LENGTH_LONG).show();
      return;
    }
    if (app.hasMasterCode()) {
      startSetName();
    } else {
      DialogUtils.showMasterCodeDialog(app, LockChangeNameActivity.this);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.saveBT:
        attemptSave();
        break;
    }
  }

  /**
   * Goes straight to startSetName; the empty-name check in attemptSave is not repeated here.
   */
  @Override
  public void onMasterCodeSaved() {
    startSetName();
  }


  /**
   * The toolbar's up arrow closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
