/*
 * Runs the legacy LE scan with this object as the adapter's scan callback, and forwards every
 * advertisement to one replaceable BleScanCallback. startScan and stopScan both pass the same
 * object, which lets stopLeScan find the running scan.
 */
package com.dallarex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Runs the LE scan and hands each result to the scan callback.
 */
public class BleManager implements BluetoothAdapter.LeScanCallback {

    private final BluetoothAdapter bluetoothAdapter;
    private BleScanCallback scanCallback;

    public BleManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * May be swapped during a scan; later results go to the new callback.
     */
    public void setScanCallback(BleScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void startScan() {
        bluetoothAdapter.startLeScan(this);
    }

    public void stopScan() {
        bluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results that arrive while no callback is set are dropped, not queued.
        if (scanCallback != null) {
            scanCallback.onDeviceFound(device, rssi, scanRecord);
        }
    }
}
