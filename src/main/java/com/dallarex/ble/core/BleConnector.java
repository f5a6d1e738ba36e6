/*
 * Opens GATT connections using a Context held from construction, so callers supply only the
 * device, the auto-connect flag and the event callback.
 */
package com.dallarex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens a GATT connection to a device.
 */
public class BleConnector {

    private final Context context;

    public BleConnector(Context context) {
        this.context = context;
    }

    /**
     * Returns before the link is up; connection state changes reach the callback later.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        return device.connectGatt(context, autoConnect, callback);
    }
}
