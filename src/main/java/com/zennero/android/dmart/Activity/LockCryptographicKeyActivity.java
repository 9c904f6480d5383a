package com.zennero.android.dmart.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class LockCryptographicKeyActivity extends AppCompatActivity {
}
