/*
 * Prepares Realm at startup and keeps the saved devices by address in insertion order for any code
 * that reaches the Application object.
 */
package com.dallarex.fireplace.application;

import android.app.Application;

import com.dallarex.device.model.DeviceInfo;

import io.realm.Realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the saved devices by address for every screen and the BLE service.
 */
public class MyApplication extends Application {

    public final Map<String, DeviceInfo> deviceMap = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Realm.getDefaultInstance call.
        Realm.init(this);
    }
}
