/*
 * Bound service that scans for Bluetooth LE devices, connects to them and exchanges bytes with
 * them, with each device identified by its address. A client binds through LocalBinder, sets a
 * scan listener and a data listener, then calls connect(). When the device reports connected,
 * service discovery is posted 80 ms later. When discovery succeeds, notifications are switched on
 * for the notify characteristic, the device's DeviceInfo is marked connected, and onServicesReady
 * is posted 100 ms later. Incoming notifications are forwarded to the data listener, and writes go
 * to the write characteristic without response. A failed status or a disconnect closes the
 * connection, marks the device disconnected and calls onDisconnected.
 */
package com.dallarex.fireplace.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dallarex.ble.BleUuids;
import com.dallarex.ble.core.BleConnector;
import com.dallarex.ble.core.BleManager;
import com.dallarex.ble.core.BleScanCallback;
import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.application.MyApplication;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙通信服务
 */
public class BluetoothLeService extends Service implements BleScanCallback {

    private BluetoothAdapter bluetoothAdapter;
    private BleManager bleManager;
    private MyApplication app;
    private ScanListener scanListener;
    private DataListener dataListener;
    /**
     * Live connections keyed by device address. connect() and the connected callback both put
     * under the same key, and disconnect() removes and closes, so at most one connection per
     * address is kept. The connection callbacks put from a binder thread, so the map is concurrent.
     */
    private ConcurrentHashMap<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();

    private Handler handler = new Handler();

    /**
     * These callbacks arrive off the main thread; discovery and the ready notice are posted to
     * handler, which was created with the service, so they run on the service's thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            final String address = gatt.getDevice().getAddress();
            // A failed status ends the connection whatever newState says. A successful status acts
            // only on connected and disconnected, so any other state is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gatt.discoverServices();
                            }
                        }, 80);

                        // Stores the connection under its address again; when connect() already
                        // stored this same object, the put replaces it with itself.
                        gattMap.put(address, gatt);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        handleDisconnect(gatt, address);
                        break;
                }
                return;
            }
            handleDisconnect(gatt, address);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The raw notification bytes are handed to the listener on the callback thread, not
            // through handler.
            byte[] value = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            if (dataListener != null) {
                dataListener.onDataReceived(address, value, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Failed discovery leaves the connection open and sends no ready notice.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotifications(gatt);

                final String address = gatt.getDevice().getAddress();
                // A device missing from the application's deviceMap is still reported ready; only
                // the connected flag update is skipped.
                DeviceInfo deviceInfo = app.deviceMap.get(address);
                if (deviceInfo != null) {
                    deviceInfo.setConnected(true);
                }
                // The ready notice is posted 100 ms after the notification descriptor write is
                // issued.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dataListener != null) {
                            dataListener.onServicesReady(address, gatt.getDevice());
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Only successful RSSI reads reach the listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = gatt.getDevice().getAddress();
                if (dataListener != null) {
                    dataListener.onRssiRead(address, rssi, gatt.getDevice());
                }
            }
        }
    };

    /**
     * If the service or the notify characteristic is missing, this returns quietly and
     * notifications stay off.
     */
    private void enableNotifications(BluetoothGatt gatt) {
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(BleUuids.SERVICE);

        if (service == null) return;
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC);
        if (characteristic == null) return;
        enableCharacteristicNotification(gatt, characteristic);
    }

    private void enableCharacteristicNotification(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic) {
        // Turning notification on locally only routes incoming values to onCharacteristicChanged;
        // the descriptor write below asks the remote device to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        UUID uuid = characteristic.getUuid();
        if (BleUuids.NOTIFY_CHARACTERISTIC.equals(uuid)) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Used both for a clean disconnect and for any failed status. The connection is removed and
     * closed first, then the device is marked disconnected and the listener is told.
     */
    private void handleDisconnect(BluetoothGatt gatt, String address) {
        disconnect(address);
        DeviceInfo deviceInfo = app.deviceMap.get(address);
        if (deviceInfo != null) {
            deviceInfo.setConnected(false);
        }
        if (dataListener != null) {
            dataListener.onDisconnected(address, gatt.getDevice());
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a client bound in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public BluetoothLeService() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service after killing it; clients reach it by binding.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBluetooth();
    }

    private void initBluetooth() {
        // The application object must be MyApplication, because the callbacks read its deviceMap;
        // the cast fails otherwise.
        app = (MyApplication) getApplication();
        bleManager = new BleManager(this);
        bleManager.setScanCallback(this);
        // connect() and isBluetoothEnabled() use this adapter, so they need onCreate to have run
        // first.
        bluetoothAdapter = bleManager.getBluetoothAdapter();
    }

    @Override
    public void onDestroy() {
        // Pending discovery and ready posts are dropped so they cannot run after the service is
        // gone, and the connections are closed.
        handler.removeCallbacksAndMessages(null);
        for (BluetoothGatt gatt : gattMap.values()) {
            gatt.close();
        }
        gattMap.clear();
        super.onDestroy();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only devices whose advertised name equals "fireplace" exactly, case included, reach the
        // scan listener; devices with no name are dropped first.
        if (TextUtils.isEmpty(device.getName())) return;
        if (!"fireplace".equals(device.getName())) return;
        if (scanListener != null) scanListener.onDeviceFound(device, rssi, scanRecord);
    }

    /**
     * 扫描监听接口
     */
    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /**
     * 设置扫描回调
     *
     * @param listener 回调接口
     */
    public void setScanListener(ScanListener listener) {
        this.scanListener = listener;
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    // 开始扫描
    public void startScan() {
        bleManager.startScan();
    }

    // 停止扫描
    public void stopScan() {
        bleManager.stopScan();
    }

    // 连接设备
    public void connect(String address) {
        // Any earlier connection for this address is closed before a new one is opened, which
        // keeps one connection per address. The 100 ms sleep blocks the calling thread between the
        // two steps.
        disconnect(address);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If Bluetooth is off, the address is left with no connection and nothing is reported.
        if (!bluetoothAdapter.isEnabled()) return;
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        if (bluetoothDevice == null) return;
        BluetoothGatt bluetoothGatt = new BleConnector(this).connectGatt(bluetoothDevice, false, gattCallback);

        if (bluetoothGatt == null) return;

        // Stored at once, so writeData and disconnect can reach the connection before it reports
        // connected.
        gattMap.put(address, bluetoothGatt);
    }

    // 断开连接
    public void disconnect(String address) {
        // Unknown addresses are ignored. Afterwards the address has no entry, so writes to it are
        // dropped.
        BluetoothGatt bluetoothGatt = gattMap.remove(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    // 写入数据
    public synchronized void writeData(byte[] data, String address) {
        // The write is dropped silently when the address has no connection, or when the service or
        // write characteristic is missing, for example before discovery has finished.
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) return;
        BluetoothGattService gattService = bluetoothGatt.getService(BleUuids.SERVICE);

        if (gattService == null) return;
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC);

        if (characteristic == null) return;

        characteristic.setValue(data);
        // No acknowledgement is requested from the device, so nothing here signals delivery.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(characteristic);
        // The 100 ms sleep runs while this method holds the instance lock, which writeDataNoDelay
        // shares. Back-to-back writes are therefore spaced out: five calls take at least 500 ms.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 写入数据
    public synchronized void writeDataNoDelay(byte[] data, String address) {
        // Same checks and write as writeData but without the pause; it waits only for the lock if
        // a writeData call is sleeping.
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) return;

        BluetoothGattService gattService = bluetoothGatt.getService(BleUuids.SERVICE);
        if (gattService == null) return;

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC);
        if (characteristic == null) return;

        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    // 蓝牙是否打开
    public boolean isBluetoothEnabled() {
        // Needs onCreate to have set the adapter.
        return bluetoothAdapter.isEnabled();
    }
}
