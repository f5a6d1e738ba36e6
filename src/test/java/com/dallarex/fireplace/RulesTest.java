/*
 * Plain JUnit tests, with no Android runtime, of DataUtils temperature conversions, firmware
 * packet splitting and the end-time arithmetic in TimeSlot.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallarex.fireplace.bean.TimeSlot;
import com.dallarex.fireplace.util.DataUtils;

import org.junit.Test;

import java.util.ArrayList;

public class RulesTest {

    @Test
    public void temperatureConversions() {
        // 26.5 °C is 79.7 °F, returned as whole tenths: 797. 5 °C is 41.0 °F, returned as 410.
        assertEquals(797, DataUtils.toFahrenheitTenths(26.5F));
        assertEquals(410, DataUtils.toFahrenheitTenths(5F));
        assertEquals(68.0F, DataUtils.celsiusToFahrenheit(20), 0F);
        assertEquals(77.0F, DataUtils.celsiusToFahrenheit(25), 0F);
    }

    @Test
    public void firmwareSplitsIntoIndexedPacketsOfAtMostTwentyBytes() {
        // 17 * 257 + 5 = 4374 bytes, which make 257 full 17-byte packets plus one of 5 bytes, 258
        // in all. Each byte holds its own index so every position can be checked.
        byte[] firmware = new byte[17 * 257 + 5];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        ArrayList<byte[]> packets = DataUtils.splitPackets(firmware);
        assertEquals(258, packets.size());
        assertArrayEquals(new byte[]{0x61, 0, 0, 0, 1, 2}, java.util.Arrays.copyOf(packets.get(0), 6));
        // 3 header bytes (0x61 and a two-byte index) plus 17 data bytes.
        assertEquals(20, packets.get(0).length);
        byte[] last = packets.get(257);
        // Index 257 is 1 * 256 + 1, and the last packet holds only the 5 remaining bytes, so it is
        // 8 bytes long with no padding.
        assertArrayEquals(new byte[]{0x61, 1, 1, firmware[17 * 257], firmware[17 * 257 + 1], firmware[17 * 257 + 2],
                firmware[17 * 257 + 3], firmware[17 * 257 + 4]}, last);
    }

    @Test
    public void slotEndTimeWrapsPastMidnightOntoTheNextDay() {
        // 1 and 194 give a duration of 1 * 256 + 194 = 450 minutes; 22:30 plus 7.5 h gives 06:00
        // the next day.
        TimeSlot overnight = new TimeSlot(0, 22, 30, 1, 194, 25, 2, (byte) 0x41);
        assertEquals(6, overnight.getEndHour());
        assertEquals(0, overnight.getEndMinute());
        assertTrue(overnight.isNextDay());

        TimeSlot evening = new TimeSlot(1, 19, 15, 0, 225, 25, 1, (byte) 1);
        assertEquals(23, evening.getEndHour());
        assertEquals(0, evening.getEndMinute());
        assertFalse(evening.isNextDay());

        // Ending exactly at midnight gives hour 0 and still counts as the next day.
        TimeSlot untilMidnight = new TimeSlot(2, 23, 0, 0, 60, 25, 1, (byte) 1);
        assertEquals(0, untilMidnight.getEndHour());
        assertTrue(untilMidnight.isNextDay());
    }
}
