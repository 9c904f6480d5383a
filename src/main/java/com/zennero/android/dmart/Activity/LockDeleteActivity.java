/*
 * Shows the lock's name and address with a delete button; the button opens a confirmation dialog
 * whose OK runs deleteLock. onCreate reads the MAC address from the intent and loads the record
 * with it. That same address is used for both deletions, so it is set before the dialog can
 * appear.
 */
package com.zennero.android.dmart.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import app.model.LockInfo;
import app.model.LockKey;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

/**
 * Removes the lock whose MAC address comes in the "LOCK" bundle, with its key, after confirmation,
 * and goes back to the main screen.
 */
public class LockDeleteActivity extends AppCompatActivity implements View.OnClickListener {
    Resources resources;
    MyAppSubclass app = null;
    /**
     * Set once in onCreate from the "MAC_ADDRESS" entry of the "LOCK" bundle, so the intent must
     * carry both.
     */
    String macAddress;
    LockInfo lockInfo;

    Toolbar toolbar;
    TextView lockNameView;
    TextView macAddressView;
    Button deleteButton;

    /**
     * Deletes the lock and its key, then shows the main screen
     */
    private void deleteLock() {
        // The lock record is removed first and then its key, both by the same address, before any
        // navigation.
        LockInfo.deleteByMacAddress(app.getDatabase(), macAddress);
        LockKey.delete(app.getDatabase(), macAddress);

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
        // activities above it, instead of making a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Also finishes this screen for the case where no MainActivity was below it in the task.
        finish();
    }

    private void showDeleteDialog() {
        // The theme wrapper applies the white-background dialog style without changing the
        // activity's theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
        // setCancelable(false) keeps back presses and outside touches from closing the dialog, so
        // only OK or Cancel can end it.
        builder.setTitle(resources.getString(R.string.lockDet_deleteLock))
                .setMessage(resources.getString(R.string.lockDel_dialogDeleteLockMessage))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteLock();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; nothing has been deleted at this point.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteBT:
                showDeleteDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_delete);
        this.resources = getResources();

        // Get reference to main applcation object
        app = (MyAppSubclass) this.getApplicationContext();

        // Get the lock passed by LockDetailActivity and load it from database
        Bundle lockBundle = getIntent().getExtras().getBundle("LOCK");
        macAddress = lockBundle.getString("MAC_ADDRESS");
        lockInfo = LockInfo.findByAddress(app.getDatabase(), macAddress);

        // Setup toolbar with back arrow
        this.toolbar = (Toolbar) findViewById(R.id.myToolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(resources.getString(R.string.lockDet_deleteLock));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockNameView = (TextView) findViewById(R.id.lockNameTV);
        macAddressView = (TextView) findViewById(R.id.macAddressTV);
        deleteButton = (Button) findViewById(R.id.deleteBT);

        // The name and address shown come from the database record, not from the bundle.
        lockNameView.setText(lockInfo.getName());
        macAddressView.setText(lockInfo.getMacAddress());
        deleteButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled; other items go to the superclass.
        switch (item.getItemId()) {
            //respond to menu item back/home button
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
