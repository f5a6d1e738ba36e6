/*
 * Robolectric test of DeviceDao: saves, a repeat save, a rename and a delete must still hold when
 * Realm is opened again.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.db.DeviceDao;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void savedAndRenamedFireplacesOutliveARestartAndDeletedOnesDoNot() {
        Realm realm = Realm.getDefaultInstance();
        DeviceDao dao = new DeviceDao(realm);
        dao.saveDevice("24:0A:C4:00:00:01", "Fireplace", true);
        dao.saveDevice("24:0A:C4:00:00:02", "Fireplace", true);
        dao.saveDevice("24:0A:C4:00:00:03", "Fireplace", true);
        // A second save of the same address replaces the name: findFirst for that address returns
        // "Kitchen", not "Fireplace".
        dao.saveDevice("24:0A:C4:00:00:01", "Kitchen", true);
        dao.renameDevice("24:0A:C4:00:00:02", "Hall");
        dao.deleteDevice("24:0A:C4:00:00:03");
        realm.close();

        // Initializing Realm again and opening a new default instance after the close means the
        // values must be read back from storage.
        Realm.init(RuntimeEnvironment.getApplication());
        realm = Realm.getDefaultInstance();
        assertEquals("Kitchen", realm.where(DeviceInfo.class).equalTo("address", "24:0A:C4:00:00:01").findFirst().getName());
        assertEquals("Hall", realm.where(DeviceInfo.class).equalTo("address", "24:0A:C4:00:00:02").findFirst().getName());
        assertNull(realm.where(DeviceInfo.class).equalTo("address", "24:0A:C4:00:00:03").findFirst());
        realm.close();
    }
}
