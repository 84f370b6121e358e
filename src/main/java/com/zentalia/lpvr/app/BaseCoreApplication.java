/*
 * Sets up app-wide state when the process starts: it derives a project name from the package name,
 * points file logging at an external files folder named after it, logs the app version, and counts
 * started activities to tell foreground from background. That counter drives both the optional
 * AppStateListener and the isAppBackground flag, which showFromBackground reads to decide whether
 * to launch the SHOW_FROM_BACKGROUND action in a new task.
 */
package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentalia.log.LogConfig;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;

import java.util.Objects;

public class BaseCoreApplication extends Application {

    private static final String TAG = "BaseCoreApplication";
    /**
     * Set in onCreate, so it stays null until the Application has been created.
     */
    public static BaseCoreApplication mInstance;
    public String mPackageName = "com.zentalia.lpvr";
    public String mProject = "lpvr";

    /**
     * Starts false, so showFromBackground does nothing until the last started activity has stopped
     * at least once.
     */
    private boolean isAppBackground;
    /**
     * Number of activities started but not yet stopped; only the two lifecycle callbacks below
     * change it.
     */
    private int count;
    private AppStateListener mAppStateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPackageName = getPackageName();
        // split takes a regex, so the dot must be escaped; "com.zentalia.lpvr" gives "lpvr" as the
        // project name.
        String[] split = mPackageName.split("\\.");
        if(split != null && split.length != 0){
            mProject = split[split.length-1];
        }
        // getExternalFilesDir creates the folder (lpvrLog for the default project) and returns
        // null when external storage is unavailable, in which case requireNonNull throws and
        // onCreate fails.
        String logDir = Objects.requireNonNull(getExternalFilesDir(mProject+"Log")).getAbsolutePath();
        LogConfig logConfig = LogConfig.getInstance();
        logConfig.setLogEnabled(true);
        logConfig.setSaveToFile(true);
        logConfig.setLogPath(logDir);
        LogUtil.init(getApplicationContext(), logConfig);
        // If the package lookup throws, versionName stays empty and the error is logged instead.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "getVersionName error = " + e.getMessage());
        }
        LogUtil.info(TAG, mPackageName + " 打开， versionName = "+ versionName);


        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity == null) return;
                LogUtil.info(TAG, "current activety = " + activity.toString());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment, so only the 0-to-1 step signals foreground: A starts (1,
                // foreground), B starts (2), A stops (1), B stops (0, background).
                if (count++ == 0) {
                    isAppBackground = false;
                    LogUtil.info(TAG, "App Foreground");
                    if (mAppStateListener != null) {
                        mAppStateListener.onForeground();
                    }
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement mirrors onActivityStarted, so background is reported only when the
                // last started activity stops.
                if (--count == 0) {
                    isAppBackground = true;
                    LogUtil.info(TAG, "App Background");
                    if (mAppStateListener != null) {
                        mAppStateListener.onBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * 设置app前后台状态监听器
     */
    public void setAppStateListener(AppStateListener listener) {
        mAppStateListener = listener;
    }

    /**
     * 置于后台后，主动打开app
     */
    public void showFromBackground() {
        // 如果在前台，直接返回
        if (!isAppBackground) return;
        Log.i(TAG, "show LockScreen");
        final Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.lpvr.intent.action.SHOW_FROM_BACKGROUND");
        // Required because startActivity is called from the Application context rather than from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If no activity in this package handles the action, the failure is only logged.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to show UI. Could not find UI Activity");
        }
    }
}
