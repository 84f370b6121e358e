/*
 * Manages the link to a speaker: BLE scanning, a GATT connection to a configured speaker, framed
 * commands and replies over one write and one notify characteristic, and adapter and A2DP state
 * from system broadcasts. A connection runs connect, then service discovery, then enabling
 * notifications, then onLinkReady, which marks the device connected and asks for device
 * information and output type. GATT callbacks are posted to the main handler and ignored unless
 * they come from the current gatt. Incoming frames are checked in onFrame and go to the OTA
 * listener, the device listener, a pending request's callback or a local broadcast.
 */
package com.zentalia.lpvr.blelib.manager;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.UpgradeNotifyCallback;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrcallback.AuxStateCallback;
import com.zentalia.lpvr.lpvrcallback.DeviceOutputTypeCallback;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The speaker link: BLE scan, GATT connection, frames (see BleCommand), and the phone's audio
 * connection. States are those of LPAVSBTManagerRN.getConstants.
 */
public class LPAVSBTManager {
    private static final String TAG = "LPAVSBTManager";
    private static final String ACTION_STATE_CHANGE = "com.zentalia.LPVSBTManagerStateChangeNotify";
    private static final String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";
    private static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    private static final String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds after a connection starts before connectTimeout gives up if the link is still
     * not ready.
     */
    public static final long CONNECT_TIMEOUT = 15000;

    /**
     * Values broadcast under BT_STATE; getState reports NO_BT and BT_UNPOWER from the adapter
     * ahead of the stored state.
     */
    private static final int STATE_CONNECTED = 0;
    private static final int STATE_NOT_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_INVALID = 3;
    private static final int STATE_NO_BT = 4;
    private static final int STATE_BT_UNPOWER = 5;
    private static final int STATE_CONNECT_TIMEOUT = 6;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceListener listener;
    private Consumer<byte[]> otaDataListener;
    private int state = STATE_NOT_CONNECTED;
    private BaseDevice device;
    /**
     * The last device a connection was started for; reTry connects to it again.
     */
    private BaseDevice lastDevice;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set by connectTimeout so that the next disconnect is reported as STATE_CONNECT_TIMEOUT;
     * cleared when that state is taken or a new connect starts.
     */
    private boolean timedOut;
    /**
     * True from reTry until the device reaches a state other than connecting.
     */
    private boolean reconnecting;
    private DeviceInformation deviceInformation;
    private LPAVSOTAManager otaManager;
    private BluetoothProfile a2dp;
    /**
     * The speaker's output type, -1 while unknown or disconnected.
     */
    private int outputType = -1;
    /**
     * For each command, the callbacks of requests still waiting for a reply, in send order; each
     * reply goes to the oldest. Internal requests queue null so that their replies still keep the
     * order.
     */
    private final Map<Integer, LinkedList<Object>> pending = new HashMap<>();

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only while the device is still connecting; onLinkReady removes this callback
            // once the link is ready.
            if (device != null && device.isConnecting()) {
                LogUtil.error(TAG, "connect timeout: " + device.getAddress());
                // Marks the coming disconnect as a timeout; onDeviceConnectStateChange reads this
                // flag and resets it.
                timedOut = true;
                closeGatt();
                device.setConnectionState(BaseDevice.STATE_IDLE);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (listener != null && result.getDevice() != null) {
                listener.onFound(new BaseDevice(result.getDevice(), LPAVSBTManager.this, true));
            }
        }
    };

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // When the adapter turns off, an active or connecting device is torn down and set
                // idle; with no active device the new adapter state is broadcast directly.
                if (adapterState == BluetoothAdapter.STATE_OFF) {
                    if (device != null && !device.isIdle()) {
                        closeGatt();
                        device.setConnectionState(BaseDevice.STATE_IDLE);
                        return;
                    }
                    sendState();
                } else if (adapterState == BluetoothAdapter.STATE_ON) {
                    sendState();
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only settled A2DP states are reported: connected with the device, disconnected
                // with null. Connecting and disconnecting are ignored.
                if (listener != null && (profileState == BluetoothProfile.STATE_CONNECTED
                        || profileState == BluetoothProfile.STATE_DISCONNECTED)) {
                    listener.onLPAVSBluetoothConnectionChangeNotification(
                            profileState == BluetoothProfile.STATE_CONNECTED ? bluetoothDevice : null);
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // GATT callbacks arrive off the main thread; posting them keeps every field on the
            // main thread, and the g != gatt test drops events from a connection that has already
            // been closed or replaced.
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The device stays connecting after discovery starts, until notifications are
                    // enabled.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt();
                    if (device != null) device.setConnectionState(BaseDevice.STATE_IDLE);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                BluetoothGattService service = g.getService(SERVICE_UUID);
                // A peripheral without the speaker service and both characteristics is
                // disconnected, and its disconnect callback then closes it and sets the device
                // idle.
                if (service == null || service.getCharacteristic(WRITE_UUID) == null
                        || service.getCharacteristic(NOTIFY_UUID) == null) {
                    LogUtil.error(TAG, "speaker service not found");
                    g.disconnect();
                    return;
                }
                writeCharacteristic = service.getCharacteristic(WRITE_UUID);
                BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
                // This turns on local delivery of notifications, and the CCCD write below asks the
                // speaker to send them; without a CCCD the link counts as ready at once.
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
                if (cccd == null) {
                    onLinkReady();
                } else if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(cccd);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                // The write's status is not checked; the isConnecting test keeps onLinkReady from
                // running twice for one connection.
                if (g == gatt && device != null && device.isConnecting()) onLinkReady();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is copied on the callback thread, so the posted task works on its own
            // array.
            byte[] data = value.clone();
            handler.post(() -> {
                if (g == gatt) onFrame(data);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Callback for versions before API 33: the value is read from the characteristic and
            // handled by the overload above.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    public LPAVSBTManager(Context context) {
        this.context = context;
        // Adapter on/off and A2DP connection changes are system broadcasts, so on API 33 and later
        // the receiver is registered as exported.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(systemReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(systemReceiver, filter);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // The A2DP proxy arrives asynchronously; until then, and after the service drops, a2dp
            // is null and getConnectedBluetooth returns null.
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    a2dp = proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    a2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }
    }

    public void registerListener(DeviceListener listener) {
        this.listener = listener;
    }

    public void setOtaDataListener(Consumer<byte[]> otaDataListener) {
        this.otaDataListener = otaDataListener;
    }

    public int getState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return STATE_NO_BT;
        if (!adapter.isEnabled()) return STATE_BT_UNPOWER;
        return state;
    }

    public void startScan() {
        // With no adapter, or with the adapter off, the state is broadcast instead of starting a
        // scan.
        if (getState() == STATE_NO_BT || getState() == STATE_BT_UNPOWER) {
            sendState();
            return;
        }
        // API 31 and later need BLUETOOTH_SCAN; earlier versions need fine location for BLE scans.
        withPermission(Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION, () -> {
            BluetoothLeScanner scanner = scanner();
            if (scanner == null) return;
            if (listener != null) listener.onStartScan();
            // Stopping first lets a repeated startScan restart the scan with the same callback
            // instead of registering it twice.
            scanner.stopScan(scanCallback);
            scanner.startScan(scanCallback);
        });
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        if (listener != null) listener.onStopScan();
    }

    public void showConnectNotify(BaseDevice device) {
        if (listener != null) listener.onShowPairNotify(device);
    }

    public void connectByPeripheralNotify(BaseDevice device) {
        // Same adapter check as startScan; connecting needs BLUETOOTH_CONNECT from API 31 and
        // BLUETOOTH before that.
        if (getState() == STATE_NO_BT || getState() == STATE_BT_UNPOWER) {
            sendState();
            return;
        }
        withPermission(Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH, () -> connect(device));
    }

    public void reTry() {
        if (lastDevice == null) return;
        // Listeners hear reconnecting true now, and false once the device leaves the connecting
        // state.
        reconnecting = true;
        if (listener != null) listener.onLPVSBTManagerReconnectingStateNotify(true);
        connectByPeripheralNotify(lastDevice);
    }

    public void disconnect() {
        if (device == null) return;
        closeGatt();
        device.setConnectionState(BaseDevice.STATE_IDLE);
    }

    /**
     * Maps a device's connection state to the manager state. Any state other than connected or
     * connecting counts as a disconnect: the timer stops, device information and output type are
     * cleared, and every pending callback fails.
     */
    public void onDeviceConnectStateChange(int preState, int newState) {
        if (newState == BaseDevice.STATE_CONNECTED) {
            state = STATE_CONNECTED;
        } else if (newState == BaseDevice.STATE_CONNECTING) {
            state = STATE_CONNECTING;
        } else {
            handler.removeCallbacks(connectTimeout);
            // A disconnect after connectTimeout has fired is reported as STATE_CONNECT_TIMEOUT
            // once, and the flag is then reset.
            state = timedOut ? STATE_CONNECT_TIMEOUT : STATE_NOT_CONNECTED;
            timedOut = false;
            deviceInformation = null;
            outputType = -1;
            // Each waiting AuxState and DeviceOutputType callback gets onError; null entries from
            // internal requests match neither test and are dropped with the rest.
            for (LinkedList<Object> queue : pending.values()) {
                for (Object callback : queue) {
                    if (callback instanceof AuxStateCallback) ((AuxStateCallback) callback).onError();
                    if (callback instanceof DeviceOutputTypeCallback) ((DeviceOutputTypeCallback) callback).onError();
                }
            }
            pending.clear();
            // Only a link that had reached connected is reported as lost to the OTA and voice
            // managers, because a failed connect never reached deviceConnectSucceeded.
            if (preState == BaseDevice.STATE_CONNECTED) {
                if (otaManager != null) otaManager.deviceDisconnect();
                LPAVSManager.getInstance(context).deviceDisconnect();
            }
        }
        LogUtil.info(TAG, "state " + preState + " -> " + newState + ", BT_STATE " + getState());
        sendState();
        if (listener != null) listener.onStateChanged(device);
        if (reconnecting && newState != BaseDevice.STATE_CONNECTING) {
            reconnecting = false;
            if (listener != null) listener.onLPVSBTManagerReconnectingStateNotify(false);
        }
    }

    public BaseDevice getValidDevice() {
        return device;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    public BluetoothDevice getConnectedBluetooth() {
        BluetoothProfile proxy = a2dp;
        if (proxy == null || getState() == STATE_NO_BT || getState() == STATE_BT_UNPOWER) return null;
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        return devices.isEmpty() ? null : devices.get(0);
    }

    public int currentDeviceOutput() {
        return outputType;
    }

    public void getDeviceOutputType(DeviceOutputTypeCallback callback) {
        // request fails when the link is not ready, and the callback then gets onError at once.
        if (!request(BleCommand.GET_OUTPUT_TYPE, new byte[0], callback)) callback.onError();
    }

    public void setDeviceOutputType(DeviceOutputTypeCallback callback, byte type) {
        if (!request(BleCommand.SET_OUTPUT_TYPE, new byte[]{type}, callback)) callback.onError();
    }

    public void getAuxState(AuxStateCallback callback) {
        if (!request(BleCommand.GET_AUX_STATE, new byte[0], callback)) callback.onError();
    }

    public boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Writes a frame to the speaker; nothing is written without a connection. */
    public void sendData(byte[] data) {
        // The fields are read once into locals, so the null check and the write use the same
        // objects.
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (g == null || characteristic == null || data == null) {
            LogUtil.error(TAG, "sendData: not connected");
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setValue(data);
            g.writeCharacteristic(characteristic);
        }
    }

    /** Passes data through the speaker to its MCU. */
    public void BLEPass(byte[] data) {
        sendData(frame(BleCommand.BLE_PASS, data));
    }

    /**
     * Builds a frame as laid out in BleCommand; byte 0 stays 0. E.g. command 0x8011 with payload
     * {0x02} gives 00 70 05 00 11 80 01 00 02: length 4 + 1 = 5, then command and payload length,
     * both little-endian.
     */
    public static byte[] frame(int command, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[1] = 0x70;
        frame[2] = (byte) (4 + payload.length);
        frame[3] = (byte) ((4 + payload.length) >> 8);
        frame[4] = (byte) command;
        frame[5] = (byte) (command >> 8);
        frame[6] = (byte) payload.length;
        frame[7] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    private void connect(BaseDevice target) {
        // Only speakers whose exact name is in the configuration list are connected; any other
        // name sets STATE_INVALID and broadcasts it.
        if (configuration(target.getName()) == null) {
            LogUtil.error(TAG, "not a configured speaker: " + target.getName());
            state = STATE_INVALID;
            sendState();
            return;
        }
        // Scanning stops and any earlier connection and timer are dropped before the new
        // connection starts.
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        closeGatt();
        handler.removeCallbacks(connectTimeout);
        timedOut = false;
        device = target;
        lastDevice = target;
        target.setConnectionState(BaseDevice.STATE_CONNECTING);
        // The timer starts before connectGatt, so an attempt that never reports back still times
        // out.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        gatt = target.getBluetoothDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void onLinkReady() {
        // The link is up, so the timeout must not fire.
        handler.removeCallbacks(connectTimeout);
        LPDeviceConfiguration configuration = configuration(device.getName());
        String solution = configuration == null ? null : configuration.getSolutiontype();
        // The configuration's solution type, matched ignoring case, picks the OTA manager; an
        // existing manager of the right type is reused across connections.
        if ("actions".equalsIgnoreCase(solution)) {
            if (!(otaManager instanceof ActionOtaManager)) otaManager = new ActionOtaManager(context, this);
        } else if (!(otaManager instanceof BESOtaManager)) {
            otaManager = new BESOtaManager(context, this);
        }
        device.setConnectionState(BaseDevice.STATE_CONNECTED);
        LPAVSManager.getInstance(context).deviceConnectSucceeded();
        // Internal requests with null callbacks; their replies fill deviceInformation and
        // outputType in onReply.
        request(BleCommand.GET_DEVICE_INFO, new byte[0], null);
        request(BleCommand.GET_OUTPUT_TYPE, new byte[0], null);
    }

    private boolean request(int command, byte[] payload, Object callback) {
        // Returns false without queuing when there is no link; a queued callback leaves the queue
        // only through its reply or a disconnect.
        if (gatt == null || writeCharacteristic == null) return false;
        LinkedList<Object> queue = pending.get(command);
        if (queue == null) pending.put(command, queue = new LinkedList<>());
        queue.add(callback);
        sendData(frame(command, payload));
        return true;
    }

    private void onFrame(byte[] data) {
        // Frames shorter than the 8-byte header, or without the 00 70 prefix, are logged and
        // dropped.
        if (data.length < 8 || data[0] != 0x00 || data[1] != 0x70) {
            LogUtil.error(TAG, "frame dropped: " + Arrays.toString(data));
            return;
        }
        int command = u16(data, 4);
        int length = u16(data, 6);
        // The declared length must equal 4 plus the payload length, and the data must hold the
        // payload; extra trailing bytes are ignored. E.g. 00 70 07 00 10 80 03 00 00 00 01 gives
        // command 0x8010 with payload 00 00 01.
        if (u16(data, 2) != 4 + length || data.length < 8 + length) {
            LogUtil.error(TAG, "frame dropped: " + Arrays.toString(data));
            return;
        }
        byte[] payload = Arrays.copyOfRange(data, 8, 8 + length);
        // The whole frame, header included, goes to the OTA listener for every command from 0x9000
        // to 0x90FF. BLE_PASS equals OTA_FIRST, so BLE_PASS frames take this path too.
        if (command >= BleCommand.OTA_FIRST && command <= BleCommand.OTA_LAST) {
            if (otaDataListener != null) otaDataListener.accept(data);
            return;
        }
        switch (command) {
            case BleCommand.NOTIFY_AUX_IN_OUT:
                // Notifications carry the value directly, with no status bytes.
                if (listener != null && length > 0) listener.onLPVSBTManagerAuxInOutChangeNotify(payload[0]);
                return;
            case BleCommand.NOTIFY_OUTPUT_MODE:
                if (length > 0) {
                    outputType = payload[0];
                    if (listener != null) listener.onLPVSBTManagerOutputModeNotify(outputType);
                }
                return;
            case BleCommand.NOTIFY_OTHER_APP_CONNECTED:
                if (listener != null) listener.onShowOtherAppConnected();
                return;
            case BleCommand.GET_DEVICE_INFO:
            case BleCommand.GET_OUTPUT_TYPE:
            case BleCommand.SET_OUTPUT_TYPE:
            case BleCommand.GET_AUX_STATE:
                LinkedList<Object> queue = pending.get(command);
                if (queue == null || queue.isEmpty()) return;
                // A reply succeeds only when its first two payload bytes, the status, are zero. It
                // is matched to the oldest waiting request for its command, so replies must come
                // back in request order.
                onReply(command, length >= 2 && u16(payload, 0) == 0, payload, queue.poll());
                return;
            default:
                // Any other command is broadcast as the whole frame for BLEPass users.
                Intent intent = new Intent(ACTION_BLE_PASS);
                intent.putExtra(BLE_PASS, data);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void onReply(int command, boolean ok, byte[] payload, Object callback) {
        // A usable reply also needs a value after the two status bytes, so a payload of 00 00
        // alone counts as a failure.
        ok = ok && payload.length > 2;
        if (command == BleCommand.GET_DEVICE_INFO) {
            if (!ok) return;
            // The text after the status is split on newlines, keeping trailing empty fields, so
            // six lines with an empty last one still parse; fewer than six fields leave
            // deviceInformation unchanged.
            String[] fields = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8).split("\n", -1);
            if (fields.length < 6) return;
            DeviceInformation information = new DeviceInformation();
            information.setDeviceName(fields[0]);
            information.setProject(fields[1]);
            information.setMainVersion(fields[2]);
            information.setSubVersion(fields[3]);
            information.setDsp(fields[4]);
            information.setFm(fields[5]);
            deviceInformation = information;
            // New device information lets the OTA manager check for an upgrade.
            if (otaManager != null) {
                otaManager.deviceinfoReceived(information);
                UpgradeNotifyCallback upgradeNotifyCallback = new UpgradeNotifyCallback();
                upgradeNotifyCallback.manager = otaManager;
                otaManager.check(upgradeNotifyCallback);
            }
        } else if (command == BleCommand.GET_AUX_STATE) {
            if (ok) ((AuxStateCallback) callback).onSuccess(payload[2]);
            else ((AuxStateCallback) callback).onError();
        } else {
            // Get and set replies both update the cached output type, including the internal
            // request that has no callback. The byte is signed, so values of 0x80 and above become
            // negative.
            if (ok) outputType = payload[2];
            if (callback == null) return;
            if (ok) ((DeviceOutputTypeCallback) callback).onSuccess(payload[2]);
            else ((DeviceOutputTypeCallback) callback).onError();
        }
    }

    private void sendState() {
        Intent intent = new Intent(ACTION_STATE_CHANGE);
        // The value comes from getState, so a missing or powered-off adapter takes precedence over
        // the stored state.
        intent.putExtra(BT_STATE, getState());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        // The fields are cleared before the old gatt closes, so its later callbacks fail the g !=
        // gatt test, and sendData and request refuse to write.
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private LPDeviceConfiguration configuration(String name) {
        List<LPDeviceConfiguration> list = LPAVSManager.getInstance(context).getLPDeviceConfigurationList();
        if (list == null || name == null) return null;
        for (LPDeviceConfiguration configuration : list) {
            // Returns the first entry whose device name equals the given name exactly.
            if (name.equals(configuration.getDevicename())) return configuration;
        }
        return null;
    }

    private void withPermission(String permission, Runnable action) {
        // A granted permission runs the action at once on the caller's thread. Otherwise the
        // permissions manager asks for it, and a grant runs the action later on the main handler,
        // while a denial only logs.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        LPAVSManager.getInstance(context).getLPAVSPermissionsManager().requestPermission(permission,
                new RequestPermissionResultCallback() {
                    @Override
                    public void onGranted() {
                        handler.post(action);
                    }

                    @Override
                    public void onDeny() {
                        LogUtil.error(TAG, "permission denied: " + permission);
                    }
                });
    }

    private static int u16(byte[] data, int offset) {
        // Little-endian: bytes 0x11 then 0x80 give 0x8011.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
