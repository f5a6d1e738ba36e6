/*
 * Callbacks through which the Bluetooth service reports, per device address, received bytes,
 * disconnects, ready services and signal strength.
 */
package com.dallarex.fireplace.service;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth dataListener
 */
public interface DataListener {

    void onDataReceived(String address, byte[] value, BluetoothDevice device);

    void onDisconnected(String address, BluetoothDevice device);

    void onServicesReady(String address, BluetoothDevice device);

    void onRssiRead(String address, int rssi, BluetoothDevice device);
}
