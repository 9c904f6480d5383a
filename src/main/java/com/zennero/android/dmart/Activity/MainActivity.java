/*
 * Shows the locks saved in the app database, uses Bluetooth discovery to find any of them in
 * range, and sends lock or unlock commands over the Bluetooth connection held by the application
 * object. A tap from the list sets pendingCommand and calls connectDevice. When the connection
 * reports state 3 through a local "btMessages" broadcast, messageReceiver queues the matching
 * command on commandHandler. The handler writes it with writeToConnection and schedules a 10 s
 * timeout check. Unlocking takes two steps: a get-info request whose reply supplies the time
 * fields for the unlock command, and which also updates the stored battery level and firmware
 * release.
 */
package com.zennero.android.dmart.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;
import app.bluetooth.BluetoothConnection;
import app.model.LockInfo;
import app.model.LockKey;
import app.lock.parser.LockCommands;
import app.lock.parser.LockParser;
import app.ui.LockListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implements OnClickListener only for the add-lock button; the openLock and closeLock entry points
 * are public so the LockListAdapter built with this activity in onResume can reach them.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	Context  appContext;
	Resources resources;
	SharedPreferences prefs;
	Toolbar toolbar;
	FloatingActionButton addLockButton;
	RelativeLayout noDataLayout;
	RecyclerView locksRecyclerView;
	LockListAdapter lockAdapter;
	RecyclerView.LayoutManager layoutManager;

	//region =========================== Activity =========================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appContext = getApplicationContext();
		resources = getResources();
		// The private preferences file is opened here; app is cast from the application context,
		// which must be a MyAppSubclass instance or the cast throws ClassCastException.
		prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
		app = (MyAppSubclass) getApplicationContext();

		//Get main components
		toolbar = findViewById(R.id.myToolbar);
		// setSupportActionBar must run before getSupportActionBar, which would otherwise return no
		// bar to set the title on.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(resources.getString(R.string.main_title));

		locksRecyclerView = findViewById(R.id.locksRV);
		addLockButton = findViewById(R.id.addLockFAB);
		noDataLayout = findViewById(R.id.noDataPresentLAY);
		connectedToLayout = findViewById(R.id.connectedToLAY);
		connectedToText = findViewById(R.id.connectedToTV);

		//Add listeners
		addLockButton.setOnClickListener(this);

		//Setup RecyclerView
		layoutManager = new LinearLayoutManager(this);
		locksRecyclerView.setLayoutManager(layoutManager);

		//Check permission for Android 12+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			// On Android 12 (API S) and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime
			// permissions; if either is missing, onCreate shows the rationale dialog and returns
			// before the command handler, the adapter lookup and the scan, so none of these run in
			// this launch.
			requestBluetoothPermissions();
			return;
		}
		// A single dialog requests both permissions at once, so this second check only matters
		// when scan was granted and connect was not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestBluetoothPermissions();
			return;
		}

		//Init command handler
		initCommandHandler();

		//Get BT Adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			// Without an adapter the rest of onCreate still runs.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1000 is shared with connectDevice and matched in onActivityResult.
				startActivityForResult(enableIntent, 1000);
			}
		}

		//Reset BT Current connection for new MainActivity launch
		if (app.getBluetoothConnection() != null) {
			// A connection left over from a previous launch is stopped, and both the application's
			// active connection and the local connectedAddress are cleared, so the first tap on
			// any lock goes through prepareConnection as a new device.
			app.getBluetoothConnection().stop();
		}
		app.setActiveConnection(null);
		connectedAddress = null;

		//Launch Start Scanning...
		startScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or a refusal leaves the scan as it was.
		super.onActivityResult(requestCode, resultCode, data);
		// Bluetooth was off, so the scan found nothing: it runs again once the user enables it.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			startScan();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The portal item opens WebViewActivity with the address in the "URL" extra; the result of
		// super is returned for every item.
		if (item.getItemId() == R.id.action_goDsmartWeb) {
			Intent webViewIntent = new Intent(this, WebViewActivity.class);
			webViewIntent.putExtra("URL", "https://vendor.example/portal");
			startActivity(webViewIntent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes the two registrations: the local message receiver added in onResume and the discovery
	 * receiver added in startScan.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts sent while the activity is paused are not delivered to this receiver.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);

		// Unregister broadcast listeners
		try {
			//Destroy all other stuff on pause
			if (scanReceiverRegistered) {
				// The flag keeps unregisterReceiver from running on a receiver that is not
				// registered, which throws IllegalArgumentException; the catch only logs anything
				// else thrown.
				unregisterReceiver(scanReceiver);
				scanReceiverRegistered = false;
			}
		} catch (Exception e) {
			Log.e("MainActivity", "onPause: unregisterReceiver throw an exception ", e);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Resetting to NONE means a connection-state broadcast arriving after resume does not fire
		// a lock or unlock queued before the pause.
		pendingCommand = LockCommands.NONE;

		//Populate RecyclerView
		ArrayList<LockInfo> lockList = LockInfo.getAll(app.getDatabase());
		// An empty list shows noDataLayout and hides the RecyclerView; otherwise the reverse.
		if (lockList.size() > 0) {
			noDataLayout.setVisibility(View.GONE);
			locksRecyclerView.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			locksRecyclerView.setVisibility(View.GONE);
		}
		// The adapter is rebuilt on every resume, so locks added in LockAddActivity appear on
		// return.
		lockAdapter = new LockListAdapter(app, this);
		lockAdapter.setLocks(lockList);
		locksRecyclerView.setAdapter(lockAdapter);
		locksRecyclerView.setHasFixedSize(false);

		// Register the local broadcast receiver to receive message from connection thread
		LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("btMessages"));

		//init connection
		initConnection();
		// onStop clears every queued message, including a pending ALLOW_CLICK_BUTTON, so clicks
		// are re-enabled here.
		clickAllowed = true;

		// Restores the label and connectedAddress from the application object, so returning from
		// another activity keeps the current device.
		if (app.getConnectedDeviceName() != null) {
			String connected = resources.getString(R.string.main_connectedTo) + ": " + app.getConnectedDeviceName();
			connectedToText.setText(connected);
		}
		connectedAddress = app.getDeviceAddress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Remove pending commands and timeout checks
		if (commandHandler != null) {
			// Removes every queued message: delayed commands, timeout checks and the click
			// re-enable.
			commandHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onClick(View v) {
		// addLockFAB is the only view registered with this listener.
		switch (v.getId()) {
			case R.id.addLockFAB:
				Intent addLockIntent = new Intent(this, LockAddActivity.class);
				startActivity(addLockIntent);
				break;
		}
	}
	//endregion

	//region ====================== Bluetooth  =========================
	MyAppSubclass app = null;
	/**
	 * The connection commands are written to; set by initConnection from the application object or
	 * by prepareConnection when switching locks.
	 */
	BluetoothConnection connection = null;
	/**
	 * Emptied after each successful write in writeToConnection.
	 */
	private StringBuffer commandBuffer;
	/**
	 * Created in onCreate after the permission checks, or on demand by sendCommandDelayed.
	 */
	Handler commandHandler = null;
	/**
	 * Holds either the action to run once the connection reports state 3, or the command last
	 * sent; values come from LockCommands. It must stay non-null because messageReceiver calls
	 * equals on it.
	 */
	private String pendingCommand = "";
	/**
	 * Tap debounce: false for 2 s after an open or close on the connected lock.
	 */
	boolean clickAllowed = true;
	/**
	 * Credentials and target address stored by openLock and closeLock; the handler reads the
	 * credentials when building commands, and messageReceiver uses lockAddress to find the
	 * LockInfo and LockKey rows.
	 */
	String userName = null, userPassword = null, lockAddress = null;

	BluetoothAdapter bluetoothAdapter;
	/**
	 * Tracks whether scanReceiver is currently registered, so startScan and onPause each act once.
	 */
	boolean scanReceiverRegistered = false;
	/**
	 * MAC address to LockInfo, filled in startScan and looked up by scanReceiver for every
	 * discovered device.
	 */
	HashMap<String, LockInfo> lockBeans = new HashMap<>();
	/**
	 * Address of the lock being connected or connected; null means none. openLock and closeLock
	 * compare against it to choose between sending a command and switching devices.
	 */
	String connectedAddress = null;
	/**
	 * Both views may be null in startScan, which checks them.
	 */
	LinearLayout connectedToLayout;
	TextView connectedToText;


	// The BroadcastReceiver that listens for bluetooth broadcast messages
	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		// Receives a Message in the "LOCAL_MESSAGE" extra. what selects the case: 1 for connection
		// state, 2 for bytes read, 3 for bytes written, 4 for the device name, and 5 for a
		// connection error. LocalBroadcastManager delivers on the main thread, so views are
		// updated directly.
		@Override
		public void onReceive(Context localContext, Intent intent) {
			if (intent.hasExtra("LOCAL_MESSAGE")) {
				Message extraMessage = intent.getParcelableExtra("LOCAL_MESSAGE");
				// Do something with message.what and message.obj
				switch (extraMessage.what) {
					case 1:
						// Connection state changed: 3 means connected
						if (extraMessage.arg1 == 3) {
							// Once connected, the pending action is queued 100 ms later: an unlock
							// starts with CMD_GET_INFO, while a lock sends CMD_LOCK directly. Any
							// other pending value queues nothing.
							if (pendingCommand.equals(LockCommands.UNLOCK)) {
								sendCommandDelayed(100, "CMD_GET_INFO", null);
							} else if (pendingCommand.equals(LockCommands.LOCK)) {
								sendCommandDelayed(100, "CMD_LOCK", null);
							}
						}
						break;
					case 3:
						// Bytes echoed back after a write; this case only decodes them.
						byte[] writeBufSent = (byte[]) extraMessage.obj;
						// construct a string from the buffer
						String writeMessageSent = new String(writeBufSent);
						break;
					case 2:
						// arg1 is the count of valid bytes, so only the start of the buffer is
						// decoded, using the platform default charset.
						byte[] readBuf = (byte[]) extraMessage.obj;
						// construct a string from the valid bytes in the buffer
						String readMessage = new String(readBuf, 0, extraMessage.arg1);

						// A get-info reply completes step one of an unlock: its filtered time
						// fields become PARAMS of CMD_UNLOCK, which the handler passes to unlock
						// 100 ms later.
						if (readMessage.startsWith(LockCommands.GET_TIME_COMMAND)) {
							String statusString = LockParser.filterTimeFields(readMessage);
							sendCommandDelayed(100, "CMD_UNLOCK", statusString);

							int batteryLevel;
							// A door state of 1 stores a battery level of 0. Otherwise a parsed
							// level of 0 is not stored, so an unreadable value keeps the old one.
							// For example, 30 is saved and shows the alert, while 50 is saved
							// without it.
							if (LockParser.parseDoorState(readMessage) == 1) {
								LockInfo.findByAddress(app.getDatabase(), lockAddress).updateSingleValue(app.getDatabase(), "battery_level", Integer.toString(0));
							} else {
								batteryLevel = LockParser.parseCodeAt32(readMessage);
								if (batteryLevel != 0) {
									LockInfo l = LockInfo.findByAddress(app.getDatabase(), lockAddress);
									if (l != null) {
										l.updateSingleValue(app.getDatabase(), "battery_level", Integer.toString(batteryLevel));
										//Show alert for batteryLow
										if (batteryLevel <= 34)
											showLowBatteryAlert(batteryLevel);
									}
								}
							}

							//Refresh Main view
							ArrayList<LockInfo> lockList = LockInfo.getAll(app.getDatabase());
							// The list is reloaded from the database so the new battery level is
							// displayed.
							lockAdapter.setLocks(lockList);
							lockAdapter.notifyDataSetChanged();

							//Save firmware release
							int firmwareRelease = LockParser.parseNumberAt3(readMessage);
							// The firmware number is stored as its decimal string on the row for
							// lockAddress.
							LockInfo li = LockInfo.findByAddress(app.getDatabase(), lockAddress);
							try {
								if (li != null)
									li.updateSingleValue(app.getDatabase(), "firmware_release", Integer.toString(firmwareRelease));
								else Log.e("MainActivity", "onReceive: updateSingleValue on null lockbean");
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

						} else if (readMessage.startsWith(LockCommands.UNLOCK)) {
							// An unlock or lock reply ends the exchange, so the connection is
							// stopped. These prefixes are tested after the get-info prefix, so a
							// reply starting with that prefix is handled in the branch above.
							connection.stop();

						} else if (readMessage.startsWith(LockCommands.LOCK)) {
							connection.stop();

						} else if (readMessage.startsWith(LockCommands.ERROR)) {

							// The code is the text after the last ';' with the final character
							// dropped; for a reply ending in ";16" plus one trailing character,
							// the code is "16".
							String errorCode = readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1);

							//User has not this hour enabled
							if (errorCode.equals("11")) {
								// Codes 11, 12 and 23 only show a toast and keep the connection
								// open; codes not listed are ignored.
								Toast.makeText(localContext, resources.getString(R.string.error_11_userHasNotThisHourEnabled), Toast.LENGTH_LONG).show();
							}
							//User has not key with smartphone
							else if (errorCode.equals("12")) {
								Toast.makeText(localContext, resources.getString(R.string.error_12_userSmartphoneNotAllowed), Toast.LENGTH_LONG).show();
							}
							//User not found
							else if (errorCode.equals("15")) {
								// Codes 15 and 16 delete the stored key for this lock, stop the
								// connection and open KeyAddActivity with the MAC address in the
								// "LOCK" bundle, so the user enters new credentials.
								Toast.makeText(localContext, resources.getString(R.string.error_15_userNotExists), Toast.LENGTH_LONG).show();

								//Delete local key item, and ask for new one
								LockKey.delete(app.getDatabase(), lockAddress);
								connection.stop();

								Intent intentAdd = new Intent(MainActivity.this, KeyAddActivity.class);
								Bundle bun = new Bundle();
								bun.putString("MAC_ADDRESS", lockAddress);
								intentAdd.putExtra("LOCK", bun);
								startActivity(intentAdd);

							}
							//Wrong password
							else if (errorCode.equals("16")) {
								Toast.makeText(localContext, resources.getString(R.string.error_16_wrongPassword), Toast.LENGTH_LONG).show();

								//Delete local key item if wrong password, and ask for new one
								LockKey.delete(app.getDatabase(), lockAddress);
								connection.stop();

								Intent intentAdd = new Intent(MainActivity.this, KeyAddActivity.class);
								Bundle bun = new Bundle();
								bun.putString("MAC_ADDRESS", lockAddress);
								intentAdd.putExtra("LOCK", bun);
								startActivity(intentAdd);

							}
							// User disabled
							else if (errorCode.equals("23")) {
								Toast.makeText(localContext, resources.getString(R.string.error_23_userDisabled), Toast.LENGTH_LONG).show();
							}

						}
						break;

					case 4:
						// The connection reports the device name: the application object records
						// connectedAddress and the name, and the stored lock is renamed to match.
						String newIDName = extraMessage.getData().getString("device_name");
						//Save last connected ID on SharedPrefs
						app.setConnectedAddress(connectedAddress);
						app.setConnectedDeviceName(newIDName);
						String connectedTo = resources.getString(R.string.main_connectedTo) + ": " + newIDName;
						connectedToText.setText(connectedTo);

						//Update last connected id BEAN on lockbean
						LockInfo.findByAddress(app.getDatabase(), connectedAddress).updateSingleValue(app.getDatabase(), "lock_name", newIDName);
						break;

					case 5:
						// Only UNABLE_TO_CONNECT_DEVICE shows a toast, but every error stops and
						// resets the connection and clears the application's address. The local
						// connectedAddress is not cleared here.
						String btConnectionErrors = extraMessage.getData().getString("btConnectionErrors");
						if (btConnectionErrors.equals("UNABLE_TO_CONNECT_DEVICE")) {
							Toast.makeText(localContext, resources.getString(R.string.error_unableToConnect), Toast.LENGTH_LONG).show();
						}

						if (connection != null) {
							connection.stop();
							connection.reset();
						}

						connectedToText.setText(R.string.main_connectedToNone);
						app.setConnectedAddress(null);
						break;
				}
			}
		}
	};

	// Create a BroadcastReceiver for ACTION_FOUND, in charge to discovery already configured BT devices
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		// Listens for discovery results; the first discovered device whose address is a saved lock
		// stops discovery and is connected.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				//Is Discovered devices is in saved Locks?
				if (lockBeans.containsKey(device.getAddress())) {
					// The looked-up LockInfo is not used further; the match alone triggers the
					// connection.
					LockInfo li = lockBeans.get(device.getAddress());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						requestBluetoothPermissions();
						return;
					}
					// Discovery is cancelled before connecting, since a running discovery slows
					// down a Bluetooth connection.
					if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
					connectDevice(device.getAddress());
					// Set after connectDevice even when it returns early for permissions,
					// Bluetooth being off or a missing bond.
					connectedAddress = device.getAddress();
				}
			}

			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Discovery ended without a saved lock being matched, so the label shows no
				// connection.
				if (connectedAddress == null)
					connectedToText.setText(R.string.main_connectedToNone);
			}
		}
	};

	/**
	 * Picks up whatever connection the application object holds now and starts a fresh, empty
	 * command buffer.
	 */
	private void initConnection() {
		// Initialize the BluetoothConnection to perform bluetooth operations
		connection = app.getBluetoothConnection();
		commandBuffer = new StringBuffer("");
	}

	private void initCommandHandler() {
		// The no-argument Handler binds to the looper of the calling thread, which is the main
		// thread here. A message carries either a timeout stamp, a command request, or both.
		commandHandler = new Handler()     //Handler for timing disconnection while done nothing
		{
			@Override
			public void handleMessage(@NonNull Message msg) {
				super.handleMessage(msg);
				Bundle commandBundle = msg.getData();

				//check if last action happened exceeded lastBTMessageInterval
				if (commandBundle.containsKey("LAST_BT_MESSAGE_RECEIVED")) {
					long lastTime = commandBundle.getLong("LAST_BT_MESSAGE_RECEIVED");
					long currentTime = System.currentTimeMillis();
					// scheduleTimeoutCheck stamps the time and posts 10000 ms later, so diff is at
					// least 10000 on delivery. For example, a stamp at t delivered at t + 10003
					// gives 10003, which disconnects. Because every sent command schedules one
					// check, the connection is normally stopped about 10 s after each command.
					int diff = (int) (currentTime - lastTime);

					if (diff > 10000) {
						Log.w("MainActivity", "Handler, check last message received exceeded lastBTMessageInterval");
						disconnect();
					}
				}

				if (commandBundle.containsKey("REQUEST_FOR_COMMAND")) {
					// CMD_UNLOCK takes PARAMS from the get-info reply; each command that writes to
					// the lock is followed by its own timeout check.
					switch (commandBundle.getString("REQUEST_FOR_COMMAND")) {
						case "CMD_GET_INFO":
							//Send command
							requestInfo();
							scheduleTimeoutCheck();
							break;

						case "CMD_UNLOCK":
							String currSet = commandBundle.getString("PARAMS");
							unlock(currSet, userName, userPassword);
							scheduleTimeoutCheck();
							break;

						case "CMD_LOCK":
							//Send command
							lock(userName, userPassword);
							scheduleTimeoutCheck();
							break;

						case "CMD_DISCONNECT":
							disconnect();
							break;

						case "ALLOW_CLICK_BUTTON":
							clickAllowed = true;
							break;
					}
				}
			}
		};
	}

	private void requestInfo() {
		// pendingCommand moves away from UNLOCK, so a later state-3 broadcast does not queue
		// another get-info request.
		pendingCommand = LockCommands.GET_TIME_COMMAND;
		writeToConnection(LockCommands.buildGetInfo());
	}

	private void lock(String username, String password) {
		// pendingCommand stays LOCK, so a later state-3 broadcast on this connection would queue
		// CMD_LOCK again.
		pendingCommand = LockCommands.LOCK;
		writeToConnection(LockCommands.buildLock(username, password));
	}

	private void unlock(String set, String username, String password) {
		// pendingCommand is set to UNLOCK again, so a reconnect after this point would restart the
		// get-info step.
		pendingCommand = LockCommands.UNLOCK;
		writeToConnection(LockCommands.buildUnlock(username, password, set));
	}

	/**
	 * Requires connection to be set, as it is after initConnection or prepareConnection.
	 */
	private void disconnect() {
		connection.stop();
	}


	/**
	 * Send a message.
	 *
	 * @param message A string of text to send.
	 */
	private void writeToConnection(String message) {
		// Check that we're actually connected (state 3) before trying anything
		if (connection.getState() != 3) {
			// Writes happen only in state 3, which messageReceiver treats as connected; otherwise
			// the message is dropped with a toast. An empty message sends nothing.
			Toast.makeText(appContext, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the connection to write
			byte[] send = message.getBytes();
			// The bytes are encoded with the platform default charset.
			connection.write(send);
			//Reset text command string buffer
			commandBuffer.setLength(0);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap; only OK closes it.
	 */
	private void showLowBatteryAlert(int level) {
		String title = resources.getString(R.string.main_sent_alertBatteryLowTitle);
		String message = resources.getString(R.string.main_sent_alertBatteryLowMessage);
		androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
		alertDialogBuilder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Explains why Bluetooth access is needed; OK requests both permissions with request code 101,
	 * while Cancel only closes the dialog.
	 */
	private void requestBluetoothPermissions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
		builder.setTitle(resources.getString(R.string.lockAdd_dialog_requestLocPermTitle))
				.setMessage(resources.getString(R.string.lockAdd_dialog_requestBTPermMessage))
				.setCancelable(false)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 101);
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
		// getButton returns the button only after show, which is why the colour is set here.
		Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		nbutton.setTextColor(ContextCompat.getColor(appContext, R.color.btn_normal));
	}

	/**
	 * Registers the discovery receiver at most once, loads every saved lock into lockBeans and
	 * starts a fresh discovery. With no saved locks, nothing is scanned and the connection layout
	 * is hidden.
	 */
	@SuppressLint("MissingPermission")
	private void startScan() {
		// Register the BroadcastReceiver for ACTION_FOUND and ACTION_DISCOVERY_FINISHED
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// ACTION_DISCOVERY_FINISHED lets scanReceiver reset the label when no lock was found.
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (!scanReceiverRegistered) {
			// Unregistered in onPause while startScan runs only from onCreate and after the
			// Bluetooth prompt, so scan results are not received again after another pause until
			// the activity is recreated.
			registerReceiver(scanReceiver, filter); // Unregistered in onPause
			scanReceiverRegistered = true;
		}

		//Get lockBeans list and insert into a map
		ArrayList<LockInfo> lockBeansArrayList = LockInfo.getAll(app.getDatabase());
		// Entries are added by MAC address, so a second lock with the same address replaces the
		// first.
		if (lockBeansArrayList != null && !lockBeansArrayList.isEmpty()) {
			for (LockInfo singleBean : lockBeansArrayList) {
				lockBeans.put(singleBean.getMacAddress(), singleBean);
			}

			//Start Scanning Task
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				requestBluetoothPermissions();
				return;
			}
			// A discovery already running is cancelled so the new one starts from the beginning.
			if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
			bluetoothAdapter.startDiscovery();
			if (connectedToLayout != null) {
				connectedToLayout.setVisibility(View.VISIBLE);
			}
			if (connectedToText != null) {
				connectedToText.setText(R.string.main_connecting);
			}

		} else {
			//Hide connectionLayout
			if (connectedToLayout != null) {
				connectedToLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks permissions and that Bluetooth is on, then connects only to a device already bonded
	 * with this phone; any other device is sent to LockRePairBTActivity. Each early return leaves
	 * the connection untouched.
	 */
	@SuppressLint("MissingPermission")
	private void connectDevice(String macAddress) {
		// Get the device MAC address
		if (bluetoothAdapter == null) {
			// The adapter is looked up here because onCreate may have returned before assigning
			// it.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			requestBluetoothPermissions();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestBluetoothPermissions();
			return;
		}

		// If BT is not on, request that it be enabled.
		if (!bluetoothAdapter.isEnabled()) {
			// Returns without connecting; the Bluetooth prompt uses request code 1000, whose
			// success restarts the scan.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 1000);
			return;
		}

		// A null address does nothing once the checks above have passed.
		if (macAddress != null) {
			// Get the BluetoothDevice object
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
			// Check if the device is already BONDED (paired).
			Boolean Bonded = false;
			// Bonded becomes true when any paired device has the same address; for example, a
			// paired set holding that lock's MAC gives true, and an empty set gives false.
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice deviceP : pairedDevices) {
					if (deviceP.getAddress().equals(device.getAddress())) {
						Bonded = true;
					}
				}
			}
			// Attempt to connect to the device
			if (Bonded) {
				connection.connect(device);
			} else {
				// Queued commands and timeout checks are removed before leaving for the re-pair
				// screen.
				if (commandHandler != null) {
					commandHandler.removeCallbacksAndMessages(null);
				}
				Intent intentAdd = new Intent(MainActivity.this, LockRePairBTActivity.class);
				Bundle bun = new Bundle();
				bun.putString("MAC_ADDRESS", macAddress);
				intentAdd.putExtra("LOCK", bun);
				startActivity(intentAdd);
			}
		}
	}
	//endregion

	//region ===================== LockListAdapter callbacks ======================

	/*
	 * --------------------------------------------------------------------------------------------
	 * ===================================== OpenLock / CloseLock ===================================
	 * --------------------------------------------------------------------------------------------
	 * */

	public void openLock(String address, String userName, String userPassword) {
		// Requests an unlock. If this address is the current device, the credentials are stored,
		// pendingCommand is set to UNLOCK and connectDevice runs; the state-3 broadcast then
		// starts the get-info step. Any other address only switches devices via prepareConnection,
		// which sets pendingCommand to NONE, so the first tap connects and a second tap unlocks.
		// Only the first branch blocks taps for 2 s.
		if (clickAllowed) {
			if (address != null) {

				// Addresses are compared as exact strings, so a difference in letter case counts
				// as a different device.
				if ((connectedAddress != null) && (connectedAddress.equals(address))) {
					this.userName = userName;
					this.userPassword = userPassword;
					this.lockAddress = address;

					//Set pending commands
					pendingCommand = LockCommands.UNLOCK;

					//Connect
					connectDevice(address);
					Toast.makeText(appContext, R.string.main_sent_openCmd, Toast.LENGTH_SHORT).show();

					//Lock click for 2s
					clickAllowed = false;
					sendCommandDelayed(2000, "ALLOW_CLICK_BUTTON", null);

				} else {
					//Connect to new device
					prepareConnection(address);

					LockInfo li = LockInfo.findByAddress(app.getDatabase(), address);
					if (li != null) {
						String connecting = resources.getString(R.string.main_connectingTo) + " " + li.getName();
						Toast.makeText(appContext, connecting, Toast.LENGTH_SHORT).show();
					}

				}
			} else {
				Toast.makeText(appContext, R.string.connect_unableToConnect, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Mirrors openLock with LOCK as the pending command, so the state-3 broadcast queues CMD_LOCK
	 * directly, with no get-info step.
	 */
	public void closeLock(String address, String userName, String userPassword) {
		if (clickAllowed) {
			if (address != null) {
				if ((connectedAddress != null) && (connectedAddress.equals(address))) {
					this.userName = userName;
					this.userPassword = userPassword;
					this.lockAddress = address;

					//Set pending commands
					pendingCommand = LockCommands.LOCK;

					//Connect
					connectDevice(address);
					Toast.makeText(appContext, R.string.main_sent_closeCmd, Toast.LENGTH_SHORT).show();

					//Lock click for 2s
					clickAllowed = false;
					sendCommandDelayed(2000, "ALLOW_CLICK_BUTTON", null);
				} else {
					//Connect to new device
					prepareConnection(address);

					LockInfo li = LockInfo.findByAddress(app.getDatabase(), address);
					if (li != null) {
						String connecting = resources.getString(R.string.main_connectingTo) + " " + li.getName();
						Toast.makeText(appContext, connecting, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(appContext, R.string.connect_unableToConnect, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns early when the application object already holds this address. Otherwise it resets
	 * and stops the old connection, creates a new BluetoothConnection registered in the
	 * application object, and connects to the new address with pendingCommand set to NONE, so
	 * connecting alone sends no command.
	 */
	public void prepareConnection(String address) {
		//Si la connessione con lo stesso indirizzo è già presente, nulla da fare
		if ((app.getDeviceAddress() != null) && (app.getDeviceAddress().equals(address))) return;


		//Disconnetto la connessione eventualmente avviata in precedenza
		if (app.getBluetoothConnection() != null) {
			app.getBluetoothConnection().reset();
			app.getBluetoothConnection().stop();
		}
		//Cancello la connessione BT nell'app
		app.setActiveConnection(null);

		//Avvio la connessione BT
		connection = new BluetoothConnection(app);
		// The new connection is registered in the application object, so initConnection in a later
		// onResume picks up this same instance.
		app.setActiveConnection(connection);
		pendingCommand = LockCommands.NONE;

		//Connect
		connectDevice(address);
		// connectedAddress is set even if connectDevice returned early.
		connectedAddress = address;
		connectedToText.setText(R.string.main_connecting);
	}

	/**
	 * Requires commandHandler to exist; it is only called from inside the handler.
	 */
	private void scheduleTimeoutCheck() {
		Message timeoutMessage = Message.obtain();
		Bundle b = new Bundle();
		long currentTime = System.currentTimeMillis();
		b.putLong("LAST_BT_MESSAGE_RECEIVED", currentTime);
		timeoutMessage.setData(b);
		commandHandler.sendMessageDelayed(timeoutMessage, 10000L);
	}

	//Send command after (int) delay ms
	private void sendCommandDelayed(int delay, String cmd, String args) {
		// Builds a message with the command name and optional PARAMS; args may be null, and the
		// handler then reads null for PARAMS.
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("REQUEST_FOR_COMMAND", cmd);
		b.putString("PARAMS", args);
		msg.setData(b);
		//Send message delayed after ms
		if (commandHandler == null) {
			// Creating the handler here covers messageReceiver running before onCreate has reached
			// initCommandHandler.
			initCommandHandler();
		}
		// delay is in milliseconds.
		commandHandler.sendMessageDelayed(msg, delay);
	}


	//endregion

}
