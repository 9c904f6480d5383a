/*
 * Registers a one-shot receiver on "btMessages", then writes the 04 request at once when the
 * connection is in state 3, or connects to the given address and lets the connected-state message
 * trigger the write. The receiver turns the first relevant reply into a result map: true for a
 * reply starting with CODE_04 and "01", false with the lock's code and text for an error reply,
 * false with code 0 when the connection fails. Until then it ignores other messages and stays
 * registered.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.lock.parser.LockCommands;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.HashMap;

/**
 * Asks the lock whether a login and password are valid (code 04) over the application's Bluetooth
 * connection, and answers once with a local broadcast "localMessages" carrying "checkLoginSent".
 */
public abstract class RemoteClient {

    public static void checkLogin(final MyAppSubclass app, String login, String password, String macAddress) {
        final BluetoothConnection connection = app.getBluetoothConnection();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // Built once, since it may be written later from the delayed runnable.
        final byte[] request = LockCommands.formatRecord04(login, password).getBytes();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = intent.getParcelableExtra("LOCAL_MESSAGE");
                HashMap<String, Object> answer = new HashMap<>();
                // A state change to 3, the connected state.
                if (msg.what == 1 && msg.arg1 == 3) {
                    // connected: send the request 100 ms later, as the screens do
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connection.write(request);
                        }
                    }, 100);
                    // Returns before unregistering, so the receiver keeps waiting for the lock's
                    // reply.
                    return;
                } else if (msg.what == 2) {
                    // arg1 is the number of bytes read into the buffer in obj.
                    String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                    if (readMessage.startsWith(LockCommands.CODE_04 + "01")) {
                        answer.put("result", true);
                    } else if (readMessage.startsWith(LockCommands.ERROR + LockCommands.CODE_04)) {
                        // Takes the text between the last ';' and the final character: a reply
                        // ending ";16" plus one more character gives 16.
                        int code = Integer.parseInt(readMessage.substring(readMessage.lastIndexOf(";") + 1, readMessage.length() - 1));
                        answer.put("result", false);
                        answer.put("resultCode", code);
                        answer.put("resultDetail", errorText(app.getResources(), code));
                    } else {
                        // Any other reply is not an answer to this request; the receiver stays
                        // registered.
                        return;
                    }
                } else if (msg.what == 5) {
                    answer.put("result", false);
                    // Code 0 marks a connection failure, apart from the lock's own codes.
                    answer.put("resultCode", 0);
                    answer.put("resultDetail", app.getString(R.string.error_unableToConnect));
                } else {
                    return;
                }
                // Unregistered before broadcasting, so one answer is sent per call.
                manager.unregisterReceiver(this);
                manager.sendBroadcast(new Intent("localMessages").putExtra("checkLoginSent", answer));
            }
        };
        // Registered before writing or connecting, so no connection or read message is missed.
        manager.registerReceiver(receiver, new IntentFilter("btMessages"));

        if (connection.getState() == 3) {
            connection.write(request);
        } else {
            connection.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress));
        }
    }

    /**
     * The readable text of a lock's error code (ER;NN;code).
     */
    public static String errorText(Resources resources, int code) {
        // Unknown codes fall back to a generic text with the number filled in.
        switch (code) {
            case 10: return resources.getString(R.string.error_10_masterCodeNotCorrect);
            case 11: return resources.getString(R.string.error_11_userHasNotThisHourEnabled);
            case 12: return resources.getString(R.string.error_12_userSmartphoneNotAllowed);
            case 15: return resources.getString(R.string.error_15_userNotExists);
            case 16: return resources.getString(R.string.error_16_wrongPassword);
            case 23: return resources.getString(R.string.error_23_userDisabled);
            default: return resources.getString(R.string.error_code, code);
        }
    }
}
