/*
 * Edits one fireplace time slot and sends it to the device over BLE as a 10-byte command whose
 * first byte is 53. onCreate reads the temperature unit and sets up the views, pickers and current
 * time, then overlays the slot passed in the intent, and only after that attaches listeners and
 * binds BluetoothLeService. Picker, seek bar and radio changes keep the fields up to date, and the
 * title OK button builds and writes the command. The screen closes once the same device answers
 * with a packet starting with 53. Type 1 slots use indexes 0 to 4 with a per-day repeat mask, and
 * type 2 slots use indexes 5 to 9 with every day set.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.bean.TimeSlot;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.util.DataUtils;
import com.dallarex.fireplace.util.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SetTimeActivity extends BaseActivity implements View.OnClickListener,
        TimePicker.OnTimeChangedListener,DataListener {

    private TimePicker startTimePicker, endTimePicker;
    private SeekBar tempSeekBar;
    private TextView tempText, repeatText;
    private LinearLayout repeatLayout;
    private RadioGroup modeGroup;
    private RadioButton modeOneRadio, modeTwoRadio;
    private CheckBox repeatDay1, repeatDay2, repeatDay3, repeatDay4, repeatDay5, repeatDay6, repeatDay7;

    /**
     * Pads whole numbers to at least two digits, so 5 shows as "05" and 68 as "68".
     */
    private DecimalFormat tempFormat = new DecimalFormat("00");
    private TimeSlot timeBean;
    private int timeType;
    private int startHour, startMinute, endHour, endMinute;
    /**
     * Celsius value in the range 5 upward; the seek bar shows it as progress, so progress 0 means
     * 5.
     */
    private int tempValue = 5;
    private int mode = 1;
    /**
     * Bit 0 stands for repeatDay1 and bit 6 for repeatDay7, as built in sendTimeCommand and read
     * back in loadIntentData.
     */
    private byte repeatMask;
    /**
     * 2 selects Fahrenheit display; any other value shows Celsius.
     */
    private int tempUnit;
    private DeviceInfo device;
    private String address = "";
    private BluetoothLeService bleService;
    /**
     * Indexes already used by slots, passed in by the caller; a new slot claims its index here so
     * a later pick in the same list skips it.
     */
    private ArrayList<Integer> slotIndexes;

    /**
     * 加载传递过来的时间数据
     */
    private void loadIntentData() {
        // Without a "timeBean" extra the fields keep the current time set by initCurrentTime,
        // together with the defaults of 5 and mode 1. "timeType" defaults to 1, the type that
        // shows the repeat days.
        Intent intent = getIntent();
        if (intent != null) {
            timeBean = (TimeSlot) intent.getSerializableExtra("timeBean");
            slotIndexes = intent.getIntegerArrayListExtra("slotIndexes");
            address = intent.getStringExtra("address");
            timeType = intent.getIntExtra("timeType", 1);
            if (timeType == 2) {
                repeatText.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
            }
            device = app.deviceMap.get(address);
            if (timeBean != null) {
                startHour = timeBean.getStartHour();
                startMinute = timeBean.getStartMinute();
                endHour = timeBean.getEndHour();
                endMinute = timeBean.getEndMinute();
                // The fields are filled from the slot's accessors exactly as written here:
                // repeatMask from getMode and mode from getRepeat.
                repeatMask = timeBean.getMode();
                mode = timeBean.getRepeat();
                tempValue = timeBean.getTemperature();
            }
            // Android M replaced setCurrentHour and setCurrentMinute with setHour and setMinute,
            // so both paths set the same values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startTimePicker.setHour(startHour);
                startTimePicker.setMinute(startMinute);
                endTimePicker.setHour(endHour);
                endTimePicker.setMinute(endMinute);
            } else {
                startTimePicker.setCurrentHour(startHour);
                startTimePicker.setCurrentMinute(startMinute);
                endTimePicker.setCurrentHour(endHour);
                endTimePicker.setCurrentMinute(endMinute);
            }
        }
        if (mode == 1) {
            modeOneRadio.setChecked(true);
        } else if (mode == 2) {
            modeTwoRadio.setChecked(true);
        }
        // A temperature below 5 leaves the seek bar and label untouched. For example, 25 gives
        // progress 20 and the label "25" in Celsius.
        if (tempValue >= 5) {
            if (tempUnit == 2) {
                tempSeekBar.setProgress(tempValue - 5);
                // In Fahrenheit mode the Fahrenheit of tempValue is shown with at least two
                // digits, e.g. 68.0 shows as "68".
                String temp = tempFormat.format(DataUtils.celsiusToFahrenheit(tempValue));
                tempText.setText(String.format(getString(R.string.set_time_f_temp), temp));
            } else {
                tempSeekBar.setProgress(tempValue - 5);
                tempText.setText(String.format(getString(R.string.set_time_label_temp), tempValue));
            }
        }

        CheckBox[] repeatDays = {repeatDay1, repeatDay2, repeatDay3, repeatDay4,
                repeatDay5, repeatDay6, repeatDay7};
        // Reads seven bits from lowest to highest into the day boxes in array order. For example,
        // mask 0x41 checks repeatDay1 and repeatDay7 and clears the rest.
        byte temp = repeatMask;
        for (CheckBox checkBox : repeatDays) {
            if ((temp & 1) == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            temp = (byte) (temp >> 1);
        }
    }

    private void setListeners() {
        startTimePicker.setOnTimeChangedListener(this);
        endTimePicker.setOnTimeChangedListener(this);
        tempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps back to Celsius with the same offset of 5. The label is formatted
                // with Locale.ENGLISH, while loadIntentData uses the default locale.
                tempValue = progress + 5;
                if (tempUnit == 2) {
                    String temp = tempFormat.format(DataUtils.celsiusToFahrenheit(tempValue));
                    tempText.setText(String.format(Locale.ENGLISH, getString(R.string.set_time_f_temp), temp));
                } else {
                    tempText.setText(String.format(Locale.ENGLISH, getString(R.string.set_time_label_temp), tempValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known radio ids change mode; any other id leaves it unchanged.
                switch (checkedId) {
                    case R.id.radio_one:
                        mode = 1;
                        break;
                    case R.id.radio_two:
                        mode = 2;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        startTimePicker = (TimePicker) findViewById(R.id.timePicker1);
        endTimePicker = (TimePicker) findViewById(R.id.timePicker2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startTimePicker.setIs24HourView(true);
            endTimePicker.setIs24HourView(true);
        }
        tempSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        tempText = (TextView) findViewById(R.id.text_temp);
        repeatText = (TextView) findViewById(R.id.text_repeat);
        repeatLayout = (LinearLayout) findViewById(R.id.layout_repeat);
        modeGroup = (RadioGroup) findViewById(R.id.radio_group);
        modeOneRadio = (RadioButton) findViewById(R.id.radio_one);
        modeTwoRadio = (RadioButton) findViewById(R.id.radio_two);
        // The boxes are wired in rotated order: checkbox1 is repeatDay7 (bit 6), and checkbox2 to
        // checkbox7 are repeatDay1 to repeatDay6 (bits 0 to 5).
        repeatDay7 = (CheckBox) findViewById(R.id.checkbox1);
        repeatDay1 = (CheckBox) findViewById(R.id.checkbox2);
        repeatDay2 = (CheckBox) findViewById(R.id.checkbox3);
        repeatDay3 = (CheckBox) findViewById(R.id.checkbox4);
        repeatDay4 = (CheckBox) findViewById(R.id.checkbox5);
        repeatDay5 = (CheckBox) findViewById(R.id.checkbox6);
        repeatDay6 = (CheckBox) findViewById(R.id.checkbox7);
    }


    /**
     * Takes the pickers' initial time as the default for a new slot; loadIntentData overwrites it
     * when a slot is passed in.
     */
    private void initCurrentTime() {
        startHour = startTimePicker.getCurrentHour();
        startMinute = startTimePicker.getCurrentMinute();
        endHour = endTimePicker.getCurrentHour();
        endMinute = endTimePicker.getCurrentMinute();
    }

    /**
     * 发送时间规划命令
     */
    private void sendTimeCommand() {
        // The mask is rebuilt from the boxes on every send. Type 2 ignores the boxes, which are
        // hidden for it, and sets all seven bits (0x7F).
        repeatMask = 0;
        if (timeType == 1) {
            if (repeatDay1.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x01);
            }
            if (repeatDay2.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x02);
            }
            if (repeatDay3.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x04);
            }
            if (repeatDay4.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x08);
            }
            if (repeatDay5.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x10);
            }
            if (repeatDay6.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x20);
            }
            if (repeatDay7.isChecked()) {
                repeatMask = (byte) (repeatMask | 0x40);
            }
        } else if (timeType == 2) {
            repeatMask = 0x7F;
        }

        byte[] data = new byte[10];
        // The new-slot and edit branches write the same layout and differ only in where the index
        // in data[1] comes from.
        if (timeBean == null) {
            // A new slot takes the first index in its range that is missing from slotIndexes and
            // records it there. If none is free, or slotIndexes is null, index 0 is sent.
            int timeIndex = 0;
            if (slotIndexes != null) {
                if (timeType == 1) {
                    for (int i = 0; i < 5; i++) {
                        if (!slotIndexes.contains(i)) {
                            timeIndex = i;
                            slotIndexes.add(timeIndex);
                            break;
                        }
                    }
                } else if (timeType == 2) {
                    for (int i = 5; i < 10; i++) {
                        if (!slotIndexes.contains(i)) {
                            timeIndex = i;
                            slotIndexes.add(timeIndex);
                            break;
                        }
                    }
                }
            }
            data[0] = 53;
            data[1] = (byte) timeIndex;
            data[2] = (byte) startHour;
            data[3] = (byte) startMinute;
            // The duration in minutes wraps past midnight. For example, 22:30 to 01:15 gives 75 -
            // 1350 = -1275, plus 1440 = 165, sent as data[4] = 0 and data[5] = 165. Equal start
            // and end times give 0.
            int startTime = startHour * 60 + startMinute;
            int endTime = endHour * 60 + endMinute;
            int duration = endTime - startTime;
            if (duration < 0) {
                duration += 24 * 60;
            }
            data[4] = (byte) (duration / 256);
            data[5] = (byte) (duration % 256);
            // The temperature is sent in tenths of a degree, big-endian. For example, 25 gives
            // 250, so data[6] = 0 and data[7] = 250.
            int tempData = tempValue * 10;
            data[6] = (byte) (tempData / 256);
            data[7] = (byte) (tempData % 256);
            data[8] = (byte) mode;
            data[9] = repeatMask;
        } else {
            data[0] = 53;
            data[1] = (byte) timeBean.getIndex();
            data[2] = (byte) startHour;
            data[3] = (byte) startMinute;
            int startTime = startHour * 60 + startMinute;
            int endTime = endHour * 60 + endMinute;
            int duration = endTime - startTime;
            if (duration < 0) {
                duration += 24 * 60;
            }
            data[4] = (byte) (duration / 256);
            data[5] = (byte) (duration % 256);
            int tempData = tempValue * 10;
            data[6] = (byte) (tempData / 256);
            data[7] = (byte) (tempData % 256);
            data[8] = (byte) mode;
            data[9] = repeatMask;
        }
        // Nothing is written and the screen stays open unless the device is connected; the reply
        // handled in onDataReceived is what closes it.
        if (device.isConnected()) {
            bleService.writeData(data, address);
        }
    }

    @Override
    public void onRssiRead(String deviceAddress, int rssi, BluetoothDevice device) {

    }

    @Override
    public void onServicesReady(String deviceAddress, BluetoothDevice device) {

    }

    @Override
    public void onDataReceived(final String deviceAddress, byte[] data, BluetoothDevice device) {
        // Only a reply from this screen's device whose first byte matches the command byte 53
        // closes the screen.
        if (address.equals(deviceAddress)) {
            if (data[0] == 53) {
                finish();
            }
        }
    }

    @Override
    public void onDisconnected(String deviceAddress, BluetoothDevice device) {
        // Losing this device's connection shows the base class disconnect dialog on the UI thread;
        // other devices' disconnects are ignored.
        if (address.equals(deviceAddress)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDisconnectDialog();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == rightText) {
            sendTimeCommand();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The data listener is attached here the first time, because onResume runs before the
            // binding is complete.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDataListener(SetTimeActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);
        setTitleWithRightText(getString(R.string.set_time_title),
                getString(R.string.dialog_btn_ok), this);
        // Must be read before loadIntentData, which uses it to choose the temperature label.
        tempUnit = (Integer) PreferenceUtils.get(activity, "Temp_Unit", 1);
        initViews();
        initCurrentTime();
        loadIntentData();
        // Listeners are attached after the initial values are placed in the views, so setting the
        // pickers, seek bar and radio does not go through the handlers.
        setListeners();
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The service is unbound before the fields are cleared. The shared index list is emptied
        // when this screen goes away.
        unbindService(serviceConnection);
        serviceConnection = null;
        bleService = null;
        if (slotIndexes != null) {
            slotIndexes.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Packets and disconnects are not handled while paused; onResume attaches the listener
        // again if the service is bound.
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

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Any picker other than the start picker is treated as the end picker.
        if (view == startTimePicker) {
            startHour = hourOfDay;
            startMinute = minute;
        } else {
            endHour = hourOfDay;
            endMinute = minute;
        }
    }

}
