package com.fenvotor.android.model.media;

import java.util.ArrayList;

/**
 * Motion detection times in ms, in time order.
 */
public class MotionTimeline {

    private final ArrayList<Long> times = new ArrayList<>();

    public synchronized int count() {
        return times.size();
    }

    public synchronized long timeAt(int index) {
        return times.get(index);
    }

    /**
     * The first index whose time is at or after ms, or -1 when there is none.
     */
    public synchronized int indexOfFirstAtOrAfter(long ms) {
        int low = 0;
        int high = times.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (times.get(mid) < ms) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low < times.size() ? low : -1;
    }

    /**
     * Inserts the time after those at or before it and returns its index.
     */
    public synchronized int add(long ms) {
        int index = times.size();
        while (index > 0 && times.get(index - 1) > ms) {
            index--;
        }
        times.add(index, ms);
        return index;
    }
}
