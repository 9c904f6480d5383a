// Part of the analytics SDK stand-in (see com.google.android.gms.internal.measurement.MeasurementClient).
package events;

import android.os.Bundle;

public interface EventListener {
    void onEvent(String name, String action, Bundle params);
}
