/*
 * The app's start with Robolectric as its host: launches SplashActivity with a fireplace in range,
 * lets the splash run to the device list and prints what that screen shows. Run it as the README
 * says; the test run leaves it out.
 */
package com.dallarex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.activity.SaveDeviceActivity;
import com.dallarex.fireplace.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.registerService();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves Robolectric's clock forward and runs the tasks that fall due, so the two
        // seconds pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records the started Intent and launches nothing, so the next screen is
        // built here from that Intent.
        Activity list = Robolectric.buildActivity(SaveDeviceActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + list.getClass().getSimpleName() + ": "
                + ((TextView) list.findViewById(R.id.activity_title)).getText());
        TextView tip = list.findViewById(R.id.txt_add_tip);
        if (tip.getVisibility() == View.VISIBLE) {
            System.out.println(tip.getText());
        }
        ListView rows = list.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println(((TextView) row.findViewById(R.id.item_txt)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.txt_state)).getText());
        }
    }
}
