package com.zennero.android.dmart.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.LockInfo;
import com.zennero.android.dmart.Activity.MainActivity;
import com.zennero.android.dmart.LockFlow;
import com.zennero.android.dmart.R;

import lockstub.LockStandIn;

import org.junit.Test;

public class MainScreenJobsTest extends LockFlow {

    private View row(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.locksRV);
        return list.getChildAt(0);
    }

    @Test
    public void openAsksInfoThenUnlocksWithTheLocksTime() {
        saveLock("anna", "secret1");
        lock.addUser("anna", "secret1", LockStandIn.SMARTPHONE);
        MainActivity main = startApp();
        lock.nearby();
        TextView connectedTo = main.findViewById(R.id.connectedToTV);
        waitUntil("connected", () -> connectedTo.getText().toString().equals(string(R.string.main_connectedTo) + ": " + NAME));

        row(main).findViewById(R.id.openBT).performClick();
        waitUntil("opened", () -> lock.log.size() == 1);
        assertEquals("anna", lock.log.get(0).user);
        assertEquals(1, lock.log.get(0).type);
        assertEquals(1, lock.log.get(0).result);
        assertEquals(1, lock.doorState);
        waitUntil("battery saved", () -> LockInfo.findByAddress(app.getDatabase(), MAC).getBatteryLevel() == 80);
        assertEquals("140", LockInfo.findByAddress(app.getDatabase(), MAC).getFirmwareRelease());
        assertEquals(View.VISIBLE, row(main).findViewById(R.id.batteryIV).getVisibility());
    }
}
