/*
 * One item in a media event; viewed starts false, as Java defaults.
 */
package com.fenvotor.android.model.media;

public class MediaItem {
    public boolean viewed;
}
