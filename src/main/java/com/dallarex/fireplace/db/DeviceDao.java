/*
 * Writes saved fireplaces into a Realm that the caller supplies and closes. Each change runs in
 * its own write transaction, so managed objects are only modified inside one.
 */
package com.dallarex.fireplace.db;

import com.dallarex.device.model.DeviceInfo;

import io.realm.Realm;

/**
 * Saved devices in the given Realm; each change is one transaction.
 */
public class DeviceDao {

    private final Realm realm;

    public DeviceDao(Realm realm) {
        this.realm = realm;
    }

    private DeviceInfo find(String address) {
        return realm.where(DeviceInfo.class).equalTo("address", address).findFirst();
    }

    public void saveDevice(String address, String name, boolean saved) {
        realm.beginTransaction();
        // Inserts or replaces by address, and always stores connected as false.
        realm.copyToRealmOrUpdate(new DeviceInfo(address, name, saved, false));
        realm.commitTransaction();
    }

    public void renameDevice(String address, String name) {
        realm.beginTransaction();
        // An unknown address leaves the data unchanged, but the empty transaction is still
        // committed.
        DeviceInfo device = find(address);
        if (device != null) {
            device.setName(name);
        }
        realm.commitTransaction();
    }

    public void deleteDevice(String address) {
        realm.beginTransaction();
        DeviceInfo device = find(address);
        if (device != null) {
            device.deleteFromRealm();
        }
        realm.commitTransaction();
    }
}
