package app.bluetooth;

import java.util.HashMap;

/**
 * Receives the outcome of a step that another part (a day page of the opening hours) has done.
 */
public interface ResultCallback {
    /**
     * A raw map. Day pages send a String key mapped to a Bundle.
     */
    void onResult(HashMap resultMap);
}
