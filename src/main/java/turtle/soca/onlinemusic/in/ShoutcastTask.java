/*
 * Reads the tags of the first descriptor passed to the task in its background step and hands the
 * TrackInfo, null if unreadable, to the listener.
 */
package turtle.soca.onlinemusic.in;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled file.
 */
final class ShoutcastTask extends LoadPlaylistTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    ShoutcastTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return TrackInfo.fromAsset(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
