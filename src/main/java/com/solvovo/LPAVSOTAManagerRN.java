/*
 * Bridges the SDK's over-the-air firmware update manager to React Native JavaScript. JS calls
 * check, start, stop and getIsUpgrading, and the manager's progress, success, failure and
 * can-upgrade callbacks come back as device events. The OTA manager is not fetched by the
 * constructor but by registeOTAManagerListener, so each bridged method does nothing, or reports
 * state 2, until that call has found a non-null manager. The constructor stores the instance in a
 * static field so getInstance can reach the module to do that registration. Check results use
 * state 0 for an update, 1 for none and 2 for an error, matching the exported constants.
 */
package com.solvovo;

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

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {
    private static final String TAG="LPAVSOTAManagerRN";
    /**
     * Read once from the shared LPAVSManager at construction; the OTA manager is pulled from it
     * later, in registeOTAManagerListener.
     */
    private final LPAVSBTManager mBtManager;
    /**
     * Null until registeOTAManagerListener gets a non-null manager; every bridged method tests it
     * before use.
     */
    private LPAVSOTAManager mLpavsotaManager;
    /**
     * Each construction overwrites this, so getInstance returns the most recently built module, or
     * null before the first one.
     */
    private static LPAVSOTAManagerRN mInstance;
    private final ReactApplicationContext mReactContext;


    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mBtManager = LPAVSManager.getInstance(reactContext).getBtManager();
        mInstance = this;
    }

    public static LPAVSOTAManagerRN getInstance() {
        return mInstance;
    }

    /**
     * Re-reads the manager on every call, so calling again picks up whatever getLpavsotaManager
     * returns then; a null result also clears a manager set earlier, and no callback is
     * registered.
     */
    public void registeOTAManagerListener() {
        mLpavsotaManager = mBtManager.getLpavsotaManager();
        if (null != mLpavsotaManager) {
            Log.i(TAG, "registeOTAManagerListener");
            // Routes the manager's notifications to the lpavsOTAUpgrading, lpavsOTAUpgradeSuccess,
            // lpavsOTAUpgradeFailedError and lpavsOTAManagerCanUpgradeNotify methods below.
            mLpavsotaManager.setLPAVSOTAManagerCallback(this);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS reads these as nested maps. The error and progress values come from the library,
        // while the check-state values 0, 1 and 2 are literals that must stay in step with the
        // state ints that check puts in its result.
        Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> LPAVSOTAUpgradingError = new HashMap<>();
        LPAVSOTAUpgradingError.put("lp_avs_upgrading_error_connect_ble_timeout", LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT);
        LPAVSOTAUpgradingError.put("lp_avs_upgrading_error_download_timeout", LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT);
        LPAVSOTAUpgradingError.put("lp_avs_upgrading_error_upgrade", LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        LPAVSOTAUpgradingError.put("lp_avs_upgrading_error_reboot_timeout", LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT);
        LPAVSOTAUpgradingError.put("lp_avs_upgrading_error_ble_disconnected", LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED);

        final Map<String, Object> LPAVSOTAUpgradingProgress = new HashMap<>();
        LPAVSOTAUpgradingProgress.put("lp_avs_upgrading_progress_downing", LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING);
        LPAVSOTAUpgradingProgress.put("lp_avs_upgrading_progress_upgrading", LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING);
        LPAVSOTAUpgradingProgress.put("lp_avs_upgrading_progress_rebooting", LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_REBOOTING);

        final Map<String, Object> LPAVSOTAUpgradingCheckStatue = new HashMap<>();
        LPAVSOTAUpgradingCheckStatue.put("lp_avs_upgrading_check_new",0);
        LPAVSOTAUpgradingCheckStatue.put("lp_avs_upgrading_check_none",1);
        LPAVSOTAUpgradingCheckStatue.put("lp_avs_upgrading_check_error",2);

        constants.put("lp_avs_upgrading_error_state", LPAVSOTAUpgradingError);
        constants.put("lp_avs_upgrading_progress_state", LPAVSOTAUpgradingProgress);
        constants.put("lp_avs_upgrading_check_state", LPAVSOTAUpgradingCheckStatue);
        return constants;
    }

    @ReactMethod
    public void retry() {

    }

    /**
     * Answers through the callback with a map whose state is 0, 1 or 2. Information is a map in
     * every case except a state 2 result from onError, which carries an integer error instead.
     */
    @ReactMethod
    public void check(Callback callback) {
        if (null != mLpavsotaManager) {
            mLpavsotaManager.check(new CheckOTACallback() {

                @Override
                public void onSuccess(OtaNotifyEntity otaNotifyEntity) {
                    // A null entity is reported as no update: state 1 with an empty information
                    // map.
                    if(otaNotifyEntity == null) {
                            LogUtil.debug(TAG, "[OTA check]  onSuccess  otaNotifyEntity == null");
                            WritableMap information = new WritableNativeMap();
                            WritableMap map = new WritableNativeMap();
                            map.putInt("state", 1);
                            map.putMap("information", information);
                            callback.invoke(map);
                    }else {

                        LogUtil.info(TAG, "[OTA check]  onSuccess:  " + otaNotifyEntity.toString());
                        WritableMap information = new WritableNativeMap();
                        information.putString("type", otaNotifyEntity.getType());
                        information.putString("mainVersion", otaNotifyEntity.getMainVersion());
                        information.putString("subVersion", otaNotifyEntity.getSubVersion());
                        information.putString("dspVersion", otaNotifyEntity.getDspVersion());
                        information.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
                        information.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
                        information.putString("newDspVersion", otaNotifyEntity.getNewDspVersion());
                        information.putString("releaseDate", otaNotifyEntity.getReleaseDate());
                        information.putBoolean("reboot", otaNotifyEntity.isReboot());
                        // releaseNote is always put, as an empty map when the bean is null, so JS
                        // always finds information.releaseNote as a map.
                        WritableMap releaseNote = new WritableNativeMap();
                        OtaEntity.ReleaseNoteBean releaseNoteBean = otaNotifyEntity.getReleaseNote();
                        if (null != releaseNoteBean) {
                            releaseNote.putString("zh-Hans", releaseNoteBean.getZhHans());
                            releaseNote.putString("en", releaseNoteBean.getEn());
                        }
                        information.putMap("releaseNote", releaseNote);
                        WritableMap map = new WritableNativeMap();
                        map.putInt("state", 0);
                        map.putMap("information", information);
                        callback.invoke(map);
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "[OTA check] onError: " + (e != null ? e.getMessage() : ""));
                    WritableMap map = new WritableNativeMap();
                    // A message containing "Non-existent" is treated as no update rather than as
                    // an error, giving the same state 1 and empty-information shape as a null
                    // entity.
                    if (e.getMessage() != null && e.getMessage().contains("Non-existent")) {
                        map.putInt("state", 1);
                        map.putMap("information", new WritableNativeMap());
                    } else if (e instanceof UnknownHostException) {
                        map.putInt("state", 2);
                        map.putInt("error", 1);
                    } else {
                        map.putInt("state", 2);
                        map.putInt("error", 0);
                    }
                    callback.invoke(map);
                }
            });
        } else {
            // Without a manager the result is still state 2, but the reason is an error string
            // inside information, not the integer error field that onError uses.
            LogUtil.info(TAG, "[OTA check]  mLpavsotaManager == null");
            WritableMap information = new WritableNativeMap();
            information.putString("error", "mLpavsotaManager == null");
            WritableMap map = new WritableNativeMap();
            map.putInt("state", 2);
            map.putMap("information", information);
            callback.invoke(map);
        }
    }

    @ReactMethod
    public void start() {
        if (null != mLpavsotaManager) {
            mLpavsotaManager.start();
        }
    }

    @ReactMethod
    public void stop() {
        if (null != mLpavsotaManager) {
            mLpavsotaManager.stop();
        }
    }

    @ReactMethod
    public void getIsUpgrading(Callback callback) {
        // With no manager the callback is never invoked, so a JS caller waiting on it gets no
        // answer.
        if (null != mLpavsotaManager) {
            callback.invoke(mLpavsotaManager.isUpgrading());
        }
    }

    /**
     * All three overloads drop the event when no active Catalyst instance exists, meaning the JS
     * runtime is not running and could not receive it.
     */
    private void sendEvent(String eventName, float progress) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, progress);
        }
    }

    private void sendEvent(String eventName, boolean progress) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, progress);
        }
    }

    private void sendEvent(String eventName, WritableMap params) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }


    @Override
    public void lpavsOTAUpgrading(int progressStage, float progress) {
        // Downloading covers the first 20% of the overall progress
        if (progressStage == LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING) {
            sendEvent("LPAVSOTAUpdatingProgressNotify", (progress * 0.2f));
        } else {
            // Every stage other than downloading maps to 0.2 plus 80 percent of its progress, so
            // upgrading and rebooting share that span. For example, progress 0.5 in the upgrading
            // stage emits 0.2 + 0.4 = 0.6.
            sendEvent("LPAVSOTAUpdatingProgressNotify", 0.2f + (progress * 0.8f));
        }
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int error) {
        // There is no int overload, so the error code widens to float and the float sendEvent is
        // chosen; JS receives a plain number.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", error);
    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {
        // A null entity drops the notification, and no event is sent.
        if(otaNotifyEntity == null){
            return;
        }
        // Carries a smaller set of fields than check's information: dspVersion, newDspVersion and
        // releaseDate are left out.
        WritableMap information = new WritableNativeMap();
        information.putString("type", otaNotifyEntity.getType());
        information.putString("mainVersion", otaNotifyEntity.getMainVersion());
        information.putString("subVersion", otaNotifyEntity.getSubVersion());
        information.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
        information.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
        information.putBoolean("reboot", otaNotifyEntity.isReboot());
        WritableMap releaseNote = new WritableNativeMap();
        OtaEntity.ReleaseNoteBean releaseNoteBean = otaNotifyEntity.getReleaseNote();
        if (null != releaseNoteBean) {
            releaseNote.putString("zh-Hans", releaseNoteBean.getZhHans());
            releaseNote.putString("en", releaseNoteBean.getEn());
        }
        information.putMap("releaseNote", releaseNote);
        sendEvent("LPAVSOTAManagerCanUpgradeNotify", information);
    }

    @Override
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "LPAVSOTAManagerRN";
    }
}
