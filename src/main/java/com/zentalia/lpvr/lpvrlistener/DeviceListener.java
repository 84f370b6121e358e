/*
 * Abstract listener for Bluetooth device events: pairing prompts, scan start and stop, discovery,
 * state changes, reconnect progress and an other-app-connected notice. Subclasses must implement
 * these seven abstract methods. The three remaining hooks have empty defaults and are overridden
 * only when needed.
 */
package com.zentalia.lpvr.lpvrlistener;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public abstract class DeviceListener {
    public abstract void onShowPairNotify(BaseDevice device);

    public abstract void onStartScan();

    public abstract void onStopScan();

    public abstract void onFound(BaseDevice device);

    public abstract void onStateChanged(BaseDevice device);

    public abstract void onLPVSBTManagerReconnectingStateNotify(boolean isStart);

    public abstract void onShowOtherAppConnected();

    public void onLPVSBTManagerOutputModeNotify(int outputTypeMode) {
    }

    public void onLPVSBTManagerAuxInOutChangeNotify(int state) {
    }

    public void onLPAVSBluetoothConnectionChangeNotification(BluetoothDevice bluetoothDevice) {
    }
}
