/*
 * Wraps an Android BluetoothDevice with a cached name and address, an optional alias, an LE flag
 * and a three-value connection state. Every state change made through setConnectionState remembers
 * the prior state and reports the old and new pair to the LPAVSBTManager given at construction, if
 * there is one.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

public class BaseDevice
{
    private static final String TAG = "BaseDevice";
    /**
     * The states start at 0x0A01, and isIdle, isConnecting and isConnected test only these three
     * values, so any other value makes all three return false.
     */
    public static final int STATE_IDLE = 0x0A01;
    public static final int STATE_CONNECTING = 0x0A02;
    public static final int STATE_CONNECTED = 0x0A03;
    protected BluetoothDevice mBluetoothDevice;
    private String mAddress;
    private String mName;
    private String mAlias;
    private int mConnectionState = STATE_IDLE;
    private int mPreConnectionState = STATE_IDLE;
    private boolean isLeDevice;
    protected LPAVSBTManager mLPAVSBTManager;

    public BaseDevice(BluetoothDevice device, LPAVSBTManager lpavsbtManager, boolean isLeDevice)
    {
        this.mLPAVSBTManager = lpavsbtManager;
        this.mBluetoothDevice = device;
        // Name and address are copied once here, so device must be non-null, and later setName or
        // setAddress calls change only this wrapper's copies.
        mName = device.getName();
        mAddress = device.getAddress();
        this.isLeDevice = isLeDevice;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return mBluetoothDevice;
    }

    public boolean isConnecting()
    {
        return mConnectionState == STATE_CONNECTING;
    }

    public boolean isConnected()
    {
        return mConnectionState == STATE_CONNECTED;
    }


    public boolean isIdle()
    {
        return mConnectionState == STATE_IDLE;
    }



    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public void setAlias(String alias)
    {
        mAlias = alias;
    }

    public String getAlias()
    {
        return mAlias;
    }


    public void setConnectionState(int connectionState)
    {
        // The manager is notified even when the new state equals the old one, for example
        // CONNECTED to CONNECTED; with a null manager the state still changes, but no one is told.
        mPreConnectionState = mConnectionState;
        mConnectionState = connectionState;
        if (mLPAVSBTManager != null)
            mLPAVSBTManager.onDeviceConnectStateChange(mPreConnectionState, mConnectionState);
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }


    public String getAddress()
    {
        return mAddress;
    }

    public void setAddress(String address)
    {
        this.mAddress = address;
    }

    public boolean isLeDevice()
    {
        return isLeDevice;
    }

    /**
     * This overloads rather than overrides Object.equals, so calls through an Object reference,
     * and hash-based collections, still use identity; addresses compare ignoring case, and the
     * other device's address must be non-null.
     */
    public boolean equals(BaseDevice baseDevice)
    {
        if (baseDevice == null)
            return false;

        return baseDevice.getAddress().equalsIgnoreCase(mAddress);
    }

}
