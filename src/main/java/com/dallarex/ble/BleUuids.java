/*
 * Identifies the fireplace module's GATT service, its one write and one notify characteristic, and
 * the descriptor that a client writes to turn on notifications for the notify characteristic.
 */
package com.dallarex.ble;

import java.util.UUID;

/**
 * The fireplace module's GATT service and characteristics.
 */
public class BleUuids {

    public static final UUID SERVICE = UUID.fromString("6d2a1e00-4f3b-4c1a-9b7e-5f0c3a8d1e20");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6d2a1e01-4f3b-4c1a-9b7e-5f0c3a8d1e20");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("6d2a1e02-4f3b-4c1a-9b7e-5f0c3a8d1e20");
    /**
     * The standard client characteristic configuration descriptor (0x2902).
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
