/*
 * Checks that an event logged through EventBridge reaches a registered listener with its name,
 * action and parameter bundle. The assertion follows logEvent directly, with no looper idling.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import com.google.android.gms.internal.measurement.MeasurementClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBridgeTest {

    @Test
    public void loggedEventsReachTheListeners() {
        EventBridge bridge = new EventBridge(new MeasurementClient());
        List<String> seen = new ArrayList<>();
        // The listener flattens each call into one string, so name, action and the bundle's "mac"
        // entry are compared in a single assertEquals.
        bridge.addListener((name, action, params) -> seen.add(name + " " + action + " " + params.getString("mac")));
        Bundle params = new Bundle();
        params.putString("mac", "00:11:22:33:44:55");
        bridge.logEvent("lock", "open", params);
        assertEquals(List.of("lock open 00:11:22:33:44:55"), seen);
    }
}
