/*
 * Lets the user pick a nearby BLE device that has not been added yet, connect to it and then move
 * on to MainActivity. onCreate binds BluetoothLeService, and the binding callback registers this
 * activity as the scan and data listener before starting a ten-second scan. Scan results fill the
 * list through onDeviceFound. Tapping a row starts a connection and shows a loading dialog. From
 * there, onServicesReady leads to saving the device and opening MainActivity, and onDisconnected
 * leads to a failure message. The data listener is detached in onPause and attached again in
 * onResume, while the scan listener stays set until onDestroy.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.ble.model.ScanDevice;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.adapter.ScanAdapter;
import com.dallarex.fireplace.db.DeviceDao;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.widget.LoadingDialog;

import io.realm.Realm;

/**
 * Lists nearby BLE devices whose address is not yet in app.deviceMap and connects to the one tapped.
 * Once its services are ready, it saves the device and opens MainActivity for that address.
 */
public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener,
        BluetoothLeService.ScanListener, DataListener {

    /**
     * Stays null until onServiceConnected runs, which is why startScan, onPause, onResume and
     * onDestroy check it before use.
     */
    private BluetoothLeService bleService;
    private ScanAdapter deviceAdapter;
    /**
     * Set when a row is tapped; dialogKeyListener later disconnects this device's address if the
     * user aborts the connection.
     */
    private ScanDevice selectedDevice;
    private Animation rotateAnimation;
    /**
     * Posts the delayed scan stop; onDestroy removes any pending posts so the stop cannot run
     * after the screen is gone.
     */
    private Handler handler = new Handler();
    /**
     * The loading dialog shown while connecting; dismissDialog cancels it only when it exists and
     * is still showing.
     */
    private Dialog connectDialog;


    /**
     * Opens the default Realm for this single write and closes it afterwards, so no Realm instance
     * stays open between calls.
     */
    private void saveDevice(DeviceInfo deviceInfo) {
        Realm realm = Realm.getDefaultInstance();
        DeviceDao deviceDb = new DeviceDao(realm);
        deviceDb.saveDevice(deviceInfo.getAddress(), deviceInfo.getName(), deviceInfo.isSaved());
        realm.close();
    }

    /**
     * The new screen gets the device address as the "address" extra, and finish() removes this
     * screen so going back does not return to the scan list.
     */
    private void openMainActivity(String address) {
        Intent intent = new Intent(ScanDeviceActivity.this, MainActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when either the network or the GPS provider is on; only both being off counts
     * as disabled.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkLocationEnabled || gpsProviderEnabled;
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which opens the system location settings
     * with request code 1, is the only way to close it.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_msg_location);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        builder.show();
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.list_view);
        deviceAdapter = new ScanAdapter(this);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the spinning icon is stopped here; the scan itself keeps running until the
                // delayed stop posted by startScan fires.
                rightImage.clearAnimation();
                selectedDevice = deviceAdapter.getDevice(position);
                bleService.connect(selectedDevice.address);
                // Passing dialogKeyListener lets a key press during the connection cancel the
                // dialog and drop the connection attempt.
                connectDialog = LoadingDialog.showLoading(activity, getString(R.string.dialog_connect_msg), true, dialogKeyListener);
            }
        });
    }

    private void initAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillBefore(true);
    }

    /**
     * If the service is not bound yet or Bluetooth is off, only a message is shown. Otherwise the
     * list is cleared, the refresh icon spins and becomes unclickable, and the scan is stopped
     * after 10 * 1000 ms, which is ten seconds.
     */
    private void startScan() {
        if (bleService == null || !bleService.isBluetoothEnabled()) {
            showLoadingDialog(getString(R.string.toast_open_ble));
        } else {
            if (bleService != null) {
                rightImage.startAnimation(rotateAnimation);
                deviceAdapter.clear();
                // Keeps a second tap from starting another scan while one is still running;
                // clickability returns in the delayed stop.
                rightImage.setClickable(false);
                bleService.startScan();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rightImage.setClickable(true);
                        rightImage.clearAnimation();
                        bleService.stopScan();
                    }
                }, 10 * 1000);
            }
        }
    }

    private void dismissDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.cancel();
        }
    }

    /**
     * A key event on the connecting dialog cancels it and disconnects the selected device.
     * Returning false leaves the event to its normal handling.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            dismissDialog();
            bleService.disconnect(selectedDevice.address);
            return false;
        }
    };

    @Override
    public void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Addresses already in app.deviceMap are skipped, so only devices not yet added are
                // listed. The adapter is changed on the UI thread.
                if (app.deviceMap.get(device.getAddress()) == null) {
                    deviceAdapter.addDevice(new ScanDevice(device, rssi, scanRecord));
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onRssiRead(String deviceAddress, int rssi, BluetoothDevice device) {

    }

    @Override
    public void onServicesReady(final String address, BluetoothDevice device) {
        // The dialog and the screen change go through runOnUiThread, so this callback is not
        // assumed to arrive on the UI thread.
        DeviceInfo deviceInfo = app.deviceMap.get(address);
        // Only a new address is saved, with the default name and both flags true. It goes to Realm
        // and to app.deviceMap before MainActivity opens, so that screen finds it. A known address
        // does nothing here.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(address, getString(R.string.item_device_name), true, true);
            saveDevice(deviceInfo);
            app.deviceMap.put(deviceInfo.getAddress(), deviceInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    openMainActivity(address);
                }
            });
        }
    }

    @Override
    public void onDataReceived(String deviceAddress, byte[] data, BluetoothDevice device) {

    }

    /**
     * 连接设备失败回调  --->  本地未添加该设备
     *
     * @param deviceAddress 设备mac地址
     * @param device        服务的设备
     */
    @Override
    public void onDisconnected(String deviceAddress, BluetoothDevice device) {
        DeviceInfo deviceInfo = app.deviceMap.get(deviceAddress);
        if (deviceInfo == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    // The failure message reuses the base loading dialog after the connecting
                    // dialog has been closed.
                    showLoadingDialog(getString(R.string.toast_disconnect_fail));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // rightImage is the title bar icon, so a tap on it starts a new scan.
        if (v == rightImage) {
            startScan();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both listeners are registered before the first scan, so the first results and
            // connection events already reach this activity.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDataListener(ScanDeviceActivity.this);
            bleService.setScanListener(ScanDeviceActivity.this);
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        setTitleWithBackAndRightImage(getString(R.string.scan_title), R.drawable.ic_scan_device_24dp, this);
        initListView();
        initAnimation();
        // Binding is the last step in onCreate, and its callback starts the first scan.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onDestroy() {
        // The scan is stopped and the scan listener cleared before unbinding, and the pending stop
        // posted by startScan is dropped with the handler's callbacks.
        super.onDestroy();
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        if (bleService != null) {
            bleService.stopScan();
            bleService.setScanListener(null);
        }
        unbindService(serviceConnection);
        deviceAdapter.clear();
        rightImage.clearAnimation();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this screen is paused, data and connection callbacks are not delivered to it.
        if (bleService != null) {
            bleService.setDataListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleService != null) {
            bleService.setDataListener(this);
        }
        // On Android M and newer the location check runs on every resume, so turning location off
        // and coming back shows the dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationEnabled()) {
                showLocationDialog();
            }
        }
    }

}
