/*
 * Declares what a cache keeper offers: starting downloads, tracking each key's status, pin flag
 * and byte progress, and resolving or deleting the local file of a key.
 */
package turtle.soca.onlinemusic.in;

import android.app.PendingIntent;

/**
 * The offline cache of downloaded tracks, keyed by their web address.
 */
interface AudioCache {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadDefault(String fromUri);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean pinned);

    void updateProgress(String key, int bytesSoFar);

    boolean isTracked(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean deleteCachedFile(String key);

    String getPath(String key);
}
