/*
 * A track's url, title, description and type are fixed at construction, while artist, album and
 * year may be filled in later. The type decides how AudioService opens the track: from the app's
 * assets through assetPath, or by its url. It also decides whether the track may be downloaded or
 * its url shared. Items cross between components as Parcelables.
 */
package turtle.soca.onlinemusic.in;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * One track of a playlist. A bundled track's url is a file name inside the playlist's folder of
 * the app's assets; the other types hold a web address.
 */
public final class AudioItem implements Parcelable {
    enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder returned by empty(); being an ASSET, it is neither downloadable nor
     * shareable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String url;
    final String title;
    final String description;
    final Type type;
    /**
     * Mutable, and compared by equals, so setting one of these can change whether two items are
     * equal.
     */
    String artist;
    String album;
    String year;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be saved for offline use; a live stream never ends.
     */
    boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * A bundled track's url names a file inside the app, which means nothing to anyone else.
     */
    boolean shouldShareUrl() {
        return !isAsset();
    }

    /**
     * The asset path of a bundled track: its file name under the playlist's folder, if any.
     */
    String assetPath(String folder) {
        // For example, folder "rock" and url "a.mp3" give "rock/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + url : url;
    }

    static boolean same(AudioItem a, AudioItem b) {
        return EqualsHelper.equal(a, b);
    }

    /**
     * Spells a web address one way: scheme and host in lower case, no default port, "/" for an
     * empty path, dot segments resolved. Anything that is not a web address comes back trimmed.
     */
    static String normalizeUrl(String url) {
        String trimmed = url.trim();

        try {
            // normalize resolves "." and ".." segments; a string that is not a valid URI throws
            // and comes back trimmed.
            URI uri = new URI(trimmed).normalize();

            // Relative references, and schemes without a host such as mailto:, are not rewritten.
            if (uri.getScheme() == null || uri.getHost() == null) {
                return trimmed;
            }

            String scheme = uri.getScheme().toLowerCase(Locale.US);
            int port = uri.getPort();

            // Only each scheme's default port is dropped; any other port, e.g. 8080, stays.
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }

            String path = uri.getRawPath();

            return scheme + "://" + uri.getHost().toLowerCase(Locale.US) + ((port == -1) ? "" : ":" + port)
                    + ((path == null || path.isEmpty()) ? "/" : path)
                    + ((uri.getRawQuery() == null) ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return trimmed;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem)o;

        return EqualsHelper.equal(url, other.url) && EqualsHelper.equal(title, other.title)
                && EqualsHelper.equal(description, other.description) && (type == other.type)
                && EqualsHelper.equal(artist, other.artist) && EqualsHelper.equal(album, other.album)
                && EqualsHelper.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashing only url agrees with equals, which requires equal urls; items that differ only
        // in other fields share a hash.
        return (url == null) ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR; type goes out as its name and
        // comes back through valueOf.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the written order:
            // url, title, description, then type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));

            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
