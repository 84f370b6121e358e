/*
 * Bridges a native voice-call manager to React Native. JavaScript calls the exported methods to
 * accept, stop and mute calls or to switch the speaker, and call-state changes flow back as device
 * events. The constructor registers a call-type listener on the comms manager. Its callbacks
 * record the latest state in phoneState and emit a display name and type code. For outbound,
 * inbound and active calls, the app is first raised to the front if the React host is paused,
 * which relies on the lifecycle callbacks keeping isBackground current. A local broadcast receiver
 * separately forwards self-mute changes as their own event.
 */
package com.solvovo;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.LogUtil;
import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.lpvr.avslib.LPAVSCommsManager;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.CallEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LPAVSCommsManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String TAG = "LPAVSCommsManagerRN";

    /**
     * Used for event emission and system-service lookups; every emit first checks for an active
     * Catalyst instance, and otherwise the event is dropped.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Null when the shared manager has no comms manager; the call-control methods then do nothing.
     */
    private final LPAVSCommsManager mCommsManager;

    /**
     * Last call-type code reported by the listener, starting at none; volatile so that a write
     * made on one thread is visible to reads on another.
     */
    private volatile int phoneState = 0;

    /**
     * True between onHostPause and onHostResume; it starts false, so no front-raising happens
     * before the first pause.
     */
    private boolean isBackground;


    /**
     * Codes sent as "type" in call-state events and exposed through getConstants, so native and
     * JavaScript share one numbering.
     */
    private static final int lp_avs_call_type_none = 0;
    private static final int lp_avs_call_type_outbounding = 1;
    private static final int lp_avs_call_type_inbounding = 2;
    private static final int lp_avs_call_type_active = 3;


    /**
     * A non-static inner class, so it can reach the module's React context to emit.
     */
    public class SelfMutedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentalia.LPAVSCommsManagerSipUserSelfMutedState".equals(action)) {
                // The extra defaults to false, so a broadcast without it is reported to JavaScript
                // as unmuted.
                boolean selfMuted = intent.getBooleanExtra("com.zentalia.lpvr.avslib.COMMS_MUTE_SELF_STATE", false);
                if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                    LogUtil.log("LPAVSCommsManagerRN", "BroadcastReceiver selfMuted" + selfMuted);
                    mReactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("LPAVSCommsManagerSipUserSelfMutedState", selfMuted);
                }
            }
        }
    }


    LPAVSCommsManagerRN(final ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        mCommsManager = LPAVSManager.getInstance(reactContext).getCommsManager();
        if (mCommsManager != null) {
            // The outbound, inbound and active callbacks raise the app before emitting so the call
            // screen can be seen. The none callback only emits, and passes a single space as the
            // display name.
            mCommsManager.setLPAVSCallTypeStateListener(new LPAVSCallTypeStateListener() {
                @Override
                public void onLPAVSCallTypeNone() {
                    phoneStateChange(lp_avs_call_type_none, " ");
                }

                @Override
                public void onLPAVSCallTypeOutbounding(CallEntity contact) {
                    setTopApp(reactContext);
                    phoneStateChange(lp_avs_call_type_outbounding, contact.getDisplayName());
                }

                @Override
                public void onLPAVSCallTypeInbounding(CallEntity contact) {
                    setTopApp(reactContext);
                    phoneStateChange(lp_avs_call_type_inbounding, contact.getDisplayName());
                }

                @Override
                public void onLPAVSCallTypeActive(CallEntity contact) {
                    setTopApp(reactContext);
                    phoneStateChange(lp_avs_call_type_active, contact.getDisplayName());
                }
            });

        }

        // Registered with LocalBroadcastManager, so only broadcasts sent within this process reach
        // the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPAVSCommsManagerSipUserSelfMutedState");
        SelfMutedBroadcastReceiver receiver = new SelfMutedBroadcastReceiver();
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(receiver, filter);
    }


    /**
     * Starts this app's own activity for the SHOW_FROM_BACKGROUND action. setPackage keeps the
     * intent inside the app, and FLAG_ACTIVITY_NEW_TASK is required because the start comes from
     * the application context. If no activity matches, it only logs.
     */
    private void showFromBackground() {
        Log.i(TAG, "show LockScreen");// 显示接电话页面
        Intent shownTop = new Intent();
        shownTop.setPackage(MainApplication.instance.getPackageName());
        shownTop.setAction("com.zentalia.intent.action.SHOW_FROM_BACKGROUND");
        shownTop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MainApplication.instance.getApplicationContext().startActivity(shownTop);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to show UI. Could not find UI Activity");
        }
    }

    /**
     * Returns at once unless the host is paused. Otherwise it starts the show activity, then scans
     * up to 100 running tasks for the first whose top activity belongs to this package, and moves
     * that task to the front with the home activity behind it.
     */
    private void setTopApp(Context context) {
        if (!isBackground) {
            // 只有在应用在后台运行的时候才强制将应用切换到前台
            return;
        }
        showFromBackground();
        showFromBackground();
        ActivityManager activtyManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activtyManager
                .getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
            if (runningTaskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                activtyManager.moveTaskToFront(runningTaskInfo.id,
                        ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }

    /**
     * Stores the code before emitting, so a getCallState call made in response to the event
     * already sees it. For example, an inbound call sends displayName with the contact's name and
     * type 2.
     */
    private void phoneStateChange(int phoneState, String from) {
        this.phoneState = phoneState;
        WritableMap params = Arguments.createMap();
        params.putString("displayName", from);
        params.putInt("type", phoneState);
        sendEvent(params);
    }


    private void sendEvent(WritableMap params) {
        // When no Catalyst instance is active the event is lost, but phoneState has still been
        // updated, so getCallState stays accurate.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            LogUtil.log("LPAVSCommsManagerRN", "send BLE state ==== " + params.getInt("type"));
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSCommsManagerSipUserCallTypeState", params);
        }
    }


    @Override
    public String getName() {
        // JavaScript looks the module up under this name, so it must match the JS side.
        return "LPAVSCommsManagerRN";
    }


    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        final WritableMap LP_AVS_CALL_TYPE_STATE = Arguments.createMap();
        LP_AVS_CALL_TYPE_STATE.putInt("lp_avs_call_type_none", lp_avs_call_type_none);
        LP_AVS_CALL_TYPE_STATE.putInt("lp_avs_call_type_outbounding", lp_avs_call_type_outbounding);
        LP_AVS_CALL_TYPE_STATE.putInt("lp_avs_call_type_inbounding", lp_avs_call_type_inbounding);
        LP_AVS_CALL_TYPE_STATE.putInt("lp_avs_call_type_active", lp_avs_call_type_active);
        constants.put("lp_avs_call_type_state", LP_AVS_CALL_TYPE_STATE);
        return constants;
    }

    /**
     * This and the following control methods forward to the comms manager, and do nothing without
     * any error to JavaScript when it is null.
     */
    @ReactMethod
    public void acceptCall() {
        if (mCommsManager != null) {
            mCommsManager.acceptCall();
        }
    }

    @ReactMethod
    public void stopCall() {
        if (mCommsManager != null) {
            mCommsManager.stopCall();
        }
    }

    @ReactMethod
    public void muteOther() {
        if (mCommsManager != null) {
            mCommsManager.muteOther();
        }
    }

    @ReactMethod
    public void unmuteOther() {
        if (mCommsManager != null) {
            mCommsManager.unmuteOther();
        }
    }

    @ReactMethod
    public void muteSelf() {
        if (mCommsManager != null) {
            mCommsManager.muteSelf();
        }
    }

    @ReactMethod
    public void unmuteSelf() {
        if (mCommsManager != null) {
            mCommsManager.unmuteSelf();
        }
    }

    /**
     * Answers from the cached code instead of asking the manager, so it reflects the most recent
     * listener callback.
     */
    @ReactMethod
    public void getCallState(Callback callback) {
        callback.invoke(phoneState);
    }

    /**
     * Reads the mute state straight from the comms manager at call time.
     */
    @ReactMethod
    public void getSelfMuted(Callback callback) {
        callback.invoke(mCommsManager.getSelfMuted());
    }

    /**
     * Changes the system speakerphone flag through AudioManager, independent of the comms manager;
     * getSpeakerOutput reads the same flag back.
     */
    @ReactMethod
    public void switchSpeakerOutput(Boolean open) {
        AudioManager audioManager = (AudioManager) mReactContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(open);
    }

    @ReactMethod
    public void getSpeakerOutput(Callback callback) {
        AudioManager audioManager = (AudioManager) mReactContext.getSystemService(Context.AUDIO_SERVICE);
        boolean isOpen = audioManager.isSpeakerphoneOn();
        callback.invoke(isOpen);
    }


    @Override
    public void onHostResume() {
        // Clearing the flag stops setTopApp from raising the app while the UI is already in front.
        LogUtil.log(TAG, "onHostResume");
        isBackground = false;
    }

    @Override
    public void onHostPause() {
        LogUtil.log(TAG, "onHostPause");
        // From here on, an incoming or outgoing call triggers setTopApp's front-raising.
        isBackground = true;
    }

    @Override
    public void onHostDestroy() {

    }
}
