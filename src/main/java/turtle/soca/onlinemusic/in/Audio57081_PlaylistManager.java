/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * progress through readStatus and the is… helpers without binding to the service. The playlist
 * last loaded or expanded lives in a static field shared across the process: EXPAND builds from it
 * and SAVE writes it. CANCEL is intercepted on the main thread in onStartCommand, where it sets
 * flags the worker checks and stops the service.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio57081_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX             = "turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.";
    private static final String ACTION_LOAD               = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND             = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE               = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL             = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PREFIX          = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PL_LOADED       = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PL_NOT_LOADED   = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PL_EXPANDED     = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PL_SAVED        = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR           = BROADCAST_PREFIX+"ERROR";

    private static final String PREFS_NAME                = "turtle.soca.onlinemusic.in.Audio57081.PlaylistManager";
    private static final String STATUS                    = "STATUS";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX              = "turtle.soca.onlinemusic.in.PlaylistManager.extra.";
    private static final String EXTRA_STATUS              = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_FILENAME            = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    /**
     * It is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both helpers are kept in volatile fields so that onStartCommand and onDestroy, on the main
     * thread, can mark them cancelled while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean        cancelled;
    /**
     * Being static, it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context from, String playlistFile) {
        Intent  intent = new Intent(ACTION_LOAD, null, from, Audio57081_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the staleness check, whereas a LOAD intent without this extra
        // gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio57081_PlaylistManager() {
        super("Audio57081_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when, after load, isDone() is false, the state is not FAILED and the
     * data is within maxAgeMillis. Otherwise it returns null, with status set to STALE, NOT_FOUND
     * or ERROR_LOADING, or left unchanged.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist    result = null;

        // A fresh loader is stored in the field before loading so that CANCEL or onDestroy can
        // mark it cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            long    now = System.currentTimeMillis();
            long deltaTime;

            playlistLoader.load(this, playlistFile);

            if ((playlistLoader.isDone() == false) && (playlistLoader.state != Playlist.PlaylistLoader.State.FAILED)) {
                // The age is measured from loadedAt. For example, with a max of 86400000 ms, data
                // loaded 1000 ms ago is fresh, while a negative age (loadedAt in the future)
                // counts as stale.
                deltaTime = (now - playlistLoader.loadedAt);

                // A max age of zero or less never marks the playlist as stale.
                if ((maxAgeMillis > 0) && ((deltaTime < 0) || (deltaTime > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper from) {
        PlaylistStatus  result = PlaylistStatus.UNKNOWN;
        SharedPreferences    prefs = from.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS))) {
            // With no stored status the result stays UNKNOWN. A stored string that is not an enum
            // name makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The current status name rides along so receivers can tell which failure occurred; the
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent  intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename fails at once with ERROR_SAVING and no file access. Otherwise a
     * loader wrapping the playlist serialises it into a private app file, replacing any existing
     * one. The loader's state tracks SAVING, SAVED or FAILED, where onDestroy and CANCEL can see
     * it.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if ((playlist == null) || (playlistFile == null) || ("".equals(playlistFile))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
            playlistLoader.state = Playlist.PlaylistLoader.State.SAVING;
            DataOutputStream   dos = null;

            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFile,
                                                                                                                     Context.MODE_PRIVATE)));
                playlistLoader.write(dos);
                playlistLoader.state = Playlist.PlaylistLoader.State.SAVED;
            } catch (IOException ioe) {
                playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
                // Rethrowing sends control to the outer catch, which leads to the ERROR_SAVING
                // tail; the finally still runs first.
                throw ioe;
            } finally {
                if (dos != null) {
                    try {
                        // Flushing inside try/finally makes close run even if flush throws. An
                        // IOException from either one still reaches the outer catch and becomes
                        // ERROR_SAVING.
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            Intent  intent = new Intent();

            intent.setAction(BROADCAST_PL_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFile);
            broadcastManager.sendBroadcast(intent);
            // Returning here skips the shared error tail below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences     prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a running service and report a status left by an earlier run as is.
     */
    static boolean isExpanding(ContextWrapper from) {
        return readStatus(from) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper from) {
        PlaylistStatus  savedStatus = readStatus(from);

        return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper from) {
        PlaylistStatus  savedStatus = readStatus(from);

        return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking the loader cancelled is skipped while the service status is SAVING. The expander
        // is cancelled only while it is STARTING or RUNNING.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && ((playlistLoader.state == Playlist.PlaylistLoader.State.LOADING) || (playlistLoader.state == Playlist.PlaylistLoader.State.SAVING))) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) || (playlistExpander.state == Playlist.PlaylistExpander.State.STARTING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can hand over a null intent here, and such a call does nothing.
        if (intent == null) {
            return;
        }

        final String      action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String  playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the max age defaults to one day (86400000 ms).
            long    maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((playlistFile == null) || ("".equals(playlistFile))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            Playlist       playlist = loadPlaylist(playlistFile, maxAgeMillis);

            // A cancel flag, a loader reporting isDone(), or a cancelled expander each turn this
            // run into CANCELLED_LOADING with an error broadcast, even when a playlist was built.
            if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isDone())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
            } else {
                if (playlist != null) {
                    Intent  newIntent = new Intent();

                    newIntent.setAction(BROADCAST_PL_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);

                    return;
                } else {
                    Intent  newIntent = new Intent();

                    newIntent.setAction(BROADCAST_PL_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if none of those was set.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static playlist is copied into a local so that a concurrent setCurrentPlaylist
            // cannot swap the source mid-expansion.
            Playlist                      sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                String                        playlistId = sourcePlaylist.id;
                Playlist                      playlist = null;
                // All four array resource ids must be supplied, because 0 is not a valid resource
                // id and getStringArray throws on it.
                int                           filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                                             0);
                int                           titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                                               0);
                int                           descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                                     0);
                int                           trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                                                   0);

                final String                  filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an explicitly empty filename blocks saving here; a null filename with the
                // flag set reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean                 saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                   false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    final Resources r = getResources();

                    if (r != null) {
                        // The expander is stored in the field so CANCEL can stop the build. It
                        // inherits folder, titlePrefix, source and nameSuffix from the source
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        final String[]         files = r.getStringArray(filesResId);
                        final String[]         titles = r.getStringArray(titlesResId);
                        final String[]         descriptions = r.getStringArray(descriptionsResId);
                        final String[]         trackTypes = r.getStringArray(trackTypesResId);

                        playlistExpander.path = sourcePlaylist.folder;
                        playlistExpander.titlePrefix = sourcePlaylist.titlePrefix;
                        playlistExpander.sourceType = sourcePlaylist.source;
                        playlistExpander.nameSuffix = sourcePlaylist.nameSuffix;
                        playlist = playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Cancellation is checked after the build and before any status change, so a
                // cancelled expansion is neither published nor saved.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told about the expanded playlist before the broadcast,
                    // and the static playlist is replaced before receivers hear of it.
                    AudioService.playlistExpanded(playlist);

                    Intent  newIntent = new Intent();

                    newIntent.setAction(BROADCAST_PL_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);

                    // Saving runs on this same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no source playlist to expand, the error broadcast carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // savePlaylist sets SAVING again, and a null current playlist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker is still busy instead of waiting behind it. The CANCEL intent still goes to super and
     * is queued, but no branch of onHandleIntent matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
