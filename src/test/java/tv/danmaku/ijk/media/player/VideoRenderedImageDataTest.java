/*
 * Checks that print() writes each field to the log under the tag "VideoRenderedImageData", one
 * entry per field.
 */
package tv.danmaku.ijk.media.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderedImageDataTest {

    @Test
    public void printLogsEachField() {
        VideoRenderedImageData frame = new VideoRenderedImageData();
        frame.width = 1920;
        frame.height = 1080;
        frame.dataSize = 4096;
        frame.type = 2;
        frame.RPL = "rpl-7";
        frame.cameraPosition = 3;

        frame.print();

        List<String> lines = new ArrayList<>();
        // ShadowLog collects every android.util.Log call made under this tag during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoRenderedImageData")) {
            lines.add(item.msg);
        }
        // Seven entries are expected: the first is not checked, and the next six hold the six
        // fields in this order, each ending with a line break.
        assertEquals(7, lines.size());
        assertEquals("width = 1920\n", lines.get(1));
        assertEquals("height = 1080\n", lines.get(2));
        assertEquals("dataSize = 4096\n", lines.get(3));
        assertEquals("type = 2\n", lines.get(4));
        assertEquals("RPL = rpl-7\n", lines.get(5));
        assertEquals("cameraPosition = 3\n", lines.get(6));
    }
}
