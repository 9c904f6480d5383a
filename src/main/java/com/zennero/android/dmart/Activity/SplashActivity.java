/*
 * Shows a splash image and makes sure the database can be created or opened, then opens
 * MainActivity after 3000 ms through a delayed handler message, or at once when the layout is
 * tapped. The navigated flag stops the timed message from launching it a second time after a tap.
 * A database failure removes the timed message and shows a dialog that can't be cancelled, whose
 * button closes the app screen. onStop clears any message still queued.
 */
package com.zennero.android.dmart.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.bluetooth.BitmapLoadTask;
import app.bluetooth.SecureDatabaseHelper;

public class SplashActivity extends Activity {

	private SecureDatabaseHelper database = null;

	Context appContext = null;
	Resources resources = null;
	SharedPreferences prefs = null;

	LinearLayout splashLayout = null;
	ImageView backgroundView = null;

	MyAppSubclass app = null;

	boolean initialized = false;

	/**
	 * Splash duration in milliseconds before the automatic move to MainActivity.
	 */
	private final int delayMillis = 3000;

	Handler mainHandler = null;
	/**
	 * Set by a tap so the later timed message does nothing.
	 */
	boolean navigated = false;


	private void showDbErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogWhiteBG));
		builder.setTitle(resources.getString(R.string.splashDBErrorMessage));
		builder.setMessage(resources.getString(R.string.splashDBErrorMessage));
		// The dialog can't be dismissed by back or outside taps; only its button, which finishes,
		// closes it.
		builder.setCancelable(false);
		builder.setPositiveButton(resources.getString(R.string.splashDBErrorClose), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		try {
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			Log.e(getPackageName(), "Exception raised on builder.create();");
		}
	}

	private void createMainHandler()
	{
		mainHandler = new Handler () {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				android.os.Bundle bundle = message.getData();
				if (bundle.containsKey("GO_TO_MAIN")) {
					if (!navigated)
						goToMain();
				}
			}
		};

	}

	private void goToMain()
	{
		Intent i = new Intent();
		i.setClass( appContext, MainActivity.class );
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes activities above
		// it.
		i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( i );
		finish();
	}

	private void scheduleGoToMain()
	{
		android.os.Message msg = android.os.Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean("GO_TO_MAIN", true);
		msg.setData(bundle);
		mainHandler.sendMessageDelayed(msg, delayMillis);
	}

	protected void openDatabase() {
		try {
			// The installed versionCode is passed to the helper as the database version.
			int currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			database = new SecureDatabaseHelper(this.getApplicationContext(), "securEmme.db", currVersion);

			// Opening and closing at once forces creation or upgrade now, so a failure reaches
			// the dialog here.
			SQLiteDatabase inst = database.getReadableDatabase();
			inst.close();

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getPackageName(), "NameNotFoundException raised opening db: " + e);
		} catch(RuntimeException | Error e) {
			Log.e(getPackageName(), "Error raised opening db: " + e);
			// The splash stays on the error until the user closes it.
			mainHandler.removeCallbacksAndMessages(null);
			showDbErrorDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		appContext = getApplicationContext();
		resources = getResources();
		prefs = appContext.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);
		app = (MyAppSubclass) getApplicationContext();

		backgroundView = (ImageView)findViewById(R.id.splashBgIV);
		Display display = getWindowManager().getDefaultDisplay();
		BitmapLoadTask task = new BitmapLoadTask(appContext, display, backgroundView);
		// Loads splash_logo into backgroundView, sized using the default display.
		task.execute(R.mipmap.splash_logo);

		createMainHandler();
		// Scheduled before openDatabase, which removes it again if the error dialog appears.
		scheduleGoToMain();

		openDatabase();

		initialized = true;

		splashLayout = (LinearLayout)findViewById(R.id.splashMainLayout);
		splashLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// Set before goToMain so that the still-queued timed message is ignored.
				navigated = true;
				goToMain();
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mainHandler != null)
			mainHandler.removeCallbacksAndMessages(null);
	}

}
