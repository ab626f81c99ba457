/*
 * Handles each push message intent on the service's worker thread. It posts a notification with
 * the message text. When the intent names a camera hash, it then adds the message's time to that
 * camera's events in the shared repository. The finally block lets the wake lock go even when a
 * step throws.
 */
package com.fenvotor.android.notification;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.model.media.MediaItem;
import com.fenvotor.android.model.media.MediaRepository;

import java.util.ArrayList;

/**
 * Shows a push message as a notification and records its camera's event: a media event when
 * the message has media, else a motion detection. Releases the receiver's wake lock after.
 */
public class MessageReceivingService extends IntentService {

    private static final String CHANNEL_ID = "messages";
    /**
     * Each notification gets a new id, so earlier ones are not replaced. IntentService handles
     * intents one at a time on a single thread.
     */
    private static int nextNotificationId = 1;

    public MessageReceivingService() {
        super("MessageReceivingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist from API 26 on; creating one again with the same id is
            // allowed.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            manager.notify(nextNotificationId++, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(intent.getStringExtra("message"))
                    .build());

            String cameraHash = intent.getStringExtra("cam_hash");
            // Without a camera hash only the notification is shown.
            if (cameraHash != null && cameraHash.length() > 0) {
                String time = intent.getStringExtra("time");
                // time is ms as a decimal string, and the arrival time is used when it is absent.
                // A time that is not a number throws after the notification was already posted.
                long ms = time != null ? Long.parseLong(time) : System.currentTimeMillis();
                MediaRepository repository = FenvotorApplication.from(this).mediaRepository;
                if (intent.hasExtra("media")) {
                    ArrayList<MediaItem> items = new ArrayList<>();
                    // The event gets a single item whose viewed flag is false.
                    items.add(new MediaItem());
                    repository.eventsFor(cameraHash).add(ms, items);
                } else {
                    repository.motionFor(cameraHash).add(ms);
                }
            }
        } finally {
            ExternalReceiver.completeWakefulIntent(intent);
        }
    }
}
