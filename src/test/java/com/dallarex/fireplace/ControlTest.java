/*
 * Drives the control screen against a connected fireplace. After each tap or seek-bar move it
 * idles the looper, then compares the fireplace's recorded state and commands with the screen's
 * digits, flame images and button tags. Temperatures are in tenths of a degree, so 255 shows as
 * 25.5.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.util.PreferenceUtils;

import org.junit.Test;

import java.util.Calendar;

public class ControlTest extends AppTest {

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String digits(MainActivity main) {
        // Joins the tens, units, decimal and unit views, so 25.5 °C reads "25.5℃" and 5.0 reads
        // "05.0℃".
        return text(main, R.id.txt_temp_ten) + text(main, R.id.txt_temp_bit) + "." + text(main, R.id.txt_temp_decimal)
                + text(main, R.id.txt_temp_unit);
    }

    @Test
    public void statusIsShownAndTheClockIsSetOneAndAHalfSecondsLater() {
        fireplace().temperature = 255;
        fireplace().heat = 2;
        fireplace().mode = 1;
        fireplace().target = 200;
        MainActivity main = openMain();

        // 255 tenths has the low byte 0xFF, which must be read unsigned to give 25.5.
        assertEquals("a low byte above 0x7F", "25.5℃", digits(main));
        assertTrue(shown(main, R.id.img_fire_one) && shown(main, R.id.img_fire_two));
        assertFalse(shown(main, R.id.img_fire_three));
        assertTrue((Boolean) main.findViewById(R.id.btn_week).getTag());
        assertFalse((Boolean) main.findViewById(R.id.btn_holiday).getTag());
        assertTrue((Boolean) main.findViewById(R.id.img_btn_close).getTag());
        assertEquals(200, ((SeekBar) main.findViewById(R.id.seek_bar)).getProgress());
        // The clock has not been synced yet when the status first shows.
        assertEquals(0, fireplace().weekday);

        // After 1.5 seconds the sync has run; LocalDate numbers Monday 1 to Sunday 7, the same as
        // the command.
        idle(1500);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY), fireplace().hour);
        assertEquals(java.time.LocalDate.now().getDayOfWeek().getValue(), fireplace().weekday);
    }

    private void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Gives each tap 200 ms of looper time, which also spaces the taps in the debounce tests.
        idle(200);
    }

    private int commands(int code) {
        int count = 0;
        for (byte[] command : fireplace().commands) {
            // Compares signed bytes with int codes, so only codes below 0x80 can match.
            count += command[0] == code ? 1 : 0;
        }
        return count;
    }

    @Test
    public void powerTurnsOffAndOn() {
        MainActivity main = openMain();
        click(main, R.id.img_btn_close);
        assertFalse(fireplace().power);
        assertFalse((Boolean) main.findViewById(R.id.img_btn_close).getTag());
        click(main, R.id.img_btn_close);
        assertTrue(fireplace().power);
        assertTrue((Boolean) main.findViewById(R.id.img_btn_close).getTag());
    }

    @Test
    public void temperatureStepsByOneDegreeAndIsSentOnceASecondAfterTheLastTap() {
        fireplace().mode = 1;
        MainActivity main = openMain();
        idle(1500);
        click(main, R.id.img_temp_up);
        click(main, R.id.img_temp_up);
        click(main, R.id.img_temp_down);
        click(main, R.id.img_temp_up);
        // Four taps net two steps of one degree, so the display went from 22.5 to 24.5, and
        // nothing has been sent yet.
        assertEquals("24.5℃", digits(main));
        assertEquals(0, commands(0x31));
        // The last tap was 200 ms ago; another 1000 ms passes the one-second wait, so exactly one
        // 0x31 goes out.
        idle(1000);
        assertEquals(1, commands(0x31));
        assertEquals(245, fireplace().temperature);
        assertEquals("the command leaves week mode", 0, fireplace().mode);
        assertEquals(main.getString(R.string.toast_set_temp), toast());
    }

    @Test
    public void temperatureStopsAtFiveAndThirtyTwoDegreesWithAToast() {
        fireplace().temperature = 320;
        MainActivity main = openMain();
        click(main, R.id.img_temp_up);
        assertEquals(main.getString(R.string.toast_temp_more_height), toast());
        assertEquals("32.0℃", digits(main));

        fireplace().temperature = 50;
        // A new control screen on the same intent reads the changed status, since the first screen
        // already sits at its upper limit.
        MainActivity other = open(MainActivity.class, main.getIntent());
        click(other, R.id.img_temp_down);
        assertEquals(other.getString(R.string.toast_temp_less_height), toast());
        assertEquals("05.0℃", digits(other));
    }

    @Test
    public void fahrenheitShowsOnTheDigitsAndInTheLimitToast() {
        // Temp_Unit 2 selects Fahrenheit for the screen.
        PreferenceUtils.put(app, "Temp_Unit", 2);
        fireplace().temperature = 320;
        MainActivity main = openMain();
        // 32.0 °C is 32 × 9 / 5 + 32 = 89.6 °F.
        assertEquals("89.6℉", digits(main));
        click(main, R.id.img_temp_up);
        assertEquals(main.getString(R.string.toast_f_temp_more_height), toast());
    }

    @Test
    public void controlsOnlyShowATipWhilePoweredOff() {
        fireplace().power = false;
        MainActivity main = openMain();
        click(main, R.id.img_temp_up);
        assertEquals(main.getString(R.string.toast_open_device), toast());
        click(main, R.id.btn_week);
        ((SeekBar) main.findViewById(R.id.seek_bar)).setProgress(30);
        // Waits out the one-second send delay so that any queued command would have been counted.
        idle(1000);
        assertEquals(0, commands(0x31) + commands(0x34));
    }

    @Test
    public void heatLevelOneOrTwo() {
        fireplace().heat = 1;
        MainActivity main = openMain();
        click(main, R.id.btn_heat_two);
        assertEquals(2, fireplace().heat);
        assertTrue(shown(main, R.id.img_fire_two));
        click(main, R.id.btn_heat_one);
        assertEquals(1, fireplace().heat);
        assertFalse(shown(main, R.id.img_fire_two));
        click(main, R.id.btn_heat_one);
        // The two level changes sent one 0x31 each; tapping the current level sends none.
        assertEquals("the chosen level is not sent again", 2, commands(0x31));
    }

    @Test
    public void weekAndHolidayModeTurnOnAndOff() {
        MainActivity main = openMain();
        click(main, R.id.btn_week);
        assertEquals(1, fireplace().mode);
        click(main, R.id.btn_holiday);
        assertEquals(2, fireplace().mode);
        // Week and holiday exclude each other, so choosing holiday clears the week tag.
        assertFalse((Boolean) main.findViewById(R.id.btn_week).getTag());
        click(main, R.id.btn_holiday);
        assertEquals(0, fireplace().mode);
        assertFalse((Boolean) main.findViewById(R.id.btn_holiday).getTag());
    }

    @Test
    public void targetIsSentWhenTheFingerLifts() {
        MainActivity main = openMain();
        SeekBar bar = main.findViewById(R.id.seek_bar);
        bar.setProgress(180);
        // setProgress from code does not send, so the fireplace still has 100.
        idle(200);
        assertEquals(100, fireplace().target);
        // Lifting the finger is what sends the seek bar's value.
        main.onStopTrackingTouch(bar);
        assertEquals(180, fireplace().target);
    }
}
