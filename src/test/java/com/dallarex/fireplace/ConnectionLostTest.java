/*
 * Checks that the control, schedule and slot screens each show the disconnect dialog when the
 * fireplace's link drops. After OK, each must return to the device list with the back stack
 * cleared.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.SaveDeviceActivity;
import com.dallarex.fireplace.activity.SetTimeActivity;
import com.dallarex.fireplace.activity.TimeListActivity;
import com.dallarex.stub.FireplaceGattShadow;

import org.junit.Test;

public class ConnectionLostTest extends AppTest {

    private void assertReturnsToTheList(Activity screen) {
        // Drops the link for ADDRESS, which must be connected when this is called.
        FireplaceGattShadow.drop(ADDRESS);
        idle(100);
        AlertDialog lost = (AlertDialog) dialog();
        assertEquals(screen.getString(R.string.dialog_message_disconnect),
                ((TextView) lost.findViewById(android.R.id.message)).getText().toString());
        lost.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(SaveDeviceActivity.class.getName(), list.getComponent().getClassName());
        // CLEAR_TOP brings back the existing list instead of stacking a new one above these
        // screens.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlScheduleAndSlotScreensReturnToTheListWhenTheFireplaceDisconnects() {
        MainActivity main = openMain();
        assertReturnsToTheList(main);

        // Reconnects because the previous check left the fireplace disconnected.
        service.connect(ADDRESS);
        idle(500);
        Intent schedule = new Intent(app, TimeListActivity.class).putExtra("address", ADDRESS).putExtra("timeType", 1);
        assertReturnsToTheList(open(TimeListActivity.class, schedule));

        service.connect(ADDRESS);
        idle(500);
        // Reuses the schedule extras with only the target class changed.
        assertReturnsToTheList(open(SetTimeActivity.class, new Intent(schedule).setClass(app, SetTimeActivity.class)));
        // After the last drop, the shared map records the fireplace as disconnected.
        assertTrue(!app.deviceMap.get(ADDRESS).isConnected());
    }
}
