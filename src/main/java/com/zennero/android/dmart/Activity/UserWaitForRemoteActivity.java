/*
 * Shows the selected user's lock name, lock MAC address and user name beside a 60-second
 * countdown, then closes itself. tickCountdown decrements secondsLeft, displays it and posts a
 * TIMER_MSG one second ahead; timerHandler either ticks again or finishes the screen once the
 * count is zero. The OK button and the home arrow close it early.
 */
package com.zennero.android.dmart.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import app.model.LockInfo;
import app.model.UserRecord;

public class UserWaitForRemoteActivity extends AppCompatActivity implements
        View.OnClickListener {

    Context context;
    Resources resources;
    SharedPreferences preferences;
    MyAppSubclass app = null;
 /**
  * Starts at 60, but the first tick in onCreate already shows 59.
  */
 int secondsLeft = 60;
    Handler timerHandler = null;
    String deviceAddress;
    LockInfo lockData;
    UserRecord user;

    Toolbar toolbar;
    TextView lockNameText;
    TextView macAddressText;
    TextView userText;
    TextView countText;
    Button okButton;
    /**
     * With the first tick at t=0 showing 59, the display reaches 0 at about t=59 s, and the next
     * message at about t=60 s finishes the screen instead of ticking.
     */
    private void initTimerHandler(){
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if( bundle.containsKey("TIMER_MSG")){
                    if( secondsLeft > 0){
                        tickCountdown();
                    }else{
                        finish();
                    }
                }

            }
        };
    }
    /**
     * Each call posts exactly one follow-up message, so the countdown runs as a single chain of
     * messages.
     */
    private void tickCountdown(){
        secondsLeft--;
        countText.setText(Integer.toString(secondsLeft));
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("TIMER_MSG",true);
        msg.setData(bundle);
        timerHandler.sendMessageDelayed(msg, 1000);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_wait_for_remote);
        context = getApplicationContext();
        resources = getResources();
        preferences = context.getSharedPreferences("securEmmePref", Context.MODE_PRIVATE);


        app = (MyAppSubclass) getApplicationContext();

        // Expects the selected id to map to a user and a lock row to exist for that user's
        // address; the views are filled from both.
        int userId = app.getSelectedUserId();
        user = app.getUsers().get(userId);
        deviceAddress = user.getLockAddress();
        lockData = LockInfo.findByAddress(app.getDatabase(),user.getLockAddress());
        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
		/*
		 * Init ActionBar with back button and custom toolbar title
		 */
        getSupportActionBar().setTitle(resources.getString(R.string.title_activity_user_detail));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

       lockNameText = (TextView) findViewById(R.id.lockNameTV);
        macAddressText = (TextView) findViewById(R.id.macAddressTV);
        userText = (TextView) findViewById(R.id.userTV);
        countText = (TextView) findViewById(R.id.countTV);
        okButton = (Button) findViewById(R.id.okBT);

        lockNameText.setText(lockData.getName());
        macAddressText.setText(lockData.getMacAddress());
        userText.setText(user.getUserName());

        okButton.setOnClickListener(this);
        initTimerHandler();
        // Must run after initTimerHandler, because tickCountdown posts to timerHandler.
        tickCountdown();



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okBT) {
            finish();

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed before the count ends stops ticking.
        timerHandler.removeCallbacksAndMessages(null);
    }
}
