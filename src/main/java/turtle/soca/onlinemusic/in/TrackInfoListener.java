/*
 * Callback receiving the outcome of one tag read.
 */
package turtle.soca.onlinemusic.in;

interface TrackInfoListener {
    /**
     * info is null when the file's tags could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
