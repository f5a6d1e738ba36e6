/*
 * Holds one timer slot decoded from the fireplace's bytes and derives its end time from start plus
 * duration, wrapping past midnight. Every field is fixed at construction except the label, which
 * starts null and is set afterwards. Being Serializable, a slot can be placed in an Intent or
 * Bundle as an extra.
 */
package com.dallarex.fireplace.bean;

import com.dallarex.fireplace.util.DataUtils;

import java.io.Serializable;

/**
 * One timer slot as the fireplace reports it: start, duration in minutes, temperature in °C, the
 * 1/2 gear and the day mask (bit 0 Monday to bit 6 Sunday).
 */
public class TimeSlot implements Serializable {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private final int index;
    private final int startHour;
    private final int startMinute;
    private final int duration;
    private final int temperature;
    private final int repeat;
    private final byte mode;
    private String label;

    public TimeSlot(int index, int startHour, int startMinute, int durationHigh, int durationLow,
                    int temperature, int repeat, byte mode) {
        this.index = index;
        this.startHour = startHour;
        this.startMinute = startMinute;
        // Both bytes are masked to unsigned and joined high byte first: high 0x01 and low 0x2C
        // give 256 + 44 = 300 minutes.
        this.duration = (durationHigh & 0xff) * 256 + (durationLow & 0xff);
        this.temperature = temperature;
        this.repeat = repeat;
        this.mode = mode;
    }

    /**
     * End as minutes since midnight of the start day, not wrapped: 22:30 plus 120 minutes gives
     * 1350 + 120 = 1470.
     */
    private int endTime() {
        return startHour * 60 + startMinute + duration;
    }

    public int getIndex() {
        return index;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    /**
     * Wraps into one day before taking hours: 1470 % 1440 = 30, and 30 / 60 gives hour 0.
     */
    public int getEndHour() {
        return endTime() % MINUTES_PER_DAY / 60;
    }

    /**
     * No day wrap is needed because a day is a whole number of hours: 1470 % 60 = 30.
     */
    public int getEndMinute() {
        return endTime() % 60;
    }

    /**
     * True once the end reaches midnight or later, as 1470 ≥ 1440 does; an end of exactly 24:00
     * counts.
     */
    public boolean isNextDay() {
        return endTime() >= MINUTES_PER_DAY;
    }

    public int getTemperature() {
        return temperature;
    }

    public float getFahrenheit() {
        return DataUtils.celsiusToFahrenheit(temperature);
    }

    public int getRepeat() {
        return repeat;
    }

    public byte getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
