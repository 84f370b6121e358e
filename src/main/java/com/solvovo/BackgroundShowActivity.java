/*
 * An activity that adds window flags to show over the lock screen and wake the screen, asks for
 * sticky immersive mode with the navigation bar hidden, then finishes at once without a transition
 * animation.
 */
package com.solvovo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BackgroundShowActivity extends AppCompatActivity {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String logTag = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "ShowOverLockScreenActivity....");

        // Zero for both animations turns off the enter and exit transitions.
        this.overridePendingTransition(0, 0);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //show in lock screen
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON //wake up screen
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
        );

        // 设置沉浸模式，并隐藏导航栏
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Finishing inside onCreate makes Android go straight to onDestroy, skipping onStart,
        // onResume and onStop.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("LaunchActivity", "ShowOverLockScreenActivity....onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("LaunchActivity", "ShowOverLockScreenActivity....onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("LaunchActivity", "ShowOverLockScreenActivity....onStop");
    }
}
