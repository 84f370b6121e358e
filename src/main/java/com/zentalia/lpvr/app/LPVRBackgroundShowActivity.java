/*
 * Launches with no transition, sets window flags that turn the screen on and show over the lock
 * screen, then finishes in onCreate so no UI stays up; the other lifecycle methods only log.
 */
package com.zentalia.lpvr.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class LPVRBackgroundShowActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "ShowOverLockScreenActivity....");
        overridePendingTransition(0, 0);
        //打开该Activity，使在锁屏界面依然显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Finishing inside onCreate sends the activity straight to onDestroy, so onStart, onResume
        // and onStop below are not reached on this path.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "ShowOverLockScreenActivity....onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "ShowOverLockScreenActivity....onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "ShowOverLockScreenActivity....onStop");
    }
}
