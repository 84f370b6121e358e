/*
 * Hosts the React Native root component solvovo, shows the splash screen and lets the window show
 * over the lock screen. It rebroadcasts configuration changes, forces the touch-dispatch result to
 * false for four basic actions, and releases the logging utility on destroy.
 */
package com.solvovo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.zentalia.log.LogUtil;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  private final String tag = this.getClass().getSimpleName();
  private static MainActivity instance;


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // This is a global broadcast, not a local one, with action onConfigurationChanged. It carries
    // the new Configuration as the extra newConfig to any receiver registered for that action.
    Intent intent = new Intent("onConfigurationChanged");  //發送廣播
    intent.putExtra("newConfig", newConfig);
    sendBroadcast(intent);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // getAction() keeps the pointer-index bits. ACTION_POINTER_DOWN/UP, ACTION_CANCEL and others
    // match no case and return what super returns.
    int action = ev.getAction();//触摸事件(按下，抬起，移动)
    switch (action) {
      case MotionEvent.ACTION_DOWN://按下
      case MotionEvent.ACTION_UP://抬起
      case MotionEvent.ACTION_MOVE://移动
      // The event is still dispatched to the views. Only the boolean returned to the caller is
      // forced to false for these four actions.
      case MotionEvent.ACTION_SCROLL://滚动
        //返回 false即可
        super.dispatchTouchEvent(ev);
        return false;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected String getMainComponentName() {
    return "solvovo";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // These flags let the window appear over the keyguard, turn the screen on and dismiss the
    // keyguard when this activity starts.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    SplashScreen.show(this, true);
    super.onCreate(savedInstanceState);
    instance = this;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.e(tag, "onStart");

  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.e(tag, "onResume");
  }

  @Override
  protected void onDestroy() {
    // Logging resources are released before the superclass teardown.
    LogUtil.release();
    super.onDestroy();
  }

}
