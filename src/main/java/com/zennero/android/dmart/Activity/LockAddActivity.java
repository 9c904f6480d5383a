package com.zennero.android.dmart.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class LockAddActivity extends AppCompatActivity {
    public void pairDevice(String macAddress) {
    }
}
