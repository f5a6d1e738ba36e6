/*
 * Stand-in for the fireplace, a BLE heater that can't be had here. It is found by an LE scan
 * (FireplaceAdapterShadow), connects and offers the BleUuids service (FireplaceGattShadow), and
 * answers each command written to it from the state that it keeps here.
 */
package com.dallarex.stub;

import com.dallarex.ble.BleUuids;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fireplace {

    public static final String ADDRESS = "24:0A:C4:00:00:01";
    private static final List<Fireplace> inRange = new ArrayList<>();

    static {
        reset();
    }

    /** One fireplace in range and no connection, as after a restart of the host. */
    public static void reset() {
        FireplaceGattShadow.connections.clear();
        inRange.clear();
        inRange.add(new Fireplace(ADDRESS, "fireplace", -70));
    }

    public static List<Fireplace> inRange() {
        return inRange;
    }

    public static Fireplace find(String address) {
        for (Fireplace fireplace : inRange) {
            if (fireplace.address.equals(address)) {
                return fireplace;
            }
        }
        return null;
    }

    public final String address;
    public final String name;
    public final int rssi;

    public boolean power = true;
    /** 0 none, 1 week, 2 holiday. */
    public int mode;
    /** Tenths of a degree Celsius. */
    public int temperature = 225;
    public int heat = 1;
    public int target = 100;
    public int hour, minute, second, weekday;
    /** Timer slots by index, each as the 0x35 command that set it. */
    public final byte[][] slots = new byte[10][];
    /** Sum of the bytes of the installed firmware. */
    public long firmwareChecksum;
    /** Every command written to the fireplace, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    private long offeredChecksum = -1;
    private int nextPacket;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    public Fireplace(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    /** The advertisement: its complete local name. */
    byte[] scanRecord() {
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** Takes one command and gives the packets that it answers on the notify characteristic. */
    List<byte[]> answer(byte[] command) {
        commands.add(command.clone());
        List<byte[]> replies = new ArrayList<>();
        switch (command[0]) {
            case 0x30:
                replies.add(new byte[]{0x30, (byte) (power ? 1 : 0), (byte) mode, (byte) (temperature >> 8),
                        (byte) temperature, (byte) hour, (byte) minute, (byte) heat, (byte) target});
                break;
            case 0x31:
                mode = command[1];
                temperature = (command[2] & 0xff) * 256 + (command[3] & 0xff);
                heat = command[4];
                replies.add(command.clone());
                break;
            case 0x32:
                target = command[1] & 0xff;
                break;
            case 0x33:
                hour = command[1];
                minute = command[2];
                second = command[3];
                weekday = command[4];
                break;
            case 0x34:
                mode = command[1];
                replies.add(command.clone());
                break;
            case 0x35:
                slots[command[1]] = command.clone();
                replies.add(command.clone());
                break;
            case 0x36:
                int first = command[1] == 2 ? 5 : 0;
                for (int i = first; i < first + 5; i++) {
                    if (slots[i] != null) {
                        byte[] slot = slots[i].clone();
                        slot[0] = 0x36;
                        replies.add(slot);
                    }
                }
                replies.add(new byte[]{0x37});
                break;
            case 0x38:
                slots[command[1]] = null;
                replies.add(command.clone());
                break;
            case 0x39:
                power = command[1] == 1;
                replies.add(new byte[]{0x39, (byte) (power ? 1 : 0), (byte) heat});
                break;
            case 0x60:
                long offered = ((command[1] & 0xffL) << 24) | ((command[2] & 0xff) << 16)
                        | ((command[3] & 0xff) << 8) | (command[4] & 0xff);
                boolean accepted = offered != firmwareChecksum;
                offeredChecksum = accepted ? offered : -1;
                nextPacket = 0;
                firmware.reset();
                replies.add(new byte[]{0x60, (byte) (accepted ? 1 : 0)});
                break;
            case 0x61:
                int index = (command[1] & 0xff) * 256 + (command[2] & 0xff);
                if (offeredChecksum >= 0 && index == nextPacket) {
                    firmware.write(command, 3, command.length - 3);
                    nextPacket++;
                    replies.add(Arrays.copyOf(command, 3));
                }
                break;
            case 0x62:
                long sum = 0;
                for (byte b : firmware.toByteArray()) {
                    sum += b & 0xff;
                }
                boolean installed = offeredChecksum >= 0 && (sum & 0xffffffffL) == offeredChecksum;
                if (installed) {
                    firmwareChecksum = offeredChecksum;
                }
                offeredChecksum = -1;
                replies.add(new byte[]{0x62, (byte) (installed ? 1 : 0)});
                break;
            default:
                break;
        }
        return replies;
    }
}
