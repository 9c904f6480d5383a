package com.zennero.android.dmart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.bluetooth.BluetoothConnection;

import java.io.File;
import java.util.HashMap;

import app.model.LockGroup;
import app.model.UserRecord;

/**
 * Extension of Application class to add the persistence of global session data
 */
public class MyAppSubclass extends Application {
    /**
     * Assigned to this application object in onCreate.
     */
    private static MyAppSubclass instance;
    String databasePath = null;             // The database path
    String sessionToken = null;             // The session token
    BluetoothConnection lockManager = null; // The object to interact with the lock through bluetooth
    //            Timeout of session in idle
    private static long sessionTimeoutMillis = 5 * 60 * 1000;
    long lastAccessTime = 0;                // Last time session has been used in milliseconds
    LockGroup dataStore = null; // The object with information shared among multiple activities
    HashMap<Integer, UserRecord> users = new HashMap<>();
    int selectedUserId = -1;
    String deviceName = null;
    String macAddress = null;
    String boundMacAddress = null;
    boolean pendingAction = false;

    /**
     * Gets the path of the Database
     * @return the absolute path of the database file
     */
    public String getDatabase() {
        // Resolved once and cached, so every later call returns the same string without touching
        // the Context again.
        if (databasePath == null) {
            // Create database file
            Context context = getApplicationContext();
            ContextWrapper contextWrapper = new ContextWrapper(context);
            // getDatabasePath only computes the file's location under the app's database
            // directory. Nothing here opens or creates the file.
            File databaseFile = contextWrapper.getDatabasePath ("securEmme.db");
            databasePath = databaseFile.getAbsolutePath();
        }
        return databasePath;
    }

    /**
     * Gets the token related to session just following a login
     */
    public String getMasterCode() {
        // reset timeout on session
        if (hasMasterCode()) {
            // Reading a valid token restarts the idle window. Each call while valid pushes expiry
            // a full 300000 ms (5 * 60 * 1000) past now.
            setLastAccessTime ( System.currentTimeMillis () );
        }
        return sessionToken;
    }

    /**
     * Check if session token is still valid
     */
    public boolean hasMasterCode() {
        // Checking validity can clear the token as a side effect. It is false when the session was
        // never accessed, has been idle too long, was bound to a different lock, or has no token.
        boolean validity = false;

        // Verify if session timeout is occurred
        if (lastAccessTime == 0) {
            validity =  false;
        }
        else if ((System.currentTimeMillis() - lastAccessTime) > MyAppSubclass.sessionTimeoutMillis) {
            // Strictly greater than the timeout. With lastAccessTime 1000, now 301000 (300000
            // idle) is still valid and 301001 expires and drops the token.
            setMasterCode ( null );
            validity = false;
        }
        else {
            // The lock-binding check runs only when boundMacAddress is set. Then macAddress must
            // be non-null for equals to be called on it.
            validity = true;

            // Verify that the token is still bound to the current lock
            if (boundMacAddress != null && !macAddress.equals ( boundMacAddress )) {
                // A token obtained for one lock becomes unusable once macAddress points at another
                // lock.
                setMasterCode ( null );
                validity = false;
            }
        }

        // If session token is not set then session is not valid!
        if (sessionToken == null) {
            // A missing token overrides a recent access time, for example after an earlier expiry
            // or mismatch cleared it.
            validity = false;
        }

        return validity;
    }

    /**
     * Check if an action waits for the return to its screen
     */
    public boolean isPendingAction() {
        return pendingAction;
    }

    public void setMasterCode(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setBoundMacAddress(String macAddress) {
        this.boundMacAddress = macAddress;
    }

    /**
     * Updates the time of access to session data
     * We use it to restart the sessionTimeout to 0
     * @param lastAccessTime the access time in milliseconds
     */
    public void setLastAccessTime(long lastAccessTime) {
        // 0 is the "never accessed" value and makes hasMasterCode return false.
        this.lastAccessTime = lastAccessTime;
    }

    public BluetoothConnection getBluetoothConnection() {
        // Created lazily with the application as its context, so it lasts for the process. Passing
        // null to setLockManager makes the next call build a new one.
        if (lockManager == null) {
            lockManager = new BluetoothConnection (this);
        }
        return lockManager;
    }

    public void setActiveConnection(BluetoothConnection lockManager) {
        this.lockManager = lockManager;
    }

    public void setPendingAction(boolean active) {
        this.pendingAction = active;
    }

    public LockGroup getDataStore() {
        // Created lazily and shared by every caller until replaced.
        if (dataStore == null) {
            dataStore = new LockGroup ();
        }
        return dataStore;
    }

    public String getConnectedDeviceName() {
        return deviceName;
    }

    public void setConnectedDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return macAddress;
    }

    public void setConnectedAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getSelectedUserId() {
        return selectedUserId;
    }

    public void setSelectedUserId(int selectedUserId) {
        this.selectedUserId = selectedUserId;
    }

    public HashMap<Integer, UserRecord> getUsers() {
        return users;
    }

    public void setUsers(HashMap<Integer, UserRecord> users) {
        this.users = users;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Global instance of the application
        instance = this;

        // Lock every activity to portrait orientation
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Applied as each activity in the process is created, so no screen can rotate.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
