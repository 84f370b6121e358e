/*
 * Drives a firmware upgrade for a Bluetooth device in two stages. First, check(CheckOTACallback)
 * runs an OkHttp request through an AwsInterceptor on a pool thread to ask the OTA service whether
 * newer main, sub or DSP versions exist, stores the answer in otaEntity and builds the matching
 * DSP updater. Then start() reuses cached files or downloads them and hands off to
 * prepareFirmware. The DSP image, when present, goes first through dspOtaManager, and the main
 * image follows via onOtaCanUpgrade, which subclasses continue. The upgrading, upgradeSuccess and
 * progress fields are shared by all these paths, and a main-looper watchdog fails any run whose
 * progress stays at zero. deviceinfoReceived must come before the check, and the check before
 * start, or start reports a failure.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.auth.BasicCredentials;
import com.zentalia.auth.Credentials;
import com.zentalia.auth.CredentialsProvider;
import com.zentalia.log.LogUtil;
import com.zentalia.dsp.DspOta;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.lpvrlistener.ActionOtaListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Subclasses supply stop() and the device-specific transfer that begins after onOtaCanUpgrade; the
 * check tags its notice as bes or actions depending on which subclass runs it.
 */
public abstract class LPAVSOTAManager {
    protected LPAVSBTManager btManager;
    private LPAVSDSPOTAManager dspOtaManager;
    /**
     * Forwarded MCU replies reach this updater whenever it is set, regardless of the upgrading
     * flag.
     */
    MCUOtaManager mcuOtaManager;
    /**
     * True from start or startOTA until onUpgradeError or onUpgradeSuccess; it gates download
     * progress reports, device sends, DSP replies and stage starts.
     */
    protected boolean upgrading;
    /**
     * Set only by onUpgradeSuccess and cleared at each start, so deviceDisconnect does not treat a
     * disconnect after success as a failure.
     */
    protected boolean upgradeSuccess;
    /**
     * Keeps check(CheckOTACallback) to one request at a time; the pool task clears it in its
     * finally block.
     */
    protected boolean checking;
    /** 是否为手动升级 */
    protected boolean manualUpgrade;
    LPAVSOTAManagerCallback callback;
    protected Context context;
    private LPAVSManager lpavsManager;
    /**
     * Result of the last check that found an update; start needs it, and its hasDspUpdate and
     * hasFWUpdate flags decide the stage order and progress weighting.
     */
    protected OtaEntity otaEntity;
    /**
     * Path of the image being sent, set from the download cache by prepareFirmware or directly by
     * startOTA.
     */
    protected String firmwarePath;
    /**
     * Maps a project name to its cached OtaEntity, taken from OTADownloadManager and reloaded
     * after a bad entity is removed.
     */
    public HashMap<String, OtaEntity> mOtaLocalNotepad;
    /**
     * Combined 0..1 progress across the DSP and main stages; the watchdog reads 0 as no progress.
     */
    private float progress;

    protected ActionOtaListener actionOtaListener;
    /**
     * Message code for the watchdog, not a duration; the 60 s delay is set in onOtaCanUpgrade.
     */
    public static final int OTA_TIMEOUT = 165;
    private DeviceInformation deviceInformation;
    /**
     * Default check endpoint; both check methods use the lpvr.ota.url system property instead when
     * it is set.
     */
    private String checkOtaUrl = "https://api.otaservice.example/apiv1/bt/checkota";

    /**
     * <p>
     *Ota 错误状态返回
     */
    public class LPAVSUpgradingErrorState {
        /**连接ble超时*/
        public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT = 0;
        /**下载超时*/
        public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 1;
        /**升级失败*/
        public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 2;
        /**重启超时*/
        public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 3;
        /**蓝牙断线*/
        public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 4;
    }

    /**
     * <p>
     *Ota 进度状态
     */
    public class LPAVSUpgradingProgressState {
        /**下载进度*/
        public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0;
        /**升级进度*/
        public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 1;
        /**重启进度*/
        public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 2;
    }

    /**
     * Builds fresh credentials from the access_key and secret_key string resources on each
     * request; refresh has nothing to reload.
     */
    private CredentialsProvider credentialsProvider = new CredentialsProvider() {
        public void refresh() {

        }

        @Override
        public Credentials getCredentials() {
            return new BasicCredentials(context.getString(R.string.access_key),
                    context.getString(R.string.secret_key));
        }
    };

    /**
     * Bound to the main looper, so the watchdog and the delayed failure report run on the main
     * thread, whichever thread triggered them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OTA_TIMEOUT:
                    // 超时仍无进度则判定升级失败
                    if (progress == 0) {
                        onUpgradeError();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Takes the shared LPAVSManager and a snapshot of the download cache's project map.
     */
    public LPAVSOTAManager(Context context, LPAVSBTManager btManager) {
        this.context = context;
        this.lpavsManager = LPAVSManager.getInstance(context);
        this.mOtaLocalNotepad = OTADownloadManager.getInstance(context).getOtaLocalNotepad();
        this.btManager = btManager;
    }

    /**
     * <p>
     * 开始升级，只是最新的线上固件
     */
    public synchronized void start() {
        // A missing otaEntity reports LP_AVS_UPGRADING_ERROR_UPGRADE. A second start while
        // upgrading returns with no callback.
        if (otaEntity == null || upgrading) {
            if (callback != null && otaEntity == null) {
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
            return;
        }
        // 标记正在升级
        upgradeSuccess = false;
        // upgrading is set before the download starts, so another start or startOTA is refused
        // meanwhile, and download progress is forwarded only while it stays true.
        upgrading = true;
        manualUpgrade = false;
        // 通知 AVS 设备断开
        lpavsManager.deviceDisconnect();
        // 开始下载
        DownloadCallback downloadCallback = new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                // Picks the first stage: true sends the DSP image first, false goes straight to
                // the main image.
                prepareFirmware(otaEntity.isHasDspUpdate());
            }

            @Override
            public void onProgress(float progress) {
                super.onProgress(progress);
                if (callback != null && upgrading) {
                    // Download progress uses the DOWNING state and the raw fraction; it is not
                    // folded into the combined figure.
                    callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING, progress);
                }
            }

            @Override
            public void onFail(Exception e) {
                LogUtil.error("LPAVSOTAManager", "download fw error = " + e.getMessage());
                // A download failure ends the run the same way as a device error.
                onUpgradeError();
            }
        };

        // If any offered main, sub or DSP version is newer than the cached one, a fresh download
        // is forced; otherwise files already on disk are reused. Example: cached main 1.2.9 and
        // offered 1.2.10 make isVersionNewer true, so the project's files are cleared and
        // downloaded again.
        OtaEntity localOtaEntity = mOtaLocalNotepad.get(otaEntity.getProject());
        if (localOtaEntity != null) {
            if (isVersionNewer(otaEntity.getRemoteMainVersion(), localOtaEntity.getRemoteMainVersion())
                    || isVersionNewer(otaEntity.getRemoteSubVersion(), localOtaEntity.getRemoteSubVersion())
                    || isVersionNewer(otaEntity.getRemoteDspVersion(), localOtaEntity.getRemoteDspVersion())) {
                // 有更新版本则需下载新固件
                OTADownloadManager.getInstance(context).saveOtaEntity(otaEntity);
                OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
            } else if (isFirmwareReady(localOtaEntity)) {
                // Same versions and every listed file present: the download is skipped.
                prepareFirmware(otaEntity.isHasDspUpdate());
            } else {
                // Same versions but a file is missing: everything is downloaded again.
                OTADownloadManager.getInstance(context).saveOtaEntity(otaEntity);
                OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
            }
        } else {
            // Nothing cached for this project yet.
            OTADownloadManager.getInstance(context).saveOtaEntity(otaEntity);
            OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
            OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
        }
    }

    /**
     * 检测本地是否已有全部固件文件
     */
    private boolean isFirmwareReady(OtaEntity localOtaEntity) {
        if (localOtaEntity == null) {
            return false;
        }

        // Every listed name must exist in the project's download folder; an empty list counts as
        // ready.
        for (String fwName : localOtaEntity.getFirmwareUrl()) {
            if (!new File(getFilePath(localOtaEntity.getProject(), fwName)).exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * <p>
     * 使用指定的固件文件开始升级
     */
    public synchronized void startOTA(String filePath) {
        // A call during any upgrade is ignored and gets no callback.
        if (upgrading) {
            return;
        }
        // 标记正在升级
        upgradeSuccess = false;
        upgrading = true;
        manualUpgrade = true;
        // The caller's file is used as given, with no download, cache lookup or extension check;
        // manualUpgrade records that.
        firmwarePath = filePath;
        // 进入可升级状态
        onOtaCanUpgrade();
    }

    /**
     * Maps a stage's own 0..1 progress to the overall figure. When both DSP and main updates
     * exist, DSP fills the first third and main the rest: DSP 0.6 gives 0.2, and main 0.5 gives
     * (1.0 + 1.0) / 3 = 0.667. The result is clamped to 0..1 and reported in the UPGRADING state.
     */
    protected void updateProgress(float progress, boolean isDsp) {
        // The first non-zero update removes the watchdog.
        if (progress != 0 && handler.hasMessages(OTA_TIMEOUT)) {
            handler.removeMessages(OTA_TIMEOUT);
        }

        // The watchdog can be cleared even when no upgrade runs, but nothing is stored or reported
        // then.
        if (!upgrading) {
            return;
        }

        if (otaEntity != null && otaEntity.isHasDspUpdate() && otaEntity.isHasFWUpdate()) {
            if (isDsp) {
                this.progress = progress / 3f;
            } else {
                this.progress = (2.0f * progress + 1.0f) / 3;
            }
        } else {
            this.progress = progress;
        }

        if (this.progress > 1.0f) {
            this.progress = 1.0f;
        } else if (this.progress < 0) {
            this.progress = 0.0f;
        }
        System.out.println("当前进度 === " + this.progress);
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, this.progress);
        }
    }

    /**
     * Ends the run as failed. It stops the watchdog, reports LP_AVS_UPGRADING_ERROR_UPGRADE
     * whatever the cause, and reconnects the AVS side if the Bluetooth device is still connected.
     */
    protected void onUpgradeError() {
        // 标记结束升级
        upgrading = false;
        handler.removeMessages(OTA_TIMEOUT);

        LogUtil.error("LPAVSOTAManager", "otaUpgradingError");
        if (callback != null) {
            // The failure report is posted to the main thread 500 ms later instead of being called
            // inline.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.lpavsOTAUpgradeFailedError(LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                }
            }, 500);
        }

        if (btManager != null && btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
            lpavsManager.deviceConnectSucceeded();
        }
    }

    /**
     * Reports a final 1.0 progress, then success; upgradeSuccess stays true until the next start.
     */
    protected void onUpgradeSuccess() {
        // 标记结束升级
        upgradeSuccess = true;
        upgrading = false;
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, 1.0f);
        }
        if (callback != null) {
            callback.lpavsOTAUpgradeSuccess();
        }
    }

    /**
     * Called on link loss. Only a run still in progress fails; dropping dspOtaManager means later
     * DSP replies are ignored until a new check builds another one.
     */
    public void deviceDisconnect() {
        // 正在升级时断线，按升级失败处理
        if (!upgradeSuccess && upgrading) {
            dspOtaManager = null;
            onUpgradeError();
        }
    }

    /**
     * Device-specific cancel, supplied by each subclass.
     */
    public abstract void stop();

    /**
     * 接收设备发来的数据
     */
    public synchronized void onReceive(byte[] response) {
        // 默认不处理，由子类按需复写
    }

    /**
     * DSP replies reach the updater only during an upgrade that includes a DSP image; a processing
     * error is logged and does not fail the run.
     */
    public void onReceivedDspOtaData(byte[] response) {
        if(upgrading && otaEntity != null && otaEntity.isHasDspUpdate() && dspOtaManager != null){
            try {
                dspOtaManager.onResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("LPAVSOTAManager", "onReceivedDspOtaData error = "+e.getMessage());
            }
        }
    }

    /**
     * No upgrading check here, unlike the DSP path.
     */
    public void onReceivedMCUOtaData(byte[] response) {
        if(mcuOtaManager != null){
            mcuOtaManager.onResponse(response);
        }
    }

    /**
     * <p>
     * 设备是否正在升级
     */
    public boolean isUpgrading() {
        return upgrading;
    }

    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        this.callback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return callback;
    }

    public void setActionOtaListener(ActionOtaListener listener) {
        this.actionOtaListener = listener;
    }

    /**
     * Resolves the cached file for the chosen stage and starts it. true hands the file to
     * dspOtaManager after reporting progress 0; false enters onOtaCanUpgrade for the main image.
     * If upgrading was cleared meanwhile, nothing starts.
     */
    private void prepareFirmware(boolean isDsp) {
        if (otaEntity == null) {
            LogUtil.error("LPAVSOTAManager", "setFirmwarePath error : mOtaEntity is null");
            return;
        }
        firmwarePath = OTADownloadManager.getInstance(context).getFilePath(otaEntity.getProject(), otaEntity.getDownloadUrl(isDsp));
        LogUtil.info("LPAVSOTAManager",
                "开始升级 : ota file path = " + firmwarePath + "\nisUpgrading = " + upgrading + "\nisHasDspUpdate = " + otaEntity.isHasDspUpdate());
        // Only .bin, .ota, .fw or .fwu files, in any case, are accepted. Otherwise the cached entity
        // is removed and the notepad reloaded, so the next start downloads again.
        if (TextUtils.isEmpty(firmwarePath) || !OtaEntity.isFirmwareFile(firmwarePath)) {
            // 升级包不存在
            OTADownloadManager.getInstance(context).removeOtaEntity(otaEntity);
            mOtaLocalNotepad = OTADownloadManager.getInstance(context).getOtaLocalNotepad();
            onUpgradeError();
        } else {
            if (upgrading) {
                if(isDsp) {
                    // OTA初始化
                    updateProgress(0, true);
                    // dspOtaManager is built by check from the DSP file name and cleared on
                    // disconnect; without it the DSP stage fails at once.
                    if (dspOtaManager != null) {
                        try {
                            dspOtaManager.startOta(firmwarePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.error("LPAVSOTAManager", "start dsp Ota error = "+e.getMessage());
                            onUpgradeError();
                        }
                    } else {
                        onUpgradeError();
                    }
                } else {
                    onOtaCanUpgrade();
                }
            }
        }
    }

    public String getFilePath(String project, String firmwarePath) {
        return OTADownloadManager.getInstance(context).getFilePath(project, firmwarePath);
    }

    /**
     * Restarts the 60 s watchdog and reports the main firmware's progress 0. If nothing moves
     * progress off 0 by then, the upgrade fails.
     */
    protected void onOtaCanUpgrade() {
        if (handler.hasMessages(OTA_TIMEOUT)) {
            handler.removeMessages(OTA_TIMEOUT);
        }
        handler.sendEmptyMessageDelayed(OTA_TIMEOUT, 60 * 1000);
        updateProgress(0, false);
        // After a DSP part the report starts at one third; the watchdog looks for progress past it.
        progress = 0;

    }

    /**
     * Stores the device's reported versions for the next check(CheckOTACallback); without them
     * that check fails with DeviceInformation is null.
     */
    public void deviceinfoReceived(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    /**
     * The cache is reused when neither offered main nor sub version is numerically newer than the
     * cached one. onSuccess fires once per .ota or .bin name.
     */
    public void downFirmware(OtaEntity otaEntity, DownloadCallback downloadCallback) {
        OtaEntity localOtaEntity = mOtaLocalNotepad.get(otaEntity.getProject());
        if (localOtaEntity != null) {
            boolean mainVersionNewer = isVersionNewer(otaEntity.getRemoteMainVersion(), localOtaEntity.getRemoteMainVersion());
            boolean subVersionNewer = isVersionNewer(otaEntity.getRemoteSubVersion(), localOtaEntity.getRemoteSubVersion());
            if (!mainVersionNewer && !subVersionNewer) {
                // Versions match: a completed download is reused as is; otherwise the cached
                // entity's files are fetched again.
                if (localOtaEntity.isDownloadSuccess()) {
                    LogUtil.info("LPAVSOTAManager", "开始升级...");
                    for (String fwName : localOtaEntity.getFirmwareUrl()) {
                        // Only .ota and .bin names are reported, so a cache with neither calls
                        // onSuccess zero times.
                        if (fwName.toLowerCase().endsWith(".ota") || fwName.toLowerCase().endsWith(".bin")) {
                            downloadCallback.onSuccess(OTADownloadManager.getInstance(context).getFilePath(localOtaEntity.getProject(), fwName));
                        }
                    }
                } else {
                    OTADownloadManager.getInstance(context).download(localOtaEntity, downloadCallback);
                }
            } else {
                // An offered version is newer: the offered entity is recorded and the project's
                // files are replaced.
                OTADownloadManager.getInstance(context).saveOtaEntity(otaEntity);
                OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
            }
        } else {
            OTADownloadManager.getInstance(context).saveOtaEntity(otaEntity);
            OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
            OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
        }
    }

    /**
     * Standalone check against explicit device information. It sends no DSP version, sets neither
     * otaEntity nor the checking guard, and reports on the pool thread. The project falls back to
     * the device name; if both are empty, onError gets an IllegalArgumentException.
     */
    public void check(DeviceInformation mdeviceInformation, CheckOTACallback callback) {
        LogUtil.info("LPAVSOTAManager", "开始检查固件更新...");
        String project = mdeviceInformation.getProject();
        if(TextUtils.isEmpty(project)) {
            project = mdeviceInformation.getDeviceName();
            if(TextUtils.isEmpty(project)) {
                LogUtil.info("LPAVSOTAManager", "project为空...");
                callback.onError(new IllegalArgumentException("project is null"));
                return;
            }
        }
        String lowerCaseProject = project.toLowerCase();
        LogUtil.info("LPAVSOTAManager", "project === " + lowerCaseProject);

        // Versions are lower-cased and every v removed, so V1.2.3 becomes 1.2.3 before it goes
        // into the query.
        String mainVersion = mdeviceInformation.getMainVersion().toLowerCase().replace("v", "");
        String subVersion = mdeviceInformation.getSubVersion().toLowerCase().replace("v", "");
        OtaNotifyEntity otaNotifyEntity  = new OtaNotifyEntity();
        otaNotifyEntity.setMainVersion(mainVersion);
        otaNotifyEntity.setSubVersion(subVersion);

        LogUtil.info("LPAVSOTAManager", "mainversion === " + mainVersion + "   subversion === " + subVersion);
        // Example: project A1, main v1.0, sub 2 with debug on appends
        // ?project=a1&mainversion=1.0&subversion=2&qa=1 to the endpoint.
        String url = System.getProperty("lpvr.ota.url", checkOtaUrl)
                + "?project=" + lowerCaseProject
                + "&mainversion=" + mainVersion
                + "&subversion=" + subVersion
                + "&qa=" + (LPAVSManager.getInstance(context).isSwitchDebug() ? 1 : 0);

        LogUtil.info("LPAVSOTAManager", "check Ota url = " + url);

        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                AwsInterceptor awsInterceptor = new AwsInterceptor(credentialsProvider,
                        "execute-api",
                        "us-east-1");
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(awsInterceptor)
                        .build();
                Request request = new Request.Builder().url(url).build();
                try {
                    Response response = client.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    // A null body and a non-2xx response both end in onError; in the second case
                    // the body is closed first.
                    if(responseBody == null){
                        callback.onError(new IOException("ResponseBody is null"));
                        return;
                    }

                    if(!response.isSuccessful()){
                        responseBody.close();
                        callback.onError(new IOException("response is fail"));
                        return;
                    }

                    String responseStr = responseBody.string();
                    responseBody.close();
                    LogUtil.info("LPAVSOTAManager", "response === " + responseStr);
                    OtaEntity result = GsonCore.fromJson(responseStr, OtaEntity.class);
                    // Status 0 in the parsed body means success; any other status, or a null parse
                    // result, is reported with the raw text.
                    if(result == null || result.getStatus() != 0){
                        callback.onError(new Exception("response message = " + responseStr));
                        return;
                    }
                    if (result.isHasUpdate()) {
                        otaNotifyEntity.setNewMainVersion(result.getRemoteMainVersion());
                        otaNotifyEntity.setNewSubVersion(result.getRemoteSubVersion());
                        otaNotifyEntity.setReleaseDate(result.getReleaseDate());
                        otaNotifyEntity.setReleaseNote(result.getReleaseNote());

                        // When several .ota or .bin names are listed, the notice keeps the last
                        // one.
                        for (String fwName : result.getFirmwareUrl()) {
                            if (fwName.toLowerCase().endsWith(".ota") || fwName.toLowerCase().endsWith(".bin")) {
                                otaNotifyEntity.setFirmwareUrl(fwName);
                            }
                        }
                        otaNotifyEntity.setOtaEntity(result);
                        callback.onSuccess(otaNotifyEntity);
                    } else {
                        callback.onSuccess(null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * True only when the first argument is numerically greater than the second, compared part by
     * part on dots. Example: 1.2.10 vs 1.2.9 gives 10 - 9 > 0, so true; 1.2 vs 1.2.0 ties on the
     * shared parts, and the extra 0 is not positive, so false; 1.2.1 vs 1.2 is true from the extra
     * 1. A non-numeric part or a null second argument is caught as false; a null first argument
     * throws.
     */
    private boolean isVersionNewer(String currentVersion, String targetVersion) {
        // 如果目标版本和当前版本相同，直接返回false
        if (currentVersion.equals(targetVersion)) {
            return false;
        }

        try {
            // 分割版本号为部分数组
            String[] currentParts = currentVersion.split("\\.");
            String[] targetParts = targetVersion.split("\\.");
            Log.d("HomePageActivity", "version1Array==" + currentParts.length);
            Log.d("HomePageActivity", "version2Array==" + targetParts.length);

            // 逐部分比较版本号
            int minLength = Math.min(currentParts.length, targetParts.length);
            int i = 0;
            Log.d("HomePageActivity", "verTag2=2222=" + currentParts[0]);
            int diff = 0;
            for (i = 0; i < minLength; i++) {
                diff = Integer.parseInt(currentParts[i]) - Integer.parseInt(targetParts[i]);
                if (diff != 0) {
                    return diff > 0;
                }
            }

            // 如果对应部分都相同，由多出部分中的非零值决定新旧
            if (diff == 0){
                // Shared parts are equal: any positive extra part on the first side makes it
                // newer, and any on the second side makes it older.
                for (int j = i; j < currentParts.length; j++) {
                    if (Integer.parseInt(currentParts[j]) > 0) {

                        return true;
                    }
                }
                for (int j = i; j < targetParts.length; j++) {
                    if (Integer.parseInt(targetParts[j]) > 0) {

                        return false;
                    }
                }
            }
            // 执行到这里说明版本号相同，不算更新
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("LPAVSOTAManager", "compare version error = " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Replaces the DSP updater with an SA3 or DspOta variant. Both send only while upgrading and
     * fail the run on error. On completion they either continue to the main image or, for a
     * DSP-only update, record the new DSP version, report success and reconnect the AVS side.
     */
    private void initDspOta(boolean isSA3) {
        dspOtaManager = null;
        if(isSA3){
            dspOtaManager = new SA3OtaManager() {
                @Override
                public void sendData(byte[] data) {
                    if (btManager != null && upgrading) {
                        btManager.sendData(data);
                    }
                }

                @Override
                public void otaErrorCallback(int errorCode) {
                    onUpgradeError();
                }

                @Override
                public void otaProgressCallback(float progress) {
                    // SA3 progress is passed on unscaled, unlike the DspOta variant, which divides
                    // by 100.
                    updateProgress(progress, true);
                }

                @Override
                public void otaCompleteCallback() {
                    // A pending main update continues straight into its stage, and the success
                    // report waits for that stage.
                    if(otaEntity.isHasFWUpdate()) {
                        prepareFirmware(false);
                    } else {
                        btManager.getDeviceInformation().setDsp(otaEntity.getRemoteDspVersion());
                        onUpgradeSuccess();
                        if (btManager != null && btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
                            lpavsManager.deviceConnectSucceeded();
                        }
                    }
                }
            };
        } else {
            dspOtaManager = new DspOta() {
                @Override
                public void sendData(byte[] data) {
                    super.sendData(data);
                    if (btManager != null && upgrading) {
                        btManager.sendData(data);
                    }
                }

                @Override
                public void otaErrorCallback(int errorCode) {
                    super.otaErrorCallback(errorCode);
                    LogUtil.error("LPAVSOTAManager", "dsp ota error code = "+errorCode);
                    onUpgradeError();
                }

                @Override
                public void otaProgressCallback(float progress) {
                    super.otaProgressCallback(progress);
                    // DspOta reports percent: 45 becomes 0.45, which shows as 0.15 overall when a
                    // main update follows.
                    updateProgress(progress/100f, true);
                }

                @Override
                public void otaCompleteCallback() {
                    super.otaCompleteCallback();
                    if(otaEntity.isHasFWUpdate()) {
                        prepareFirmware(false);
                    } else {
                        btManager.getDeviceInformation().setDsp(otaEntity.getRemoteDspVersion());
                        onUpgradeSuccess();
                        if (btManager != null && btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
                            lpavsManager.deviceConnectSucceeded();
                        }
                    }
                }
            };
        }
    }

    /**
     * One check at a time: a call during a check is dropped with no callback. Results arrive on
     * the pool thread.
     */
    public synchronized void check(CheckOTACallback callback) {
        if(checking){
            LogUtil.info("LPAVSOTAManager", "正在检测升级...");
            return;
        }
        checking = true;
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                ResponseBody responseBody = null;
                try {
                    // Needs deviceinfoReceived to have run first.
                    if(deviceInformation == null){
                        if(callback != null) {
                            callback.onError(new Exception("DeviceInformation is null"));
                        }
                        return;
                    }
                    LogUtil.info("LPAVSOTAManager", "开始检查固件更新...");
                    String project = deviceInformation.getProject();
                    if(TextUtils.isEmpty(project)) {
                        project = deviceInformation.getDeviceName();
                        // If both project and device name are empty, the check ends without a
                        // callback.
                        if(TextUtils.isEmpty(project)) {
                            LogUtil.info("LPAVSOTAManager", "project为空...");
                            return;
                        }
                    }

                    String lowerCaseProject = project.toLowerCase();
                    LogUtil.info("LPAVSOTAManager", "project === " + lowerCaseProject);

                    String mainVersion = deviceInformation.getMainVersion().toLowerCase().replace("v", "");
                    String subVersion = deviceInformation.getSubVersion().toLowerCase().replace("v", "");
                    // The DSP version is sent too; a device reporting error skips the DSP stage
                    // below.
                    String dsp = deviceInformation.getDsp().toLowerCase().replace("v", "");
                    OtaNotifyEntity otaNotifyEntity  = new OtaNotifyEntity();
                    // Type and reboot hint depend on which subclass runs the check; any other
                    // subclass leaves both unset.
                    if(LPAVSOTAManager.this instanceof BESOtaManager){
                        otaNotifyEntity.setType("bes");
                        otaNotifyEntity.setReboot(false);
                    }  else if(LPAVSOTAManager.this instanceof ActionOtaManager){
                        otaNotifyEntity.setType("actions");
                        otaNotifyEntity.setReboot(true);
                    }
                    otaNotifyEntity.setMainVersion(mainVersion);
                    otaNotifyEntity.setSubVersion(subVersion);
                    otaNotifyEntity.setDspVersion(dsp);

                    LogUtil.info("LPAVSOTAManager", "mainversion === " + mainVersion + "   subversion === " + subVersion);
                    String url = System.getProperty("lpvr.ota.url", checkOtaUrl)
                            + "?project=" + lowerCaseProject
                            + "&mainversion=" + mainVersion
                            + "&subversion=" + subVersion
                            + "&dspversion=" + dsp
                            + "&qa=" + (LPAVSManager.getInstance(context).isSwitchDebug() ? 1 : 0);

                    LogUtil.info("LPAVSOTAManager", "check Ota url = " + url);
                    AwsInterceptor awsInterceptor = new AwsInterceptor(credentialsProvider,
                            "execute-api",
                            "us-east-1");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .addInterceptor(awsInterceptor)
                            .build();
                    Request request = new Request.Builder().url(url).build();
                    Response response = client.newCall(request).execute();
                    responseBody = response.body();
                    if(responseBody == null){
                        if(callback != null) {
                            callback.onError(new Exception("body is null"));
                        }
                        return;
                    }
                    String responseStr = responseBody.string();
                    LogUtil.info("LPAVSOTAManager", "response === " + responseStr + " code = "+response.code());
                    if(response.isSuccessful()){
                        OtaEntity result = GsonCore.fromJson(responseStr, OtaEntity.class);
                        if(result == null || result.getStatus() != 0){
                            callback.onError(new Exception("response message = " + responseStr));
                            return;
                        }

                        // The update flags are recomputed from the device's versions rather than
                        // read from the response. The main image is needed if main or sub is
                        // newer; DSP is needed if the DSP version is readable and newer. Example:
                        // device dsp 3.1 and offered 3.2 set hasDspUpdate.
                        result.setHasFWUpdate(isVersionNewer(result.getRemoteMainVersion(), mainVersion)
                                || isVersionNewer(result.getRemoteSubVersion(), subVersion));
                        result.setHasDspUpdate(!"error".equalsIgnoreCase(dsp) && isVersionNewer(result.getRemoteDspVersion(), dsp));

                        if (result.isHasUpdate()) {
                            otaNotifyEntity.setNewMainVersion(result.getRemoteMainVersion());
                            otaNotifyEntity.setNewSubVersion(result.getRemoteSubVersion());
                            otaNotifyEntity.setNewDspVersion(result.getRemoteDspVersion());
                            otaNotifyEntity.setReleaseDate(result.getReleaseDate());
                            otaNotifyEntity.setReleaseNote(result.getReleaseNote());

                            // Names containing cxdish_pack select DspOta, names containing
                            // zentalia_sa3_pack select SA3, and other .ota/.bin/.fw/.fwu names are
                            // main firmware. Each DSP match rebuilds the DSP manager, so the last
                            // one wins.
                            int otaFileCount = 0;
                            for (String fwName : result.getFirmwareUrl()) {
                                if(TextUtils.isEmpty(fwName)){
                                    continue;
                                }

                                if (fwName.toLowerCase().contains("cxdish_pack")) {
                                    otaFileCount ++;
                                    initDspOta(false);
                                    otaNotifyEntity.setDspUrl(fwName);
                                }else if (fwName.toLowerCase().contains("zentalia_sa3_pack")) {
                                    otaFileCount ++;
                                    initDspOta(true);
                                    otaNotifyEntity.setDspUrl(fwName);
                                }else if (OtaEntity.isFirmwareFile(fwName)) {
                                    otaFileCount ++;
                                    otaNotifyEntity.setFirmwareUrl(fwName);
                                }
                            }
                            // Counts the DSP and main files found, skipping empty names.
                            result.setOtaFileCount(otaFileCount);
                            // Stored before the callback, so a start issued from onSuccess sees
                            // it.
                            otaEntity = result;
                            if(callback != null) {
                                callback.onSuccess(otaNotifyEntity);
                            }
                        } else {
                            if(callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    } else {
                        if(callback != null) {
                            // Non-2xx: the code and body text go to onError.
                            callback.onError(new Exception("response code = "+response.code()+" message = " + responseStr));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error("LPAVSOTAManager", "check ota error = "+e.getMessage());
                    if(callback != null) {
                        callback.onError(e);
                    }
                } finally {
                    if(responseBody != null){
                        responseBody.close();
                    }
                    // Cleared on every exit path, including the early returns inside the try.
                    checking = false;
                }
            }
        });
    }
}
