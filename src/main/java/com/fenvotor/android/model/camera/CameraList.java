/*
 * Keeps the app's cameras in add order, each wrapped in an Entry. Every method locks the list, so
 * each single call sees a whole state.
 */
package com.fenvotor.android.model.camera;

import java.util.ArrayList;

/**
 * The cameras in the order they were added.
 */
public class CameraList {

    public static class Entry {
        private final Camera camera;

        Entry(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public synchronized Entry get(int index) {
        return entries.get(index);
    }

    public synchronized void add(Camera camera) {
        entries.add(new Entry(camera));
    }
}
