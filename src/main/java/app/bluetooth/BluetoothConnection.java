package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.lock.parser.LockCommands;
import com.zennero.android.dmart.MyAppSubclass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with
 * a device, and a thread for performing data transmissions when connected.
 */

public class BluetoothConnection {

    // Serial Port Profile UUID
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // Message types broadcast to the UI
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_CONNECTION_FAILED = 5;

    // Connection states
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    // Bundle keys and values
    private static final String BT_CONNECTION_ERRORS = "btConnectionErrors";
    private static final String BT_ERROR_UNABLE_TO_CONNECT_DEVICE = "UNABLE_TO_CONNECT_DEVICE";
    private static final String BT_ERROR_CONN_LOST = "CONNECTION_LOST";
    private static final String BT_DEVICE_NAME = "device_name";

    // Member fields
    private final BluetoothAdapter adapter;
    private Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;
    private BluetoothDevice device;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    private BluetoothSocket socket;
    private  Context context;
    MyAppSubclass app;

    /**
     * Constructor. Prepares a new Bluetooth session.
     */
    @SuppressLint("HandlerLeak")
    public BluetoothConnection(MyAppSubclass app) {
        // The default adapter is captured once, and every connection attempt made by this instance
        // reuses it.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
        this.app = app;
        this.context = app.getApplicationContext();
        createHandler();
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {

        // The message is taken from the handler only as a container. It reaches the UI through the
        // local broadcast, not through the handler's queue.
        Message msg = handler.obtainMessage(MESSAGE_CONNECTION_FAILED);
        Bundle bundle = new Bundle();
        bundle.putString(BT_CONNECTION_ERRORS, BT_ERROR_UNABLE_TO_CONNECT_DEVICE);
        msg.setData(bundle);
        // The attempt is over: the state goes back to NONE before the error is broadcast.
        setState(STATE_NONE);
        broadcastMessage(context, msg);

        // Stop any running read/write thread
        reset();
    }

    /**
     * Messages from this handler are only ever wrapped into broadcasts, so handleMessage here does
     * nothing with their data.
     */
    private void createHandler() {
        handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                final Bundle data = msg.getData();
            }
        };
    }

    /**
     * Receivers must register for the action "btMessages" and read the Message from the
     * "LOCAL_MESSAGE" extra. Message is Parcelable, so it can travel as an Intent extra.
     */
    private static void broadcastMessage(Context context, Message msg) {
        Intent intent = new Intent("btMessages");
        intent.putExtra("LOCAL_MESSAGE", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Set the current state of the connection
     *
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // The field is written under the instance lock, so getState() and write() see the same
        // value.
        this.state = state;

        // Broadcast the new state so the UI Activity can update
        broadcastMessage(context, handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1));

    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString(BT_CONNECTION_ERRORS, BT_ERROR_CONN_LOST);
        msg.setData(bundle);
        // The state goes back to NONE before the error is broadcast. The lost socket is closed, and
        // clearing it makes the next connect() build a new ConnectThread.
        setState(STATE_NONE);
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        socket = null;
        broadcastMessage(context, msg);
    }

    public void stop() {
        if (socket != null) {
            try {
                socket.close();
                setState(STATE_NONE);
                socket = null;
                // setState above already broadcasts STATE_NONE, so listeners receive this state
                // change twice.
                broadcastMessage(context, handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_NONE, -1));

            } catch (IOException e) {
                Log.e("MyBTConn", "close() of connect socket failed", e);
            }
        }
    }


    public synchronized void reset(){
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; setState(STATE_NONE); }

    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device  The device to connect
     *
     */
    public synchronized void connect(BluetoothDevice device) {

        // Cancelling a pending attempt closes the shared socket field, so its blocked connect()
        // fails and the attempt ends through connectionFailed().
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        }

        if (socket != null){

            // An already connected socket only re-announces STATE_CONNECTED. No new thread is
            // started.
            if (socket.isConnected()){
                broadcastMessage(context, handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1));

            } else {

                connectThread = new ConnectThread(device);
                connectThread.start();
                setState(STATE_CONNECTING);

            }

        } else {

            connectThread = new ConnectThread(device);
            connectThread.start();
            setState(STATE_CONNECTING);

        }

    }
    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * This runs from ConnectThread once socket.connect() has returned, so the socket field holds
     * the connected socket.
     */
    public synchronized void connected() {

        // Only one read loop may own the streams, so any earlier one is closed first.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread();
        connectedThread.start();

        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(BT_DEVICE_NAME, device.getName());
        msg.setData(bundle);

        // The state must be CONNECTED before the first write, because write() silently drops bytes
        // in any other state.
        setState(BluetoothConnection.STATE_CONNECTED);
        write(LockCommands.CONNECT_COMMAND.getBytes());

        try {
            // This pause blocks while the instance lock is held, and it delays the device name
            // broadcast until after the connect command.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        broadcastMessage(context, msg);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     */
    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Writes made while not connected are dropped without any notice. The thread reference
            // is copied under the lock so the blocking write runs outside it.
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }

        // Perform the write
        r.write(out);
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {

        /**
         * The constructor runs on the caller's thread. Inside connect() that means the 500 ms
         * sleep happens while the instance lock is held.
         */
        public ConnectThread(BluetoothDevice device) {

            BluetoothConnection.this.device = device;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The new socket replaces the shared field. If creation throws, the field is
                // cleared and run() ends the attempt through connectionFailed().
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                socket = null;
            }

        }

        /**
         * This closes the shared socket field, which may be a newer socket than the one this
         * thread created.
         */
        public void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e("MyBTConn", "close() of connect socket failed", e);
            }
        }

        public void run() {

            setName("ConnectThread");

            // Cancel discovery before connecting
            adapter.cancelDiscovery();

            // Discovery is cancelled first because connect() blocks until it either succeeds or
            // throws.
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (socket == null) throw new IOException("no socket to connect");
                socket.connect();

            } catch (IOException e) {

                // CONNECTION FAILED
                try {
                    if (socket != null) socket.close();
                } catch (IOException e2) {
                }

                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                // The reference is cleared under the same lock that connect() uses, so a later
                // connect() does not cancel a finished attempt.
                connectThread = null;
            }

            try {
                // This delay comes between the RFCOMM link coming up and the read loop starting
                // and the connect command being sent.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Start the connected thread
            connected();
        }

    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {

        /**
         * The streams are taken from the shared socket and stored in the outer fields. If getting
         * them fails, both fields are set to null.
         */
        public ConnectedThread() {

            // Get the BluetoothSocket input and output streams

            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {

                Log.e("MyBTConn", "temp sockets not created", e);

            }

            inStream = tmpIn;
            outStream = tmpOut;

        }


        public void run() {

            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            for (;;) {
                try {

                    //INCOMING MESSAGES GO HERE

                    bytes = inStream.read(buffer);

                    // Each read chunk is decoded on its own, so a multi-byte character split
                    // across two reads does not decode intact.
                    String msg = new String(buffer, 0, bytes, "UTF-8");
                    // The literal is removed only when it arrives whole within a single chunk.
                    final String newMsg = msg.replace("AT+AB DisableBond\r", "");

                    byte[] receivedBuffer = newMsg.getBytes("UTF-8");

                    int len = receivedBuffer.length;

                    // The length broadcast is the length after the literal has been stripped, not
                    // the raw read count.
                    broadcastMessage(context, handler.obtainMessage(MESSAGE_READ, len,
                            -1, receivedBuffer));

                } catch (IOException e) {

                    // Closing the streams in cancel() also ends this loop through this path.
                    connectionLost();
                    Log.e("MyBTConn", "btStreamReadWrite exit read loop");
                    break;

                }

            }

        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {

            try {
                outStream.write(buffer);
                // The write is echoed to listeners only after outStream.write returns without
                // throwing.
                broadcastMessage(context, handler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer));

            } catch (IOException e) {
                Log.e("MyBTConn", "Exception during write", e);
            }

        }

        public void cancel() {
            try {
                inStream.close();
                outStream.close();
            } catch (IOException e) {
                Log.e("MyBTConn",
                        "btStreamReadWriteThread close() of connect mmInStream - mmOutStream failed", e);
            }
        }

    }

}
