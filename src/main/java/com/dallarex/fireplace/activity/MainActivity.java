/*
 * Screen that shows and controls a Bluetooth LE device at the address passed in the launching
 * intent. On create it binds BluetoothLeService. Once the service connects, the screen registers
 * itself as the data listener, requests status and queues a time sync 1.5 s later through
 * MainHandler. Incoming frames in onDataReceived update the power, flame level, heat mode,
 * temperature and seek bar fields, and the button tags that onClick reads to choose which command
 * to send. Temperature taps are debounced through handler message 2. The listener is dropped in
 * onPause and restored in onResume with a fresh status request.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.protocol.CommandFactory;
import com.dallarex.fireplace.service.DataListener;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.util.DataUtils;
import com.dallarex.fireplace.util.PreferenceUtils;
import com.dallarex.fireplace.widget.ActionSheet;
import com.dallarex.fireplace.widget.LedTextView;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DataListener {
  private LedTextView tempHundreds;
  private LedTextView tempTens;
  private LedTextView tempUnits;
  private ImageView fireOneImage;
  private ImageView fireTwoImage;
  private ImageView fireThreeImage;
  private TextView tempUnitText;
  private ImageButton tempUpButton;
  private ImageButton tempDownButton;
  private Button setTimeButton;
  private SeekBar tempSeekBar;
  private ImageButton closeButton;
  private Button weekButton;
  private Button holidayButton;
  private Button heatOneButton;
  private Button heatTwoButton;
  /**
   * Flame level 0, 1 or 2, as mapped by updateHeatButtons to the heat buttons and flame images;
   * set from incoming frames and sent back in heat commands.
   */
  private int flameLevel;
  /**
   * Seek bar position, sent as the raw second byte of command 50 when the user stops dragging.
   */
  private int targetProgress;
  private boolean powerOn;
  /**
   * Schedule mode as read by updateWeekButtons: 0 none, 1 week, 2 holiday.
   */
  private int heatMode;
  /**
   * Temperature in tenths of a degree, as the device sends it; bytes 0x01, 0x04 give 260, shown as
   * 2, 6, 0.
   */
  private int temperature;
  private MainHandler uiHandler;
  private BluetoothLeService bleService;
  private String deviceAddress;
  /**
   * Read from the "Temp_Unit" preference with default 1; the value 2 switches the display and the
   * limit messages to Fahrenheit.
   */
  private int tempUnit;
  private ActionSheet timeDialog;
  /**
   * The connection callback writes to deviceAddress and uiHandler, so both must be set in onCreate
   * before bindService is called.
   */
  @SuppressLint("StaticFieldLeak")
  private ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          bleService = ((BluetoothLeService.LocalBinder) service).getService();
          // The listener is registered before the status request is written, so the reply reaches
          // this screen.
          bleService.setDataListener(MainActivity.this);
          byte[] cmd = CommandFactory.buildStatusCommand();
          bleService.writeData(cmd, deviceAddress);
          // Message 1 makes MainHandler send the time sync 1500 ms after the status request.
          uiHandler.sendEmptyMessageDelayed(1, 1500);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
      };

  @Override
  public void onRssiRead(String address, int rssi, BluetoothDevice device) {
  }

  @Override
  public void onServicesReady(String address, BluetoothDevice device) {
  }

  @Override
  public void onDataReceived(String address, byte[] data, BluetoothDevice device) {
    // Each branch below writes to views, so the work is posted to the UI thread.
    runOnUiThread(
        new Runnable() {
          public void run() {
            // Full status frame: byte 1 power, 2 heat mode, 3 and 4 temperature high and low, 7
            // flame level, 8 seek bar progress.
            if (data[0] == 0x30 || data[0] == 0x29) {
              powerOn = data[1] == 1;
              updatePowerButton(powerOn);
              flameLevel = data[7];
              heatMode = data[2];
              targetProgress = data[8] & 0xff;
              updateHeatButtons(flameLevel);
              // Masking makes each byte unsigned: 0x01, 0xF4 gives 256 + 244 = 500, where an
              // unmasked 0xF4 would count as -12.
              temperature = (data[3] & 0xff) * 256 + (data[4] & 0xff);
              showTemperature(temperature);
              updateWeekButtons(heatMode);
              tempSeekBar.setProgress(targetProgress);
            } else {
              // Frame 0x31 has the same layout as the heat command built in sendHeatCommand (49 is
              // 0x31): mode, temperature high and low, flame level.
              if (data[0] == 0x31) {
                flameLevel = data[4];
                heatMode = data[1];
                temperature = (data[2] & 0xff) * 256 + (data[3] & 0xff);
                updateWeekButtons(heatMode);
              } else if (data[0] == 0x34) {
                heatMode = data[1];
                updateWeekButtons(heatMode);
                return;
              } else if (data[0] != 0x39) {
                return;
              } else {
                // Frame 0x39 matches the power command (57 is 0x39): power flag, then flame level.
                powerOn = data[1] == 1;
                flameLevel = data[2];
                updatePowerButton(powerOn);
              }
              // Reached only for frames 0x31 and 0x39.
              updateHeatButtons(flameLevel);
            }
          }
        });
  }

  @Override
  public void onDisconnected(String address, BluetoothDevice device) {
    // Disconnects of other devices reported through the same service are ignored.
    if (deviceAddress.equals(address)) {
      runOnUiThread(
          new Runnable() {
            public void run() {
              showDisconnectDialog();
            }
          });
    }
  }

  @Override
  public void onClick(View view) {
    int tip;
    // The power button is checked before the power state so the device can still be switched on
    // while off; tag true means on, so the tap sends 0.
    if (view == closeButton) {
      if ((Boolean) closeButton.getTag()) {
        sendPowerCommand(0);
      } else {
        sendPowerCommand(1);
      }
      return;
    }

    // The label lets the last else branch skip the temperature update and still reach the settings
    // check at the end.
    clickHandling:
    if (!powerOn) {
      showLoadingDialog(getString(R.string.toast_open_device));
    } else {
      int newTemp;
      if (view == tempUpButton) {
        // A step is 10 tenths, one whole degree, between 50 and 320: 310 goes up to 320, and a tap
        // at 320 only shows the limit message.
        if (temperature >= 320) {
          if (tempUnit == 2) {
            tip = R.string.toast_f_temp_more_height;
          } else {
            tip = R.string.toast_temp_more_height;
          }
          showLoadingDialog(getString(tip));
          return;
        }

        newTemp = temperature + 10;
      } else if (view == tempDownButton) {
        if (temperature <= 50) {
          if (tempUnit == 2) {
            tip = R.string.toast_f_temp_less_height;
          } else {
            tip = R.string.toast_temp_less_height;
          }
          showLoadingDialog(getString(tip));
          return;
        }

        newTemp = temperature - 10;
      } else if (view == weekButton) {
        // Week toggles between modes 1 and 0 and holiday between 2 and 0. The buttons change only
        // when the device answers with frame 0x34.
        if (!(Boolean) weekButton.getTag()) {
          sendWeekCommand(1);
        } else {
          sendWeekCommand(0);
        }
        return;
      } else if (view == holidayButton) {
        if (!(Boolean) holidayButton.getTag()) {
          sendWeekCommand(2);
        } else {
          sendWeekCommand(0);
        }
        return;
      } else if (view == heatOneButton) {
        // A heat button sends only when it is not already selected, keeping the current mode and
        // temperature; a selected level cannot be turned off from here.
        if (!(Boolean) heatOneButton.getTag()) {
          sendHeatCommand(heatMode, 1, temperature);
        }
        return;
      } else if (view == heatTwoButton) {
        if (!(Boolean) heatTwoButton.getTag()) {
          sendHeatCommand(heatMode, 2, temperature);
        }
        return;
      } else {
        if (view == setTimeButton) {
          showTimeDialog();
        }
        // Other views still go on to the settings button check below.
        break clickHandling;
      }

      // The new value is shown at once, and MainHandler sends it to the device after the delay.
      temperature = newTemp;
      showTemperature(temperature);
      // Clearing the pending heat command means rapid taps send one, 1 s after the last tap, with
      // the final value. A pending time sync (message 1) stays.
      uiHandler.removeMessages(2);
      uiHandler.sendEmptyMessageDelayed(2, 1000);
    }
    // rightImage is the settings icon set up by setTitleWithBackAndRightImage in onCreate; it
    // opens OtaActivity for the same address.
    if (view == rightImage) {
      Intent intent = new Intent(this, OtaActivity.class);
      intent.putExtra("address", deviceAddress);
      startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setTitleWithBackAndRightImage(getString(R.string.app_name), R.drawable.ic_settings_black_24dp, this);
    // Created before bindService because onServiceConnected posts to it.
    uiHandler = new MainHandler(this);
    deviceAddress = getIntent().getStringExtra("address");
    bindViews();
    bindListeners();
    Intent intent = new Intent(this, BluetoothLeService.class);
    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    tempUnit = (Integer) PreferenceUtils.get(activity, "Temp_Unit", 1);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindService(serviceConnection);
    bleService = null;
    // Drops any pending time sync or heat command so none runs after the screen is gone.
    uiHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // On the first resume the service may not be bound yet; onResume then skips the request and
    // onServiceConnected sends it instead.
    if (bleService != null) {
      bleService.setDataListener(null);
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Also runs when a status frame sets the progress; nothing is sent until onStopTrackingTouch.
    targetProgress = progress;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (bleService != null) {
      bleService.setDataListener(this);
      byte[] cmd = CommandFactory.buildStatusCommand();
      bleService.writeData(cmd, deviceAddress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (!powerOn) {
      showLoadingDialog(getString(R.string.toast_open_device));
    } else if (bleService != null) {
      // Command 50 (0x32). Progress above 127 becomes a negative byte, but its low eight bits are
      // kept.
      byte[] cmd = {50, (byte) targetProgress};
      bleService.writeData(cmd, deviceAddress);
    }
  }

  private void sendPowerCommand(int on) {
    byte[] cmd = {57, (byte) on};
    if (bleService != null) {
      bleService.writeData(cmd, deviceAddress);
    }
  }

  private void sendWeekCommand(int week) {
    byte[] cmd = {52, (byte) week};
    if (bleService != null) {
      bleService.writeData(cmd, deviceAddress);
    }
  }

  private void sendHeatCommand(int mode, int flameLevel, int temp) {
    // The temperature is split big-endian, so 260 gives bytes 1 and 4, the reverse of how
    // onDataReceived joins bytes 3 and 4.
    byte[] cmd =
        new byte[]{49, (byte) mode, (byte) (temp / 256), (byte) (temp % 256), (byte) flameLevel};
    if (bleService != null) {
      bleService.writeData(cmd, deviceAddress);
    }
  }

  private void updatePowerButton(boolean powerOn) {
    if (powerOn) {
      // The tag is the power state that onClick reads, so it must change together with the image.
      closeButton.setTag(true);
      closeButton.setBackgroundResource(R.drawable.ic_close_device_press);
    } else {
      closeButton.setTag(false);
      closeButton.setBackgroundResource(R.drawable.ic_close_device_normal);
    }
  }

  private void updateWeekButtons(int heatMode) {
    // Other mode values leave the buttons as they are.
    if (heatMode == 0) {
      resetWeekButtons();
    } else if (heatMode == 1) {
      selectWeekDay();
    } else if (heatMode == 2) {
      selectWeekHoliday();
    }
  }

  private void updateHeatButtons(int flamelevel) {
    if (flamelevel == 0) {
      resetHeatButtons();
    } else if (flamelevel == 1) {
      selectHeatOne();
    } else if (flamelevel == 2) {
      selectHeatTwo();
    }
  }

  private void showTemperature(int temp) {
    if (tempUnit == 2) {
      // Tenths go to whole degrees for the conversion, and the result comes back in tenths, so the
      // digit split below works for both units.
      temp = DataUtils.toFahrenheitTenths(temp / 10.0F);
      tempUnitText.setText("℉");
    }
    // 265 splits into 2, 6, 5, shown in three separate LED views.
    int hundreds = temp / 100;
    int tens = temp / 10 % 10;
    int units = temp % 10;
    tempHundreds.setText(String.valueOf(hundreds));
    tempTens.setText(String.valueOf(tens));
    tempUnits.setText(String.valueOf(units));
  }

  private void bindListeners() {
    tempUpButton.setOnClickListener(this);
    tempDownButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    weekButton.setOnClickListener(this);
    holidayButton.setOnClickListener(this);
    heatTwoButton.setOnClickListener(this);
    heatOneButton.setOnClickListener(this);
    tempSeekBar.setOnSeekBarChangeListener(this);
    setTimeButton.setOnClickListener(this);
  }

  private void bindViews() {
    fireOneImage = findViewById(R.id.img_fire_one);
    fireTwoImage = findViewById(R.id.img_fire_two);
    fireThreeImage = findViewById(R.id.img_fire_three);
    tempUnitText = findViewById(R.id.txt_temp_unit);
    tempUpButton = findViewById(R.id.img_temp_up);
    tempDownButton = findViewById(R.id.img_temp_down);
    tempSeekBar = findViewById(R.id.seek_bar);
    closeButton = findViewById(R.id.img_btn_close);
    weekButton = findViewById(R.id.btn_week);
    holidayButton = findViewById(R.id.btn_holiday);
    heatOneButton = findViewById(R.id.btn_heat_one);
    heatTwoButton = findViewById(R.id.btn_heat_two);
    setTimeButton = findViewById(R.id.btn_set_time);
    tempHundreds = findViewById(R.id.txt_temp_ten);
    tempTens = findViewById(R.id.txt_temp_bit);
    tempUnits = findViewById(R.id.txt_temp_decimal);
    // Every button whose tag onClick casts to Boolean starts with false, so the casts work before
    // the first status frame arrives.
    closeButton.setTag(false);
    weekButton.setTag(false);
    holidayButton.setTag(false);
    heatTwoButton.setTag(false);
    heatOneButton.setTag(false);
  }

  private void showTimeDialog() {
    // Built on first use and kept, so later taps show the same sheet.
    if (timeDialog == null)
      timeDialog =
          new ActionSheet(this)
              .build()
              .setTitle(getString(R.string.main_set_time_title))
              .setCancelable(true)
              .setCanceledOnTouchOutside(true)
              .addItem(
                  getString(R.string.main_set_time_item_week),
                  ActionSheet.SheetColor.Orange,
                  new ActionSheet.OnItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                      Intent intent = new Intent(MainActivity.this, TimeListActivity.class);
                      intent.putExtra("address", deviceAddress);
                      // timeType 1 for week and 2 for holiday, the same numbers used as heat
                      // modes.
                      intent.putExtra("timeType", 1);
                      startActivity(intent);
                    }
                  })
              .addItem(
                  getString(R.string.main_set_time_item_holiday),
                  ActionSheet.SheetColor.Orange,
                  new ActionSheet.OnItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                      Intent intent = new Intent(MainActivity.this, TimeListActivity.class);
                      intent.putExtra("address", deviceAddress);
                      intent.putExtra("timeType", 2);
                      startActivity(intent);
                    }
                  })
              .addItems();
    timeDialog.show();
  }

  private void resetHeatButtons() {
    heatTwoButton.setBackgroundResource(R.drawable.shape_btn_normal);
    heatOneButton.setBackgroundResource(R.drawable.shape_btn_normal);
    heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    // Tags are reset along with the looks because onClick reads them to decide whether a heat
    // command is needed.
    heatTwoButton.setTag(false);
    heatOneButton.setTag(false);
    fireOneImage.setVisibility(View.GONE);
    fireTwoImage.setVisibility(View.GONE);
    fireThreeImage.setVisibility(View.GONE);
  }

  private void selectHeatOne() {
    heatOneButton.setBackgroundResource(R.drawable.shape_btn_press);
    heatTwoButton.setBackgroundResource(R.drawable.shape_btn_normal);
    heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
    heatTwoButton.setTag(false);
    heatOneButton.setTag(true);
    // Level 1 shows one flame image and level 2 shows two; none of these methods shows the third
    // image.
    fireOneImage.setVisibility(View.VISIBLE);
    fireTwoImage.setVisibility(View.GONE);
    fireThreeImage.setVisibility(View.GONE);
  }

  private void selectHeatTwo() {
    heatOneButton.setBackgroundResource(R.drawable.shape_btn_normal);
    heatTwoButton.setBackgroundResource(R.drawable.shape_btn_press);
    heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
    heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    heatTwoButton.setTag(true);
    heatOneButton.setTag(false);
    fireOneImage.setVisibility(View.VISIBLE);
    fireTwoImage.setVisibility(View.VISIBLE);
    fireThreeImage.setVisibility(View.GONE);
  }

  private void resetWeekButtons() {
    holidayButton.setBackgroundResource(R.drawable.shape_btn_normal);
    weekButton.setBackgroundResource(R.drawable.shape_btn_normal);
    holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    // Both tags false, so the next tap on either button selects its mode.
    holidayButton.setTag(false);
    weekButton.setTag(false);
  }

  private void selectWeekHoliday() {
    weekButton.setBackgroundResource(R.drawable.shape_btn_normal);
    holidayButton.setBackgroundResource(R.drawable.shape_btn_press);
    holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
    weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    holidayButton.setTag(true);
    weekButton.setTag(false);
  }

  private void selectWeekDay() {
    holidayButton.setBackgroundResource(R.drawable.shape_btn_normal);
    weekButton.setBackgroundResource(R.drawable.shape_btn_press);
    weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
    holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
    holidayButton.setTag(false);
    weekButton.setTag(true);
  }

  /**
   * Static, with a weak reference, so delayed messages in the queue do not keep a closed screen
   * alive.
   */
  private static class MainHandler extends Handler {
    private final WeakReference<MainActivity> activityRef;

    MainHandler(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      MainActivity activity = this.activityRef.get();
      // Messages arriving after onDestroy, or before the service is bound, do nothing.
      if (activity != null && activity.bleService != null) {
        byte[] cmd;
        if (msg.what == 1) {
          cmd = CommandFactory.buildTimeSyncCommand();
          activity.bleService.writeData(cmd, activity.deviceAddress);
        } else if (msg.what == 2) {
          if (activity.heatMode != 0) {
            activity.showLoadingDialog(activity.getString(R.string.toast_set_temp));
          }
          activity.sendHeatCommand(0, activity.flameLevel, activity.temperature);
        }
      }
    }
  }
}
