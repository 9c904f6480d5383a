/*
 * Checks the rule by which the app keeps the master code: it counts only while it is fresh and
 * bound to the lock whose address is currently selected. Otherwise hasMasterCode() is false and
 * getMasterCode() returns null.
 */
package com.zennero.android.dmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAppSubclassTest {

    private final MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();

    @Test
    public void masterCodeIsValidOnlyWhileFreshAndBoundToTheSelectedLock() {
        // none
        assertFalse(app.hasMasterCode());

        // a fresh code bound to the selected lock
        app.setConnectedAddress("00:11:22:33:44:55");
        app.setMasterCode("123456");
        app.setLastAccessTime(System.currentTimeMillis());
        // The bound address equals the connected address set above, which is the first of the two
        // conditions for a valid code.
        app.setBoundMacAddress("00:11:22:33:44:55");
        assertTrue(app.hasMasterCode());
        assertEquals("123456", app.getMasterCode());

        // bound to another lock
        app.setConnectedAddress("66:77:88:99:AA:BB");
        // Only the selected address changes here; the code and its bound address are left as they
        // were, so the mismatch alone makes the code invalid.
        assertFalse(app.hasMasterCode());
        assertNull(app.getMasterCode());

        // idle for more than 5 minutes
        app.setConnectedAddress("00:11:22:33:44:55");
        // The code and the selected lock are set again, so that age is the only condition left
        // failing.
        app.setMasterCode("123456");
        // 5 * 60 * 1000 + 1000 = 301000 ms ago, which puts the last access one second past the
        // five-minute window.
        app.setLastAccessTime(System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        assertFalse(app.hasMasterCode());
        assertNull(app.getMasterCode());
    }
}
