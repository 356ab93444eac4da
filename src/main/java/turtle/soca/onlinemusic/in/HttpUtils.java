/*
 * Blocking HTTP and stream helpers. openConnection sends a GET and rejects error codes,
 * hasUnacceptableContentType checks the answer's type, downloadToFile streams the body to disk
 * with progress reports and cancellation, and copy and readText move whole streams. Every method
 * blocks until its network or disk work ends.
 */
package turtle.soca.onlinemusic.in;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

final class HttpUtils {
    interface DownloadProgressListener {
        /**
         * How many bytes to write between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request and throws an IOException when the server answers with an HTTP error.
     * acceptHeader and userAgent may be null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);

        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        // getResponseCode sends the request and waits for the status line, so the timeouts and
        // headers above must be set before it.
        int code = connection.getResponseCode();

        // Any 4xx or 5xx status, for example 404, disconnects and throws with the code and
        // message; lower codes return the open connection.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }

        return connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();

        if (contentType == null) {
            return false;
        }

        // Parameters are cut off and case is ignored on both sides: "Audio/MPEG; charset=x"
        // becomes "audio/mpeg" and matches a listed "AUDIO/mpeg".
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

        for (String type : types) {
            if (contentType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the answer's body to file. A stop asked by the listener, or a failure, leaves no
     * file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        // getContentLength gives -1 when the server sends no length, so the listener must accept
        // an unknown total.
        listener.setTotalBytes(connection.getContentLength());

        int bufferSize = listener.getBufferSize();
        boolean complete = false;

        try (InputStream in = connection.getInputStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file), bufferSize)) {
            // Reads use a fixed 8192-byte buffer; bufferSize only sets the output buffering and
            // the report interval, and BufferedOutputStream rejects a size of zero or less.
            byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;

                // Reports once at least bufferSize bytes have arrived since the last report; with
                // bufferSize 65536 and reads that fill the buffer, that is every eighth read.
                if (total - reported >= bufferSize) {
                    reported = total;

                    if (listener.onProgress(total)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
            }

            // A final report always follows the last read, so the listener sees the full total; a
            // stop asked here also deletes the finished file.
            complete = !listener.onProgress(total);
        } finally {
            connection.disconnect();

            // The try-with-resources closes both streams before this block runs, so the file is
            // closed when deleted; an exception also reaches here with complete false.
            if (!complete) {
                file.delete();
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
