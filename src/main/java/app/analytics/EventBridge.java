package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.q3_2;

import events.EventListener;

/**
 * Thin wrapper that forwards event logging and listener registration to the wrapped measurement
 * instance without adding any behaviour of its own.
 */
public class EventBridge {
    private final q3_2 measurement;

    public EventBridge(q3_2 measurement) {
        this.measurement = measurement;
    }

    public void logEvent(String name, String action, Bundle params) {
        measurement.s(name, action, params);
    }

    public void addListener(Listener listener) {
        measurement.r(listener);
    }

    public interface Listener extends EventListener {}
}
