/*
 * Reads artist, album and year through the platform's MediaMetadataRetriever, from either a
 * network address or an asset descriptor. Both factories build the object while the retriever is
 * open, release the retriever on every path and return null on failure.
 */
package turtle.soca.onlinemusic.in;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file, "" where a tag is missing.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);

        return (value == null) ? "" : value;
    }

    /**
     * The tags of a remote file, or null when it cannot be read.
     */
    static TrackInfo fromUrl(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An empty header map, so the request carries no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            // The tags are copied out before finally releases the retriever, so the object never
            // refers to it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * The tags of a bundled file, or null when it cannot be read.
     */
    static TrackInfo fromAsset(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);

            // The descriptor is closed here on every path, so the caller must not reuse it after
            // passing it in.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException, which is only logged so it never replaces
            // the result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
