/*
 * Builds the raw byte commands for a status request and for a clock sync taken from the phone's
 * current local time.
 */
package com.dallarex.fireplace.protocol;

import java.util.Calendar;

/**
 * Commands that the control screen sends on its own.
 */
public class CommandFactory {

    /**
     * Asks for the status that the fireplace answers with a 0x30 packet.
     */
    public static byte[] buildStatusCommand() {
        return new byte[]{0x30};
    }

    /**
     * Sets the fireplace's clock: 0x33, hour, minute, second, weekday 1 = Monday to 7 = Sunday.
     */
    public static byte[] buildTimeSyncCommand() {
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday 1 to Saturday 7; the shift gives Monday (2 + 5) % 7 + 1 = 1 and
        // Sunday (1 + 5) % 7 + 1 = 7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new byte[]{0x33, (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND), (byte) weekday};
    }
}
