/*
 * Starts the app under Robolectric from its launcher intent, follows the splash to the screen it
 * opens after three seconds, then prints that screen's visible texts and writes a picture of it to
 * target/screen.png. Bluetooth is enabled and its scan and connect permissions are granted before
 * the first activity is built. LockStandIn is opened in a try-with-resources, so it stays open for
 * the whole run and is closed at the end.
 */
package com.zennero.android.dmart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lockstub.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The start: runs the app under Robolectric from the manifest's launcher activity, with Bluetooth
 * on and the stand-in lock nearby, prints the screen it reaches with its visible texts and saves a
 * picture of it as target/screen.png. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // the user allows the Bluetooth permissions the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        try (LockStandIn lock = new LockStandIn(app, "00:80:E1:26:12:34", "Front door", "123456")) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class to build is read from the manifest's launcher entry rather than fixed, so
            // the run follows whichever activity the package declares as its entry point.
            Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            // The splash screen waits in looper time, so idling the main looper for 3 s lets its
            // delayed start of the next screen run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The next screen is built from the intent the splash started, so its extras reach it
            // as they would on a device.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // The lock is announced only after the main screen is set up, so the device appears
            // while that screen is running.
            lock.nearby();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("On screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            print(root);
            // The qualifiers give 360x640 dp at xhdpi (2 px per dp), so the bitmap is 720x1280 px
            // when the decor view fills the screen.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the view tree depth first and prints each TextView that has text, indented; buttons
     * and fields count as well. A view that is not VISIBLE is skipped together with all of its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
