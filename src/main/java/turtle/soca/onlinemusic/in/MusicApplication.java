/*
 * Runs once per process before activities and services start: it gives Connectivity the
 * application context and sets the cache folder, falling back to internal storage when
 * getExternalFilesDir returns null because external storage is unavailable.
 */
package turtle.soca.onlinemusic.in;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Connectivity.init(this);

        File downloads = getExternalFilesDir(Environment.DIRECTORY_MUSIC);

        AudioCacheMap.setDirectory((downloads != null) ? downloads : new File(getFilesDir(), Environment.DIRECTORY_MUSIC));
    }
}
