/*
 * Draws two kinds of marks for one camera. The camera hash picks the lists, reload fetches them
 * and the window length from the delegate, and onDraw maps each time inside the window to an x
 * position. MediaEventList shares MotionTimeline's sorted times, so one drawMarks serves both:
 * events first, then motion drawn on top.
 */
package com.fenvotor.android.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenvotor.android.model.media.MediaEventList;
import com.fenvotor.android.model.media.MotionTimeline;

/**
 * Draws a camera's media events and motion detections of the last time window as marks along
 * its width, the oldest at the left and now at the right.
 */
public class CameraMotionDetectionGraphView extends View {

    /**
     * Supplies, for each camera hash, the window length and the two lists the view draws.
     */
    public interface MotionGraphDelegate {
        long getTimeWindow(String cam_hash);
        MediaEventList getEventList(String cam_hash);
        MotionTimeline getMotionTimeline(String cam_hash);
    }

    private static final float MARK_WIDTH = 3f;

    private MotionGraphDelegate delegate;
    /**
     * An empty hash means no camera, so nothing is fetched or drawn.
     */
    private String cameraHash = "";
    private MediaEventList eventList;
    private MotionTimeline motionTimeline;
    private long timeWindow;
    private final Paint eventPaint = new Paint();
    private final Paint motionPaint = new Paint();

    public CameraMotionDetectionGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventPaint.setColor(0xFFFFA000);
        motionPaint.setColor(0xFF29B6F6);
    }

    public void setDelegate(MotionGraphDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCameraHash(String cameraHash) {
        this.cameraHash = cameraHash;
    }

    /**
     * Takes this camera's lists from the delegate and redraws.
     */
    public void reload() {
        // Without a delegate the lists from the last reload stay, but the view still redraws.
        if (delegate != null && hasCamera()) {
            eventList = delegate.getEventList(cameraHash);
            motionTimeline = delegate.getMotionTimeline(cameraHash);
            timeWindow = delegate.getTimeWindow(cameraHash);
        }
        invalidate();
    }

    private boolean hasCamera() {
        return cameraHash != null && cameraHash.length() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasCamera()) {
            return;
        }
        // The window is read in seconds: 3600 gives a span of 3,600,000 ms ending now.
        long span = timeWindow * 1000;
        long end = System.currentTimeMillis();
        drawMarks(canvas, eventList, end - span, end, eventPaint);
        drawMarks(canvas, motionTimeline, end - span, end, motionPaint);
    }

    private void drawMarks(Canvas canvas, MotionTimeline times, long start, long end, Paint paint) {
        // A window of 0 or less, or a list not yet fetched, draws nothing.
        if (times == null || end <= start) {
            return;
        }
        // The binary search skips times before the window; -1 means every time is older.
        int index = times.indexOfFirstAtOrAfter(start);
        if (index < 0) {
            return;
        }
        // The times are sorted, so the first one later than now ends the loop.
        for (int i = index; i < times.count() && times.timeAt(i) <= end; i++) {
            // Maps start to x = 0 and now to width - MARK_WIDTH, so the last mark ends at the
            // right edge. With width 303, a time halfway through the window is drawn from x = 150
            // to 153.
            float x = (getWidth() - MARK_WIDTH) * (times.timeAt(i) - start) / (float) (end - start);
            canvas.drawRect(x, 0, x + MARK_WIDTH, getHeight(), paint);
        }
    }
}
