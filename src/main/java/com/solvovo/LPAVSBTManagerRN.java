/*
 * Bridges an external Bluetooth device library to React Native JavaScript. Methods marked
 * @ReactMethod pass scan, connect, output, AUX and FM requests to the library's LPAVSBTManager and
 * answer through callbacks, while a DeviceListener and two local broadcast receivers turn library
 * notifications into RCTDeviceEventEmitter events. Connecting starts with scan(), which clears
 * bleDevices; onFound fills that list with named devices, one per address, and
 * connectPeripheralWithUUID looks addresses up in it. FM and volume requests are raw byte frames
 * sent with sendData, and their replies arrive later through BlePassReceiver rather than from the
 * call itself. Each emission is skipped while the React context has no active catalyst instance.
 */
package com.solvovo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.AuxStateCallback;
import com.zentalia.lpvr.lpvrcallback.DeviceOutputTypeCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.HexUtil;
import com.solvovo.feedback.FeedBackRNManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Other classes reach this module through the static getInstance(), which returns the most
 * recently constructed instance.
 */
public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Also serves as the module name that JavaScript uses, because getName returns it.
     */
    private static final String TAG = "LPAVSBTManagerRN";
    // 设置FM
    private static final byte[] SET_FM = new byte[]{0x00, 0x70, 0x06, 0x00, 0x20, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};
    // 获取FM
    private static final byte[] GET_FM = new byte[]{0x00, 0x70, 0x04, 0x00, (byte) 0x21, (byte) 0x80, 0x00, 0x00};
    // 自动搜台
    private static final byte[] AUTO_FM = new byte[]{0x00, 0x70, 0x04, 0x00, (byte) 0x22, (byte) 0x80, 0x00, 0x00};
    // 获取音量
    private static final byte[] GET_VOL = new byte[]{0x00, 0x70, 0x04, 0x00, (byte) 0x20, (byte) 0xAA, 0x00, 0x00};

    /**
     * Overwritten by each constructor call, so it always points at the latest module.
     */
    private static LPAVSBTManagerRN mInstance;
    private final LPAVSManager lpavsManager;
    /**
     * Assigned in registeBTManagerListener, not in the constructor body, so the methods below
     * check it for null before use.
     */
    private LPAVSBTManager lpavsbtManager;
    private ReactApplicationContext mReactContext;
    /**
     * Bound to the main looper, so the delayed OTA registration retries run on the main thread
     * whatever thread started them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns only the value cached by the last JavaScript call to getDeviceInformation(Callback).
     * It stays null until that call happens, or when the manager had nothing to return.
     */
    public static DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    private static DeviceInformation mDeviceInformation;

    /**
     * Set only in onShowPairNotify and read by connectByPeripheralNotify, which does nothing while
     * this is still null.
     */
    private BaseDevice mPairDevice;

    /**
     * Holds devices seen since the last scan(), one per address, for lookups by
     * connectPeripheralWithUUID.
     */
    private ArrayList<BaseDevice> bleDevices = new ArrayList<>();


    /**
     * mReactContext and lpavsManager must be set before registeBTManagerListener runs, because it
     * uses both for the receivers and to obtain the BT manager.
     */
    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(mReactContext);
        mInstance = this;
        registeBTManagerListener();

    }

    /**
     * Registers two local broadcast receivers and then attaches mDeviceListener to the library's
     * BT manager. Local broadcasts reach only receivers inside this app process.
     */
    public void registeBTManagerListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        intentFilter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new StateChangeReceiver(), intentFilter);

        IntentFilter blePassFilter = new IntentFilter();
        blePassFilter.addAction("com.zentalia.LPVSBTManagerBLEPassNotify");
        blePassFilter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new BlePassReceiver(), blePassFilter);

        // The receivers are registered before this line, so a broadcast cannot find lpavsbtManager
        // unset as long as it is delivered after this method returns.
        lpavsbtManager = lpavsManager.getBtManager();

        lpavsbtManager.registerListener(mDeviceListener);
    }

    public static LPAVSBTManagerRN getInstance() {
        return mInstance;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * JavaScript reads these numbers as named constants. The same numbers appear in this file:
     * getState falls back to 1, and StateChangeReceiver acts on 0 and 6.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Integer> lp_ble_state = new HashMap<>();
        lp_ble_state.put("lp_ble_state_connected", 0);
        lp_ble_state.put("lp_ble_state_not_connected", 1);
        lp_ble_state.put("lp_ble_state_connecting", 2);
        lp_ble_state.put("lp_ble_state_invalid", 3);
        lp_ble_state.put("lp_ble_state_nobt", 4);
        lp_ble_state.put("lp_ble_state_bt_unpower", 5);
        lp_ble_state.put("lp_ble_state_connect_timeout", 6);
        constants.put("lp_ble_state", lp_ble_state);
        return constants;
    }

    @ReactMethod
    public void getDeviceInformation(Callback callback) {
        WritableMap paramsInfo = new WritableNativeMap();

        // Refreshes the static cache that the static getDeviceInformation() returns, clearing it
        // to null when the manager is missing.
        mDeviceInformation = lpavsbtManager != null ? lpavsbtManager.getDeviceInformation() : null;

        // Without device data, placeholder strings are sent so that JavaScript always receives
        // every key.
        if (mDeviceInformation == null) {
            paramsInfo.putString("DeviceName", "");
            paramsInfo.putString("MainVersion", "Unknow");
            paramsInfo.putString("SubVersion", "Unknow");
            paramsInfo.putString("dsp", "Unknow");
            paramsInfo.putString("fm", "none");
        } else {
            paramsInfo.putString("DeviceName", mDeviceInformation.getDeviceName());
            paramsInfo.putString("MainVersion", mDeviceInformation.getMainVersion());
            paramsInfo.putString("SubVersion", mDeviceInformation.getSubVersion());
            String dsp = "Unknow";
            // A dsp value of exactly "0.0" is reported as "Unknow", like a missing device. For
            // example, "0.0" becomes "Unknow" and "1.2" passes through unchanged.
            if (!"0.0".equals(mDeviceInformation.getDsp())) {
                dsp = mDeviceInformation.getDsp();
            }
            paramsInfo.putString("dsp", dsp);
            paramsInfo.putString("fm", mDeviceInformation.getFm());
        }
        // The first argument is null and the map comes second, so the JavaScript side receives
        // (null, info).
        callback.invoke(null, paramsInfo);
    }


    @ReactMethod
    public void getState(Callback callback) {
        // The manager's state is read twice, once for the check and once for the reply, so the two
        // reads can differ if the state changes in between.
        if (lpavsbtManager != null) {
            int lpBleState = lpavsbtManager.getState();
            Log.i("getLpBleState", "" + lpBleState);
            // State 0 (lp_ble_state_connected) also starts the OTA listener registration, just as
            // StateChangeReceiver does on a broadcast state of 0.
            if (lpBleState == 0)
                registeOTAManagerListener();
            callback.invoke(lpavsbtManager.getState());
        } else {
            // With no manager, 1 (lp_ble_state_not_connected) is reported.
            callback.invoke(1);
        }
    }

    @ReactMethod
    public void connectByPeripheralNotify() {
        if (lpavsbtManager != null) {
            // This has an effect only after onShowPairNotify has delivered a device.
            if (mPairDevice != null) {
                Log.i(TAG, "connectByPeripheralNotify: " + mPairDevice.getName());
                lpavsbtManager.connectByPeripheralNotify(mPairDevice);
            }
        }
    }


    @ReactMethod
    public void connectPeripheralWithUUID(String macAddress) {
        if (lpavsbtManager != null) {
            // Matches by exact address string against bleDevices. An address not seen since the
            // last scan(), or one found while React was inactive, is silently ignored.
            for (int i = 0; i < bleDevices.size(); i++) {
                if (bleDevices.get(i).getAddress().equals(macAddress)) {
                    Log.i(TAG, "connectPeripheralWithUUID: " + macAddress);
                    lpavsbtManager.showConnectNotify(bleDevices.get(i));
                }
            }
        }
    }

    @ReactMethod
    public void disconnect() {
        if (lpavsbtManager != null) {
            lpavsbtManager.disconnect();
        }
    }

    @ReactMethod
    public void reTry() {
        if (lpavsbtManager != null) {
            lpavsbtManager.reTry();
        }
    }

    @ReactMethod
    public void scan() {
        // The list is cleared even when no manager exists, so earlier results are dropped before
        // any new onFound callbacks arrive.
        bleDevices.clear();
        if (lpavsbtManager != null) {
            lpavsbtManager.startScan();
            System.out.println("scan....");
        }
    }

    @ReactMethod
    public void stopScan() {
        if (lpavsbtManager != null) {
            lpavsbtManager.stopScan();
            System.out.println("stopScan....");
        }
    }

    /**
     * Events are dropped, not queued, while the catalyst instance is inactive.
     */
    private void sendEvent(String eventName, int state) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            LogUtil.log(TAG, "send BLE state ==== " + state);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, state);
        }
    }

    private void sendMessageNoteNotify(WritableNativeMap stateMap) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPAVSMessageNoteNotify", stateMap);
        }
    }

    /**
     * Resends the current connection state on resume, because state events emitted while the
     * instance was inactive were lost.
     */
    @Override
    public void onHostResume() {
        if (lpavsbtManager != null)
            sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    // Retries every 500 ms until the OTA module has been created
    private void registeOTAManagerListener() {
        // Polling has no limit and continues until LPAVSOTAManagerRN has an instance. Each state-0
        // trigger starts its own chain, so repeated triggers can register more than once.
        if (LPAVSOTAManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }


    /**
     * Receives callbacks from the library and converts each one into a JavaScript event or a
     * log-note map.
     */
    private final DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onShowPairNotify(BaseDevice device) {
            if (device == null) return;

            // The pair device is remembered only when the event can reach JavaScript, so
            // connectByPeripheralNotify has no target for a request that JavaScript never saw.
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mPairDevice = device;
            WritableNativeMap paramsInfo = new WritableNativeMap();
            paramsInfo.putString("name", device.getName());
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerShowPairNotify", paramsInfo);
        }

        @Override
        public void onStartScan() {
            Log.i("bleState", "[BLE] StartScan");
            WritableNativeMap stateMap = new WritableNativeMap();
            stateMap.putString("type", "normal");
            stateMap.putString("message", "[BLE] StartScan");

            sendMessageNoteNotify(stateMap);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState", "[BLE] StopScan");
            WritableNativeMap stateMap = new WritableNativeMap();
            stateMap.putString("type", "normal");
            stateMap.putString("message", "[BLE] StopScan");

            sendMessageNoteNotify(stateMap);
        }

        @Override
        public void onFound(BaseDevice device) {
            // Devices with an empty or null name are dropped before deduplication and are never
            // added to bleDevices.
            if (device == null) return;
            Log.i("--- onFound", device.getName() + " : " + device.getAddress());
            if (TextUtils.isEmpty(device.getName())) return;
            Log.i("onFound", device.getName() + " : " + device.getAddress());
            // Devices found while React is inactive are not recorded, so they cannot be connected
            // by address until a later onFound reports them.
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            // Linear scan by address. Repeat reports of the same device, which are common during a
            // scan, emit nothing and add nothing.
            boolean isFound = false;
            for (BaseDevice bleDevice : bleDevices) {
                if (TextUtils.equals(bleDevice.getAddress(), device.getAddress())) {
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                return;
            }
            bleDevices.add(device);
            WritableNativeMap paramsInfo = new WritableNativeMap();
            paramsInfo.putString("name", device.getName());
            paramsInfo.putString("identifier", device.getAddress());
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerDiscoverPeripheralsNotify", paramsInfo);
        }

        @Override
        public void onStateChanged(BaseDevice device) {
            if (device == null) return;

            // Connected is checked before connecting. Any other state, including a plain
            // disconnect, is reported as a warning "Connect Error".
            if (device.isConnected()) {
                WritableNativeMap stateMap = new WritableNativeMap();
                stateMap.putString("type", "normal");
                stateMap.putString("message", "[BLE] Connected");
                sendMessageNoteNotify(stateMap);
            } else if (device.isConnecting()) {
                WritableNativeMap stateMap = new WritableNativeMap();
                stateMap.putString("type", "normal");
                stateMap.putString("message", "[BLE] Connecting");

                sendMessageNoteNotify(stateMap);
            } else {
                WritableNativeMap stateMap = new WritableNativeMap();
                stateMap.putString("type", "warning");
                stateMap.putString("message", "[BLE] Connect Error");

                sendMessageNoteNotify(stateMap);
            }

        }

        @Override
        public void onLPVSBTManagerReconnectingStateNotify(boolean isStart) {
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerReconnectingStateNotify", isStart);
        }

        @Override
        public void onShowOtherAppConnected() {
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerShowOtherAppConnectedNotify", 0);
        }

        @Override
        public void onLPVSBTManagerOutputModeNotify(int outputTypeMode) {
            super.onLPVSBTManagerOutputModeNotify(outputTypeMode);
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerOutputModeChangeNotify", outputTypeMode);
        }

        @Override
        public void onLPVSBTManagerAuxInOutChangeNotify(int state) {
            super.onLPVSBTManagerAuxInOutChangeNotify(state);
            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerAuxInOutChangeNotify", state);
        }

        // A null device means nothing is connected and yields state 0 with empty name and UUID. A
        // non-null device overwrites the defaults with state 1 and its name and address.
        @Override
        public void onLPAVSBluetoothConnectionChangeNotification(BluetoothDevice bluetoothDevice) {
            super.onLPAVSBluetoothConnectionChangeNotification(bluetoothDevice);
            WritableMap params = Arguments.createMap();
            params.putInt("state", 0);
            params.putString("name", "");
            params.putString("UUID", "");
            if (bluetoothDevice != null) {
                params.putInt("state", 1);
                params.putString("name", bluetoothDevice.getName());
                params.putString("UUID", bluetoothDevice.getAddress());
            }

            if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPAVSBluetoothConnectionChangeNotification", params);
        }
    };

    @SuppressLint("NewApi")
    @ReactMethod
    public void getBluetoothInformation(Callback callback) {
        // Defaults describe no connection: state 0, empty name and UUID. They are sent unchanged
        // when the manager is missing or reports no connected device.
        WritableMap params = Arguments.createMap();
        params.putInt("state", 0);
        params.putString("name", "");
        params.putString("UUID", "");
        if (lpavsbtManager != null) {
            BluetoothDevice bluetoothDevice = lpavsbtManager.getConnectedBluetooth();
            if (bluetoothDevice != null) {
                params.putInt("state", 1);
                params.putString("name", bluetoothDevice.getName());
                params.putString("UUID", bluetoothDevice.getAddress());
            }
            // Exactly one callback invocation happens on each path.
            callback.invoke(params);
            return;
        }
        callback.invoke(params);
    }

    @ReactMethod
    public void getCurrentDeviceOutput(Callback callback) {
        callback.invoke(lpavsbtManager.currentDeviceOutput());
    }

    @ReactMethod
    public void getDeviceOutputType(Callback callback) {
        if (lpavsbtManager != null) {
            // The answer arrives asynchronously from the library. Failure, and a missing manager,
            // both yield 0.
            lpavsbtManager.getDeviceOutputType(new DeviceOutputTypeCallback() {
                @Override
                public void onSuccess(int outputType) {
                    callback.invoke(outputType);
                }

                @Override
                public void onError() {
                    // 0 here cannot be told apart from a genuine output type of 0.
                    callback.invoke(0);
                }
            });
            return;
        }
        callback.invoke(0);
    }

    @ReactMethod
    public void setDeviceOutputType(int type, Callback callback) {
        if (lpavsbtManager != null) {
            // The JavaScript int is narrowed to a byte, so only its low 8 bits are sent: 256
            // becomes 0, and 200 becomes -56 as a signed byte. Failure and a missing manager yield
            // -1.
            lpavsbtManager.setDeviceOutputType(new DeviceOutputTypeCallback() {
                @Override
                public void onSuccess(int outputType) {
                    callback.invoke(outputType);
                }

                @Override
                public void onError() {
                    callback.invoke(-1);
                }
            }, (byte) type);
            return;
        }
        callback.invoke(-1);
    }

    @ReactMethod
    public void getDeviceAuxInState(Callback callback) {
        if (lpavsbtManager != null) {
            // Failure and a missing manager both yield -1, which leaves every non-negative value
            // free for real AUX states.
            lpavsbtManager.getAuxState(new AuxStateCallback() {
                @Override
                public void onSuccess(int state) {
                    callback.invoke(state);
                }

                @Override
                public void onError() {
                    callback.invoke(-1);
                }
            });
            return;
        }
        callback.invoke(-1);

    }

    @ReactMethod
    public void getFM() {
        // The reply is not returned here. It comes back through BlePassReceiver as an LPVSFMChange
        // event.
        if (lpavsbtManager != null) {
            LogUtil.log(TAG, "getFM: " + Arrays.toString(GET_FM));
            lpavsbtManager.sendData(GET_FM);
        }
    }

    @ReactMethod
    public void changeFM(String fm) {
        LogUtil.log(TAG, "changeFM:  fm: " + fm);
        if (lpavsbtManager != null) {
            try {
                // The input must look like "integer.integer". "98.5" gives intF 98 and fl 5, and
                // "98" alone throws on split[1], which the catch below absorbs, so nothing is
                // sent.
                String[] split = fm.split("\\.");
                int intF = Integer.parseInt(split[0]);
                int fl = Integer.parseInt(split[1]);
                // The fraction goes to byte 8 and the integer part to byte 9. Both are truncated
                // to their low 8 bits, so 300 is sent as 44. The static array is shared and keeps
                // the last values written.
                SET_FM[8] = (byte) fl;
                SET_FM[9] = (byte) intF;
                lpavsbtManager.sendData(SET_FM);
                LogUtil.log(TAG, "SET_FM: " + Arrays.toString(SET_FM));
                // The event echoes the parsed numbers, not the truncated bytes, and is sent
                // without waiting for any reply from the device.
                if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSFMChange", intF + "." + fl);
                }
            } catch (Exception e) {
                // Parse errors are only printed, and JavaScript gets no signal that the change
                // failed.
                e.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void autoFM() {
        if (lpavsbtManager != null) {
            LogUtil.log(TAG, "autoFM: " + Arrays.toString(AUTO_FM));
            lpavsbtManager.sendData(AUTO_FM);
        }
    }

    @ReactMethod
    public void getVol() {
        if (lpavsbtManager != null) {
            LogUtil.log(TAG, "getVol: " + Arrays.toString(GET_VOL));
            lpavsbtManager.sendData(GET_VOL);
        }
    }

    /**
     * Handles raw reply frames from the library. Bytes 4 and 5 hold a little-endian command code,
     * and bytes 10 onward hold the values.
     */
    private class BlePassReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra("com.zentalia.lpvr.blelib.manager.BLE_PASS");
            LogUtil.log(TAG, "BLE PASS Receiver: " + (data != null ? data.length : "null"));
            LogUtil.log(TAG, "BLE PASS Receiver: " + (data != null ? HexUtil.encodeHexStr(data, false) : "null"));
            // Frames shorter than 12 bytes are ignored, because both branches below read bytes 10
            // and 11.
            if (data == null || data.length < 12) {
                return;
            }
            try {
                // Little-endian: bytes 4=0x21 and 5=0x80 give 0x8021, the same byte order the
                // outgoing request arrays use at those positions.
                int command = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
                LogUtil.log(TAG, "onReceive: command--> " + command);
                // A read reply and an auto-search reply are both emitted as LPVSFMChange, in the
                // same "integer.fraction" format that changeFM emits. For example, byte 10=5 and
                // byte 11=98 give "98.5".
                if (BleCommand.GET_FM == command || BleCommand.AUTO_FM == command) {
                    int fl = data[10] & 0xFF;
                    int in = data[11] & 0xFF;
                    if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSFMChange", in + "." + fl);
                    }
                } else if (BleCommand.GET_VOL == command && data.length == 14) {
                    // The volume reply must be exactly 14 bytes; any other length is dropped
                    // silently. Bytes 10 and 11 form the "vol" string the same way as the FM
                    // value.
                    int fl = data[10] & 0xFF;
                    int in = data[11] & 0xFF;
                    // Bytes 12 and 13 form a little-endian type code. For example, 0x02 and 0x00
                    // give 2.
                    int i = ((data[13] & 0xFF) << 8) | (data[12] & 0xFF);
                    WritableMap params = Arguments.createMap();
                    String vol = in + "." + fl;
                    params.putString("vol", vol);
                    params.putInt("type", i);
                    LogUtil.log(TAG, "onReceive: vol: " + vol + " type: " + i);
                    if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSVOLChange", params);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Forwards each connection state from the library broadcast to JavaScript, after first
     * triggering state-specific side work.
     */
    class StateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
                // -1 is the default for a missing extra, so broadcasts without a state are
                // ignored.
                int state = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE", -1);
                if (state == -1) return;
                LogUtil.log(TAG, "received BLE state ==== " + state);
                // 0 is lp_ble_state_connected in getConstants. A new connection starts the OTA
                // listener registration.
                if (state == 0) {
                    registeOTAManagerListener();
                } else if (state == 6) {
                    if (FeedBackRNManager.getInstance() != null)
                        FeedBackRNManager.getInstance().sendFeedback("ble连接超时...", "user@example.com", "ble连接超时");
                }
                // This runs for every state, including 0 and 6, after their side work has started.
                sendEvent("LPVSBTManagerStateChangeNotify", state);
            }
        }
    }
}
