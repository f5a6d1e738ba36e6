/*
 * Receives each scanned advertisement with its signal strength and raw record.
 */
package com.dallarex.ble.core;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
