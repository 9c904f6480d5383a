package com.zennero.android.dmart.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class LockSetTimeActivity extends AppCompatActivity {
}
