/*
 * Holds one rendered video frame's pixel bytes and metadata as plain public fields. print writes
 * every field except the byte array to the error log under a single tag.
 */
package tv.danmaku.ijk.media.player;

import android.util.Log;

public final class VideoRenderedImageData {

    public int width;
    public int height;
    public byte[] data;
    /**
     * Stored separately from data; nothing here ties it to data.length.
     */
    public int dataSize;
    public int type;
    public String RPL;
    public int cameraPosition;

    void print() {

        Log.e("VideoRenderedImageData", "-------VideoRenderedImageData-------\n");
        Log.e("VideoRenderedImageData", "width = " + width + "\n");
        Log.e("VideoRenderedImageData", "height = " + height + "\n");
        Log.e("VideoRenderedImageData", "dataSize = " + dataSize + "\n");
        Log.e("VideoRenderedImageData", "type = " + type + "\n");
        Log.e("VideoRenderedImageData", "RPL = " + RPL + "\n");
        Log.e("VideoRenderedImageData", "cameraPosition = " + cameraPosition + "\n");
    }
}
