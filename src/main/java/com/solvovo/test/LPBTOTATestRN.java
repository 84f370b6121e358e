/*
 * React Native module that drives Bluetooth OTA tests for an MQTT-controlled tester thread.
 * JavaScript calls enableTestOTA, which creates and starts an OtaAutoTester. That tester reaches
 * this module through getInstance and calls check, start, getResult or testReconnect. Each result
 * goes back through a ResultCallback and is also emitted as a device event, under names published
 * by getConstants. start and getResult share resultCallback, so the upgrade outcome reaches a
 * caller only if getResult was registered before the upgrade finished. reconnectTime makes sure
 * that only one reconnect poll runs at a time.
 */
package com.solvovo.test;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.util.HashMap;
import java.util.Map;

public class LPBTOTATestRN extends ReactContextBaseJavaModule {
    private static final String TAG = "LPBTOTATestRN";
    /**
     * Used as a bit mask rather than a count: the counter becomes 0 when it reaches 32, so a poll
     * gets 31 state checks before it reports a timeout.
     */
    private static final int RE_CONNECT_TIMEOUT = 31;
    /**
     * Set by each constructor call, so getInstance returns the most recently created module, or
     * null before React has created one.
     */
    private static LPBTOTATestRN mInstance;
    private final ReactApplicationContext mReactContext;
    private final LPAVSBTManager mBtManager;
    private OtaAutoTester otaAutoTestThread;
    /**
     * The pending getResult waiter; start's success and failure handlers answer it and then clear
     * it.
     */
    private ResultCallback resultCallback;
    /**
     * 0 means no reconnect poll is running; otherwise it holds the number of polls scheduled so
     * far.
     */
    private int reconnectTime = 0;
    /**
     * Bound to the main looper, so reconnect polls and their callbacks run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static final String TEST_NOTIFY_OTA_CHECK_START = "test_notify_ota_check_start";
    private static final String TEST_NOTIFY_OTA_CHECK_RESULT = "test_notify_ota_check_result";
    private static final String TEST_NOTIFY_OTA_UPGRADING_START = "test_notify_ota_upgrading_start";
    private static final String TEST_NOTIFY_OTA_UPGRADING_PROGRESS = "test_notify_ota_upgrading_progress";
    private static final String TEST_NOTIFY_OTA_UPGRADING_END = "test_notify_ota_upgrading_end";

    public static LPBTOTATestRN getInstance() {
        return mInstance;
    }

    LPBTOTATestRN(ReactApplicationContext context) {
        super(context);
        mInstance = this;
        mReactContext = context;
        mBtManager = LPAVSManager.getInstance(context).getBtManager();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("TEST_NOTIFY_OTA_CHECK_START", TEST_NOTIFY_OTA_CHECK_START);
        constants.put("TEST_NOTIFY_OTA_CHECK_RESULT", TEST_NOTIFY_OTA_CHECK_RESULT);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_START", TEST_NOTIFY_OTA_UPGRADING_START);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_PROGRESS", TEST_NOTIFY_OTA_UPGRADING_PROGRESS);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_END", TEST_NOTIFY_OTA_UPGRADING_END);
        return constants;
    }

    private void sendEvent(String eventName, Object params) {
        // Events are dropped without notice when the React context has no active catalyst
        // instance.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            Log.i("sendEvent", "eventName: " + eventName + "  -->  " + params);
            mReactContext.
                    getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                    emit(eventName, params);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void enableTestOTA(boolean enable, Callback callBack) {
        // The tester is created and started only once; if its thread later dies, it is not
        // replaced, and every call falls through to answer false.
        if (otaAutoTestThread == null) {
            otaAutoTestThread = new OtaAutoTester(mReactContext);
            otaAutoTestThread.start();
        }

        if (otaAutoTestThread.isAlive()) {
            if (enable) {
                // When the tester is not yet connected, it asks it to connect and answers false,
                // so JavaScript has to call again once the connection is up.
                if (otaAutoTestThread.isConnected()) {
                    otaAutoTestThread.enableTest();
                    callBack.invoke(true);
                    return;
                } else {
                    otaAutoTestThread.connect();
                    callBack.invoke(false);
                    return;
                }
            } else {
                // Disabling also answers false through the shared fall-through below.
                otaAutoTestThread.disableTest();
            }
        }

        callBack.invoke(false);
    }


    public void check(ResultCallback callBack) {
        // START is sent before the manager lookup, so a RESULT event from one of the branches
        // below follows it even when no manager exists.
        sendEvent(TEST_NOTIFY_OTA_CHECK_START, 0);
        LPAVSOTAManager otaManager = mBtManager.getLpavsotaManager();
        if (otaManager != null) {
            otaManager.check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity entity) {
                    WritableMap writableMap = new WritableNativeMap();
                    // A null entity means the version is current: state 1 is sent on both the
                    // event and the callback.
                    if (entity == null) {
                        String retStr = "[TEST OTA check]  Version up to date, no upgrade required";
                        LogUtil.info(TAG, retStr);
                        writableMap.putInt("state", 1);
                        if (callBack != null) {
                            Log.i(TAG, "push --->  check:  1");
                            callBack.result(1, retStr);
                        }
                    } else {
                        String retStr = "[TEST OTA check]  onSuccess:  " + entity.toString();
                        LogUtil.info(TAG, retStr);
                        WritableMap information = new WritableNativeMap();
                        information.putString("type", entity.getType());
                        information.putString("mainVersion", entity.getMainVersion());
                        information.putString("subVersion", entity.getSubVersion());
                        information.putString("newMainVersion", entity.getNewMainVersion());
                        information.putString("newSubVersion", entity.getNewSubVersion());
                        information.putString("releaseDate", entity.getReleaseDate());
                        information.putBoolean("reboot", entity.isReboot());
                        WritableMap releaseNote = new WritableNativeMap();
                        OtaEntity.ReleaseNoteBean bean = entity.getReleaseNote();
                        // When there is no release note, an empty map is still attached, so the
                        // key is always present on state 0 events.
                        if (bean != null) {
                            releaseNote.putString("zh-Hans", bean.getZhHans());
                            releaseNote.putString("en", bean.getEn());
                        }
                        information.putMap("releaseNote", releaseNote);

                        writableMap.putInt("state", 0);
                        writableMap.putMap("information", information);
                        if (callBack != null) {
                            Log.i(TAG, "push --->  check:  0");
                            callBack.result(0, "[TEST OTA check]  onSuccess need upgrading");
                        }
                    }

                    sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, writableMap);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "[TEST OTA check] onError: " + e.getMessage());

                    WritableMap writableMap = new WritableNativeMap();
                    // state 2 with error 1 marks a failed check; error 0 in the else branch marks
                    // a missing OTA manager.
                    writableMap.putInt("state", 2);
                    writableMap.putInt("error", 1);
                    sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, writableMap);

                    if (callBack != null) {
                        Log.i(TAG, "push --->  check:  2  err");
                        callBack.result(2, "[TEST OTA check] onError: " + e.getMessage());
                    }
                }
            });
        } else {
            String retStr = "[TEST OTA check] onError: mLpavsotaManager == null";
            LogUtil.info(TAG, "[TEST OTA check]  mLpavsotaManager == null");
            WritableMap writableMap = new WritableNativeMap();
            writableMap.putInt("state", 2);
            writableMap.putInt("error", 0);
            sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, writableMap);

            if (callBack != null) {
                Log.i(TAG, "push --->  check:  2");
                callBack.result(2, retStr);
            }
        }
    }


    public void start(ResultCallback callBack) {
        LPAVSOTAManager otaManager = mBtManager.getLpavsotaManager();
        if (otaManager != null) {
            // The current listener is saved so that it can be put back once the upgrade ends,
            // whether it succeeds or fails.
            LPAVSOTAManagerCallback tempCallback = otaManager.getLPAVSOTAManagerCallback();
            otaManager.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
                @Override
                public void lpavsOTAUpgrading(int type, float percent) {
                    float tempPercent;
                    // type 0 阶段占比：20%；其他阶段占比：80%
                    switch (type) {
                        case LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING:
                            // Download maps onto 0–0.2 and the other phases onto 0.2–1.0. For
                            // example, download at 0.5 gives 0.1, and a later phase at 0.5 gives
                            // 0.2 + 0.4 = 0.6.
                            tempPercent = 0.2f * percent;
                            break;
                        default:
                            tempPercent = 0.2f + 0.8f * percent;
                            break;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_PROGRESS, tempPercent);
                }

                @Override
                public void lpavsOTAUpgradeSuccess() {
                    // The listener is restored before reporting, so later upgrades use the
                    // original callback again.
                    otaManager.setLPAVSOTAManagerCallback(tempCallback);
                    // The outcome is delivered only if getResult registered a waiter beforehand;
                    // clearing the field means each waiter is answered at most once.
                    if (resultCallback != null) {
                        resultCallback.result(0, "OTA upgrade success");
                        resultCallback = null;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 0);
                }

                @Override
                public void lpavsOTAUpgradeFailedError(int error) {
                    otaManager.setLPAVSOTAManagerCallback(tempCallback);
                    if (resultCallback != null) {
                        resultCallback.result(1, "OTA upgrade failed: " + error);
                        resultCallback = null;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 1);
                }

                @Override
                public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotify) {

                }
            });

            otaManager.start();
            // Answered with 0 as soon as the upgrade is launched, so this reports the start, not
            // the outcome; the outcome arrives through getResult and the END event.
            callBack.result(0, "[TEST OTA start] start upgrading");
            sendEvent(TEST_NOTIFY_OTA_UPGRADING_START, 0);

        } else {
            // With no manager, END is sent with 1 and no START event is sent.
            callBack.result(1, "[TEST OTA start] error mLpavsotaManager == null");
            sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 1);
        }
    }

    void getResult(ResultCallback callback) {
        // A second call while one is pending drops the first waiter without answering it and fails
        // the new caller with 1. A third call then registers a waiter again.
        if (this.resultCallback != null) {
            this.resultCallback = null;
            callback.result(1, "Error ");
        } else {
            this.resultCallback = callback;
        }
    }

    void testReconnect(ResultCallback callback) {
        // Ignored while a poll is running, and this caller's callback is never answered.
        if (reconnectTime != 0) {
            return;
        }
        reconnect(callback);
    }

    private void reconnect(ResultCallback callback) {
        reconnectTime++;
        handler.postDelayed(() -> {
            // Trace: calls 1 to 31 leave the counter unchanged and check the state. The 32nd
            // scheduled poll gives 32 & 31 = 0 and reports a timeout after about 48 s. The counter
            // is left at 0, so a new test can start.
            reconnectTime = RE_CONNECT_TIMEOUT & reconnectTime;
            if (reconnectTime == 0) {
                callback.result(1, "reconnect timeout");
                return;
            }
            if (getState()) {
                // Reset so that the next testReconnect is accepted.
                reconnectTime = 0;
                callback.result(0, "reconnect success");
            } else {
                reconnect(callback);
            }
        }, 1500);
    }


    private boolean getState() {
        if (mBtManager != null) {
            Log.i(TAG, "BT state: " + mBtManager.getState());
            // A state of 0 counts as reconnected.
            return mBtManager.getState() == 0;
        }
        return false;
    }

}
