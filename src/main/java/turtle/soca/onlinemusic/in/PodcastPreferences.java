/*
 * Reads the playback mode stored under "playback_mode" in the default preferences, or STREAM when
 * unset; a stored name that is no constant throws IllegalArgumentException.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                    .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
