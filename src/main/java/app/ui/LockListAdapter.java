/*
 * Shows the locks the app manages, and each row offers open, close, a connection menu and
 * settings. Every action is keyed by the MAC address read back from the row's own text view, which
 * bindLockRow filled from LockInfo. Open and close first look up a stored LockKey for that
 * address. Without one they send the user to the key entry screen, and with one they pass the key
 * and password to MainActivity. Settings records the chosen lock as the app's connected device
 * before starting the detail screen.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.Activity.KeyAddActivity;
import com.zennero.android.dmart.Activity.LockDetailActivity;
import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;

import app.model.LockInfo;
import app.model.LockKey;

public class LockListAdapter extends RecyclerView.Adapter {
    MainActivity activity;
    MyAppSubclass app;
    private ArrayList locks = new ArrayList();

    public LockListAdapter(MyAppSubclass app, MainActivity activity) {
        this.app = app;
        this.activity = activity;
    }

    public class LockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout rowLayout;
        TextView nameText;
        TextView macAddressText;
        Button openButton;
        Button closeButton;
        LinearLayout rowDescLayout;
        ImageView batteryIcon;
        ImageView settingsIcon;

        public LockViewHolder(View v) {
            super(v);

            this.rowLayout = (LinearLayout) v.findViewById(R.id.mainRowLAY);
            this.nameText = (TextView) v.findViewById(R.id.title);
            this.macAddressText = (TextView) v.findViewById(R.id.macAddress);
            this.openButton = (Button) v.findViewById(R.id.openBT);
            this.closeButton = (Button) v.findViewById(R.id.closeBT);
            this.rowDescLayout = (LinearLayout) v.findViewById(R.id.rowDescLAY);
            this.batteryIcon = (ImageView) v.findViewById(R.id.batteryIV);
            this.settingsIcon = (ImageView) v.findViewById(R.id.settingsIV);

            openButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            rowDescLayout.setOnClickListener(this);
            settingsIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The address is taken from the bound view text rather than from the list, so it
            // matches what this row currently shows.
            String mac = (String)macAddressText.getText();

            // Four views share this listener. The view id picks the action, and any other id does
            // nothing.
            switch (v.getId()) {
                case R.id.openBT:
                    LockListAdapter.this.openLock(mac);
                    break;
                case R.id.closeBT:
                    LockListAdapter.this.closeLock(mac);
                    break;
                case R.id.rowDescLAY:
                    LockListAdapter.this.openLockMenu(mac);
                    break;
                case R.id.settingsIV:
                    LockListAdapter.this.openLockSettings(mac);
                    break;
            }
        }
    }

    private void openLock(String mac) {
        LockKey lockKey = LockKey.findByMac(this.app.getDatabase(), mac);
        if (lockKey == null) {
            // Lancia la schermata di gestione chiavi
            Intent u = new Intent(this.activity, KeyAddActivity.class);
            Bundle b = new Bundle();

            // The key screen receives the address inside a nested Bundle stored under "LOCK", not
            // as a top-level extra.
            b.putString("MAC_ADDRESS", mac);
            u.putExtra("LOCK", b);
            this.activity.startActivity(u);
        }
        else {
            // Effettua l'apertura della serratura
            this.activity.openLock(mac, lockKey.getKey(), lockKey.getPassword());
        }
    }

    private void closeLock(String mac) {
        LockKey lockKey = LockKey.findByMac(this.app.getDatabase(), mac);
        if (lockKey == null) {
            // Lancia la schermata di gestione chiavi
            Intent u = new Intent(this.activity, KeyAddActivity.class);
            Bundle b = new Bundle();

            b.putString("MAC_ADDRESS", mac);
            u.putExtra("LOCK", b);
            this.activity.startActivity(u);
        }
        else {
            this.activity.closeLock(mac, lockKey.getKey(), lockKey.getPassword());
        }
    }

    private void openLockMenu(String mac) {
        // Connection setup for the menu is left entirely to MainActivity.
        activity.prepareConnection(mac);
    }

    private void openLockSettings(String mac) {
        String stored_mac = this.app.getDeviceAddress();
        // If a different lock was the stored device, its Bluetooth connection is reset before
        // switching. When the same address or no address is stored, the current connection is
        // kept.
        if (stored_mac != null && stored_mac.equals(mac) == false)
            this.app.getBluetoothConnection().reset();

        // Expects a LockInfo to exist for this address, since its name is copied into the app
        // state.
        LockInfo lockInfo = LockInfo.findByAddress(this.app.getDatabase(), mac);

        // The lock is handed over through app state, and the Bundle put under "LOCK" below is
        // empty.
        this.app.setConnectedAddress(mac);
        this.app.setConnectedDeviceName(lockInfo.getName());

        Intent u = new Intent(this.activity, LockDetailActivity.class);
        Bundle b = new Bundle();

        u.putExtra("LOCK", b);
        this.activity.startActivity(u);
    }

    public void bindLockRow(LockViewHolder vh, int pos) {
        LockInfo lock = (LockInfo)this.locks.get(pos);

        vh.nameText.setText(lock.getName());
        vh.macAddressText.setText(lock.getMacAddress());

        // Zero hides the icon, and any other level picks one of five images. 32 or lower gives
        // battery_0, 33 to 34 battery_1, 35 battery_2, 36 to 37 battery_3, and 38 or more
        // battery_4. For example, 36 fails the first three tests and lands on battery_3. Every
        // non-zero int matches exactly one branch, so a visible icon is always replaced.
        int battery_level = lock.getBatteryLevel();

        if (battery_level == 0)
            vh.batteryIcon.setVisibility(View.GONE);
        else {
            vh.batteryIcon.setVisibility(View.VISIBLE);

            if (battery_level <= 32)
                vh.batteryIcon.setImageResource(R.mipmap.battery_0);
            else if (battery_level >= 33 && battery_level <= 34)
                vh.batteryIcon.setImageResource(R.mipmap.battery_1);
            else if (battery_level == 35)
                vh.batteryIcon.setImageResource(R.mipmap.battery_2);
            else if (battery_level >= 36 && battery_level <= 37)
                vh.batteryIcon.setImageResource(R.mipmap.battery_3);
            else if (battery_level >= 38)
                vh.batteryIcon.setImageResource(R.mipmap.battery_4);
        }
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.managed_lock_row, parent, false);

        return new LockViewHolder(v);
    }

    /**
     * Keeps the caller's list object itself, and reports only positions 0 up to the new size as
     * changed.
     */
    public void setLocks(ArrayList lock_list) {
        this.locks = lock_list;
        notifyItemRangeChanged(0, this.locks.size());
    }

    @Override
    public int getItemCount() {
        return this.locks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLockRow((LockViewHolder)holder, position);
    }
}
