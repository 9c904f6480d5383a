/*
 * Maps one lock record to a row of the SQLite table locks, with static operations that find, list,
 * insert and delete rows at a given database path. Each operation opens the database file, runs
 * inside one transaction, and ends the transaction and closes the database before returning, so no
 * connection outlives a call. fromCursor turns rows into objects and toContentValues turns objects
 * into column values. Exceptions caught inside a transaction are logged and leave it unmarked, so
 * its changes roll back.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class LockInfo {
    private static String[] columns = {"_id", "mac_address", "lock_name", "lock_alias", "opening_direction", "firmware_release", "battery_level", "bt_shutdown_code"};
    private static String tableName = "locks";
    int batteryLevel = 0;
    String btShutdownCode = null;
    String firmwareRelease = null;
    /**
     * Stays -1 until the object is loaded from a row; save returns the new id instead of setting
     * it here.
     */
    int id = -1;
    String lockAlias = null;
    String lockName = null;
    String macAddress = null;
    String openingDirection = null;

    public static void deleteByMacAddress(String databasePath, String macAddress) {
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            // Matches with LIKE, which in SQLite ignores ASCII case, so 'AA:BB' also removes rows
            // stored as 'aa:bb'.
            openDatabase.delete(tableName, "mac_address LIKE ?", new String[]{String.valueOf(macAddress)});
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("LockBean", "deleteByMacAddress(): exception raised on cursor " + e);
        } catch (Throwable th) {
            openDatabase.endTransaction();
            openDatabase.close();
            throw th;
        }
        openDatabase.endTransaction();
        openDatabase.close();
    }

    public static ArrayList getAll(String databasePath) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        // Sorted by lock_name in descending order, so 'Garage' comes before 'Front'.
        String query = "select * from " + tableName + " order by lock_name DESC";
        openDatabase.beginTransaction();
        try {
            Cursor rawQuery = openDatabase.rawQuery(query, null);
            while (rawQuery.moveToNext()) {
                arrayList.add(fromCursor(new LockInfo(), rawQuery));
            }
            rawQuery.close();
            openDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("LockBean", "getAll() " + e.toString());
        } catch (Throwable th) {
            openDatabase.endTransaction();
            openDatabase.close();
            throw th;
        }
        openDatabase.endTransaction();
        openDatabase.close();
        return arrayList;
    }

    public static LockInfo findByAddress(String databasePath, String macAddress) {
        LockInfo lockInfo = null;
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        String query = "select * from " + tableName + " WHERE mac_address LIKE ?";
        openDatabase.beginTransaction();
        try {
            Cursor rawQuery = openDatabase.rawQuery(query, new String[]{String.valueOf(macAddress)});
            // Only the first matching row is used. With no match, or when an exception is caught,
            // the method returns null.
            if (rawQuery.moveToFirst()) {
                lockInfo = fromCursor(new LockInfo(), rawQuery);
            }
            rawQuery.close();
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("LockBean", "findByAddress(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
        return lockInfo;
    }

    public static int save(String databasePath, LockInfo lockInfo) {
        int id = -1;
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            // insert returns -1 on failure. Throwing here sends control to the catch, which logs
            // the error and skips setTransactionSuccessful, so nothing is kept and -1 is returned.
            if (openDatabase.insert(tableName, null, toContentValues(new ContentValues(), lockInfo)) < 0) {
                throw new Exception("LockBean save(): exception raised on db");
            }
            // Reads the largest _id inside the same transaction and returns it as the new row's
            // id. With rows 1 to 4 present and the new row given 5, the result is 5.
            Cursor rawQuery = openDatabase.rawQuery("SELECT max(_id) FROM " + tableName, null);
            if (rawQuery.moveToFirst()) {
                id = rawQuery.getInt(0);
            }
            rawQuery.close();
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("LockBean", "save(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
        return id;
    }

    private static LockInfo fromCursor(LockInfo lockInfo, Cursor cursor) {
        // Reads columns by position, so it relies on select * returning them in the order _id,
        // mac_address, lock_name, lock_alias, opening_direction, firmware_release, battery_level,
        // bt_shutdown_code.
        lockInfo.setId(cursor.getInt(0));
        lockInfo.setMacAddress(cursor.getString(1));
        lockInfo.setLockName(cursor.getString(2));
        lockInfo.setLockAlias(cursor.getString(3));
        lockInfo.setOpeningDirection(cursor.getString(4));
        lockInfo.setFirmwareRelease(cursor.getString(5));
        lockInfo.setBatteryLevel(cursor.getInt(6));
        lockInfo.setShutdownCode(cursor.getString(7));
        return lockInfo;
    }

    private static ContentValues toContentValues(ContentValues contentValues, LockInfo lockInfo) {
        // Leaves out _id so the database assigns it on insert.
        contentValues.put("mac_address", lockInfo.getMacAddress());
        contentValues.put("lock_name", lockInfo.getName());
        contentValues.put("lock_alias", lockInfo.getLockAlias());
        contentValues.put("opening_direction", lockInfo.getDirection());
        contentValues.put("firmware_release", lockInfo.getFirmwareRelease());
        contentValues.put("battery_level", lockInfo.getBatteryLevel());
        contentValues.put("bt_shutdown_code", lockInfo.getShutdownCode());
        return contentValues;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public String getShutdownCode() {
        return this.btShutdownCode;
    }

    public String getFirmwareRelease() {
        return this.firmwareRelease;
    }

    public String getLockAlias() {
        return this.lockAlias;
    }

    public String getName() {
        return this.lockName;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getDirection() {
        return this.openingDirection;
    }

    public int getId() {
        return this.id;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setShutdownCode(String btShutdownCode) {
        this.btShutdownCode = btShutdownCode;
    }

    public void setFirmwareRelease(String firmwareRelease) {
        this.firmwareRelease = firmwareRelease;
    }

    public void setLockAlias(String lockAlias) {
        this.lockAlias = lockAlias;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setOpeningDirection(String openingDirection) {
        this.openingDirection = openingDirection;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes one column of the row whose _id equals getId(); an object still at id -1 targets
     * _id=-1. Only the database row changes, and the matching field on this object keeps its old
     * value.
     */
    public void updateSingleValue(String databasePath, String column, String value) {
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(column, value);
            openDatabase.update(tableName, contentValues, "_id=" + getId(), null);
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("LockBean", "updateSingleValue(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
    }
}
