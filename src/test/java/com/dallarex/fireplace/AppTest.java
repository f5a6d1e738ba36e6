/*
 * Gives each test a fresh start: it resets the Fireplace state, registers the app's BLE service
 * and turns the adapter on. Helpers then save or connect the fireplace, open screens, advance the
 * main looper and read back toasts, dialogs and view text. Time moves only inside idle, so the
 * app's delayed work runs during those calls.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.application.MyApplication;
import com.dallarex.fireplace.db.DeviceDao;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.stub.Fireplace;
import com.dallarex.stub.Host;

import io.realm.Realm;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app on Robolectric with its service registered, Bluetooth on and the fireplace stand-in in
 * range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String ADDRESS = Fireplace.ADDRESS;
    protected MyApplication app;
    protected BluetoothLeService service;

    @Before
    public void setUpHost() {
        Fireplace.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        service = Host.registerService();
        // Every test starts with Bluetooth enabled; a test that needs it off changes it after
        // this.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // time, including posted delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Fireplace fireplace() {
        return Fireplace.find(ADDRESS);
    }

    protected static String toast() {
        // Null when no toast has been shown in the current test.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        // Returns the latest dialog even after it is dismissed, so callers check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** A fireplace saved as the splash leaves it, then connected through the app's service. */
    protected void savedFireplace(boolean connect) {
        Realm realm = Realm.getDefaultInstance();
        new DeviceDao(realm).saveDevice(ADDRESS, "Living room", true);
        realm.close();
        // The map entry starts disconnected; tests later read its connected flag.
        app.deviceMap.put(ADDRESS, new DeviceInfo(ADDRESS, "Living room", true, false));
        if (connect) {
            service.connect(ADDRESS);
            // Gives the connection time to complete before any screen opens.
            idle(500);
        }
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume until it is visible; the idle
        // then runs work the activity posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    /** The control screen of the connected fireplace, once its status is shown. */
    protected MainActivity openMain() {
        savedFireplace(true);
        return open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("address", ADDRESS));
    }

    /** Opens the screen that the activity started last. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the intent off the shadow's queue, so a second call returns the following start or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** The text of a view in a row of the screen's list. */
    protected static String row(Activity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.list_view);
        // Builds a fresh row from the adapter with no recycled view, so it reads what the adapter
        // would show without a layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
