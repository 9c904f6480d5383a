package com.zennero.android.dmart.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import app.bluetooth.SecureDatabaseHelper;
import app.model.LockInfo;

@RunWith(RobolectricTestRunner.class)
public class LockAddActivityTest {

    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();

    @Test
    public void listsBondedAndFoundDevicesAndSavesAPairedOne() {
        new SecureDatabaseHelper(app, "securEmme.db", 1).getWritableDatabase().close();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
        BluetoothDevice saved = device("00:11:22:33:44:55", "Front door");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(saved);
        shadowOf(bluetoothAdapter).setBondedDevices(bonded);
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        LockInfo.save(app.getDatabase(), lock);

        LockAddActivity activity = Robolectric.buildActivity(LockAddActivity.class, new Intent()).setup().get();
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Back door");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.devicesRV);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        assertEquals("Front door", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());

        // a saved lock
        list.getChildAt(0).findViewById(R.id.mainRowLAY).performClick();
        assertEquals(app.getString(R.string.lockAdd_alert_already_managed_message), message());

        // an unpaired device: pair, then a tap saves it and closes the screen
        list.getChildAt(1).findViewById(R.id.mainRowLAY).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lockAdd_dialog__btPair_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.waitingTextTV)).getText().toString());
        bonded = new HashSet<>(bonded);
        bonded.add(found);
        shadowOf(bluetoothAdapter).setBondedDevices(bonded);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.mainRowLAY).performClick();
        assertNotNull(LockInfo.findByAddress(app.getDatabase(), "66:77:88:99:AA:BB"));
        assertTrue(activity.isFinishing());
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
