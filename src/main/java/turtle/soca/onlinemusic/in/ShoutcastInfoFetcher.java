/*
 * Turns a station address into Shoutcast status on the calling thread. fetch resolves a playlist
 * address to its stream, reads the stream server's status page and parses it, and sends failures
 * through onStatus. It always finishes with exactly one onResult. Both network reads block for up
 * to the timeout, so callers run fetch on a background thread, as TrackInfoTask does.
 */
package turtle.soca.onlinemusic.in;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status: an .m3u or .pls address is first resolved to the
 * first stream it lists, then the stream server's /7.html is read.
 */
final class ShoutcastInfoFetcher {
    interface Listener {
        void onStatus(String url, int code);

        void onResult(ShoutcastInfo info);
    }

    /** The stream, or its playlist file, could not be reached. */
    static final int STATUS_UNREACHABLE = -1;
    /** An answer came, but held no stream address or no status line. */
    static final int STATUS_UNREADABLE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    ShoutcastInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reports a failure for url through onStatus, and always ends with onResult, given
     * ShoutcastInfo.empty() on a failure.
     */
    void fetch(String url) {
        ShoutcastInfo info = null;

        try {
            String stream = resolve(url);

            if (stream != null) {
                Uri uri = Uri.parse(stream);

                // Only the scheme and authority of the stream are kept, so a stream at any path or
                // query on a given host and port is asked for /7.html at that same host and port.
                info = ShoutcastInfo.parse(read(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html"));
            }

            // Reached both when the playlist listed no stream and when the page held no status
            // line.
            if (info == null) {
                listener.onStatus(url, STATUS_UNREADABLE);
            }
        } catch (IOException e) {
            // A failed read of either the playlist or the status page lands here, and the report
            // names the address given to fetch, not the resolved stream.
            listener.onStatus(url, STATUS_UNREACHABLE);
        }

        listener.onResult((info == null) ? ShoutcastInfo.empty() : info);
    }

    /**
     * The stream address: the first entry of an .m3u or .pls file, else url itself; null when
     * the file lists none.
     */
    static String resolve(String url) throws IOException {
        String path = Uri.parse(url).getPath();
        // Only the path is tested, so a query after .pls still counts; Locale.US keeps the
        // lowercasing independent of the device's language.
        path = (path == null) ? "" : path.toLowerCase(Locale.US);
        boolean pls = path.endsWith(".pls");

        if (!pls && !path.endsWith(".m3u")) {
            return url;
        }

        for (String line : read(url).split("\r?\n")) {
            line = line.trim();

            // The key is matched case-insensitively, as in File1=, but the address is cut from the
            // line as written, after its first '=', so its case is kept.
            if (pls && line.toLowerCase(Locale.US).matches("file\\d+=.+")) {
                return line.substring(line.indexOf('=') + 1).trim();
            }

            // In an .m3u the first line that is neither blank nor a # directive is the stream.
            if (!pls && line.length() > 0 && !line.startsWith("#")) {
                return line;
            }
        }

        return null;
    }

    private static String read(String url) throws IOException {
        // Shoutcast servers answer a browser with the page, anything else with the stream.
        HttpURLConnection connection = HttpUtils.openConnection(url, null, "Mozilla/5.0", TIMEOUT_MILLIS, TIMEOUT_MILLIS);

        // The try closes the stream, then finally releases the connection, whether reading
        // succeeded or threw.
        try (InputStream in = connection.getInputStream()) {
            return HttpUtils.readText(in);
        } finally {
            connection.disconnect();
        }
    }
}
