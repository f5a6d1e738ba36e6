/*
 * Robolectric as the app's host: where Android creates the app's service for the first screen
 * that binds it, Robolectric binds only what is registered, so the start and the tests register
 * the app's own BluetoothLeService here.
 */
package com.dallarex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dallarex.fireplace.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {

    private Host() {
    }

    public static BluetoothLeService registerService() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Application app = RuntimeEnvironment.getApplication();
        // onBind gets null here, where Android passes it the Intent that asked for the binding.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }
}
