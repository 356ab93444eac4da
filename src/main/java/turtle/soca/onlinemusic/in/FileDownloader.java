/*
 * Runs queued download requests on the service's worker thread. onHandleIntent reads the source
 * URL, target path and options from each intent's extras, and downloadFile fetches the file
 * through HttpUtils while holding a Wi-Fi lock. Start, progress, completion, error and
 * cancellation are sent as local broadcasts; each one copies the request's extras and adds the
 * source URL. Cancel intents are acted on in onStartCommand on the main thread while a download
 * may be running. The volatile fields cancelled, fromUri, timestamp and progressListener are
 * therefore shared between the two threads.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "turtle.soca.onlinemusic.in.FileDownloader.action.CANCEL";

    private static final String BROADCAST_CANCELLED = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "turtle.soca.onlinemusic.in.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "turtle.soca.onlinemusic.in.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "turtle.soca.onlinemusic.in.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "turtle.soca.onlinemusic.in.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "turtle.soca.onlinemusic.in.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "turtle.soca.onlinemusic.in.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "turtle.soca.onlinemusic.in.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "turtle.soca.onlinemusic.in.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "turtle.soca.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent reads it once after downloadFile
     * returns to choose between the cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * URL of the request most recently taken by onHandleIntent; onStartCommand compares cancel
     * requests against it.
     */
    private volatile String fromUri;
    /**
     * Replaced at the start of each download so a cancel can reach the listener that HttpUtils is
     * currently calling.
     */
    volatile ProgressListener progressListener;
    /**
     * Timestamp extra of the current request, 0 when the request carried none.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file when the download succeeds or when the file exists and
     * overwrite is false. Returns null when either argument is null or an IOException occurs; the
     * IOException is broadcast as an error first. Throws IllegalArgumentException when the target
     * is a directory and no filename can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File toFile = null;
        if((fromUri != null) && (toPath != null)) {
            // Workaround for when the specified to-path is a directory
            File file = new File(toPath);
            if(file.isDirectory()) {
                // The name comes from the URL alone, since the content disposition and MIME type
                // are null; for example, a URL ending in /music/track.mp3 gives track.mp3.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if(filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(file, filename);
            }
            else {
                toFile = file;
            }
            // An existing file counts as success without any request or DOWNLOADING broadcast, so
            // the caller still reports it as DOWNLOADED.
            if(!overwrite && toFile.exists()) {
                return toFile;
            }

            // Download the file
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            boolean success = false;
            try {
                // Attempt to keep the Wi-Fi radio awake by holding a WifiLock
                if(wl != null) {
                    // Not reference-counted, so the single release in the finally block undoes the
                    // acquire.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch(UnsupportedOperationException e) {
                        // Don't cause downloads to fail if the lock can't be acquired
                        e.printStackTrace();
                    }
                }

                // Let others know we're downloading
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(requestIntent != null) {
                        // The request's own extras are copied first so listeners can match the
                        // broadcast to their request. FROM_URI and TO_PATH are added afterwards
                        // and override them, with TO_PATH holding the resolved file path, which
                        // includes a guessed filename when a directory was given.
                        broadcastIntent.putExtras(requestIntent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Perform the download
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                if(fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if(connection != null) {
                    // FileNotFoundException is an IOException, so this ends in the catch below:
                    // the message is broadcast as an error and the method returns null.
                    if((unacceptableMimeTypes != null) && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, toFile, progressListener);
                }
                success = true;
            } catch(IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if((wl != null) && wl.isHeld()) {
                    wl.release();
                }
            }
            if(!success) {
                toFile = null;
            }
        }
        return toFile;
    }

    /**
     * Unlike the other broadcasts, this one carries no TO_PATH of its own; only whatever the
     * request extras held.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper depends on this being set; the framework calls onCreate before
        // any start command.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the next onProgress call return true to HttpUtils during an
        // in-progress download.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; the queue only hands it on.
        if(ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so onStartCommand can match a cancel against the
        // running request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A request without a URL or path produces only an error broadcast.
        if((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled request reports CANCELLED even if a file
            // was returned. This is in addition to the CANCELLED broadcast onStartCommand already
            // sent.
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else {
                // Let others know we're done
                if(toFile != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running download.
        if(intent != null) {
            String action = intent.getAction();
            if((action != null) && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is rejected only when both timestamps are set and the cancel is older.
                // For example, a download stamped 1000 ignores a cancel stamped 900 but accepts
                // one stamped 1000 or 0.
                boolean cancelTimestampIsValid = ((cancelTimestamp == 0) || (timestamp == 0)) || (cancelTimestamp >= timestamp);
                // A null URL cancels whatever is running. An empty URL never matches. Any other
                // URL must equal the current request's fromUri.
                if((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(fromUri) && cancelTimestampIsValid)) {
                    // Cause this process to abort
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Ends the whole service rather than only the matching request.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed on for queueing; onHandleIntent ignores
        // the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils' download loop to progress broadcasts and carries the cancel flag back to
     * it through onProgress's return value.
     */
    private final class ProgressListener implements HttpUtils.DownloadProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * For example, a total of 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives
         * 500,000 and is raised to 2,097,152. Before setTotalBytes is called the total is 0, so
         * the minimum applies.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned to HttpUtils.
            if(!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes is 0 when setTotalBytes was never called, so receivers cannot assume a known
     * total.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
