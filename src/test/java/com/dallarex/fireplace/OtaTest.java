/*
 * Robolectric tests of OtaActivity, the screen for renaming a saved fireplace and updating its
 * firmware. Before each test, a local HTTP server serves the firmware file from disk, and its
 * address is put in the firmware.url system property; tests point that property at other paths to
 * make the download fail or stall. An update test opens the screen from the main screen, confirms
 * the dialog and pumps the main looper while the download thread runs. It then checks the toast
 * and what the fireplace from fireplace() recorded: its installed firmwareChecksum and its list of
 * commands.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.OtaActivity;
import com.dallarex.fireplace.widget.ItemSettingView;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OtaTest extends AppTest {

    private HttpServer server;
    private byte[] firmware;
    /**
     * Unsigned byte sum of the served firmware. It starts at 0 in each test instance, and the
     * fireplace stores the same value as firmwareChecksum only when an update completes.
     */
    private long checksum;

    /** The firmware server: stubs/' firmware file, served from this machine. */
    @Before
    public void serveFirmware() throws Exception {
        firmware = Files.readAllBytes(Paths.get("stubs/firmware/Update.bin"));
        for (byte b : firmware) {
            // Masking makes each byte count as 0..255, so a byte of -1 adds 255; a signed sum
            // would not match the fireplace's own sum.
            checksum += b & 0xff;
        }
        // Port 0 lets the system pick a free port, so the real port is read back from getAddress()
        // only after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/FirePlace/Update.bin", exchange -> {
            // Giving the exact length sends a Content-Length header; the Chunked context below
            // passes 0, which makes HttpServer use chunked encoding with no length.
            exchange.sendResponseHeaders(200, firmware.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(firmware);
            }
        });
        server.start();
        System.setProperty("firmware.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/FirePlace/Update.bin");
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges, and clears the property so the next
        // test does not start with a URL that an earlier test changed.
        server.stop(0);
        System.clearProperty("firmware.url");
    }

    private OtaActivity openOta() {
        MainActivity main = openMain();
        // The img_right view on the main screen is what leads to OtaActivity.
        main.findViewById(R.id.img_right).performClick();
        return next(main, OtaActivity.class);
    }

    /** Confirms the update, then lets the download thread and the main looper run until the end. */
    private void update(OtaActivity ota) throws InterruptedException {
        // Clicking the update row first opens a confirmation AlertDialog; nothing is downloaded
        // until its positive button is pressed.
        ota.findViewById(R.id.itemUpdateOta).performClick();
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Up to 100 rounds of a 20 ms real sleep, giving the download thread time, followed by
        // idle(200) for the looper. The loop ends at the first toast of any kind, so tests that
        // expect a toast must clear older ones first.
        for (int i = 0; i < 100 && toast() == null; i++) {
            Thread.sleep(20);
            idle(200);
        }
    }

    @Test
    public void renameStoresAndShowsTheNewNameAndRefusesAnEmptyOne() {
        OtaActivity ota = openOta();
        ItemSettingView name = ota.findViewById(R.id.itemModifyName);
        assertEquals("Living room", name.getContent());
        name.performClick();
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.edit_input_content)).setText("  ");
        input.findViewById(R.id.btn_ok).performClick();
        // A value of only spaces is refused like an empty one, and the dialog stays open for
        // another try.
        assertEquals(ota.getString(R.string.tv_cannot_be_empty), toast());
        assertTrue(input.isShowing());

        ((EditText) input.findViewById(R.id.edit_input_content)).setText(" Hall ");
        input.findViewById(R.id.btn_ok).performClick();
        assertFalse(input.isShowing());
        // " Hall " is stored trimmed, and the same value must appear in the row, in app.deviceMap
        // and in Realm.
        assertEquals("Hall", name.getContent());
        assertEquals("Hall", app.deviceMap.get(ADDRESS).getName());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Hall", realm.where(DeviceInfo.class).equalTo("address", ADDRESS).findFirst().getName());
        realm.close();

        // The one-argument constructor is what code uses, so the row must build its child views
        // there as well as when inflated from XML.
        ItemSettingView made = new ItemSettingView(ota);
        made.setContent("Hall");
        assertEquals("a row made in code has its views too", "Hall", made.getContent());
    }

    @Test
    public void updateSendsTheChecksumThenThePacketsThenTheEnd() throws Exception {
        OtaActivity ota = openOta();
        update(ota);
        assertEquals(ota.getString(R.string.toast_update_success), toast());
        // The fireplace installs only when the bytes of its received packets sum to the offered
        // checksum, so a match shows every packet arrived in order.
        assertEquals(checksum, fireplace().firmwareChecksum);
    }

    @Test
    public void aFireplaceThatHasTheFirmwareRefusesIt() throws Exception {
        // Presetting the installed checksum makes the fireplace answer the offer with "not
        // accepted", which the app shows as toast_new_device.
        fireplace().firmwareChecksum = checksum;
        OtaActivity ota = openOta();
        update(ota);
        assertEquals(ota.getString(R.string.toast_new_device), toast());
    }

    @Test
    public void aFailedDownloadGivesItsToast() throws Exception {
        // No context is registered for Missing.bin, so the server answers 404.
        System.setProperty("firmware.url", System.getProperty("firmware.url").replace("Update", "Missing"));
        OtaActivity ota = openOta();
        update(ota);
        assertEquals(ota.getString(R.string.toast_down_fail), toast());
        assertEquals(0, fireplace().firmwareChecksum);

        server.createContext("/FirePlace/Chunked.bin", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(firmware);
            }
        });
        // The property still names Missing at this point, so it is Missing that gets replaced.
        System.setProperty("firmware.url", System.getProperty("firmware.url").replace("Missing", "Chunked"));
        // Without this, the earlier toast_down_fail would end update()'s wait before the second
        // download had finished.
        ShadowToast.reset();
        update(ota);
        assertEquals("a download of no given length fails", ota.getString(R.string.toast_down_fail), toast());
        assertFalse(dialog().isShowing());
        assertEquals(0, fireplace().firmwareChecksum);
    }

    @Test
    public void leavingDuringADownloadDoesNotWaitForIt() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Sends the headers, signals requested, then holds the body for up to 10 s until release,
        // keeping the download in flight.
        server.createContext("/FirePlace/Slow.bin", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(10, TimeUnit.SECONDS);
                out.write(firmware);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        System.setProperty("firmware.url", System.getProperty("firmware.url").replace("Update", "Slow"));
        savedFireplace(true);
        // The activity is built through a controller so the test can drive pause, stop and destroy
        // itself.
        ActivityController<OtaActivity> ota = Robolectric.buildActivity(OtaActivity.class,
                new Intent(app, OtaActivity.class).putExtra("address", ADDRESS)).setup();
        idle(100);
        ota.get().findViewById(R.id.itemUpdateOta).performClick();
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        long start = System.nanoTime();
        ota.pause().stop().destroy();
        // The handler holds the body for up to 10 s, so finishing within 5 s shows that onDestroy
        // does not wait for the download thread.
        assertTrue("destroyed at once", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        release.countDown();
        // After release, each download thread is joined for up to 5 s so it cannot outlive this
        // test and post into the next one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("FirmwareDownloadThread")) {
                thread.join(5000);
            }
        }
        idle(500);
    }

    @Test
    public void cancelSendsTheEndCode() throws Exception {
        OtaActivity ota = openOta();
        ota.findViewById(R.id.itemUpdateOta).performClick();
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs one main-looper task per 5 ms until the newest command starts with 0x61, meaning
        // firmware packets are being sent.
        for (int i = 0; i < 500 && fireplace().commands.get(fireplace().commands.size() - 1)[0] != 0x61; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((ProgressDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(ota.getString(R.string.toast_update_error), toast());
        assertEquals(0, fireplace().firmwareChecksum);
        int packets = 0;
        boolean ended = false;
        for (byte[] command : fireplace().commands) {
            packets += command[0] == 0x61 ? 1 : 0;
            ended |= command[0] == 0x62;
        }
        assertTrue(ended);
        // (length + 16) / 17 rounds up length / 17, the full packet count at 17 data bytes each;
        // for example, 4374 bytes give 258. Fewer packets shows that sending stopped early.
        assertTrue(packets < (firmware.length + 16) / 17);
    }
}
