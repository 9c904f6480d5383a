// Stand-in for the analytics SDK (Google's measurement client), which can't be had here. It keeps
// only what app.analytics.EventBridge calls: it records each event and hands it to the listeners.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import events.EventListener;

public class MeasurementClient {
    private final List<Object[]> events = new ArrayList<>();
    private final List<EventListener> listeners = new ArrayList<>();

    public void logEvent(String name, String action, Bundle params) {
        events.add(new Object[]{name, action, params});
        for (EventListener listener : listeners) {
            listener.onEvent(name, action, params);
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }
}
