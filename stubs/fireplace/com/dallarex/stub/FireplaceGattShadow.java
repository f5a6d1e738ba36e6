/*
 * Stand-in for the fireplace (see Fireplace): a GATT connection to it. A fireplace in range
 * connects and offers its service; what is written to it is answered on the notify
 * characteristic. An address with no fireplace fails as a real connection does, with status 133.
 */
package com.dallarex.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dallarex.ble.BleUuids;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.Map;

@Implements(BluetoothGatt.class)
public class FireplaceGattShadow extends ShadowBluetoothGatt {

    static final Map<String, FireplaceGattShadow> connections = new HashMap<>();

    @RealObject
    private BluetoothGatt gatt;
    private Fireplace fireplace;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The fireplace drops the connection, as when it goes out of range or loses power. */
    public static void drop(String address) {
        FireplaceGattShadow connection = connections.remove(address);
        if (connection != null) {
            connection.notifyDisconnection(address);
        }
    }

    @Override
    public void setGattCallback(final BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        final String address = gatt.getDevice().getAddress();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isClosed()) {
                    return;
                }
                fireplace = Fireplace.find(address);
                if (fireplace == null) {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                connections.put(address, FireplaceGattShadow.this);
                addDiscoverableService(fireplace.service());
                notifyConnection(address);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        connections.remove(gatt.getDevice().getAddress(), this);
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        // Only writes to the write characteristic get replies, each sent later as its own
        // notification; other writes succeed with no answer.
        if (written && fireplace != null && BleUuids.WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
            final BluetoothGattCharacteristic notify = characteristic.getService().getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC);
            for (final byte[] reply : fireplace.answer(characteristic.getValue())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replies still waiting when the link drops or is closed are thrown away.
                        if (isConnected() && !isClosed()) {
                            notify.setValue(reply);
                            getGattCallback().onCharacteristicChanged(gatt, notify);
                        }
                    }
                });
            }
        }
        return written;
    }
}
