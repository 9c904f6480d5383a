package app.bluetooth;

/**
 * Implemented by the activities that ask the user for the master code: DialogUtils calls back once
 * a code has been entered and saved in the application.
 */
public interface ConnectionListener {
    /**
     * Called after the code is stored, so it can be read from the application.
     */
    void onMasterCodeSaved();
}
