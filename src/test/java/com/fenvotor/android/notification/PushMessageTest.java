/*
 * Checks the push path from broadcast to screen. A message is sent as a c2dm RECEIVE broadcast
 * restricted to this app, and the service that the receiver starts is run by hand. The test then
 * reads the posted notifications and the new-events count shown in the grid cell of the camera
 * named by "cam_hash". Messages without a camera hash must still notify but must not change any
 * count.
 */
package com.fenvotor.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.CamerasActivity;
import com.fenvotor.android.model.camera.Camera;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final FenvotorApplication app = (FenvotorApplication) RuntimeEnvironment.getApplication();

    /** Sends the push broadcast to the app, then runs the service that the receiver starts. */
    private void push(Intent message) {
        // The package restriction makes the broadcast reach only this app's receivers.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // create() alone does not deliver the intent, so onHandleIntent is called directly with
        // the intent the receiver started.
        Robolectric.buildIntentService(MessageReceivingService.class, started).create().get().onHandleIntent(started);
        // The wake lock taken for the message must be released once handling is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private String eventsCount() {
        CamerasActivity activity = Robolectric.setupActivity(CamerasActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.camera_grid).findViewWithTag("door").findViewById(R.id.events_count_text_view)).getText().toString();
    }

    @Test
    public void aPushMessageIsNotifiedAndCountedForItsCamera() throws Exception {
        // The hash "door" matches the cam_hash of the pushes below and the tag of the grid cell
        // read by eventsCount.
        app.cameras.add(new Camera(new JSONObject().put("hash", "door").put("name", "Front door")));

        push(new Intent().putExtra("message", "Motion at the door").putExtra("cam_hash", "door"));
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Motion at the door", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1 new events", eventsCount());

        // A message carrying media and a time counts as another event for the same camera, taking
        // the count from 1 to 2.
        push(new Intent().putExtra("message", "Clip recorded").putExtra("cam_hash", "door").putExtra("media", "clip.mp4")
                .putExtra("time", String.valueOf(System.currentTimeMillis())));
        assertEquals("2 new events", eventsCount());

        // Without cam_hash the message is still notified, making 3 notifications, but the camera's
        // count stays at 2.
        push(new Intent().putExtra("message", "Service notice"));
        assertEquals(3, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertEquals("2 new events", eventsCount());
    }
}
