/*
 * Requests run one at a time on the IntentService worker thread. The loaded map is handed to
 * AudioCacheService.registerCache before the broadcast goes out, so a receiver can fetch it by
 * filename right away.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app storage, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
        String result = "LOADED";

        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // A cache that was never saved is reported without a stack trace. A corrupt file
            // reaches here as an IOException from load and yields ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + result, intent);
    }
}
