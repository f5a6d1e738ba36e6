/*
 * Home screen listing the saved devices held in app.deviceMap. Tapping a device opens MainActivity
 * if it is connected; otherwise a connection starts behind a cancelable loading dialog.
 * onServicesReady for that same device then closes the dialog and opens MainActivity.
 * Long-pressing a device deletes it after confirmation. The BLE service is both started and bound,
 * so it keeps running past this activity until the double-back exit stops it and kills the
 * process. A local "recreate" broadcast rebuilds the screen.
 */
package com.dallarex.fireplace.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.adapter.DeviceAdapter;
import com.dallarex.fireplace.db.DeviceDao;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.widget.LoadingDialog;

import io.realm.Realm;

import java.util.Iterator;

public class SaveDeviceActivity extends BaseActivity implements View.OnClickListener, DataListener {
    private TextView emptyTipView, leftButton;
    private DeviceAdapter deviceAdapter;
    private BluetoothLeService bleService;
    private Dialog connectDialog;
    /**
     * The device whose connection the user started. onServicesReady compares against it to decide
     * whether to navigate, and onStop clears it.
     */
    private DeviceInfo selectedDevice;
    private long lastBackTime = 0;

    private void showDeleteDialog(final DeviceInfo device, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_delete_device));
        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removal order is: close the BLE link, delete the stored record, drop the
                // in-memory entry, then remove the list row at the long-pressed position.
                bleService.disconnect(device.getAddress());
                deleteDeviceFromDb(device.getAddress());
                app.deviceMap.remove(device.getAddress());
                deviceAdapter.removeItem(position);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    private void deleteDeviceFromDb(String address) {
        Realm realm = Realm.getDefaultInstance();
        new DeviceDao(realm).deleteDevice(address);
        realm.close();
    }

    /**
     * Recreates this activity when a local broadcast with the action "recreate" arrives; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("recreate", intent.getAction())) {
                recreate();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDataListener(SaveDeviceActivity.this);
            // Warns once, right after binding, if Bluetooth is off.
            if (!bleService.isBluetoothEnabled()) {
                showLoadingDialog(getString(R.string.toast_open_ble));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("recreate");
        LocalBroadcastManager.getInstance(activity).registerReceiver(connectionReceiver, intentFilter); //注册广播接收
    }

    private void initViews() {
        leftButton = (TextView) findViewById(R.id.tv_left);
        leftButton.setText(R.string.tv_setting);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        emptyTipView = (TextView) findViewById(R.id.txt_add_tip);
        ListView listView = (ListView) findViewById(R.id.list_view);
        deviceAdapter = new DeviceAdapter(this);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDevice = deviceAdapter.getDevice(position);
                // A connected device opens MainActivity at once. Otherwise a connection is
                // attempted only when the service is bound and Bluetooth is on.
                if (selectedDevice.isConnected()) {
                    Intent intent = new Intent(SaveDeviceActivity.this, MainActivity.class);
                    intent.putExtra("address", selectedDevice.getAddress());
                    startActivity(intent);
                } else if (bleService == null) {
                    // The service is not bound yet, so the tap does nothing.
                    return;
                } else if (!bleService.isBluetoothEnabled()) {
                    showLoadingDialog(getString(R.string.toast_open_ble));
                } else {
                    bleService.connect(selectedDevice.getAddress());
                    // The dialog is cancelable, and cancelKeyListener also aborts the pending
                    // connection.
                    connectDialog = LoadingDialog.showLoading(activity, getString(R.string.dialog_connect_msg), true, cancelKeyListener);
                }
            }
        });//点击设备进行连接
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo device = deviceAdapter.getDevice(position);
                showDeleteDialog(device, position);
                return true;
            }
        });
    }

    /**
     * Any key event on the connect dialog closes it and disconnects the selected device. Returning
     * false lets the key be handled as usual.
     */
    private DialogInterface.OnKeyListener cancelKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            dismissConnectDialog();
            if (selectedDevice != null) {
                bleService.disconnect(selectedDevice.getAddress());
            }
            return false;
        }
    };

    private void dismissConnectDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.cancel();
        }
    }

    /**
     * Runs on every resume: it re-attaches the listener that onPause removed and rebuilds the list
     * from app.deviceMap.
     */
    private void refreshDeviceList() {
        if (bleService != null) {
            bleService.setDataListener(this);
        }
        deviceAdapter.clear();
        Iterator<String> iterator = app.deviceMap.keySet().iterator();
        while (iterator.hasNext()) {
            DeviceInfo device = app.deviceMap.get(iterator.next());
            deviceAdapter.addDevice(device);
        }
        // An empty map shows the add-device tip. The adapter is notified only in the non-empty
        // branch.
        if (deviceAdapter.getCount() == 0) {
            emptyTipView.setVisibility(View.VISIBLE);
        } else {
            deviceAdapter.notifyDataSetChanged();
            emptyTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRssiRead(String address, int rssi, BluetoothDevice device) {

    }

    @Override
    public void onServicesReady(final String deviceAddress, BluetoothDevice device) {
        DeviceInfo deviceInfo = app.deviceMap.get(deviceAddress);
        if (deviceInfo != null) {
            // Only the device the user tapped leads to MainActivity. Readiness of any other known
            // device just redraws the list.
            if (selectedDevice != null && deviceAddress.equals(selectedDevice.getAddress())) {
                dismissConnectDialog();
                Intent intent = new Intent(SaveDeviceActivity.this, MainActivity.class);
                intent.putExtra("address", deviceAddress);
                startActivity(intent);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onDataReceived(String address, byte[] data, BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(final String address, BluetoothDevice device) {
        // Disconnect callbacks for unknown addresses are ignored. For a known device, the connect
        // dialog is closed, a failure message is shown and the list is redrawn.
        DeviceInfo deviceInfo = app.deviceMap.get(address);
        if (deviceInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissConnectDialog();
                    showLoadingDialog(getString(R.string.toast_disconnect_fail));
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // rightImage is the title's add button. On Android M and later, coarse location must be
        // granted before scanning; the request uses code 1, which onRequestPermissionsResult
        // checks.
        if (v == rightImage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    return;
                } else {
                    intent = new Intent(SaveDeviceActivity.this, ScanDeviceActivity.class);
                }
            } else {
                intent = new Intent(SaveDeviceActivity.this, ScanDeviceActivity.class);
            }
        } else if (v == leftButton) {
            intent = new Intent(SaveDeviceActivity.this, SettingActivity.class);
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_device);
        setTitleWithRightImage(getString(R.string.app_name), R.drawable.select_add_time, SaveDeviceActivity.this);
        initViews();//初始化界面
        Intent bindIntent = new Intent(this, BluetoothLeService.class);//创建intent
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);//绑定一个服务，BIND_AUTO_CREATE：当客户端绑定到service的时候，创建servic(如果service已经创建，就不用创建了)
        // Starting the service as well as binding it keeps it alive after unbindService in
        // onDestroy.
        startService(bindIntent);//启动BLE服务
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(connectionReceiver);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // A second back press within 2000 ms exits. With a first press at 10000 ms, a press at
            // 11500 ms (1500 ms apart) stops the service and kills the process, while one at 12500
            // ms shows the exit hint again and resets lastBackTime.
            if (currentTime - lastBackTime > 2000) {
                showLoadingDialog(getString(R.string.toast_exit_app));
                lastBackTime = currentTime;
                return true;
            } else {
                Intent intent = new Intent(this, BluetoothLeService.class);
                stopService(intent);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());//获得当前进程的pid,并根据该pid结束进程
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bleService != null) {
            bleService.setDataListener(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result other than a grant for request code 1, including an empty result, shows the
        // permission message.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, ScanDeviceActivity.class);
            startActivity(intent);
        } else {
            showLoadingDialog(getString(R.string.toast_apply_permission));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDeviceList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that a connection finishing while the screen is hidden does not open
        // MainActivity.
        selectedDevice = null;
    }
}
