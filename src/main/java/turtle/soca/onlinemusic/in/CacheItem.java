/*
 * Mutable cache state of one track, kept in volatile fields so a download thread can update them
 * while another thread reads them; empty returns a fresh item in status NONE.
 */
package turtle.soca.onlinemusic.in;

/**
 * What the offline cache knows of one track: its download and playback status, whether its
 * file is downloaded, the file's name in the cache folder and the playback progress.
 */
final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    volatile Status status = Status.NONE;
    volatile boolean downloaded;
    volatile String fileName;
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
