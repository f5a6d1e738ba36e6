/*
 * Covers the saved-device list and the scan screen: the empty tip, the location permission
 * request, filtering and ordering of scan results, and saving a tapped result. It also covers
 * connecting a saved fireplace before its control screen opens, deleting, pressing back twice to
 * exit, and the settings link. Each test builds its screens fresh and checks toasts, dialogs and
 * started intents through Robolectric shadows.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.SaveDeviceActivity;
import com.dallarex.fireplace.activity.ScanDeviceActivity;
import com.dallarex.fireplace.activity.SettingActivity;
import com.dallarex.stub.Fireplace;
import com.dallarex.stub.FireplaceGattShadow;

import io.realm.Realm;

import org.junit.Test;

import java.util.List;

public class DeviceListTest extends AppTest {

    private SaveDeviceActivity openList() {
        return open(SaveDeviceActivity.class, new Intent(app, SaveDeviceActivity.class));
    }

    private static ListView list(android.app.Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    @Test
    public void listShowsEachSavedFireplaceOrTheTip() {
        SaveDeviceActivity empty = openList();
        // With nothing saved, the tip replaces the list.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_add_tip).getVisibility());

        savedFireplace(true);
        // A second list screen is opened so that it reads the device saved and connected
        // afterwards.
        SaveDeviceActivity activity = openList();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_add_tip).getVisibility());
        assertEquals("Living room", row(activity, 0, R.id.item_txt));
        assertEquals(activity.getString(R.string.item_device_connected), row(activity, 0, R.id.txt_state));
    }

    @Test
    public void addAsksForLocationAndARefusalGivesAToast() {
        SaveDeviceActivity activity = openList();
        activity.findViewById(R.id.img_right).performClick();
        // Without a granted permission, tapping add asks for coarse location before any scan.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial reported for request code 1 must give the permission toast and start no scan.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_apply_permission), toast());
        shadowOf(activity).getNextStartedActivity();
        assertNull("no scan", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanListsNewFireplacesStrongestFirstAndTappingOneSavesAndOpensIt() {
        // Besides ADDRESS, three more devices advertise: a second fireplace at -50, a device named
        // kettle at -40, and a fireplace at -95 that is already in the saved map.
        Fireplace.inRange().add(new Fireplace("24:0A:C4:00:00:02", "fireplace", -50));
        Fireplace.inRange().add(new Fireplace("24:0A:C4:00:00:03", "kettle", -40));
        Fireplace.inRange().add(new Fireplace("24:0A:C4:00:00:04", "fireplace", -95));
        app.deviceMap.put("24:0A:C4:00:00:04", new DeviceInfo("24:0A:C4:00:00:04", "Hall", true, false));
        // Granting the permission up front lets the add tap go straight to the scan screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SaveDeviceActivity activity = openList();
        activity.findViewById(R.id.img_right).performClick();
        ScanDeviceActivity scan = next(activity, ScanDeviceActivity.class);
        idle(100);

        ListView list = list(scan);
        // Only two rows remain: the kettle is left out by name and the saved Hall is left out too,
        // leaving :02 and ADDRESS in that order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("24:0A:C4:00:00:02", ((com.dallarex.ble.model.ScanDevice) list.getAdapter().getItem(0)).address);
        View first = list.getAdapter().getView(0, null, list);
        // -50 maps to the four-bar icon, and ADDRESS's weaker signal maps to three bars.
        assertEquals(R.drawable.ic_signal4, shadowOf(((ImageView) first.findViewById(R.id.item_single)).getDrawable()).getCreatedFromResId());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_signal3, shadowOf(((ImageView) second.findViewById(R.id.item_single)).getDrawable()).getCreatedFromResId());

        // Tapping row 1 picks ADDRESS; a loading dialog shows until the connection finishes within
        // 500 ms.
        shadowOf(list).performItemClick(1);
        assertTrue(dialog().isShowing());
        idle(500);
        assertFalse(dialog().isShowing());
        Intent main = shadowOf(scan).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ADDRESS, main.getStringExtra("address"));
        assertTrue(scan.isFinishing());
        // A scanned fireplace is saved under the default name from R.string.item_device_name, both
        // in the shared map and in Realm.
        assertEquals(scan.getString(R.string.item_device_name), app.deviceMap.get(ADDRESS).getName());
        Realm realm = Realm.getDefaultInstance();
        DeviceInfo saved = realm.where(DeviceInfo.class).equalTo("address", ADDRESS).findFirst();
        assertEquals(scan.getString(R.string.item_device_name), saved.getName());
        assertTrue(saved.isSaved());
        realm.close();
    }

    @Test
    public void scanWithBluetoothOffOnlyGivesAToast() {
        // Turned off after setup, so the scan screen opens with Bluetooth disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanDeviceActivity scan = open(ScanDeviceActivity.class, new Intent(app, ScanDeviceActivity.class));
        assertEquals(scan.getString(R.string.toast_open_ble), toast());
        assertEquals(0, list(scan).getAdapter().getCount());
    }

    @Test
    public void tappingASavedFireplaceConnectsThenOpensItsControlScreen() {
        // The fireplace is saved but not connected, so tapping it must connect first.
        savedFireplace(false);
        SaveDeviceActivity activity = openList();
        shadowOf(list(activity)).performItemClick(0);
        Dialog loading = dialog();
        assertTrue(loading.isShowing());
        // Nothing opens while the connection is in progress.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(500);
        assertFalse(loading.isShowing());
        assertTrue(app.deviceMap.get(ADDRESS).isConnected());
        // next also asserts the started screen's class before opening it.
        assertEquals(ADDRESS, next(activity, MainActivity.class).getIntent().getStringExtra("address"));

        shadowOf(list(activity)).performItemClick(0);
        assertEquals("a connected one opens at once", MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedConnectionGivesAToast() {
        savedFireplace(false);
        // With nothing in range the connection cannot succeed, so after 500 ms only the failure
        // toast remains.
        Fireplace.inRange().clear();
        SaveDeviceActivity activity = openList();
        shadowOf(list(activity)).performItemClick(0);
        idle(500);
        assertFalse(dialog().isShowing());
        assertEquals(activity.getString(R.string.toast_disconnect_fail), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesAfterConfirming() {
        savedFireplace(true);
        SaveDeviceActivity activity = openList();
        // Calls the long-press listener directly with a null view, then confirms; the row, the map
        // entry and the Realm record must all be gone.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, list(activity).getAdapter().getCount());
        assertTrue(app.deviceMap.isEmpty());
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(DeviceInfo.class).equalTo("address", ADDRESS).findFirst());
        realm.close();
        // Dropping the link after deletion must raise no disconnect toast.
        FireplaceGattShadow.drop(ADDRESS);
        idle(100);
        assertNull("the connection was already closed", toast());
    }

    @Test
    public void backTwiceWithinTwoSecondsStopsTheServiceAndEnds() {
        savedFireplace(true);
        SaveDeviceActivity activity = openList();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Both presses come without advancing the clock, so they fall inside the two-second
        // window.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.toast_exit_app), toast());
        assertFalse(activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals("com.dallarex.fireplace.service.BluetoothLeService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The shadow only records the stop request, so onDestroy is called by hand to check that
        // every GATT connection to ADDRESS ends up closed.
        service.onDestroy();
        List<BluetoothGatt> connections = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertFalse(connections.isEmpty());
        for (BluetoothGatt connection : connections) {
            assertTrue("the stopped service closes its connections", shadowOf(connection).isClosed());
        }
    }

    @Test
    public void settingOpensTheSettingScreen() {
        SaveDeviceActivity activity = openList();
        activity.findViewById(R.id.tv_left).performClick();
        next(activity, SettingActivity.class);
    }
}
