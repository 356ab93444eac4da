/*
 * Lets a finished download be recorded even when no cache is loaded in memory. Requests run one at
 * a time on the worker thread, in the foreground under the saver's shared notification.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in memory when that
 * cache is registered, else read from its file) and saves that file. It broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map starts, and the save below writes it as the
                    // first cache file. Any other read error goes to ERROR and nothing is saved.
                    map = new AudioCacheMap(null);
                }
            }

            // setPath keeps only PATH's file name, and all three setters create KEY's entry if it
            // is new. When the map is the registered one, its status listener hears DOWNLOADED.
            map.setPath(key, intent.getStringExtra("turtle.soca.onlinemusic.in.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, so other unsaved changes of a registered map are saved
            // too.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + result, intent);
    }
}
