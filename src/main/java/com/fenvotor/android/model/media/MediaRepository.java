/*
 * Keeps one media event list and one motion timeline for each camera hash. Each is made on first
 * request, so callers never get null, and the same hash always returns the same object.
 */
package com.fenvotor.android.model.media;

import java.util.HashMap;

/**
 * The media events and motion detections of each camera, by camera hash.
 */
public class MediaRepository {

    private final HashMap<String, MediaEventList> events = new HashMap<>();
    private final HashMap<String, MotionTimeline> motion = new HashMap<>();

    /**
     * Locked so the message service's thread and the main thread cannot both make a list for one
     * hash.
     */
    public synchronized MediaEventList eventsFor(String cameraHash) {
        MediaEventList list = events.get(cameraHash);
        if (list == null) {
            list = new MediaEventList();
            events.put(cameraHash, list);
        }
        return list;
    }

    public synchronized MotionTimeline motionFor(String cameraHash) {
        MotionTimeline timeline = motion.get(cameraHash);
        if (timeline == null) {
            timeline = new MotionTimeline();
            motion.put(cameraHash, timeline);
        }
        return timeline;
    }
}
