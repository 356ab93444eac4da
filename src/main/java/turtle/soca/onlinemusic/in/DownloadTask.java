/*
 * Fetches one track's tag info on a background thread through TrackInfo.fromUrl, using only the
 * first URL, and hands the result to the listener on the main thread.
 */
package turtle.soca.onlinemusic.in;

/**
 * Reads the tags of a remote file.
 */
final class DownloadTask extends LoadPlaylistTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    DownloadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.fromUrl(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
