/*
 * Checks the camera grid's layout manager inside a running CamerasActivity. It covers which cells
 * exist while scrolling and after a reload, and that a grid placed lower in its parent still fills
 * its cells. It also checks that a two-finger pinch either commits the next grid layout or springs
 * back to HALF. Pinches are built from raw MotionEvents, and cell bounds are compared with
 * computeCellRect shrunk by the 2 px spacing.
 */
package com.fenvotor.android.controller.activity.camera.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.CamerasActivity;
import com.fenvotor.android.controller.activity.camera.adapter.CameraGridViewAdapter.CameraGridLayoutManager;
import com.fenvotor.android.controller.activity.camera.adapter.CameraGridViewAdapter.CameraGridLayoutManager.GridLayout;
import com.fenvotor.android.model.camera.Camera;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraGridLayoutManagerTest {

    private final FenvotorApplication app = (FenvotorApplication) RuntimeEnvironment.getApplication();
    private RecyclerView grid;
    private CameraGridLayoutManager layoutManager;

    private void start(int cameraCount) throws Exception {
        for (int i = 0; i < cameraCount; i++) {
            // The hashes cam0, cam1 and so on let cell(position) find each cell by its tag.
            app.cameras.add(new Camera(new JSONObject().put("hash", "cam" + i).put("name", "Camera " + i)));
        }
        CamerasActivity activity = Robolectric.setupActivity(CamerasActivity.class);
        grid = (RecyclerView) activity.findViewById(R.id.camera_grid);
        layoutManager = (CameraGridLayoutManager) grid.getLayoutManager();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cell(int position) {
        return grid.findViewWithTag("cam" + position);
    }

    @Test
    public void scrollingFillsCellsComingIntoViewAndRecyclesThoseLeavingIt() throws Exception {
        start(20);
        // Twenty cameras do not all fit: the first cell is laid out and the last is not.
        assertNotNull(cell(0));
        assertNull(cell(19));

        // Twenty steps of 40 px scroll 800 px, enough to reach the end.
        for (int step = 0; step < 20; step++) {
            grid.scrollBy(0, 40);
            idle();
        }
        assertNull(cell(0));
        assertNotNull(cell(19));
        // The last cell should stop 2 px above the grid's bottom, the spacing.
        assertEquals(grid.getHeight(), cell(19).getBottom() + 2);

        app.cameras.add(new Camera(new JSONObject().put("hash", "cam20").put("name", "Camera 20")));
        ((CameraGridViewAdapter) grid.getAdapter()).reloadData();
        idle();
        assertNotNull(cell(0));
    }

    @Test
    public void aGridPlacedLowerInItsParentFillsTheCellsItShows() throws Exception {
        start(20);
        ((ViewGroup.MarginLayoutParams) grid.getLayoutParams()).topMargin = 150;
        grid.requestLayout();
        ((CameraGridViewAdapter) grid.getAdapter()).reloadData();
        idle();
        assertNotNull(cell(0));
    }

    private void touch(int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers sit span apart, centred across the grid and 20 px above its bottom:
            // pointer 0 at centre - span/2, pointer 1 at centre + span/2.
            coords[i].x = grid.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = grid.getHeight() - 20;
        }
        long time = SystemClock.uptimeMillis();
        // Each event is dispatched and the looper drained, so the layout manager has handled it
        // before the next one comes.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    private void pinch(float... spans) throws Exception {
        // Puts the second pointer's index into the pointer-down and pointer-up actions.
        int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 1, spans[0]);
        // Both fingers start spans[0] apart, so the growth is measured from the first span.
        touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, 2, spans[0]);
        for (float span : spans) {
            touch(MotionEvent.ACTION_MOVE, 2, span);
        }
        touch(MotionEvent.ACTION_POINTER_UP | secondPointer, 2, spans[spans.length - 1]);
        touch(MotionEvent.ACTION_UP, 1, spans[spans.length - 1]);
        // Waits for the settle animation, up to 100 steps of 20 ms of looper time; the short sleep
        // lets wall-clock time pass too.
        for (int i = 0; i < 100 && layoutManager.isSettling; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private void assertCellsStandIn(GridLayout layout) {
        // The selector that the activity passed in must hold the committed layout.
        assertEquals(layout, layoutManager.selectionListener.layoutAt(0));
        for (int position = 0; position < 3; position++) {
            Rect rect = layoutManager.computeCellRect(layout, position);
            // Shrinks each side by 2, so 0,0,100,100 becomes 2,2,98,98.
            rect.inset(2, 2);
            View cell = cell(position);
            assertEquals(rect, new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom()));
        }
    }

    @Test
    public void aPinchPastHalfwayCommitsTheNextLayout() throws Exception {
        start(3);
        // The spread grows from 120 to 230 px, by 110, which the test expects to commit
        // TWO_THIRD_ONE_THIRD_ONE_THIRD.
        pinch(120, 150, 180, 200, 220, 230);
        assertCellsStandIn(GridLayout.TWO_THIRD_ONE_THIRD_ONE_THIRD);
    }

    @Test
    public void aSmallPinchSpringsBack() throws Exception {
        start(3);
        // A growth of 70 px, from 120 to 190, should fall back to HALF.
        pinch(120, 150, 180, 190);
        assertCellsStandIn(GridLayout.HALF);
    }
}
