package com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.CamerasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;

import stubs.HanwhaCameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class HanwhaBulkAddTest {

    private final FenvotorApplication app = (FenvotorApplication) RuntimeEnvironment.getApplication();

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HTUDPScanActivity scan(int port) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTUDPScanActivity.class)
                .putExtra(UDPScanFragment.EXTRA_SCAN_ADDRESS, "127.0.0.1")
                .putExtra(UDPScanFragment.EXTRA_SCAN_PORT, port);
        HTUDPScanActivity activity = Robolectric.buildActivity(HTUDPScanActivity.class, intent).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.scan_status_text);
        // Polls at most 100 times at 50 ms, about 5 seconds, idling the main looper each time so
        // results posted by the scan reach the views; it stops as soon as the status no longer
        // starts with "Scanning".
        for (int i = 0; i < 100 && status.getText().toString().startsWith("Scanning"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsEachCameraOnceAndATapOpensItsSettings() throws Exception {
        int port = freePort();
        HTUDPScanActivity activity;
        // The third reply repeats the first camera's MAC, so the scan is expected to list each
        // camera once and hold two entries, not three.
        try (HanwhaCameraStandIn cameras = new HanwhaCameraStandIn(port,
                "XNV-6080;00:09:18:AA:00:01;127.0.0.1;80", "XND-8080;00:09:18:AA:00:02;127.0.0.1;8080",
                "XNV-6080;00:09:18:AA:00:01;127.0.0.1;80")) {
            new Thread(cameras).start();
            activity = scan(port);
        }
        ListView list = (ListView) activity.findViewById(R.id.scan_list);
        assertEquals(2, list.getCount());
        // Position 1 is the second distinct camera, shown as model, a line break, then IP and MAC
        // separated by two spaces; its HTTP port does not appear.
        assertEquals("XND-8080\n127.0.0.1  00:09:18:AA:00:02", list.getItemAtPosition(1).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.scan_status_text).getVisibility());

        shadowOf(list).performItemClick(1);
        // The click must have started the settings screen, and this captured intent is reused
        // below so the camera's extras reach it unchanged.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTCameraInfoSettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(HTCameraInfoSettingsActivity.class, settings).setup().get();
        assertEquals("Model: XND-8080", text(info, R.id.camera_model_text));
        assertEquals("IP: 127.0.0.1", text(info, R.id.camera_ip_text));
        assertEquals("MAC: 00:09:18:AA:00:02", text(info, R.id.camera_mac_text));
    }

    @Test
    public void scanWithNobodyAnsweringShowsNoCamerasFound() throws Exception {
        // Nothing listens on the fresh port, so no reply arrives and the scan should end with an
        // empty list.
        HTUDPScanActivity activity = scan(freePort());
        assertEquals("No cameras found", text(activity, R.id.scan_status_text));
        assertEquals(0, ((ListView) activity.findViewById(R.id.scan_list)).getCount());
    }

    /**
     * Opens the settings screen for a fixed camera whose HTTP port is passed as the string "80",
     * types the given name and presses save.
     */
    private static Activity settings(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTCameraInfoSettingsActivity.class)
                .putExtra(UDPScanFragment.EXTRA_MODEL, "XNV-6080")
                .putExtra(UDPScanFragment.EXTRA_MAC, "00:09:18:AA:00:01")
                .putExtra(UDPScanFragment.EXTRA_IP, "127.0.0.1")
                .putExtra(UDPScanFragment.EXTRA_HTTP_PORT, "80");
        Activity activity = Robolectric.buildActivity(HTCameraInfoSettingsActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.camera_name_edit)).setText(name);
        activity.findViewById(R.id.save_button).performClick();
        return activity;
    }

    @Test
    public void savingAddsTheCameraToTheGrid() {
        Activity activity = settings("Lobby");
        assertTrue(activity.isFinishing());
        assertEquals(1, app.cameras.size());
        // The HTTP port extra is expected to end up in the saved camera's JSON as the field
        // "port".
        assertEquals("80", app.cameras.get(0).getCamera().getJsonField("port"));

        CamerasActivity grid = Robolectric.setupActivity(CamerasActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Grid cells are looked up by a tag equal to the camera's MAC.
        View cell = grid.findViewById(R.id.camera_grid).findViewWithTag("00:09:18:AA:00:01");
        assertNotNull(cell);
        assertEquals("Lobby", ((TextView) cell.findViewById(R.id.camera_name_text_view)).getText().toString());
    }

    @Test
    public void savingAnEmptyNameShowsTheErrorAndAddsNothing() {
        // A name of two spaces is expected to count as empty, so the error appears, nothing is
        // added and the screen stays open.
        Activity activity = settings("  ");
        assertEquals("Enter a name for the camera", ((EditText) activity.findViewById(R.id.camera_name_edit)).getError().toString());
        assertEquals(0, app.cameras.size());
        assertFalse(activity.isFinishing());
    }
}
