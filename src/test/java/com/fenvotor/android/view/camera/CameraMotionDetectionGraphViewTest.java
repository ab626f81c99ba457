/*
 * Checks that the motion graph in a camera's grid cell places one mark per event or motion inside
 * its time window and colors the two kinds apart. MarkCanvas records every drawRect call the graph
 * makes, so the test can read where each mark starts and which color it used. The data shown here
 * implies a one-hour window that ends at the current time.
 */
package com.fenvotor.android.view.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.CamerasActivity;
import com.fenvotor.android.model.camera.Camera;
import com.fenvotor.android.model.media.MediaItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraMotionDetectionGraphViewTest {

    private static class MarkCanvas extends Canvas {
        final List<float[]> marks = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Keeps only the left edge and the paint color of each rectangle, which is all the
            // assertions need.
            marks.add(new float[] {left, paint.getColor()});
        }
    }

    @Test
    public void drawsEachEventAndMotionOfTheWindowAtItsPlace() throws Exception {
        FenvotorApplication app = (FenvotorApplication) RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        app.cameras.add(new Camera(new JSONObject().put("hash", "door").put("name", "Front door")));
        // 7200_000 ms is two hours ago; since only two marks are expected, this event lies outside
        // the window and draws nothing.
        app.mediaRepository.eventsFor("door").add(now - 7200_000L, new ArrayList<MediaItem>());
        app.mediaRepository.eventsFor("door").add(now - 1800_000L, new ArrayList<MediaItem>());
        app.mediaRepository.motionFor("door").add(now - 900_000L);

        CamerasActivity activity = Robolectric.setupActivity(CamerasActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = activity.findViewById(R.id.camera_grid).findViewWithTag("door");
        CameraMotionDetectionGraphView graph = (CameraMotionDetectionGraphView) cell.findViewById(R.id.camera_md_graph_view);
        MarkCanvas canvas = new MarkCanvas();
        graph.draw(canvas);

        // The graph's drawing width is taken as three pixels less than the view width, and
        // positions are compared within one pixel.
        float width = graph.getWidth() - 3;
        assertEquals(2, canvas.marks.size());
        // The event 30 minutes ago lands halfway: in a 60-minute window ending now, (60 - 30) / 60
        // = 1/2 of the width.
        assertEquals(width / 2, canvas.marks.get(0)[0], 1);
        // The motion 15 minutes ago lands at (60 - 15) / 60 = 3/4 of the width, and it must use a
        // different color than the event.
        assertEquals(width * 3 / 4, canvas.marks.get(1)[0], 1);
        assertNotEquals(canvas.marks.get(0)[1], canvas.marks.get(1)[1]);

        // With an empty hash the graph has no data to show, so a redraw records no marks.
        graph.setCameraHash("");
        canvas.marks.clear();
        graph.draw(canvas);
        assertEquals(0, canvas.marks.size());
    }
}
