/*
 * Round-trips LockInfo and LockKey rows through static persistence methods that take a database
 * file path. Before each test, SecureDatabaseHelper opens and closes a database under a fixed
 * name, so the file exists when those methods open it by path. The tests save, look up by MAC
 * address, change a single column and delete.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.bluetooth.SecureDatabaseHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockStorageTest {

    private String path;

    @Before
    public void createDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Getting and closing a writable database makes the helper create the file. Its path is
        // then read from the same context.
        new SecureDatabaseHelper(context, "securEmme.db", 1).getWritableDatabase().close();
        path = context.getDatabasePath("securEmme.db").getAbsolutePath();
    }

    @Test
    public void lockSaveLoadUpdateDelete() {
        LockInfo lock = new LockInfo();
        lock.setMacAddress("00:11:22:33:44:55");
        lock.setLockName("Front door");
        lock.setBatteryLevel(80);
        // save returns the row id, which findByAddress must report back.
        int id = LockInfo.save(path, lock);

        LockInfo loaded = LockInfo.findByAddress(path, "00:11:22:33:44:55");
        assertEquals(id, loaded.getId());
        assertEquals("Front door", loaded.getName());
        assertEquals(80, loaded.getBatteryLevel());

        // updateSingleValue takes a column name and a string value, yet battery_level reads back
        // below as the int 30.
        loaded.updateSingleValue(path, "battery_level", "30");
        loaded.updateSingleValue(path, "bt_shutdown_code", "4321");
        // getAll returns an untyped list, hence the cast; the one saved lock is at index 0.
        loaded = (LockInfo) LockInfo.getAll(path).get(0);
        assertEquals(30, loaded.getBatteryLevel());
        assertEquals("4321", loaded.getShutdownCode());

        LockInfo.deleteByMacAddress(path, "00:11:22:33:44:55");
        assertNull(LockInfo.findByAddress(path, "00:11:22:33:44:55"));
        // After deletion the lookup gives null and the full list is empty.
        assertEquals(0, LockInfo.getAll(path).size());
    }

    @Test
    public void keySaveLoadUpdateDelete() {
        LockKey key = new LockKey();
        key.setMacAddress("00:11:22:33:44:55");
        key.setLogin("anna");
        key.setPassword("secret1");
        LockKey.save(path, key);

        LockKey loaded = LockKey.findByMac(path, "00:11:22:33:44:55");
        // The login set through setLogin reads back through getKey.
        assertEquals("anna", loaded.getKey());
        assertEquals("secret1", loaded.getPassword());

        loaded.updateColumn(path, "password", "secret2");
        assertEquals("secret2", LockKey.findByMac(path, "00:11:22:33:44:55").getPassword());

        // delete takes the MAC address, not the key object.
        LockKey.delete(path, "00:11:22:33:44:55");
        assertNull(LockKey.findByMac(path, "00:11:22:33:44:55"));
    }
}
