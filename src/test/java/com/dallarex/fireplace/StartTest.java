/*
 * Robolectric test of SplashActivity: it loads saved fireplaces from Realm into app.deviceMap, all
 * marked not connected, and opens SaveDeviceActivity after 1.5 s on the main looper clock.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dallarex.fireplace.activity.SaveDeviceActivity;
import com.dallarex.fireplace.activity.SplashActivity;
import com.dallarex.fireplace.application.MyApplication;
import com.dallarex.fireplace.db.DeviceDao;
import com.dallarex.stub.Fireplace;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsSavedFireplacesThenOpensTheListAfterOneAndAHalfSeconds() {
        Realm realm = Realm.getDefaultInstance();
        // Saved before the splash starts, so it is already stored when the splash loads.
        new DeviceDao(realm).saveDevice(Fireplace.ADDRESS, "Living room", true);
        realm.close();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the loading work that the splash posts to the main looper, so deviceMap is filled
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals("Living room", app.deviceMap.get(Fireplace.ADDRESS).getName());
        assertFalse(app.deviceMap.get(Fireplace.ADDRESS).isConnected());

        // At 1400 ms nothing has started yet; 100 ms more reaches 1500 ms, when SaveDeviceActivity
        // must be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SaveDeviceActivity.class.getName(), next.getComponent().getClassName());
    }
}
