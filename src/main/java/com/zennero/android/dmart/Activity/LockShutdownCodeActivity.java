/*
 * Shows one lock's stored shutdown code, reads the current code from the lock over the app's
 * shared Bluetooth connection, and writes a new code the user enters. A read starts on resume and
 * a write starts on Save; each records the operation in pendingCommand, connects, and shows a
 * waiting dialog. Replies arrive as local broadcasts on "btMessages". A status message makes the
 * receiver post a delayed request to the handler, and the handler writes the command and schedules
 * a 10-second timeout. Reply messages are parsed, saved to the lock's database row and shown, and
 * the dialog is closed. The receiver and handler share pendingCommand, sentShutdownCode,
 * messageReceived and progressDialog.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionListener;
import app.bluetooth.DialogUtils;
import app.model.LockInfo;
import app.lock.parser.LockCommands;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.Date;

/**
 * The class implements ConnectionListener so the master code dialog can call back into
 * onMasterCodeSaved once a code is stored.
 */
public class LockShutdownCodeActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

	MyAppSubclass app = null;
	Context context;
	SharedPreferences prefs;
	Resources resources;

	Toolbar toolbar;

	BluetoothAdapter bluetoothAdapter;
	BluetoothConnection bluetoothService = null;
	Handler handler = null;
	private StringBuffer buffer;
	LockInfo lockInfo;
	/**
	 * Tells the receiver which command to send once the connection event arrives. While it is
	 * empty, that event sends nothing.
	 */
	private String pendingCommand = "";
	int retryCount = 0;
	/**
	 * Set on any reply and cleared by dismissProgressDialog. A RETRY_CONNECTION request reconnects
	 * only while it is false.
	 */
	boolean messageReceived = false;
	AlertDialog progressDialog = null;
	/**
	 * The what value of timeout messages, so scheduleTimeout can remove a pending timeout before
	 * posting the next one.
	 */
	private static final int TIMEOUT = 1;
	/**
	 * Captured when the set command is written; it is what gets stored once the lock answers.
	 */
	String sentShutdownCode;

	String macAddress;

	TextView lockNameText;
	TextView macAddressText;
	TextView readShutdownCodeText;
	TextView headerDescText;
	EditText shutdownCodeInput;
	Button saveButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_shutdown_code);
		context = getApplicationContext();
		resources = getResources();
		prefs = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
		app = (MyAppSubclass) getApplicationContext();
		macAddress = app.getDeviceAddress();
		// A record for this address must exist, because its fields fill the views below without a
		// null check.
		lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);


		toolbar = findViewById(R.id.myToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(resources.getString(R.string.title_activity_lock_shutdown_code));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lockNameText = findViewById(R.id.lockNameTV);
		macAddressText = findViewById(R.id.macAddressTV);
		readShutdownCodeText = findViewById(R.id.readShutdownCodeTV);
		headerDescText = findViewById(R.id.headerDescTV);
		shutdownCodeInput = findViewById(R.id.shutdownCodeET);
		saveButton = findViewById(R.id.saveBT);

		lockNameText.setText(lockInfo.getName());
		macAddressText.setText(lockInfo.getMacAddress());
		readShutdownCodeText.setText(lockInfo.getShutdownCode());

		// For example, "141" parses to 141, which is at least 140, so the v140 header is shown.
		// "1.4" throws, the trace is printed, and the layout's default header stays.
		String firmwareVers = lockInfo.getFirmwareRelease();
		if (firmwareVers != null) {
			try {
				int version = Integer.parseInt(firmwareVers);
				if (version>= 140) {
					headerDescText.setText(resources.getString(R.string.lockShut_headerV140));
				}


			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}

		saveButton.setOnClickListener(this);

		createHandler();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Device does't support Bluetooth
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The enable request is not waited on; onResume shows a toast if Bluetooth is still off.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBluetoothInten = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBluetoothInten, 1000);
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
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with registering in onResume, so replies that arrive while
		// paused are not handled.
		if (progressDialog != null) {progressDialog.dismiss();}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The record is reloaded on each resume so that a renamed lock shows its current name.
		lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);
		lockNameText.setText(lockInfo.getName());
		LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("btMessages"));
		initBluetoothService();
		if (!bluetoothAdapter.isEnabled()) {
			Toast.makeText(context, resources.getString(R.string.bt_not_enabled), Toast.LENGTH_LONG).show();
		}
		else {
			// Reading the code needs the master code; without it the dialog asks for one, and
			// onMasterCodeSaved starts the read.
			if (app.hasMasterCode()) {
				startGetCode();
			}else {
				DialogUtils.showMasterCodeDialog(app, this);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dropping every queued message stops pending timeouts and delayed commands from running
		// after the activity is no longer visible.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}


	private void initBluetoothService() {
		// The connection object belongs to the application and is shared, not created per
		// activity.
		bluetoothService = app.getBluetoothConnection();
		buffer = new StringBuffer("");
	}

	private void writeData(String command) {
		// Check that we're actually connected before trying anything
		if (bluetoothService.getState() != 3) {
			Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}

		// Check that there's actually something to send
		if (command.length() > 0) {
			// getBytes uses the platform default charset.
			byte[] send = command.getBytes();
			bluetoothService.write(send);

			buffer.setLength(0);
		}
	}

	@Override
	public void onMasterCodeSaved() {
		startGetCode();
	}

	/**
	 * Runs from the handler after the connection event. The get command is built with the stored
	 * master code.
	 */
	private void requestShutdownCode() {
		pendingCommand = LockCommands.GET_SHUTDOWN_CODE;
		writeData(LockCommands.getCodeCommand(app.getMasterCode()));

	}

	/**
	 * Only the first half of a read. The command itself is written later, when the receiver sees
	 * the connection event and posts CMD_GET_BLUETOOTH_SHUTDOWN_CODE.
	 */
	public void startGetCode() {
		pendingCommand = LockCommands.GET_SHUTDOWN_CODE;
		connectDevice();
		progressDialog = DialogUtils.showWaitingDialog(LockShutdownCodeActivity.this);
	}

	private void sendShutdownCode() {
		// The field is read at send time, not at click time.
		sentShutdownCode = shutdownCodeInput.getText().toString();
		pendingCommand = LockCommands.SET_SHUTDOWN_CODE;
		writeData(LockCommands.setCodeCommand(app.getMasterCode(), sentShutdownCode));
	}

	public void startSetCode() {
		pendingCommand = LockCommands.SET_SHUTDOWN_CODE;
		connectDevice();
		progressDialog = DialogUtils.showWaitingDialog(LockShutdownCodeActivity.this);
	}


	private void connectDevice() {
		// The result of connect is not returned here; it arrives later as broadcasts to
		// messageReceiver.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
		bluetoothService.connect(device);
	}

	private void dismissProgressDialog() {
		// Resetting the flag here lets the next exchange retry connections again.
		messageReceived = false;
		if (progressDialog != null) { progressDialog.dismiss(); }
	}

	private void createHandler() {

		// Handles two kinds of message on the thread that built it, which is the main thread
		// because it is created in onCreate: timeout messages with a time stamp, and command
		// requests with a name.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle msgData = msg.getData();
				if (msgData.containsKey("LAST_BT_MESSAGE_RECEIVED")) { //TODO check if this is ok or omit this check
					long lastBTMessageReceivedTimeStamp = msgData.getLong("LAST_BT_MESSAGE_RECEIVED");
					Date d = new Date();
					// Elapsed milliseconds since the command was sent. The timeout message is
					// posted 10000 ms after its stamp, so this normally comes out at 10000 or just
					// above and the dialog is dismissed.
					int interval = (int) (d.getTime()-lastBTMessageReceivedTimeStamp);
					// For example, a command sent at t is followed by its timeout message at about
					// t+10003. The interval of 10003 is at least 10000, so the dialog closes even
					// when no reply came.
					int lastBTMessageInterval = 10000;
					if (interval >=lastBTMessageInterval) {
						Log.w("LockShutdownCodeAct", "Handler, check last message received exceeded lastBTMessageInterval");
						dismissProgressDialog();
					}
				}

				if (msgData.containsKey("REQUEST_FOR_COMMAND")) {
					String commandRequired = msgData.getString("REQUEST_FOR_COMMAND");

					switch (commandRequired) {
						case "RETRY_CONNECTION":
							if (!messageReceived) {
								connectDevice();
							}
							break;

						case "CMD_DISCONNECT":
							dismissProgressDialog();

							break;

						case "CMD_SET_BLUETOOTH_SHUTDOWN_CODE":
							sendShutdownCode();
							// Writing and then scheduling the timeout means a lock that never
							// answers still has its dialog closed after about 10 s.
							scheduleTimeout();
							break;
						case "CMD_GET_BLUETOOTH_SHUTDOWN_CODE":
							requestShutdownCode();
							scheduleTimeout();
							break;

					}
				}

			}
		};


	}

	private void scheduleTimeout(){
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		Date d = new Date();
		long lastBTSendCommand = d.getTime();
		b.putLong("LAST_BT_MESSAGE_RECEIVED", lastBTSendCommand);
		msg.setData(b);
		msg.what = TIMEOUT;
		// Keeps at most one timeout queued. Command requests keep the default what of 0, so they
		// are not removed.
		handler.removeMessages(TIMEOUT);
		handler.sendMessageDelayed(msg,10000);
	}

	/**
	 * The receiver uses 100 ms after the connection event and 500 ms before a disconnect. A
	 * CMD_DISCONNECT request only closes the dialog.
	 */
	private void sendDelayedCommand(int delayMillis, String commandRequest) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("REQUEST_FOR_COMMAND",commandRequest);
		msg.setData(b);
		handler.sendMessageDelayed(msg,delayMillis);
	}



	// The BroadcastReceiver that listens for responses to transmission messages
	BroadcastReceiver messageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only intents that carry a Message under LOCAL_MESSAGE are handled.
			if (intent.hasExtra("LOCAL_MESSAGE")){
				Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");

				switch (msg.what) {
					case 1:

						// Only a status with arg1 3 acts: it sends the command matching
						// pendingCommand. Other status values are ignored.
						switch (msg.arg1) {
							case 3:
								retryCount = 0;
								if (pendingCommand.equals(LockCommands.GET_SHUTDOWN_CODE)) {
									sendDelayedCommand(100, "CMD_GET_BLUETOOTH_SHUTDOWN_CODE");
								}
								if (pendingCommand.equals(LockCommands.SET_SHUTDOWN_CODE)) {
									sendDelayedCommand(100, "CMD_SET_BLUETOOTH_SHUTDOWN_CODE");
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
						// Only the first arg1 bytes of the buffer belong to this reply.
						String readMessage = new String(readBuf, 0, msg.arg1);
						messageReceived=true;

						if (readMessage.startsWith(LockCommands.GET_SHUTDOWN_CODE)) {
							// The code is the text after the last ';', minus the final character.
							// For example, a reply ending in ";1234)" yields 1234.
							int indexSemicolon =  readMessage.lastIndexOf(";");
							int indexCloseParenthesis =  readMessage.length()-1;
							readMessage = readMessage.substring(indexSemicolon + 1, indexCloseParenthesis);

							lockInfo.setShutdownCode(readMessage);
							// The value is written to the lock's bt_shutdown_code column before
							// the label is refreshed from the record.
							lockInfo.updateSingleValue(app.getDatabase(), "bt_shutdown_code", readMessage);
							readShutdownCodeText.setText(lockInfo.getShutdownCode());
							dismissProgressDialog();
						}
						else if (readMessage.startsWith(LockCommands.SET_SHUTDOWN_CODE)) {
							// The lock's reply to a set is not parsed; the value saved is the one
							// that was sent, even if the field was edited while waiting.
							String newShutdownCode = sentShutdownCode;

							lockInfo.setShutdownCode(newShutdownCode);
							lockInfo.updateSingleValue(app.getDatabase(), "bt_shutdown_code", newShutdownCode);
							readShutdownCodeText.setText(lockInfo.getShutdownCode());
							Toast.makeText(context, resources.getString(R.string.lockShut_shutdownCodeSet), Toast.LENGTH_LONG).show();
							dismissProgressDialog();
						}
						else if (readMessage.startsWith(LockCommands.ERROR)) {
							// The same slicing gives the error number. For "10" the master code is
							// cleared, so the next resume or Save asks for it again.
							int indexSemicolon =  readMessage.lastIndexOf(";");
							int indexCloseParenthesis =  readMessage.length()-1;
							readMessage = readMessage.substring(indexSemicolon + 1, indexCloseParenthesis);
							if (readMessage.equals("10")) {
								Log.w("LockShutdownCodeAct", "Received MASTERCODE_NOT_CORRECT");
								Toast.makeText(context, resources.getString(R.string.error_10_masterCodeNotCorrect), Toast.LENGTH_LONG).show();
								app.setMasterCode(null);

							}


							sendDelayedCommand(500, "CMD_DISCONNECT");
						}
						else {
							// Any reply that matches no known prefix also ends with a delayed
							// request that closes the dialog.
							sendDelayedCommand(500, "CMD_DISCONNECT");
						}
								break;


					case 4:
						msg.getData().getString("device_name");
						break;

					case 5:
						Bundle message = msg.getData();
						String btConnectionErrors = message.getString("btConnectionErrors");
						// Only UNABLE_TO_CONNECT_DEVICE closes the dialog; other error strings
						// leave it open.
						if (btConnectionErrors.equals("UNABLE_TO_CONNECT_DEVICE")) {
							Toast.makeText(context, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
							dismissProgressDialog();
						}
						break;

					default:

				}
			}

		}
	};

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
			case R.id.saveBT:
				// Checks run in this order: empty, shorter than 4, then leading zero. For example,
				// "987" fails on length, and "0123" passes length but is refused for its zero.
				// Without a master code the dialog appears, and onMasterCodeSaved then starts a
				// read, not this write.
				if (app.hasMasterCode()) {
					String shuDownCode = shutdownCodeInput.getText().toString();
					if (shuDownCode.isEmpty()) {
						Toast.makeText(context, resources.getString(R.string.lockShut_codeEmpty), Toast.LENGTH_LONG).show();
					}else if (shuDownCode.length() < 4 ) {
						Toast.makeText(context, resources.getString(R.string.lockShut_codeLenghtError), Toast.LENGTH_LONG).show();
					}else if (shuDownCode.startsWith("0") ) {
						Toast.makeText(context, resources.getString(R.string.lockShut_pinStartWithZeroError), Toast.LENGTH_LONG).show();
					}else {
						startSetCode();
					}
				}else {
					DialogUtils.showMasterCodeDialog(app, this);
				}
				break;
		}
	}
}
