/*
 * Persists a fireplace in Realm keyed by its Bluetooth address, with a display name and saved and
 * connected flags; everything except the address can change after creation.
 */
package com.dallarex.device.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A saved fireplace.
 */
public class DeviceInfo extends RealmObject {

    /**
     * Because this is the primary key, writing an object whose address already exists replaces the
     * stored one instead of adding a second.
     */
    @PrimaryKey
    private String address;
    private String name;
    private boolean saved;
    private boolean connected;

    /**
     * Realm needs this no-argument constructor to build managed objects.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String address, String name, boolean saved, boolean connected) {
        this.address = address;
        this.name = name;
        this.saved = saved;
        this.connected = connected;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
