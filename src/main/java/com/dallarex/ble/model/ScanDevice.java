/*
 * Reduces a scan result to its address, name and signal strength. Equality and hashing use only
 * the address, so repeated advertisements from one device collapse to one entry in a set.
 */
package com.dallarex.ble.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen in a scan. A device advertises many times during one scan, so two are equal when
 * their address is.
 */
public class ScanDevice {

    public final String address;
    public final String name;
    public final int rssi;

    /**
     * The raw scan record is accepted but not kept, and the name can be null when the device has
     * not reported one.
     */
    public ScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScanDevice && address.equals(((ScanDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
