/*
 * Requests are handled one at a time on the IntentService worker thread. onCreate puts the service
 * in the foreground before any request arrives. The broadcast helper here is shared with
 * AudioCacheLoader and AudioCacheUpdater, so all three report results the same way.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Both the saver and the updater are started with startForegroundService. The channel is
     * the one AudioCacheService creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();

        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. Both writers use this notification id, so a second call replaces
        // the same notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /**
     * Reports a cache service's result with the extras of its request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver tell which request, such as which
        // FILENAME, the result belongs to.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
        // Only a map registered with AudioCacheService can be saved; nothing is read from disk
        // here.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";

        try {
            if (map == null) {
                // Thrown so that a missing map takes the same ERROR path as a failed write.
                throw new IOException("No cache registered as " + filename);
            }

            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        broadcast(this, BROADCAST_PREFIX + result, intent);
    }
}
