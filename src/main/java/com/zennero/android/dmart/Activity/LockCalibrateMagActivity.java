/*
 * Reads a lock's magnetometer over Bluetooth and lets the user store door-open and door-closed
 * calibrations, showing the raw axes, their total and the door state. Each start method records
 * currentCommand, asks the shared BluetoothConnection to connect and shows a waiting dialog. The
 * local broadcast receiver then sees the connected event and queues the matching command on the
 * handler, which sends it and arms a 10-second no-reply check. Replies are matched by prefix,
 * update the screen or dialogs, and queue CMD_DISCONNECT, which clears receivedData and closes the
 * waiting dialog. While the screen runs, a handler loop also re-sends the magnetometer request
 * every messageDelay ms, and onResume must register the receiver and take the connection before
 * any of this sends.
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
import app.lock.parser.LockParser;

import java.util.Map;

/**
 * Implements ConnectionListener so that saving a master code can start a read straight away.
 */
public class LockCalibrateMagActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

  /**
   * Marks a poll-loop message in its bundle; only the key's presence is tested, and its boolean
   * value is read and dropped.
   */
  private static final String CHECK_MAG_KEY = "MSG_CHECK_MAG";
  /**
   * The what code of the no-reply check, so removeMessages(TIMEOUT) can drop an earlier pending
   * check; command and poll messages use what 0 and are never removed by it.
   */
  private static final int TIMEOUT = 1;
  /**
   * Static, so the value survives across instances of this screen; each onCreate reloads it.
   */
  static LockInfo lockData;

  Context appContext;
  Resources resources;
  SharedPreferences prefs;
  Toolbar toolbar;
  String macAddress;


  TextView lockNameView;
  TextView macAddressView;
  TextView calibrationDataView;
  TextView calibrationDataSumView;
  TextView doorStateView;

  Button calibrateDoorOpenButton;
  Button calibrateDoorClosedButton;

  MyAppSubclass app = null;

  /**
   * Gap between poll ticks in ms: with 2000 the lock is asked for magnetometer data about every 2
   * s while a master code is set.
   */
  int messageDelay = 2000;


  BluetoothAdapter bluetoothAdapter;
  BluetoothConnection bluetoothService = null;


  /**
   * Created in onCreate on the main thread; it runs command requests, poll ticks and no-reply
   * checks, and onStop clears everything queued on it.
   */
  Handler handler = null;
  private StringBuffer outputBuffer;

  /**
   * Names the operation the current connection is for; the connected event uses it to choose which
   * command to send, and it stays empty until the first start or request method.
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
   * Holds the waiting dialog of the latest start method; each start replaces it, and replies,
   * resets and onPause dismiss it without setting it back to null.
   */
  AlertDialog progressDialog = null;
  AlertDialog resultDialog = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lock_calibrate_mag);
    appContext = getApplicationContext();
    resources = getResources();
    prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
    app = (MyAppSubclass) getApplicationContext();
    // The lock shown is the one selected in the application object, looked up by this MAC address.
    macAddress = app.getDeviceAddress();

    Bundle b = getIntent().getExtras();
    if (b != null) {
      b.getBundle("LOCK");
    }
    // The bundle read above is discarded; the lock is loaded from the database by the selected
    // MAC address instead, whether or not the intent has extras.
    lockData = LockInfo.findByAddress(app.getDatabase(), macAddress);

    toolbar = (Toolbar) findViewById(R.id.myToolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_detail)); // set toolbar title
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    lockNameView = (TextView) findViewById(R.id.lockNameTV);
    macAddressView = (TextView) findViewById(R.id.macAddressTV);

    calibrationDataView = (TextView) findViewById(R.id.calibrationDataTV);
    calibrationDataSumView = (TextView) findViewById(R.id.calibrationDataSumTV);
    doorStateView = (TextView) findViewById(R.id.doorStateTV);

    calibrateDoorOpenButton = (Button) findViewById(R.id.calibrateDoorOpenBT);
    calibrateDoorClosedButton = (Button) findViewById(R.id.calibrateDoorClosedBT);

    // lockData must have been found for macAddress, since its name and address fill the header
    // without a check.
    lockNameView.setText(lockData.getName());
    macAddressView.setText(lockData.getMacAddress());

    calibrateDoorOpenButton.setOnClickListener(this);
    calibrateDoorClosedButton.setOnClickListener(this);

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

        // Blocks are chosen by bundle key, not by msg.what, and each key is tested independently
        // of the others.
        if (data.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
          long lastMsgTime = data.getLong("LAST_BT_MESSAGE_RECEIVED");
          // Elapsed time since the check was scheduled or, if later, since the lock's last reply.
          // The check is posted 10000 ms later, so it resets state only when no reply came since
          // the command. Only the check of the latest command is pending.
          int lastMessageTimeout = (int) (System.currentTimeMillis() - Math.max(lastMsgTime, lastReplyTime));
          // Worked case: check armed at t=0, reply at t=4000, check runs at t=10000, so elapsed is
          // 6000 and nothing is reset.
          if (lastMessageTimeout > 10000) {
            Log.w("LockCalMagActivity", "Handler, check last message received exceeded lastBTMessageInterval");
            resetConnection();
          }
        }


        // Commands run here rather than in the receiver so each send follows a short delay; every
        // send to the lock re-arms the no-reply check.
        if (data.containsKey("REQUEST_FOR_COMMAND")) {
          String msgData = data.getString("REQUEST_FOR_COMMAND");
          switch (msgData) {
            case "CMD_GET_MAGNETOMETER_DATA":
              requestMagnetometerData();
              scheduleLastMessageCheck();
              break;
            case "CMD_CALIBRATE_MAGNETOMETER_DOOR_OPEN":
              requestCalibrateDoorOpen();
              scheduleLastMessageCheck();
              break;
            case "CMD_CALIBRATE_MAGNETOMETER_DOOR_CLOSED":
              requestCalibrateDoorClosed();
              scheduleLastMessageCheck();
              break;
            // Ends an exchange on the screen side only: receivedData is cleared and the waiting
            // dialog closed, while the Bluetooth link is not touched here.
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

        // Each tick polls and posts the next one, so the loop keeps running until onStop clears
        // the handler.
        if (data.containsKey(CHECK_MAG_KEY)) {
          data.getBoolean(CHECK_MAG_KEY);
          scheduleMagCheck();
        }
      }
    };
  }

  private void scheduleMagCheck() {
    // Polls the lock on each tick only while a master code is set. sendData toasts "not connected"
    // if the link is down. The poll leaves currentCommand alone, so a command waiting for the
    // connected event is still the one sent.
    if (app.hasMasterCode()) {
      sendData(LockCommands.buildGetMagnetometerData(app.getMasterCode()));
    }
    // The tick is posted with what 0, so removeMessages(TIMEOUT) never cancels it.
    Message msg = Message.obtain();
    Bundle b = new Bundle();
    b.putBoolean(CHECK_MAG_KEY, true);
    msg.setData(b);
    handler.sendMessageDelayed(msg, messageDelay);
  }

  /**
   * Keeps a single no-reply check pending, stamped with the time of the send that armed it and run
   * 10 s later.
   */
  private void scheduleLastMessageCheck() {
    handler.removeMessages(TIMEOUT);
    Message msg = Message.obtain(handler, TIMEOUT);
    // construct a bundle
    Bundle data = new Bundle();
    data.putLong("LAST_BT_MESSAGE_RECEIVED", System.currentTimeMillis());
    msg.setData(data);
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
      // or, without one, from the no-reply check.
      bluetoothService.write(send);

      // Reset out string buffer to zero
      outputBuffer.setLength(0);

    }
  }


  /**
   * Must run before sendData, which reads bluetoothService and outputBuffer; onResume calls it
   * each time, taking the connection held by the application object.
   */
  private void initConnection() {
    bluetoothService = app.getBluetoothConnection();
    outputBuffer = new StringBuffer("");
  }

  /**
   * Registered only between onResume and onPause, so replies that arrive while the screen is
   * paused are never handled.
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

            if (readMessage.startsWith(LockCommands.MAGNETOMETER_DATA)) {
              Map<String, Integer> resultCalData = LockParser.parsePosition(readMessage);
              // A key missing from the parsed map is shown as null, for example "x=12, y=null,
              // z=40".
              String calData = "x=" + resultCalData.get("VAL_X") + ", y=" + resultCalData.get("VAL_Y") + ", z=" + resultCalData.get("VAL_Z");
              calibrationDataView.setText(calData);
              calibrationDataSumView.setText(resources.getString(R.string.lockCalMag_value) + " :" + resultCalData.get("VAL_TOTAL"));
              int state = LockParser.parseDoorState(readMessage);
              // Door state 1 shows open and 2 shows closed; any other value leaves the previous
              // text in place.
              if (state == 1) {
                doorStateView.setText(resources.getString(R.string.lockCalMag_doorOpen));
              } else if (state == 2) {
                doorStateView.setText(resources.getString(R.string.lockCalMag_doorClosed));
              }
              // Every reply branch, known or not, ends by queueing CMD_DISCONNECT 500 ms later.
              sendCommandDelayed(500, "CMD_DISCONNECT");
            } else if (readMessage.startsWith(LockCommands.CALIBRATE_DOOR_OPEN)) {
              String msgTitle = resources.getString(R.string.dialog_messageDefault);
              String msgText = resources.getString(R.string.lockCalMag_calibrateOpenOK);
              // progressDialog must be non-null here; it is set by startCalibrateOpen before the
              // reply arrives.
              progressDialog.dismiss();
              resultDialog = DialogUtils.showAlertDialog(LockCalibrateMagActivity.this, msgTitle, msgText);
              sendCommandDelayed(500, "CMD_DISCONNECT");
            } else if (readMessage.startsWith(LockCommands.CALIBRATE_DOOR_CLOSED)) {
              String msgTitle = resources.getString(R.string.dialog_messageDefault);
              String msgText = resources.getString(R.string.lockCalMag_calibrateCloseOK);
              progressDialog.dismiss();
              resultDialog = DialogUtils.showAlertDialog(LockCalibrateMagActivity.this, msgTitle, msgText);
              sendCommandDelayed(500, "CMD_DISCONNECT");
            } else if (readMessage.startsWith(LockCommands.ERROR)) {
              // The code is the text after the last ';' minus the final character: a reply ending
              // in ";10" plus one trailing character gives "10", and with no ';' the slice starts
              // at index 0.
              String resultCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);
              if (resultCode.equals("10")) {
                Log.w("LockCalMagActivity", "Received MASTERCODE_NOT_CORRECT");
                errorMessage = resources.getString(R.string.error_10_masterCodeNotCorrect);
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                // Only error 10 clears the stored master code and shows a toast; other codes just
                // end the exchange.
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
                // A successful connection resets retryCount and sends the pending currentCommand
                // 100 ms later.
                retryCount = 0;
                if (currentCommand.equals(LockCommands.MAGNETOMETER_DATA)) {
                  sendCommandDelayed(100, "CMD_GET_MAGNETOMETER_DATA");
                }
                if (currentCommand.equals(LockCommands.CALIBRATE_DOOR_OPEN)) {
                  sendCommandDelayed(100, "CMD_CALIBRATE_MAGNETOMETER_DOOR_OPEN");
                }
                if (currentCommand.equals(LockCommands.CALIBRATE_DOOR_CLOSED)) {
                  sendCommandDelayed(100, "CMD_CALIBRATE_MAGNETOMETER_DOOR_CLOSED");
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
   * Leaves currentCommand as it is, so a later connected event still resends the same operation.
   */
  private void resetConnection() {
    receivedData = false;
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Dialogs are closed and the receiver removed; queued handler messages, the poll loop included,
   * stay until onStop.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (resultDialog != null) {
      resultDialog.dismiss();
    }
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered before the read starts so the connected event is not missed.
    LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
    initConnection();

    if (app.hasMasterCode()) {
      startMagnetometerRead();
    } else {
      DialogUtils.showMasterCodeDialog(app, LockCalibrateMagActivity.this);
    }
    // Starts the poll loop; an early tick before the link is up only toasts not connected.
    scheduleMagCheck();
  }

  /**
   * Clearing the handler stops the poll loop, pending commands and the no-reply check; onResume
   * starts the loop again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Each start method records the command, connects and shows the waiting dialog; the command
   * itself goes out only after the connected broadcast.
   */
  public void startMagnetometerRead() {
    currentCommand = LockCommands.MAGNETOMETER_DATA;
    connectDevice();
    progressDialog = DialogUtils.showWaitingDialog(LockCalibrateMagActivity.this);
  }

  public void startCalibrateOpen() {
    currentCommand = LockCommands.CALIBRATE_DOOR_OPEN;
    connectDevice();
    progressDialog = DialogUtils.showWaitingDialog(LockCalibrateMagActivity.this);
  }

  public void startCalibrateClosed() {
    currentCommand = LockCommands.CALIBRATE_DOOR_CLOSED;
    connectDevice();
    progressDialog = DialogUtils.showWaitingDialog(LockCalibrateMagActivity.this);
  }

  /**
   * Runs from the handler once connected and sets currentCommand again, so a reconnect repeats the
   * same operation.
   */
  private void requestMagnetometerData() {
    currentCommand = LockCommands.MAGNETOMETER_DATA;
    sendData(LockCommands.buildGetMagnetometerData(app.getMasterCode()));
  }

  private void requestCalibrateDoorOpen() {
    currentCommand = LockCommands.CALIBRATE_DOOR_OPEN;
    sendData(LockCommands.buildCalibrateDoorOpen(app.getMasterCode()));
  }

  private void requestCalibrateDoorClosed() {
    currentCommand = LockCommands.CALIBRATE_DOOR_CLOSED;
    sendData(LockCommands.buildCalibrateDoorClosed(app.getMasterCode()));
  }

  /**
   * Both calibrate buttons need a master code; without one the code dialog opens and nothing is
   * sent.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.calibrateDoorOpenBT:
        if (app.hasMasterCode()) {
          startCalibrateOpen();
        } else {
          DialogUtils.showMasterCodeDialog(app, LockCalibrateMagActivity.this);
        }
        break;
      case R.id.calibrateDoorClosedBT:
        if (app.hasMasterCode()) {
          startCalibrateClosed();
        } else {
          DialogUtils.showMasterCodeDialog(app, LockCalibrateMagActivity.this);
        }
        break;
    }
  }

  /**
   * Once a master code is saved the screen starts a magnetometer read, whichever button opened the
   * dialog.
   */
  @Override
  public void onMasterCodeSaved() {
    startMagnetometerRead();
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

}
