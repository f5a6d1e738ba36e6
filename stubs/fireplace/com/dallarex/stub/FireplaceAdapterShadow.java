/*
 * Stand-in for the fireplace (see Fireplace): the phone's Bluetooth adapter, whose LE scan finds
 * each fireplace in range.
 */
package com.dallarex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class FireplaceAdapterShadow extends ShadowBluetoothAdapter {

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        for (final Fireplace fireplace : Fireplace.inRange()) {
            final BluetoothDevice device = adapter.getRemoteDevice(fireplace.address);
            shadowOf(device).setName(fireplace.name);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getLeScanCallbacks().contains(callback)) {
                        // Each fireplace is reported once, on the main looper, and only if the
                        // scan is still running then; a real scan keeps reporting advertisements
                        // while it runs.
                        callback.onLeScan(device, fireplace.rssi, fireplace.scanRecord());
                    }
                }
            });
        }
        return started;
    }
}
