package app.bluetooth;

import com.zennero.android.dmart.MyAppSubclass;

public abstract class RemoteClient {
    public static void checkLogin(MyAppSubclass app, String login, String password, String macAddress) {
    }
}
