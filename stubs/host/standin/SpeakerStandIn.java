/**
 * Stand-in for the Bluetooth speaker (a device), attached through Robolectric's Bluetooth shadows:
 * it advertises to BLE scans, accepts GATT connections, answers every frame from its own state
 * (device information, FM, volume, output type, aux state; firmware-transfer frames through
 * SpeakerOta), sends its own notifications, and brings the phone's audio (A2DP) link up and down
 * with its connection. Answers arrive on the main looper, like a device's would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each speaker joins Robolectric's Bluetooth shadows as a scan result and as a GATT interceptor,
 * which gives every new connection one service with a write and a notify characteristic and wraps
 * the app's callback. Writes on the current link reach onFrame, which answers through send().
 * Every notification is posted to the main looper, so the app sees it only when that looper runs.
 * A connection adds the device to an A2DP proxy and broadcasts the change, and a disconnection
 * removes it.
 */
public class SpeakerStandIn {
    private static final Map<String, SpeakerStandIn> SPEAKERS = new LinkedHashMap<>();
    private static final int[] STATIONS = {875, 912, 985, 1043};
    private static BluetoothAdapter knownAdapter;
    private static BluetoothA2dp a2dp;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final List<byte[]> received = new ArrayList<>();
    private int frequency = 875;
    private int volume = 8;
    private int volumeType = 1;
    private int outputType;
    private int aux;
    private String mainVersion = "1.0.0";
    private String subVersion = "1.0.0";
    private String dsp = "1.0";
    private String fm = "1.0";
    private String project = "";
    private boolean connectable = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private SpeakerStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** A speaker in range (name may be null); switches the phone's Bluetooth on the first time. */
    public static synchronized SpeakerStandIn add(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != knownAdapter) {
            SPEAKERS.clear();
            knownAdapter = adapter;
            if (adapter.getState() == 0) adapter.enable();
            a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
            shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        SpeakerStandIn speaker = new SpeakerStandIn(name, address);
        SPEAKERS.put(address, speaker);
        return speaker;
    }

    /** The phone's Bluetooth switch: links drop when it goes off. */
    public static void setBluetoothOn(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
            for (SpeakerStandIn speaker : new ArrayList<>(SPEAKERS.values())) speaker.dropLink();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** A phone without Bluetooth. */
    public static void removeAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Every frame the speaker received, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** "98.5" */
    public String getFrequency() {
        return frequency / 10 + "." + frequency % 10;
    }

    public void setFrequency(String value) {
        frequency = Math.round(Float.parseFloat(value) * 10);
    }

    public int getOutputType() {
        return outputType;
    }

    public void setVolume(int volume, int type) {
        this.volume = volume;
        this.volumeType = type;
    }

    public void setVersions(String mainVersion, String subVersion, String dsp, String fm) {
        this.mainVersion = mainVersion;
        this.subVersion = subVersion;
        this.dsp = dsp;
        this.fm = fm;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public String getDsp() {
        return dsp;
    }

    public String getFm() {
        return fm;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /** true: firmware-transfer frames are no longer answered. */
    public void setOtaSilent(boolean silent) {
        SpeakerOta.setSilent(this, silent);
    }

    /** false: connection attempts are never answered. */
    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void notifyAuxIn(boolean in) {
        aux = in ? 1 : 0;
        send(LPAVSBTManager.frame(BleCommand.NOTIFY_AUX_IN_OUT, new byte[]{(byte) aux}));
    }

    public void notifyOutputMode(int type) {
        outputType = type;
        send(LPAVSBTManager.frame(BleCommand.NOTIFY_OUTPUT_MODE, new byte[]{(byte) type}));
    }

    public void notifyOtherAppConnected() {
        send(LPAVSBTManager.frame(BleCommand.NOTIFY_OTHER_APP_CONNECTED, new byte[0]));
    }

    /** The link drops; the speaker can be connected again at once. */
    public void reboot() {
        dropLink();
    }

    /** Sends raw bytes to the phone as a notification. */
    public void send(byte[] data) {
        handler.post(() -> {
            if (gatt == null) return;
            notify.setValue(data);
            app.onCharacteristicChanged(gatt, notify, data.clone());
        });
    }

    /** A reply: 2 status bytes (0 = ok) then the values. */
    public void reply(int command, int status, byte... values) {
        byte[] payload = new byte[2 + values.length];
        payload[0] = (byte) status;
        payload[1] = (byte) (status >> 8);
        System.arraycopy(values, 0, payload, 2, values.length);
        send(LPAVSBTManager.frame(command, payload));
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(LPAVSBTManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(LPAVSBTManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(LPAVSBTManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(LPAVSBTManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt = g;
                    app = appCallback;
                    notify = notifyCharacteristic;
                    audio(true);
                } else if (g == gatt) {
                    gatt = null;
                    audio(false);
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] data = characteristic.getValue();
                appCallback.onCharacteristicWrite(g, characteristic, status);
                if (g == gatt) onFrame(data);
            }
        });
        handler.post(() -> {
            // If the speaker is not connectable, the gatt is closed or the adapter is off, the
            // connection is never reported, so the app's attempt waits rather than fails.
            if (connectable && !shadow.isClosed() && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                shadow.notifyConnection(address);
            }
        });
    }

    private void dropLink() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    private void audio(boolean connected) {
        if (connected) {
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        } else {
            shadowOf(a2dp).removeDevice(device);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void onFrame(byte[] data) {
        synchronized (this) {
            received.add(data.clone());
        }
        // Frames shorter than the 8-byte header, with other leading bytes, or with fewer payload
        // bytes than the little-endian length at offset 6 are recorded but get no answer.
        if (data.length < 8 || data[0] != 0x00 || data[1] != 0x70) return;
        int command = u16(data, 4);
        int length = u16(data, 6);
        if (data.length < 8 + length) return;
        byte[] payload = Arrays.copyOfRange(data, 8, 8 + length);
        if (command >= BleCommand.OTA_FIRST && command <= BleCommand.OTA_LAST) {
            byte[] answer = SpeakerOta.answer(this, command, payload);
            if (answer != null) send(LPAVSBTManager.frame(command, answer));
            return;
        }
        switch (command) {
            case BleCommand.GET_DEVICE_INFO:
                String info = String.join("\n", name == null ? "" : name, project, mainVersion, subVersion, dsp, fm);
                reply(command, 0, info.getBytes(StandardCharsets.UTF_8));
                break;
            case BleCommand.GET_OUTPUT_TYPE:
                reply(command, 0, (byte) outputType);
                break;
            case BleCommand.SET_OUTPUT_TYPE:
                if (length == 1 && payload[0] >= 0 && payload[0] <= 2) {
                    outputType = payload[0];
                    reply(command, 0, (byte) outputType);
                } else {
                    reply(command, 1);
                }
                break;
            case BleCommand.GET_AUX_STATE:
                reply(command, 0, (byte) aux);
                break;
            case BleCommand.SET_FM:
                // The payload holds tenths, then whole MHz: bytes 5 and 98 give 98*10+5 = 985,
                // that is 98.5. Only 87.5 to 108.0 is accepted.
                int tuned = length == 2 ? (payload[1] & 0xFF) * 10 + (payload[0] & 0xFF) : 0;
                if (tuned >= 875 && tuned <= 1080 && (payload[0] & 0xFF) < 10) {
                    frequency = tuned;
                    reply(command, 0, (byte) (frequency % 10), (byte) (frequency / 10));
                } else {
                    reply(command, 1);
                }
                break;
            case BleCommand.AUTO_FM:
                int next = STATIONS[0];
                for (int station : STATIONS) {
                    if (station > frequency) {
                        next = station;
                        break;
                    }
                }
                frequency = next;
                reply(command, 0, (byte) (frequency % 10), (byte) (frequency / 10));
                break;
            case BleCommand.GET_FM:
                reply(command, 0, (byte) (frequency % 10), (byte) (frequency / 10));
                break;
            case BleCommand.GET_VOL:
                reply(command, 0, (byte) 0, (byte) volume, (byte) volumeType, (byte) (volumeType >> 8));
                break;
            default:
                reply(command, 1);
        }
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
