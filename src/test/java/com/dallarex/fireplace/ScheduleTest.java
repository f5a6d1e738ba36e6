/*
 * Robolectric tests of TimeListActivity, which lists the fireplace's timer slots of one type, and
 * SetTimeActivity, which adds or edits one. Week slots are placed at indices 0–4 and holiday slots
 * at 5–9 of fireplace().slots, each stored as the 0x35 command that set it. Saving from
 * SetTimeActivity must write exactly such a command, checked byte by byte against slot().
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.SetTimeActivity;
import com.dallarex.fireplace.activity.TimeListActivity;
import com.dallarex.fireplace.util.PreferenceUtils;

import org.junit.Test;

public class ScheduleTest extends AppTest {

    /** A slot as the fireplace stores it: the 0x35 command that set it. */
    private static byte[] slot(int index, int hour, int minute, int duration, int celsius, int gear, int days) {
        // Byte order: command, index, hour, minute, duration high and low, Celsius tenths high and
        // low, gear, day mask. For example, 450 minutes gives 1 and 194, and 20 °C gives 200, sent
        // as 0 and (byte) 200.
        return new byte[]{0x35, (byte) index, (byte) hour, (byte) minute, (byte) (duration / 256), (byte) duration,
                (byte) (celsius * 10 / 256), (byte) (celsius * 10), (byte) gear, (byte) days};
    }

    private TimeListActivity openList(int type) {
        savedFireplace(true);
        // timeType 1 lists week slots and 2 lists holiday slots; idle(300) lets the list replies
        // arrive before rows are counted.
        TimeListActivity list = open(TimeListActivity.class, new Intent(app, TimeListActivity.class)
                .putExtra("address", ADDRESS).putExtra("timeType", type));
        idle(300);
        return list;
    }

    private static int rows(TimeListActivity list) {
        return ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount();
    }

    @Test
    public void setTimeOffersWeekOrHolidayAndListsThatTypesSlots() {
        fireplace().slots[0] = slot(0, 22, 30, 450, 25, 2, 0x41);
        fireplace().slots[5] = slot(5, 8, 0, 60, 20, 1, 0x7f);
        MainActivity main = openMain();
        main.findViewById(R.id.btn_set_time).performClick();
        ((LinearLayout) dialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
        TimeListActivity list = next(main, TimeListActivity.class);
        idle(300);

        assertEquals(1, rows(list));
        assertEquals("22: 30", row(list, 0, R.id.open_time));
        // 22:30 plus 450 minutes passes midnight, so the end time carries the next-day prefix.
        assertEquals(list.getString(R.string.item_time_next_day) + "06: 00", row(list, 0, R.id.close_time));
        // The day mask 0x41 is shown as "Mon Sun ", with a trailing space.
        assertEquals("Mon Sun ", row(list, 0, R.id.txt_weekday));
        assertEquals("2", row(list, 0, R.id.txt_item_gear));
        assertEquals("25℃", row(list, 0, R.id.txt_item_temp));
        // The toast carries the number 1, matching the single week slot listed.
        assertEquals(list.getString(R.string.txt_time_group1_tip) + 1 + list.getString(R.string.txt_time_group2_tip), toast());
        assertEquals(View.GONE, list.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void holidayListShowsTheTemperatureInTheChosenUnit() {
        // Temp_Unit 2 is Fahrenheit, as SettingTest shows.
        PreferenceUtils.put(app, "Temp_Unit", 2);
        fireplace().slots[0] = slot(0, 7, 0, 60, 20, 1, 0x01);
        fireplace().slots[6] = slot(6, 8, 15, 30, 25, 1, 0x7f);
        TimeListActivity list = openList(2);
        assertEquals(1, rows(list));
        assertEquals("08: 45", row(list, 0, R.id.close_time));
        // 25 °C is shown as 77.0 °F, with one decimal, in the list.
        assertEquals("77.0℉", row(list, 0, R.id.txt_item_temp));

        list.findViewById(R.id.img_right).performClick();
        SetTimeActivity edit = next(list, SetTimeActivity.class);
        // A new slot starts at seek progress 0, which is 5 °C, shown as 41 °F with no decimal.
        assertEquals("Temperature: 41℉", text(edit, R.id.text_temp));
    }

    @Test
    public void atFiveSlotsAddIsRefused() {
        for (int i = 0; i < 5; i++) {
            fireplace().slots[i] = slot(i, i, 0, 30, 20, 1, 1);
        }
        TimeListActivity list = openList(1);
        list.findViewById(R.id.img_right).performClick();
        assertEquals(list.getString(R.string.toast_time_total), toast());
        // The add is refused with a toast, and no editing screen is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aNewWeekSlotTakesTheFirstFreeIndexAndTheScreenClosesOnTheEcho() {
        fireplace().slots[0] = slot(0, 6, 0, 30, 20, 1, 1);
        fireplace().slots[2] = slot(2, 7, 0, 30, 20, 1, 1);
        TimeListActivity list = openList(1);
        list.findViewById(R.id.img_right).performClick();
        SetTimeActivity edit = next(list, SetTimeActivity.class);
        ((TimePicker) edit.findViewById(R.id.timePicker1)).setHour(22);
        ((TimePicker) edit.findViewById(R.id.timePicker1)).setMinute(30);
        ((TimePicker) edit.findViewById(R.id.timePicker2)).setHour(6);
        ((TimePicker) edit.findViewById(R.id.timePicker2)).setMinute(0);
        ((SeekBar) edit.findViewById(R.id.seek_bar)).setProgress(15);
        edit.findViewById(R.id.radio_two).performClick();
        ((CheckBox) edit.findViewById(R.id.checkbox2)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.checkbox1)).setChecked(true);
        assertEquals("Temperature: 20℃", text(edit, R.id.text_temp));

        edit.findViewById(R.id.text_right).performClick();
        idle(100);
        // Indices 0 and 2 are taken, so the slot goes to 1. 22:30 to 06:00 is 450 minutes, giving
        // 1 and 194. Progress 15 is 20 °C, sent as 200 tenths. radio_two gives gear 2, and the two
        // boxes give mask 0x41.
        assertArrayEquals(new byte[]{0x35, 1, 22, 30, 1, (byte) 194, 0, (byte) 200, 2, 0x41}, fireplace().slots[1]);
        // The fireplace echoes the 0x35 command, and the screen finishes once idle lets that reply
        // arrive.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editingASlotShowsItAndKeepsItsIndex() {
        fireplace().slots[7] = slot(7, 20, 15, 90, 30, 2, 0x7f);
        TimeListActivity list = openList(2);
        shadowOf((ListView) list.findViewById(R.id.list_view)).performItemClick(0);
        SetTimeActivity edit = next(list, SetTimeActivity.class);
        // 20:15 plus 90 minutes shows as an end time of 21:45.
        assertEquals(21, ((TimePicker) edit.findViewById(R.id.timePicker2)).getHour());
        assertEquals(45, ((TimePicker) edit.findViewById(R.id.timePicker2)).getMinute());
        // Seek progress is degrees Celsius minus 5, so 30 °C shows as 25.
        assertEquals(25, ((SeekBar) edit.findViewById(R.id.seek_bar)).getProgress());
        // Holiday slots have no repeat days to choose, so that part is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.layout_repeat).getVisibility());
        ((SeekBar) edit.findViewById(R.id.seek_bar)).setProgress(0);

        edit.findViewById(R.id.text_right).performClick();
        idle(100);
        // Progress 0 saves 5 °C under the same index 7, with hours, gear and mask unchanged.
        assertArrayEquals(slot(7, 20, 15, 90, 5, 2, 0x7f), fireplace().slots[7]);
    }

    @Test
    public void longPressDeletesASlotAfterConfirmingAndANewSlotTakesItsIndex() {
        fireplace().slots[0] = slot(0, 6, 0, 30, 20, 1, 1);
        fireplace().slots[1] = slot(1, 7, 0, 30, 20, 1, 1);
        TimeListActivity list = openList(1);
        ListView view = list.findViewById(R.id.list_view);
        // Long-pressing row 1 asks to delete the second week slot, index 1, and nothing is removed
        // until the dialog is confirmed.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertNull(fireplace().slots[1]);
        assertEquals(1, rows(list));
        assertEquals("06: 00", row(list, 0, R.id.open_time));

        list.findViewById(R.id.img_right).performClick();
        SetTimeActivity edit = next(list, SetTimeActivity.class);
        ((TimePicker) edit.findViewById(R.id.timePicker1)).setHour(19);
        edit.findViewById(R.id.text_right).performClick();
        idle(100);
        // Byte 2 of a slot is its hour. The new slot reuses the freed index 1, and slot 0 and the
        // empty index 2 are untouched.
        assertEquals(19, fireplace().slots[1][2]);
        assertArrayEquals(slot(0, 6, 0, 30, 20, 1, 1), fireplace().slots[0]);
        assertNull(fireplace().slots[2]);
    }
}
