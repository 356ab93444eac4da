/*
 * Holds one screen's track list with its play position and modes, and moves through it. next and
 * previous map the current track to a position in the play order, shuffled or sequential, step
 * that position under the repeat rules, and map it back to a track. PlaylistExpander builds a
 * fresh playlist from resource arrays, optionally reading each remote file's tags. toJson and
 * PlaylistLoader save it as JSON, and the loader-taking constructor reads it back. Both helpers
 * carry a volatile state so another thread can cancel their work.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the track being played, the shuffle order and the repeat and
 * shuffle modes. Its identity is its id and source; version is the time its tracks were built.
 */
final class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum UpdateMode { AUTOMATIC }

    /**
     * AUTOMATIC is the end of a track, MANUAL the user's next.
     */
    enum AdvanceType { AUTOMATIC, MANUAL }

    String id;
    String title;
    String description;
    String folder;
    PlaylistExpander.SourceType source;
    long version;
    String titlePrefix;
    String nameSuffix;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of track indices giving the play order when shuffling; null until shuffle runs
     * or when none was saved.
     */
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track is current; otherwise it indexes items.
     */
    private int currentTrack = -1;

    private Playlist() {
    }

    /**
     * The playlist that loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;

            // org.json drops keys whose value is null when writing, so absent optional fields read
            // back as null through these fallbacks; version, the modes, items and currentTrack are
            // required and throw when absent.
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            folder = json.optString("folder", null);
            // valueOf throws IllegalArgumentException for a name that is not an enum constant; it
            // is wrapped below like a JSON error.
            source = json.has("source") ? PlaylistExpander.SourceType.valueOf(json.getString("source")) : null;
            version = json.getLong("version");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

            JSONArray array = json.getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null), o.optString("description", null),
                                               AudioItem.Type.valueOf(o.getString("type")));

                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }

            // A missing shuffleOrder leaves the field null; order() makes one when shuffle mode
            // needs it.
            array = json.optJSONArray("shuffleOrder");

            if (array != null) {
                shuffleOrder = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }

            currentTrack = json.getInt("currentTrack");
        } catch (JSONException | IllegalArgumentException e) {
            // Parse failures and enum-name failures surface as one IOException, so callers handle
            // a damaged file in one place.
            throw new IOException(e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        // put leaves out null fields, which the reading constructor relies on; source is stored by
        // its constant name.
        json.put("id", id).put("title", title).put("description", description).put("folder", folder)
            .put("source", (source == null) ? null : source.name()).put("version", version)
            .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("currentTrack", currentTrack);

        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                      .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }

        json.put("items", array);

        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }

        return json;
    }

    /**
     * The shipped list is expanded by Audio57081_PlaylistManager, and kept in a file for a day,
     * when it holds remote files whose tags expanding reads and the network is there to read
     * them. Otherwise it is built at once from the resource arrays.
     */
    static boolean isExpandable(Context context) {
        // Without a connection expanding could not read tags, so the resource build is used even
        // when remote files are listed.
        if (!Connectivity.isConnected()) {
            return false;
        }

        for (String type : context.getResources().getStringArray(R.array.Audio57081_track_types)) {
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.REMOTE_FILE) {
                return true;
            }
        }

        return false;
    }

    /**
     * A shuffle order that no longer covers the tracks of the playlist manager's current playlist,
     * such as one from a damaged file, is made again.
     */
    static void checkConsistency() {
        Playlist playlist = Audio57081_PlaylistManager.getCurrentPlaylist();

        // Example: a saved order of 8 indices for 10 tracks is replaced by a new random
        // permutation of 0 to 9; a null order is left for order() to create.
        if (playlist != null && playlist.shuffleOrder != null && playlist.shuffleOrder.size() != playlist.size()) {
            playlist.shuffle();
        }
    }

    /**
     * Identity ignores title, tracks and version, so a rebuilt list for the same screen counts as
     * the same; two null ids with two null sources also match.
     */
    boolean isSameAs(Playlist other) {
        return (other != null) && EqualsHelper.equal(id, other.id) && EqualsHelper.equal(source, other.source);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentTrack() {
        return currentTrack;
    }

    void setCurrentTrack(int index) {
        currentTrack = index;
    }

    boolean isCurrentTrack(int index) {
        // The -1 check keeps "no current track" from matching index -1 when currentTrack is also
        // -1.
        return index != -1 && index == currentTrack;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);

        return (item == null) ? null : item.url;
    }

    /**
     * Builds the identity order 0..n-1 and shuffles it with Collections.shuffle's default random
     * source; an empty playlist gets an empty order.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Track indices in playing order, or null when the tracks play in sequence.
     */
    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }

        // Rebuilt lazily when missing or sized for a different track count, so turning shuffle on
        // or changing the items never indexes a stale order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }

        return shuffleOrder;
    }

    private int trackAt(int position) {
        List<Integer> order = order();

        // Maps a position in play order to a track index; sequential play uses the position
        // itself.
        return (order == null) ? position : order.get(position);
    }

    private int position() {
        List<Integer> order = order();

        // Maps the current track back to its position; indexOf gives -1 when there is no current
        // track, so next then starts at position 0.
        return (order == null) ? currentTrack : order.indexOf(currentTrack);
    }

    /**
     * Moves to the track after the current one. Repeating one track keeps it on an automatic
     * advance only; past the last track, repeating all starts again at the first, otherwise
     * nothing moves and false comes back.
     */
    boolean next(AdvanceType type) {
        int count = items.size();

        if (count == 0) {
            return false;
        }

        // The isValidIndex check lets an automatic advance with no current track fall through and
        // start the list.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return true;
        }

        // Example: shuffle order [2, 0, 1] with current track 0 gives position 1, so the next
        // position 2 maps to track 1.
        int position = position() + 1;

        // Example: three tracks in sequence with current track 2 give position 3; repeat-all wraps
        // to track 0, and any other mode returns false and keeps track 2.
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = 0;
        }

        currentTrack = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one; before the first, repeating all goes to the
     * last, otherwise the first stays.
     */
    boolean previous() {
        int count = items.size();

        if (count == 0) {
            return false;
        }

        // With currentTrack -1 in sequence the position is -2, which the wrap below turns into the
        // first or last track.
        int position = position() - 1;

        if (position < 0) {
            // Without repeat-all the first track is chosen again, and true is still returned.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }

        currentTrack = trackAt(position);
        return true;
    }

    /**
     * Reads and writes a playlist's file, a JSON document in app storage. loadedAt is the
     * playlist's version: the time its tracks were built, which decides whether it is stale.
     */
    static final class PlaylistLoader {
        enum State { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by load.
         */
        volatile State state;
        long loadedAt;
        /**
         * The parsed document; the Playlist constructor reads it directly, so load must have
         * succeeded first.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        void load(Context context, String file) throws IOException {
            state = State.LOADING;

            try (InputStream in = context.openFileInput(file)) {
                String text = HttpUtils.readText(in);

                // A cancel during the read skips parsing and leaves json unset.
                if (state == State.CANCELLED) {
                    return;
                }

                json = new JSONObject(text);
                loadedAt = json.getLong("version");

                // Only a load still in LOADING becomes LOADED, so a cancel that arrived during
                // parsing stays visible.
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * True once the load was cancelled.
         */
        boolean isDone() {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream dos) throws IOException {
            // Writes the JSON text as raw UTF-8 bytes with no length prefix, so the stream must
            // hold only this document for load to read it back.
            dos.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays. Tracks given by setTracks are
     * taken as they are; entries given by setEntries are expanded: each remote file's tags
     * (artist, album, year) are read over the network.
     */
    static final class PlaylistExpander {
        enum State { STARTING, RUNNING, FINISHED, CANCELLED }

        enum SourceType { RESOURCES }

        /**
         * Volatile so that a cancel from another thread is seen by build between tracks.
         */
        volatile State state = State.STARTING;
        String path;
        SourceType sourceType;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String titlePrefix;
        String nameSuffix;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private boolean readTags;

        /**
         * For the playlist of the given screen, named after its class.
         */
        PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Shares setTracks' storage; the arrays are kept as given, not copied, and read only
            // when build runs.
            setTracks(files, titles, descriptions, types);
            readTags = true;
            return this;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * The playlist, or null once cancelled.
         */
        Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }

            state = State.RUNNING;

            Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.source = sourceType;
            playlist.titlePrefix = titlePrefix;
            playlist.nameSuffix = nameSuffix;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The version is the build time, which PlaylistLoader later reads as loadedAt to judge
            // staleness.
            playlist.version = System.currentTimeMillis();

            // A null files array gives an empty playlist; titles, descriptions and types must be
            // at least as long as files, or indexing throws.
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked before every track, so a cancel during a slow tag read takes effect at
                // the next track.
                if (state == State.CANCELLED) {
                    return null;
                }

                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i]));

                // Tag reads block on the network for each downloadable item; a null TrackInfo
                // leaves artist, album and year null.
                if (readTags && item.isDownloadable()) {
                    TrackInfo info = TrackInfo.fromUrl(item.url);

                    if (info != null) {
                        item.artist = info.artist;
                        item.album = info.album;
                        item.year = info.year;
                    }
                }

                playlist.items.add(item);
            }

            // The shuffle order is drawn here so that a freshly built shuffled playlist has one;
            // currentTrack stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            // A cancel after the last track leaves the state CANCELLED, yet the built playlist is
            // still returned.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }

            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
