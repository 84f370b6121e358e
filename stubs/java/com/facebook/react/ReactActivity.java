/**
 * Stand-in for React Native's ReactActivity: builds the app's instance from the ReactNativeHost and
 * hands the activity's lifecycle and results on to the modules' listeners.
 */
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Unlike React Native's ReactActivity, which loads the JS bundle and renders the main component,
 * this stub only builds the context and forwards lifecycle calls and results.
 */
public abstract class ReactActivity extends AppCompatActivity {
    private ReactApplicationContext reactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = ((ReactApplication) getApplication()).getReactNativeHost().createReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext.onHostDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext.onActivityResult(this, requestCode, resultCode, data);
    }
}
