/*
 * Maps a login and password tied to a lock's MAC address to rows of the SQLite table keys. It
 * offers static delete, lookup and insert operations plus an instance method that updates one
 * column. Each call opens the database at the given path, works inside a single transaction and
 * closes the database before returning. Caught exceptions are logged under the tag KeyBean and
 * leave the transaction unmarked, so its changes roll back.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LockKey {
    private static String[] columns = {"_id", "mac_address", "login", "password"};
    private static String tableName = "keys";
    String login = null;
    String macAddress = null;
    String password = null;
    /**
     * Stays -1 until set from a row; save does not write the new id back.
     */
    int id = -1;

    public static void delete(String databasePath, String macAddress) {
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            // Deletes every row whose mac_address matches under LIKE, so several key rows for the
            // same address are removed together.
            openDatabase.delete(tableName, "mac_address LIKE ?", new String[]{String.valueOf(macAddress)});
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("KeyBean", "delete(): exception raised on cursor " + e);
        } catch (Throwable th) {
            openDatabase.endTransaction();
            openDatabase.close();
            // A Throwable that is not an Exception ends the transaction and closes the database
            // before propagating. The normal path does the same after the try.
            throw th;
        }
        openDatabase.endTransaction();
        openDatabase.close();
    }

    public static LockKey findByMac(String databasePath, String macAddress) {
        LockKey lockKey = null;
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        String query = "select * from " + tableName + " WHERE mac_address LIKE ?";
        openDatabase.beginTransaction();
        try {
            Cursor rawQuery = openDatabase.rawQuery(query, new String[]{String.valueOf(macAddress)});
            // Takes the first matching row only. Returns null when nothing matches or when an
            // exception was caught.
            if (rawQuery.moveToFirst()) {
                lockKey = fromCursor(new LockKey(), rawQuery);
            }
            rawQuery.close();
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("KeyBean", "findByMac(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
        return lockKey;
    }

    public static int save(String databasePath, LockKey lockKey) {
        int id = -1;
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            if (openDatabase.insert(tableName, null, toContentValues(new ContentValues(), lockKey)) < 0) {
                // A negative insert result is turned into an exception, so the catch logs it, the
                // change rolls back and id stays -1.
                throw new Exception("KeyBean save(): exception raised on db");
            }
            // Returns the largest _id after the insert as the new row's id, read before the
            // transaction commits.
            Cursor rawQuery = openDatabase.rawQuery("SELECT max(_id) FROM " + tableName, null);
            if (rawQuery.moveToFirst()) {
                id = rawQuery.getInt(0);
            }
            rawQuery.close();
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("KeyBean", "save(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
        return id;
    }

    private static LockKey fromCursor(LockKey lockKey, Cursor cursor) {
        // Reads by position, so columns 0 to 3 must be _id, mac_address, login and password, in
        // the table's order.
        lockKey.setId(cursor.getInt(0));
        lockKey.setMacAddress(cursor.getString(1));
        lockKey.setLogin(cursor.getString(2));
        lockKey.setPassword(cursor.getString(3));
        return lockKey;
    }

    private static ContentValues toContentValues(ContentValues contentValues, LockKey lockKey) {
        contentValues.put("mac_address", lockKey.getMacAddress());
        // getKey supplies the login column.
        contentValues.put("login", lockKey.getKey());
        contentValues.put("password", lockKey.getPassword());
        return contentValues;
    }

    public String getKey() {
        return this.login;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getPassword() {
        return this.password;
    }

    public int getId() {
        return this.id;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets one column on the row whose _id equals getId(); this object's fields keep their old
     * values.
     */
    public void updateColumn(String databasePath, String column, String value) {
        SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        openDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(column, value);
            openDatabase.update(tableName, contentValues, "_id=" + getId(), null);
            openDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("KeyBean", "updateSingleValue(): exception raised on cursor " + e);
        } finally {
            openDatabase.endTransaction();
            openDatabase.close();
        }
    }
}
