/*
 * Screen that lists a device's stored time slots over Bluetooth LE, of type 1 or type 2 taken from
 * the intent, and lets the user add, edit or delete them. It binds BluetoothLeService and
 * registers itself as its data listener. Each resume clears the list and, if the device is
 * connected, sends a request 100 ms later. Reply packets are then buffered in data until one
 * starting 0x37 arrives; the buffered packets are decoded into TimeSlot rows and shown. Taps open
 * SetTimeActivity with the slot indexes in use, a long press sends a delete, and a lost connection
 * to this address shows a dialog that returns to SaveDeviceActivity.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.adapter.TimeAdapter;
import com.dallarex.fireplace.bean.TimeSlot;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.util.PreferenceUtils;
import com.dallarex.fireplace.util.toast.ToastHelper;

import java.util.ArrayList;

public class TimeListActivity extends BaseActivity implements View.OnClickListener, DataListener {
    /**
     * Looked up from app.deviceMap by address; the address must be in the map, or onResume throws
     * when it checks the connection.
     */
    private DeviceInfo deviceBean;
    /**
     * Holds up to 10 buffered slot packets. slotCount counts the rows filled so far.
     */
    private byte[][] data = new byte[10][10];
    private BluetoothLeService bluetoothService;
    private TimeSlot timeBean;
    private ListView listView;
    private TimeAdapter adapter;
    private int type;
    private LinearLayout loadingLayout;
    private Handler handler = new Handler();
    /**
     * Replaced in onCreate by the intent's "address" extra; it picks the device for every write
     * and filters disconnect events.
     */
    private String address = "";
    private ToastHelper toast;
    private int slotCount = 0;
    /**
     * Slot indexes currently on the device, taken from byte 1 of each reply and changed locally on
     * delete.
     */
    private ArrayList<Integer> slotIndexes = new ArrayList<>();
    private AlertDialog disconnectDialog2;
    /**
     * The binder callback sets the listener as soon as the service connects, because the service
     * is usually not bound yet when the first onResume runs.
     */
    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            bluetoothService.setDataListener(TimeListActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    /**
     * The command is two bytes: 0x36 and the list type. If the service is not bound yet, nothing
     * is sent.
     */
    private void requestTimeItem(int type) {
        byte[] command = new byte[]{0x36, (byte) type};
        if (bluetoothService != null) {
            bluetoothService.writeData(command, address);
        }
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped slot goes to SetTimeActivity for editing, with the list of used
                // indexes.
                timeBean = adapter.getTimeItem(position);
                Intent intent = new Intent(TimeListActivity.this, SetTimeActivity.class);
                intent.putExtra("slotIndexes", slotIndexes);
                intent.putExtra("timeBean", timeBean);
                intent.putExtra("timeType", type);
                intent.putExtra("address", address);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimeListActivity.this);
                builder.setMessage(R.string.dialog_delete_item_time);
                builder.setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends 0x38 with the slot's own index, not its list position. The row is
                        // removed locally without waiting for a reply, and its index is free again.
                        byte[] command = new byte[]{0x38, (byte) adapter.getTimeItem(position).getIndex()};
                        bluetoothService.writeData(command, address);
                        slotIndexes.remove(Integer.valueOf(adapter.getTimeItem(position).getIndex()));
                        adapter.removeItem(position);
                    }
                });
                builder.setNegativeButton(R.string.dialog_btn_cancel, null);
                builder.show();
                return true;
            }
        });
    }

    private void initViews() {
        loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
        TextView titleView = (TextView) findViewById(R.id.activity_title);
        // type 1 and 2 pick the title; any other value keeps the app-name title set in onCreate.
        if (type == 1) {
            titleView.setText(getResources().getText(R.string.main_set_time_item_week));
        } else if (type == 2) {
            titleView.setText(getResources().getText(R.string.main_set_time_item_holiday));
        }
        listView = (ListView) findViewById(R.id.list_view);
        int tUnit = (int) PreferenceUtils.get(activity, "Temp_Unit", 1);
        // The adapter gets whether this is a type 2 list and the stored unit (default 1).
        adapter = new TimeAdapter(this, type == 2, tUnit);
        listView.setAdapter(adapter);
    }


    @Override
    public void onRssiRead(String address, int rssi, BluetoothDevice device) {

    }

    @Override
    public void onServicesReady(String address, BluetoothDevice device) {

    }

    @Override
    public void onDataReceived(String address, byte[] value, BluetoothDevice device) {
        if (value[0] == 0x36) {
            // Packets shorter than 10 bytes are dropped, because decoding reads bytes 1 to 9.
            if (value.length >= 10) {
                data[slotCount] = value;
                slotCount++;
                // Byte 1 of each slot is collected and passed to SetTimeActivity as "slotIndexes".
                slotIndexes.add((int) value[1]);
            }
        } else if (value[0] == 0x37) {
            String[] titles = new String[]{
                    getString(R.string.txt_mon), getString(R.string.txt_tues),
                    getString(R.string.txt_wed), getString(R.string.txt_thurs),
                    getString(R.string.txt_fri), getString(R.string.txt_sat),
                    getString(R.string.txt_sun)};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < slotCount; i++) {
                byte[] v = data[i];
                // Bytes 6 and 7 form one unsigned big-endian number, and the slot gets it divided
                // by 10. Example: 0x01, 0x2C gives 256 + 44 = 300, passed as 30.
                int d = (v[6] & 0xff) * 256 + (v[7] & 0xff);
                TimeSlot timeBean = new TimeSlot(v[1], v[2], v[3],
                        v[4], v[5], d / 10, v[8], v[9]);
                // Byte 9 is a day mask read from bit 0 upward against titles, which begins with
                // the Monday string. Example: 0x05 sets bits 0 and 2, giving the Monday and
                // Wednesday labels, each followed by a space.
                int day = v[9];
                // The builder is reused per slot, so it is emptied before each label.
                sb.setLength(0);
                for (String title : titles) {
                    if ((day & 1) == 1) {
                        sb.append(title).append(" ");
                    }
                    day = (day >> 1);
                }
                timeBean.setLabel(sb.toString());
                adapter.addItem(timeBean);
            }

            // View changes are posted to the main thread, whatever thread delivered the packet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();

                    // The toast text is the first tip string, then the row count, then the second
                    // tip string.
                    toast = ToastHelper.makeText(TimeListActivity.this, getString(R.string.txt_time_group1_tip)
                            + adapter.getCount() + getString(R.string.txt_time_group2_tip), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    @Override
    public void onDisconnected(String address, BluetoothDevice device) {
        // Disconnects of other devices are ignored; only the device this list belongs to shows the
        // dialog.
        if (this.address.equals(address)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDisconnectDialog();
                }
            });
        }
    }

    @Override
    protected void showDisconnectDialog() {
        if (disconnectDialog2 == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_message_disconnect);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(TimeListActivity.this, SaveDeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            });
            disconnectDialog2 = builder.create();
        }
        disconnectDialog2.show();
    }

    @Override
    public void onClick(View v) {
        // rightImage is the add button set up by setTitleWithBackAndRightImage in onCreate, with
        // this activity as its listener.
        if (v == rightImage) {
            // Adding is allowed only while fewer than 5 slots are listed; at 5 a toast is shown
            // instead.
            if (adapter.getCount() < 5) {
                Intent intent = new Intent(TimeListActivity.this, SetTimeActivity.class);
                intent.putExtra("slotIndexes", slotIndexes);
                intent.putExtra("timeType", type);
                intent.putExtra("address", address);
                startActivity(intent);
            } else {
                ToastHelper.makeText(TimeListActivity.this, R.string.toast_time_total, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_list);
        // The header is set before the intent is read; initViews then replaces the title for types
        // 1 and 2.
        setTitleWithBackAndRightImage(getString(R.string.app_name), R.drawable.select_add_time, this);
        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        type = intent.getIntExtra("timeType", 1);
        deviceBean = app.deviceMap.get(address);
        // Binding is asynchronous; bluetoothService stays null until onServiceConnected runs.
        bindService(new Intent(TimeListActivity.this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        initViews();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, matching the bindService call in onCreate.
        unbindService(serviceConnection);
        slotIndexes.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Detaching the listener and resetting slotCount, slotIndexes and the adapter means
        // replies that arrive while paused are ignored. Each resume starts a fresh list, so
        // changes made in SetTimeActivity show on return.
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        if (bluetoothService != null) {
            bluetoothService.setDataListener(null);
        }
        if (toast != null) {
            toast.cancel();
        }
        slotIndexes.clear();
        adapter.clear();
        slotCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bluetoothService != null) {
            bluetoothService.setDataListener(TimeListActivity.this);
        }
        // The loading panel stays visible until a 0x37 packet is handled.
        loadingLayout.setVisibility(View.VISIBLE);
        slotIndexes.clear();
        adapter.clear();
        // No request goes out for a disconnected device, so the loading panel stays up.
        if (deviceBean.isConnected()) {
            // The request is delayed 100 ms; onPause removes it if the screen is left first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestTimeItem(type);
                }
            }, 100);
        }
    }
}
