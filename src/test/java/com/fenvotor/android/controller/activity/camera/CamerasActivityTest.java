/*
 * Checks, in a real CamerasActivity under Robolectric, what each camera cell shows: its name, its
 * count of new events, the no-events text and the warning for chc_fail_type. It also checks how
 * the count follows the time window and how selection mode changes a cell. Each test fills the
 * shared camera list and repository first, then starts the activity and finds a cell by its camera
 * hash as the view tag.
 */
package com.fenvotor.android.controller.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.adapter.CameraGridViewAdapter;
import com.fenvotor.android.model.camera.Camera;
import com.fenvotor.android.model.media.MediaItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {

    /**
     * Robolectric gives each test a new application, so each test starts with empty lists.
     */
    private final FenvotorApplication app = (FenvotorApplication) RuntimeEnvironment.getApplication();
    /**
     * Event ages count back from this moment, taken before the activity starts.
     */
    private final long now = System.currentTimeMillis();
    private RecyclerView grid;

    private void addCamera(String hash, String name, String chcFailType) throws Exception {
        // JSONObject.put with a null value removes the key, so a null warning type leaves the
        // field absent.
        app.cameras.add(new Camera(new JSONObject().put("hash", hash).put("name", name).put("chc_fail_type", chcFailType)));
    }

    /**
     * Adds one media event, ago ms before now, with one item per viewed flag.
     */
    private void addMedia(String hash, long ago, boolean... viewed) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (boolean v : viewed) {
            MediaItem item = new MediaItem();
            item.viewed = v;
            items.add(item);
        }
        app.mediaRepository.eventsFor(hash).add(now - ago, items);
    }

    private View startAndFindCell(String hash) {
        CamerasActivity activity = Robolectric.setupActivity(CamerasActivity.class);
        // Runs the posted layout and binding work before any cell is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        grid = (RecyclerView) activity.findViewById(R.id.camera_grid);
        return cell(hash);
    }

    private View cell(String hash) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no cell carries that hash, as when it is scrolled out.
        return grid.findViewWithTag(hash);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static int visibility(View cell, int id) {
        return cell.findViewById(id).getVisibility();
    }

    @Test
    public void eachCameraIsACellWithItsNewEventsAndWarning() throws Exception {
        // Three warning cases: absent, empty and a real type. Only the last should show the
        // warning.
        addCamera("door", "Front door", null);
        addCamera("yard", "Yard", "");
        addCamera("shed", "Shed", "stream");
        // Door gets one unviewed item two hours old, three items ten minutes old with one viewed,
        // and a motion one minute old. With the default window the cell should read 3.
        addMedia("door", 2 * 3600_000L, false);
        addMedia("door", 600_000L, false, true, false);
        app.mediaRepository.motionFor("door").add(now - 60_000L);

        View door = startAndFindCell("door");
        assertEquals(3, grid.getChildCount());
        assertEquals("Front door", text(door, R.id.camera_name_text_view));
        assertEquals("3 new events", text(door, R.id.events_count_text_view));
        assertEquals(View.GONE, visibility(door, R.id.camera_no_events_text_view));
        assertEquals(View.GONE, visibility(door, R.id.chc_fail_warning_layout));
        View yard = cell("yard");
        assertEquals("0 new events", text(yard, R.id.events_count_text_view));
        assertEquals(View.VISIBLE, visibility(yard, R.id.camera_no_events_text_view));
        assertEquals(View.GONE, visibility(yard, R.id.chc_fail_warning_layout));
        assertEquals(View.VISIBLE, visibility(cell("shed"), R.id.chc_fail_warning_layout));

        ((CameraGridViewAdapter) grid.getAdapter()).setTimeWindow(120);
        assertEquals("1 new events", text(cell("door"), R.id.events_count_text_view));
    }

    @Test
    public void motionCountsWhenAllMediaIsOlderThanTheWindowAndMediaWhenAllMotionIs() throws Exception {
        addCamera("door", "Front door", null);
        addCamera("yard", "Yard", null);
        addMedia("door", 2 * 3600_000L, false);
        app.mediaRepository.motionFor("door").add(now - 60_000L);
        addMedia("yard", 60_000L, false, false);
        app.mediaRepository.motionFor("yard").add(now - 2 * 3600_000L);

        assertEquals("1 new events", text(startAndFindCell("door"), R.id.events_count_text_view));
        assertEquals("2 new events", text(cell("yard"), R.id.events_count_text_view));
    }

    @Test
    public void selectionModeHidesCountsAndATapMarksAndUnmarksACell() throws Exception {
        addCamera("door", "Front door", null);
        View door = startAndFindCell("door");
        CamerasActivity activity = (CamerasActivity) door.getContext();
        // Outside selection mode a tap leaves the overlay hidden.
        door.performClick();
        assertEquals(View.GONE, visibility(door, R.id.transparentLayout));

        // Toggling the mode reloads the grid, so the cell is fetched again.
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        door = cell("door");
        // INVISIBLE, not GONE, keeps these views' space in the cell while the no-preview view
        // shows.
        assertEquals(View.INVISIBLE, visibility(door, R.id.camera_md_graph_view));
        assertEquals(View.INVISIBLE, visibility(door, R.id.events_count_text_view));
        assertEquals(View.INVISIBLE, visibility(door, R.id.camera_no_events_text_view));
        assertEquals(View.VISIBLE, visibility(door, R.id.no_preview_available));

        CameraGridViewAdapter.CameraViewHolder holder = (CameraGridViewAdapter.CameraViewHolder) grid.getChildViewHolder(door);
        // Each tap flips the holder's flag and the overlay together.
        door.performClick();
        assertTrue(holder.selected);
        assertEquals(View.VISIBLE, visibility(door, R.id.transparentLayout));
        door.performClick();
        assertFalse(holder.selected);
        assertEquals(View.GONE, visibility(door, R.id.transparentLayout));
    }
}
