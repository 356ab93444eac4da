/*
 * Told the new cache status of the entry under a key.
 */
package turtle.soca.onlinemusic.in;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
