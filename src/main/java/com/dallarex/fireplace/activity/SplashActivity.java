/*
 * Splash screen that loads the saved device list from Realm into the application's device map and
 * then opens SaveDeviceActivity. onCreate opens the default Realm and starts an asynchronous query
 * for all DeviceInfo records. When the first result arrives, the listener copies each device not
 * already in the map into it, stops listening, closes the Realm, and schedules a launch 1.5
 * seconds later. The launch runs through a static handler that holds the activity weakly, and
 * onDestroy drops the pending launch and the listener.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;
import com.dallarex.fireplace.application.MyApplication;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static, with only a weak reference, so a delayed message does not keep a finished splash
     * alive; a collected activity or a message other than 1 does nothing.
     */
    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null || msg.what != 1) {
                return;
            }
            activity.startActivity(new Intent(activity, SaveDeviceActivity.class));
            // Uses the platform fade animations for the switch to the next screen.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finish();
        }
    }

    private MyApplication app;
    private Realm realm;
    private RealmResults<DeviceInfo> results;
    private SplashHandler handler;

    @SuppressLint("DefaultLocale")
    private RealmChangeListener<RealmResults<DeviceInfo>> changeListener = new RealmChangeListener<RealmResults<DeviceInfo>>() {
        @Override
        public void onChange(RealmResults<DeviceInfo> elements) {
            for (DeviceInfo device : elements) {
                DeviceInfo deviceInfo = app.deviceMap.get(device.getAddress());
                // Devices already in the map are left as they are; only unseen addresses are
                // added.
                if (deviceInfo == null) {
                    // copyFromRealm gives a detached object, which stays usable after the Realm
                    // closes below.
                    DeviceInfo copy = realm.copyFromRealm(device);
                    copy.setSaved(true);
                    // Loaded devices start as saved and not connected, whatever state was stored.
                    copy.setConnected(false);
                    app.deviceMap.put(device.getAddress(), copy);
                }
            }

            if (results != null) {
                results.removeChangeListener(changeListener);
            }
            realm.close();
            // The 1.5-second countdown starts only after the device map is filled.
            scheduleSplashTimeout();
        }
    };

    private void loadDevices() {
        // findAllAsync returns at once; the data arrives later through changeListener.
        results = realm.where(DeviceInfo.class).findAllAsync();
        results.addChangeListener(changeListener);
    }

    private void scheduleSplashTimeout() {
        Message message = handler.obtainMessage();
        message.what = 1;
        handler.sendMessageDelayed(message, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        ((ImageView) findViewById(R.id.iv_splash)).setBackgroundResource(R.drawable.bg_splash);
        app = (MyApplication) getApplication();
        realm = Realm.getDefaultInstance();
        // The handler must exist before loadDevices, because the listener it starts calls
        // scheduleSplashTimeout.
        handler = new SplashHandler(this);
        loadDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch and a query still loading, so leaving the splash early does not
        // open SaveDeviceActivity later.
        handler.removeCallbacksAndMessages(null);
        results.removeChangeListener(changeListener);
        if (!realm.isClosed()) {
            realm.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code, or a denial, finishes the activity and exits the process.
        if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reruns the same device query as loadDevices, so a grant leads to the same
            // load-then-launch path.
            results = realm.where(DeviceInfo.class).findAllAsync();
            results.addChangeListener(changeListener);
        } else {
            finish();
            System.exit(0);
        }
    }
}
