package com.fenvotor.android.model.media;

import java.util.ArrayList;

/**
 * Media events in time order, each a time in ms with the media items it holds.
 */
public class MediaEventList extends MotionTimeline {

    private final ArrayList<ArrayList<MediaItem>> items = new ArrayList<>();

    public synchronized ArrayList<MediaItem> itemsAt(int index) {
        return items.get(index);
    }

    public synchronized void add(long ms, ArrayList<MediaItem> eventItems) {
        items.add(add(ms), eventItems);
    }
}
