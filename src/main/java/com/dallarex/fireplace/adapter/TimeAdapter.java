/*
 * Lists TimeSlot schedule entries for a ListView, showing for each a 1-based index, a label, its
 * repeat value, a temperature and start and end times. hideRepeat and tempUnit are fixed at
 * construction and apply to every row. addItem skips entries equal to one already held and does
 * not refresh, while clear and removeItem do. Rows are reused through a holder kept in the view's
 * tag, and every field is rewritten on each bind.
 */
package com.dallarex.fireplace.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.bean.TimeSlot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TimeAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private DecimalFormat formatter;
    private Resources resources;
    private int tempUnit;
    private boolean hideRepeat;
    private List<TimeSlot> items;

    public TimeAdapter(Context context, boolean hideRepeat, int tempUnit) {
        // The "00" pattern pads to two digits: 7 gives "07" and 12 gives "12".
        formatter = new DecimalFormat("00");
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        // Created here and not reassigned, which is why getCount reads size without a null check.
        items = new ArrayList<>();
        this.hideRepeat = hideRepeat;
        this.tempUnit = tempUnit;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(TimeSlot ts) {
        // Equality comes from TimeSlot.equals, so a matching slot is not added twice.
        if (!items.contains(ts)) {
            items.add(ts);
        }
    }

    public TimeSlot getTimeItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimeItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        TimeViewHolder timeViewHolder = null;
        if (view == null) {
            // Inflating with no parent ignores the root's layout params, hence the suppressed lint
            // warning.
            view = inflater.inflate(R.layout.item_set_time, null);
            timeViewHolder = new TimeViewHolder();
            timeViewHolder.title = (TextView) view.findViewById(R.id.txt_item_title);
            timeViewHolder.openTime = (TextView) view.findViewById(R.id.open_time);
            timeViewHolder.closeTime = (TextView) view.findViewById(R.id.close_time);
            timeViewHolder.weekdayText = (TextView) view.findViewById(R.id.txt_weekday);
            timeViewHolder.gearText = (TextView) view.findViewById(R.id.txt_item_gear);
            timeViewHolder.tempText = (TextView) view.findViewById(R.id.txt_item_temp);
            timeViewHolder.repeatLayout = (LinearLayout) view.findViewById(R.id.layout_repeat);
            view.setTag(timeViewHolder);
        } else {
            timeViewHolder = (TimeViewHolder) view.getTag();
        }

        TimeSlot ts = items.get(position);
        // The title is derived from the position, so position 0 shows "(1)" and numbers shift
        // after removeItem.
        timeViewHolder.title.setText("(".concat(String.valueOf(position + 1)).concat(")"));
        // Visibility is set on every bind because a recycled row keeps whatever state it had
        // before.
        timeViewHolder.repeatLayout.setVisibility(hideRepeat ? View.GONE : View.VISIBLE);
        timeViewHolder.weekdayText.setText(ts.getLabel());
        // The repeat value is shown as a plain number, not as a formatted label.
        timeViewHolder.gearText.setText(String.valueOf(ts.getRepeat()));
        // tempUnit 1 means Celsius, otherwise Fahrenheit
        timeViewHolder.tempText.setText(tempUnit == 1 ? String.valueOf(ts.getTemperature()).concat("\u2103") : String.valueOf(ts.getFahrenheit()).concat("\u2109"));
        // For a start of 8 hours and 5 minutes this shows "08: 05", with a space after the colon.
        timeViewHolder.openTime.setText(formatter.format(ts.getStartHour()).concat(": ").concat(formatter.format(ts.getStartMinute())));
        // For a next-day end at 2:30, the next-day string is placed before "02: 30"; otherwise
        // only the padded hour and minute are shown.
        timeViewHolder.closeTime.setText((ts.isNextDay() ? resources.getString(R.string.item_time_next_day).concat(formatter.format(ts.getEndHour())) : formatter.format(ts.getEndHour())).concat(": ").concat(formatter.format(ts.getEndMinute())));
        return view;
    }

    /**
     * A non-static inner class, so each holder also keeps a reference to its adapter.
     */
    private class TimeViewHolder {
        private TextView title;
        private TextView openTime;
        private TextView closeTime;
        private TextView weekdayText;
        private TextView gearText;
        private TextView tempText;
        private LinearLayout repeatLayout;
    }
}
