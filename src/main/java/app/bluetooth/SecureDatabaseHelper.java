package app.bluetooth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database: the saved locks and the key (login and password) stored for each.
 * LockInfo and LockKey read the columns by position, so their order is fixed.
 */
public class SecureDatabaseHelper extends SQLiteOpenHelper {

    public SecureDatabaseHelper(Context context, String name, int version) {
        // A null cursor factory gives the default cursors.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run this on an existing database without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS locks (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac_address TEXT, lock_name TEXT, "
                + "lock_alias TEXT, opening_direction TEXT, firmware_release TEXT, battery_level INTEGER, bt_shutdown_code TEXT)");
        // Keys refer to their lock by mac_address, not by _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac_address TEXT, login TEXT, password TEXT)");
    }

    /**
     * A new app version keeps the saved locks and keys: only missing tables are created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
