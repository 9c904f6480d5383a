/*
 * Robolectric tests of how the app starts. A first launch lands on MainActivity with the
 * empty-list layout showing and a database that holds both the locks and keys tables. A
 * "securEmme.db" created at version 2 instead makes SplashActivity show its database error dialog
 * and start no other screen; confirming that dialog finishes the splash.
 */
package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.SecureDatabaseHelper;

import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.Activity.SplashActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends LockFlow {

    @Test
    public void startsToTheEmptyLockListWithBothTables() {
        MainActivity main = startApp();
        // With no saved locks, the no-data layout is shown and the RecyclerView is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDataPresentLAY).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.locksRV).getVisibility());

        // Opened read-only, so the check cannot change the file that the app created.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabase(), null, SQLiteDatabase.OPEN_READONLY);
        // The count is 2 only if both names exist; 1 means one of the tables is missing.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('locks', 'keys')", null)) {
            assertEquals(2, tables.getCount());
        } finally {
            // Closed in finally so the handle is released even when the assertion fails.
            db.close();
        }
    }

    @Test
    public void aDatabaseThatCannotBeOpenedShowsTheErrorAndTheSplashStays() {
        new SecureDatabaseHelper(app, "securEmme.db", 2).getWritableDatabase().close(); // left by a newer app version
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock three seconds on, so the splash's posted and delayed work
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(string(R.string.splashDBErrorMessage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Null means the splash started no activity after the error.
        assertNull("no main screen over the error", shadowOf(splash).getNextStartedActivity());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }
}
