/*
 * Wraps a MeasurementClient and passes event logging and listener registration straight through to
 * it. The client set in the constructor is the only state the bridge keeps.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import events.EventListener;

public class EventBridge {
    private final MeasurementClient measurement;

    public EventBridge(MeasurementClient measurement) {
        this.measurement = measurement;
    }

    public void logEvent(String name, String action, Bundle params) {
        measurement.logEvent(name, action, params);
    }

    public void addListener(Listener listener) {
        measurement.addListener(listener);
    }

    public interface Listener extends EventListener {}
}
