package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import org.junit.Test;

public class StartTest extends LockFlow {

    @Test
    public void startsToTheEmptyLockListWithBothTables() {
        MainActivity main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDataPresentLAY).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.locksRV).getVisibility());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabase(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('locks', 'keys')", null)) {
            assertEquals(2, tables.getCount());
        } finally {
            db.close();
        }
    }
}
