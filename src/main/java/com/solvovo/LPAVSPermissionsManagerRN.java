/*
 * Connects the SDK's permission requests and the GPS settings flow to JS. When the SDK asks for a
 * permission, the callback is parked by permission name and an LPAVSRequestPermissionsAndroid
 * event is emitted; JS answers later through notifySDK, which grants or denies and removes the
 * parked callback. openGPS opens the system location settings, and the activity-result listener
 * resolves the stored promise with whether GPS is on afterwards.
 */
package com.solvovo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPermissionsManagerRN extends ReactContextBaseJavaModule {
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_FAILED_TO_SHOW_GPS_SETTING = "E_FAILED_TO_SHOW_GPS_SETTING";
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Holds at most one pending openGPS promise; a second call replaces the reference held here.
     */
    private Promise mPickerPromise;
    private ReactApplicationContext reactContext;
    /**
     * Keyed by permission name, so a second request for the same permission before JS answers
     * replaces the earlier callback.
     */
    private Map<String, RequestPermissionResultCallback> permissionsCallback = new HashMap<>();


    public LPAVSPermissionsManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
                //Ignoring requests from other modules
                if (requestCode != REQUEST_CODE_OPEN_GPS) {
                    return;
                }
                // Null when no openGPS is pending, so a stray result is ignored. resultCode is not
                // consulted; the outcome comes from re-reading the GPS state.
                if (mPickerPromise != null) {
                    LPAVSBTManager btManager = LPAVSManager.getInstance(reactContext).getBtManager();
                    if (btManager != null && btManager.checkGPSIsOpen()){
                        mPickerPromise.resolve(true);
                    }else {
                        mPickerPromise.resolve(false);
                    }
                    // Cleared so a later result with the same request code cannot touch an already
                    // settled promise.
                    mPickerPromise = null;
                }
            }
        });

        LPAVSManager.getInstance(reactContext).getLPAVSPermissionsManager().setRequestPermissionsListener((permission, callback) -> {
            Log.i("123", permission);
            // With no running JS runtime nothing could answer, so the request is denied at once
            // instead of leaving the SDK waiting.
            if (!reactContext.hasActiveCatalystInstance()) {
                callback.onDeny();
                return;
            }

            permissionsCallback.put(permission, callback);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSRequestPermissionsAndroid", permission);

        });

    }


    @ReactMethod
    public void notifySDK(String permission, boolean isOk) {
        // Unknown or already answered permissions are ignored; removing the entry makes each
        // parked callback fire at most once.
        if (permissionsCallback.containsKey(permission)) {
            RequestPermissionResultCallback requestPermissionResultCallback = permissionsCallback.remove(permission);
            LogUtil.info("PermissionsManagerRN", permission);
            if (requestPermissionResultCallback != null) {
                if (isOk) {
                    requestPermissionResultCallback.onGranted();
                } else {
                    requestPermissionResultCallback.onDeny();
                }
            }
        }

    }


    @Override
    public String getName() {
        return "LPAVSPermissionsManagerRN";
    }

    @ReactMethod
    public void checkGPSIsOpen(Promise promise) {
        promise.resolve(LPAVSManager.getInstance(reactContext).getBtManager().checkGPSIsOpen());
    }

    @ReactMethod
    public void openGPS(Promise promise) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        mPickerPromise = promise;

        try {
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            currentActivity.startActivityForResult(intent, REQUEST_CODE_OPEN_GPS, null);
        } catch (Exception e) {
            // If the settings screen cannot be started, the promise is rejected and cleared so the
            // result listener will not resolve it later.
            mPickerPromise.reject(E_FAILED_TO_SHOW_GPS_SETTING, e);
            mPickerPromise = null;
        }
    }


    @ReactMethod
    public void openAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + reactContext.getPackageName());
        intent.setData(uri);
        reactContext.startActivity(intent);
    }
}
