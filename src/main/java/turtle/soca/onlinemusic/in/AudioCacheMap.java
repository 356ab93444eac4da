/*
 * Holds one CacheItem per address in a concurrent map, so service threads and the UI can read and
 * write it without locking. Setters create an entry on first use, while getters fall back to an
 * empty item and never add one. Entries store only file names; the folder is static, so every map
 * resolves names against the same directory. load rebuilds a map from the JSON that save writes,
 * and merge folds a second map into this one.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by web address. Downloaded files lie in one
 * folder, set when the app starts. The file is a JSON object of entries; AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater read and write it through load and save.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String item, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so that the folder set at startup is seen by the worker threads that build paths.
     */
    private static volatile String directory = "";

    /**
     * ConcurrentHashMap rejects null keys and values, so the setters need a non-null key; contains
     * and getItem check for null themselves.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told about every status change made through setStatus; null means nobody listens.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File dir) {
        directory = dir.getAbsolutePath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Get-or-create: every setter goes through here, so setting any field of an unknown key adds
     * an entry for it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;

        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is never called through null.
        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setCached(String key, boolean cached) {
        // Only the downloaded flag changes; the status is set separately, as AudioCacheUpdater
        // does right after.
        item(key).downloaded = cached;
    }

    void setProgress(String key, int bytes) {
        item(key).progress = bytes;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for key, or an empty one when there is none.
     */
    CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : items.get(key);

        return (item == null) ? CacheItem.empty() : item;
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Where key's file lies, or "" when it has none.
     */
    String getPath(String key) {
        String fileName = getItem(key).fileName;

        // The path follows the current folder: with folder F and file name x.mp3 the result is
        // F/x.mp3.
        return (fileName == null) ? "" : new File(directory, fileName).getPath();
    }

    /**
     * A path in the cache folder for key's download; the address's hash keeps two files of the
     * same name apart.
     */
    String createPath(String key) {
        // key must not be null, since its hashCode is taken. Nothing is recorded here; setPath
        // records a path later.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    void setPath(String key, String path) {
        // Only the last name part is kept, and getPath rebuilds the full path from the cache
        // folder, so path is expected to lie in that folder.
        item(key).fileName = new File(path).getName();
    }

    /**
     * Takes in the entries of other: an entry this map lacks, or one downloaded only there. When
     * both hold a download of the same address in different files, the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);

            // Cases: a key only in other is taken; mine not downloaded while theirs is, theirs
            // replaces mine; both not downloaded, or only mine downloaded, mine stays. Taken
            // entries are the same CacheItem objects, so both maps then share them.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(key, theirs);
            } else if (mine.downloaded && theirs.downloaded && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                String path = new File(directory, theirs.fileName).getPath();
                // A failed delete is only reported to the listener, never thrown, and mine stays
                // in the map either way.
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onDeleted(key, path, deleted);
                }
            }
        }
    }

    /**
     * Reads a cache file from app storage; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);

        // AtomicFile.openRead first restores a backup left by an unfinished write; with neither
        // file present it throws FileNotFoundException, which callers treat as "no cache yet".
        try (FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead()) {
            JSONObject json = new JSONObject(HttpUtils.readText(in));

            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();

                // valueOf throws IllegalArgumentException for an unknown status name, and the get
                // calls throw JSONException for a missing field; both become IOException below, so
                // one bad entry fails the whole load.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.downloaded = o.getBoolean("downloaded");
                // JSONObject.put with a null value removes the key, so save leaves fileName out
                // when it is null; opt with a null default maps that absence back to null.
                item.fileName = o.optString("fileName", null);
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapped so callers handle one exception type; AudioCacheLoader reports it as ERROR.
            throw new IOException(e);
        }

        return map;
    }

    void save(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        JSONObject json = new JSONObject();

        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                // Each address maps to {"status", "downloaded", "fileName", "progress"}, the same
                // fields load reads back.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("downloaded", item.downloaded)
                         .put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The JSON is fully built before startWrite, so a serialisation error leaves the existing
        // file untouched.
        FileOutputStream out = file.startWrite();

        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the partial file and keeps the previous contents; the error then
            // goes on to the caller.
            file.failWrite(out);
            throw e;
        }
    }
}
