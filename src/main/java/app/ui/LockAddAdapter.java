/*
 * Lists Bluetooth devices for adding a lock. When a row is tapped it decides whether the device
 * must be paired first, can be saved as a new lock, or is already managed. setDevices supplies the
 * rows, and setPairedDevices supplies the bonded devices that the tap handler compares against.
 * The handler also looks the address up in the app's database. Saving a new lock finishes the
 * hosting LockAddActivity, and pairing is handed to that activity's pairDevice from a confirmation
 * dialog.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.Activity.LockAddActivity;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;
import java.util.Set;

import app.model.LockInfo;

public class LockAddAdapter extends RecyclerView.Adapter {
    MyAppSubclass app;
    LockAddActivity activity;
    Resources resources;
    private ArrayList devices = new ArrayList();
    /**
     * Bonded devices checked on each tap. While this is null or empty, every tapped device counts
     * as unpaired and gets the pairing dialog.
     */
    Set pairedDevices = null;

    public LockAddAdapter(MyAppSubclass app, LockAddActivity lockAddActivity) {
        this.app = app;
        this.activity = lockAddActivity;
        this.resources = app.getApplicationContext().getResources();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout rowLayout;
        TextView nameText;
        TextView addressText;

        public DeviceViewHolder(View v) {
            super(v);

            this.rowLayout = (LinearLayout)v.findViewById(R.id.mainRowLAY);
            this.nameText = (TextView)v.findViewById(R.id.title);
            this.addressText = (TextView)v.findViewById(R.id.description);

            // Only the row's main layout takes taps, and the holder itself is the listener.
            rowLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();

            // A tap does nothing while the device list is empty.
            if (LockAddAdapter.this.devices.size() > 0) {
                BluetoothDevice device = (BluetoothDevice)LockAddAdapter.this.devices.get(pos);
                boolean isPaired = false;

                // Devices are matched by hardware address, so a scanned device matches its entry
                // in the bonded set even when they are different objects.
                if (LockAddAdapter.this.pairedDevices != null && LockAddAdapter.this.pairedDevices.size() > 0) {
                    for (BluetoothDevice d : (Set<BluetoothDevice>)LockAddAdapter.this.pairedDevices)
                        if (d.getAddress().equals(device.getAddress()))
                            isPaired = true;
                }

                LockInfo lockInfo = LockInfo.findByAddress(LockAddAdapter.this.app.getDatabase(), device.getAddress());
                // There are four cases from paired and stored. An unpaired device goes to the
                // pairing dialog whether or not it is stored. A paired device with no stored lock
                // is saved. A device that is both paired and stored only gets the already-managed
                // alert.
                if (isPaired == false && lockInfo == null) {
                    showPairDeviceDialog(device);
                }
                else if (isPaired == true && lockInfo == null) {
                    // The device's Bluetooth name is used both as the lock name and as its alias.
                    LockInfo newLock = new LockInfo();

                    newLock.setLockName(device.getName());
                    newLock.setLockAlias(device.getName());
                    newLock.setMacAddress(device.getAddress());
                    LockInfo.save(LockAddAdapter.this.app.getDatabase(), newLock);

                    // The add screen is closed as soon as the lock is saved.
                    LockAddAdapter.this.activity.finish();
                }
                else if (isPaired == false && lockInfo != null) {
                    showPairDeviceDialog(device);
                }
                else {
                    showAlreadyManagedAlert();
                }
            }
        }
    }

    public void bindDevice(DeviceViewHolder vh, int pos) {
        BluetoothDevice device = (BluetoothDevice)this.devices.get(pos);

        vh.nameText.setText(device.getName());
        vh.addressText.setText(device.getAddress());
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_lock_add_row, parent, false);

        return new DeviceViewHolder(v);
    }

    /**
     * Keeps the caller's list object itself, and reports only positions 0 up to the new size as
     * changed.
     */
    public void setDevices(ArrayList lock_list) {
        this.devices = lock_list;
        notifyItemRangeChanged(0, this.devices.size());
    }

    /**
     * Only stores the set. No rows are redrawn, because the set is used only when a row is tapped.
     */
    public void setPairedDevices(Set paired_lock_list) {
        this.pairedDevices = paired_lock_list;
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder)holder, position);
    }

    private void showAlreadyManagedAlert() {
        String title = this.resources.getString(R.string.lockAdd_alert_already_managed_title);
        String message = this.resources.getString(R.string.lockAdd_alert_already_managed_message);
        // The dialog is built on a themed wrapper of the activity rather than the application
        // context, because a dialog needs an activity window.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(new ContextThemeWrapper(this.activity, R.style.AlertDialogWhiteBG));

        // setCancelable(false) means the back key or an outside tap will not close the dialog;
        // only its button does.
        dlgAlert.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(this.resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = dlgAlert.create();
        dialog.show();
    }

    private void showPairDeviceDialog(BluetoothDevice device) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(new ContextThemeWrapper(this.activity, R.style.AlertDialogWhiteBG));

        dlgAlert.setTitle(this.resources.getString(R.string.lockAdd_pair_dev_title))
                .setMessage(this.resources.getString(R.string.lockAdd_pair_dev_message))
                .setCancelable(false)
                .setPositiveButton(this.resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The pair request goes to the activity with the address of the tapped
                        // device, and the dialog closes after that call returns.
                        LockAddAdapter.this.activity.pairDevice(device.getAddress());
                        dialog.cancel();
                    }
                })
                .setNegativeButton(this.resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = dlgAlert.create();
        dialog.show();
    }
}
