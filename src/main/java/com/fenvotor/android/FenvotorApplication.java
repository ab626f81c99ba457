/*
 * Holds one camera list and one media repository per process. Every activity, fragment and service
 * that calls from shares them. The objects live only in memory.
 */
package com.fenvotor.android;

import android.app.Application;
import android.content.Context;

import com.fenvotor.android.model.camera.CameraList;
import com.fenvotor.android.model.media.MediaRepository;

/**
 * Holds the app's shared camera list and media repository, in memory.
 */
public class FenvotorApplication extends Application {

    public final CameraList cameras = new CameraList();
    public final MediaRepository mediaRepository = new MediaRepository();

    /**
     * The cast throws ClassCastException unless the application object is this class.
     */
    public static FenvotorApplication from(Context context) {
        return (FenvotorApplication) context.getApplicationContext();
    }
}
