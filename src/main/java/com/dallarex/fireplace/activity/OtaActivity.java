/*
 * Lets the user rename a stored Bluetooth device and push a firmware image to it. Tapping the
 * update item leads, after confirmation, to FirmwareDownloadThread reading the image over HTTP
 * into firmwareBytes and summing it into firmwareChecksum; UpdateHandler message 2 then sends a
 * 0x60 frame carrying the checksum. A 0x60 reply with status 0x01 splits the image into packets,
 * and message 3 sends the first one a second later. Each 0x61 reply names the packet just
 * acknowledged and triggers the next one, with a single 0x62 byte after the last. A 0x62 reply
 * reports success or failure. Replies arrive from the bound BluetoothLeService through
 * DataListener, which is attached only while the activity is resumed.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.db.DeviceDao;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.util.DataUtils;
import com.dallarex.fireplace.widget.InputDialog;
import com.dallarex.fireplace.widget.ItemSettingView;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OtaActivity extends BaseActivity implements View.OnClickListener, DataListener {
    private ItemSettingView modifyNameView, updateOtaView;
    private DeviceInfo device;
    private String address;
    private UpdateHandler updateHandler;
    private ProgressDialog downloadProgressDialog, updateProgressDialog;
    /**
     * Gates the handling of 0x61 acknowledgements. It is set when the update item is tapped and
     * cleared by the Cancel button of the progress dialog.
     */
    private boolean updating;
    //标识是否正在升级
    private byte[] firmwareBytes;
    //固件字节内容
    private long firmwareChecksum;
    private FirmwareDownloadThread downloadThread; //下载线程
    /**
     * Built from firmwareBytes once the device accepts the firmware info; acknowledgement indexes
     * from the device address this list directly.
     */
    private ArrayList<byte[]> firmwarePackets;
    //分包后的固件内容
    private BluetoothLeService bleService;

    /**
     * Binding registers this activity as the service's data listener. bleService stays null until
     * this callback runs.
     */
    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDataListener(OtaActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService.setDataListener(null);
        }
    };

    /**
     * Opens the default Realm only for this rename and closes it right after.
     */
    private void saveDeviceName(String address, String name) {
        Realm realm = Realm.getDefaultInstance();
        new DeviceDao(realm).renameDevice(address, name);
        realm.close();
    }

    private void initViews() {
        modifyNameView = (ItemSettingView) findViewById(R.id.itemModifyName);
        updateOtaView = (ItemSettingView) findViewById(R.id.itemUpdateOta);
        updateOtaView.setOnClickListener(this);
        modifyNameView.setOnClickListener(this);
        updateHandler = new UpdateHandler(this);
        // The address extra identifies the device. If app.deviceMap has no entry for it, device
        // stays null and the name field is left as laid out.
        address = getIntent().getStringExtra("address");
        device = app.deviceMap.get(address);
        if (device != null) {
            modifyNameView.setContent(device.getName());
        }

    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_tip_update));
        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is shown before the thread starts, because handler messages 1 and 3
                // cancel downloadProgressDialog.
                showDownloadDialog();
                startDownload();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null);
        builder.show();
    }

    private void showDownloadDialog() {
        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downloadProgressDialog.setCancelable(true);
        downloadProgressDialog.setMessage(getString(R.string.dialog_down_file));
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        downloadProgressDialog.show();
    }

    private void startDownload() {
        // Stops any earlier download first, so at most one thread fills firmwareBytes and
        // firmwareChecksum.
        stopDownloadThread();
        downloadThread = new FirmwareDownloadThread(this);
        downloadThread.start();
    }

    private void showUpdateProgress() {
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setCanceledOnTouchOutside(false);
        // One step per packet: every 0x61 acknowledgement adds 1, so the bar is full once the last
        // packet is acknowledged.
        updateProgressDialog.setMax(firmwarePackets.size());
        updateProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag makes onDataReceived ignore any later 0x61 replies, and the
                // lone 0x62 byte is sent to the device before the dialog closes.
                updating = false;
                byte[] bytes = {0x62};
                bleService.writeDataNoDelay(bytes, address);
                dialog.cancel();
            }
        });
        updateProgressDialog.setMessage(getString(R.string.dialog_update_ing));
        updateProgressDialog.show();
    }

    /**
     * Frame layout is 0x60 followed by the checksum, most significant byte first; a checksum of
     * 0x0001A2B3 is sent as 60 00 01 A2 B3.
     */
    private void sendFirmwareInfo() {
        //指令加固件总校验和
        byte[] bytes = new byte[]{
                0x60, (byte) (firmwareChecksum >> 24),
                (byte) (firmwareChecksum >> 16), (byte) (firmwareChecksum >> 8), (byte) firmwareChecksum
        };
        bleService.writeData(bytes, address);
    }

    private void stopDownloadThread() {
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
            try {
                // Waits for the interrupted thread to finish. If this thread is itself interrupted
                // while waiting, the download thread is interrupted again.
                downloadThread.join();
            } catch (InterruptedException e) {
                downloadThread.interrupt();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRssiRead(String address, int rssi, BluetoothDevice device) {

    }

    @Override
    public void onServicesReady(String address, BluetoothDevice device) {

    }

    @Override
    public void onDataReceived(final String address, final byte[] data, BluetoothDevice device) {
        // Replies from any other device are ignored. Dialog work is wrapped in a Runnable and
        // posted with runOnUiThread at the end of this method.
        if (this.address.equals(address)) {
            Runnable runnable;
            if (data[0] == 0x60) {
                // A status byte of 0x01 means the device accepted the checksum frame. The packets
                // are built here, and sending starts one second later through message 3.
                if (data[1] == 0x01) {
                    firmwarePackets = DataUtils.splitPackets(firmwareBytes);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            updateHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    };
                } else {
                    // Any other status discards the downloaded image, closes the download dialog
                    // and shows the toast_new_device message.
                    firmwareBytes = null;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                                downloadProgressDialog.cancel();
                            }
                            showLoadingDialog(getString(R.string.toast_new_device));
                        }
                    };
                }
            } else if (data[0] == 0x61 && updating) {
                // Bytes 1 and 2 form the big-endian index of the acknowledged packet, and adding 1
                // gives the next one to send; a reply of 61 01 02 gives 256*1 + 2 + 1 = 259.
                int index = 256 * (data[1] & 0xFF) + (data[2] & 0xFF) + 1;
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.incrementProgressBy(1);
                }
                byte[] bytes;
                // When the next index equals the packet count, every packet has been sent and the
                // 0x62 end byte goes out instead. Indexes past the end are ignored, so a repeated
                // final acknowledgement sends nothing.
                if (index == firmwarePackets.size()) {
                    bytes = new byte[]{0x62};
                } else if (index >= firmwarePackets.size()) {
                    return;
                } else {
                    bytes = firmwarePackets.get(index);
                }
                // Packets go out directly from this callback, without being posted to the UI
                // thread, and the method returns before runOnUiThread.
                bleService.writeDataNoDelay(bytes, address);
                return;
            } else if (data[0] == 0x62) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                            updateProgressDialog.cancel();
                        }
                        showLoadingDialog(data[1] == 0x01 ? getString(R.string.toast_update_success) : getString(R.string.toast_update_error));
                    }
                };
            } else {
                return;
            }
            runOnUiThread(runnable);
        }
    }

    @Override
    public void onDisconnected(String address, BluetoothDevice device) {

    }

    @Override
    public void onClick(View v) {
        if (v == updateOtaView) {
            updating = true;
            showUpdateDialog();
        } else if (v == modifyNameView) {
            InputDialog.showInputDialog(activity, getString(R.string.dialog_title_input_name),
                    modifyNameView.getContent(), new InputDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog, String message) {
                            saveDeviceName(address, message);
                            modifyNameView.setContent(message);
                            device.setName(message);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        setTitleWithBack(getString(R.string.app_name));
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The activity stops receiving service callbacks once it is unbound.
        unbindService(serviceConnection);
        // Not joined: a blocking read ignores the interrupt, and waiting would hold the UI thread.
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Detaches this activity from the service while paused; onResume attaches it again if the
        // service is already bound.
        super.onPause();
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
    }

    /**
     * Created in initViews during onCreate, so its messages run on the UI thread. The weak
     * reference lets pending or delayed messages be dropped once the activity has been collected.
     * Codes: 1 means the download failed, 2 means it finished, 3 means packet sending can start.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<OtaActivity> activityRef;

        UpdateHandler(OtaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OtaActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 0x01) {
                    //下载固件失败
                    activity.downloadProgressDialog.cancel();
                    activity.showLoadingDialog(activity.getString(R.string.toast_down_fail));
                } else if (msg.what == 0x02) {
                    //下载固件成功
                    activity.sendFirmwareInfo();
                } else if (msg.what == 0x03) {
                    // Only packet 0 is sent here. Every following packet is driven by the device's
                    // 0x61 acknowledgements in onDataReceived.
                    activity.downloadProgressDialog.cancel();
                    //开始升级
                    activity.bleService.writeDataNoDelay(activity.firmwarePackets.get(0), activity.address);
                    //显示升级进度对话框
                    activity.showUpdateProgress();
                }
            }
        }
    }

    /**
     * Reads the whole image into memory. A strong local reference to the activity is held for the
     * whole run once the weak reference resolves.
     */
    private static class FirmwareDownloadThread extends Thread {
        private final WeakReference<OtaActivity> activityRef;

        FirmwareDownloadThread(OtaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            OtaActivity activity = activityRef.get();
            if (activity != null) {
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    // The firmware location is read from the firmware.url system property, with a
                    // built-in default.
                    URL url = new URL(System.getProperty("firmware.url", "http://203.0.113.10/FirePlace/Update.bin"));
                    conn = (HttpURLConnection) url.openConnection();
                    is = conn.getInputStream();
                    int fileSize = conn.getContentLength();     //根据响应获取文件大小
                    // The buffer is sized from the Content-Length. An unknown length (-1) or an
                    // empty body is treated as a failure and posts message 1.
                    if (fileSize <= 0) {
                        throw new IOException("file is not exit ");
                    }
                    if (is == null) {
                        throw new IOException("stream is null");
                    }
                    activity.firmwareBytes = new byte[fileSize];
                    byte[] buf = new byte[1024];
                    // Reads up to 1024 bytes at a time, adds each byte to the checksum as an
                    // unsigned value and appends the chunk at offset; the bytes 0xFF and 0x01 add
                    // 255 + 1 = 256.
                    int ch = is.read(buf);
                    activity.firmwareChecksum = 0;
                    int offset = 0;
                    while (ch != -1) {
                        for (int i = 0; i < ch; i++) {
                            activity.firmwareChecksum += buf[i] & 0x00FF;
                        }
                        System.arraycopy(buf, 0, activity.firmwareBytes, offset, ch);
                        offset += ch;
                        ch = is.read(buf);
                    }
                    // Success posts message 2 and any IOException posts message 1. The finally
                    // block always disconnects and closes the stream.
                    activity.updateHandler.sendEmptyMessage(0x02);
                } catch (IOException e) {
                    activity.updateHandler.sendEmptyMessage(0x01);
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
