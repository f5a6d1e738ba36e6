/*
 * Converts Celsius to Fahrenheit, once as rounded tenths and once as a float, and cuts a firmware
 * image into numbered packets.
 */
package com.dallarex.fireplace.util;

import java.util.ArrayList;

/**
 * Temperature conversions and the split of a firmware image into OTA packets.
 */
public class DataUtils {

    /**
     * Each packet is 0x61, its index high and low byte, then at most this many firmware bytes.
     */
    private static final int PACKET_DATA_SIZE = 17;

    public static int toFahrenheitTenths(float celsius) {
        // 25.5 °C gives (45.9 + 32) * 10 = 779 tenths, rounded to the nearest.
        return Math.round((celsius * 9 / 5 + 32) * 10);
    }

    public static float celsiusToFahrenheit(int celsius) {
        // The integer product is divided as a float, so 25 gives 225 / 5.0 + 32 = 77.0.
        return celsius * 9 / 5.0F + 32;
    }

    public static ArrayList<byte[]> splitPackets(byte[] firmware) {
        ArrayList<byte[]> packets = new ArrayList<>();
        // A 40-byte image gives packets 0, 1 and 2 carrying 17, 17 and 6 bytes; an empty image
        // gives an empty list. Only the index's low 16 bits are sent.
        for (int offset = 0, index = 0; offset < firmware.length; offset += PACKET_DATA_SIZE, index++) {
            int size = Math.min(PACKET_DATA_SIZE, firmware.length - offset);
            byte[] packet = new byte[size + 3];
            packet[0] = 0x61;
            packet[1] = (byte) (index >> 8);
            packet[2] = (byte) index;
            System.arraycopy(firmware, offset, packet, 3, size);
            packets.add(packet);
        }
        return packets;
    }
}
