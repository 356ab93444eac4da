/*
 * Owns one MediaPlayer at a time: startCurrentTrack releases the old player, opens the current
 * item from assets or by url, and prepares it asynchronously; onPrepared takes audio focus, starts
 * playback and goes foreground. Completion and errors advance the playlist and reenter that path,
 * while stop releases everything and leaves the foreground. Every state change goes through
 * setPlayerState, which mirrors it into the playlist and broadcasts it. A static instance lets a
 * playlist loaded elsewhere reach the running service on the main thread, where a PLAY request
 * that needed it is waiting.
 */
package turtle.soca.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer and reports each change as a local
 * broadcast. It is bound by the screen and started with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, such as ACTION_PREFIX +
     * "PLAY"; senders and receivers must spell them alike.
     */
    private static final String ACTION_PREFIX = "turtle.soca.onlinemusic.in.audio.action.";
    private static final String BROADCAST_PREFIX = "turtle.soca.onlinemusic.in.broadcast.";
    private static final String EXTRA_PREFIX = "turtle.soca.onlinemusic.in.extra.";
    /**
     * Created in onCreate on API 26 and later, and used by the playback notification.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Failures since the last track that played; playback stops once every track failed.
     */
    int errorCount;

    /**
     * Bound to the main looper, so deliver hands work to the thread on which onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; getDuration, getCurrentPosition and seekTo
     * check it so an unprepared player is never asked.
     */
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set when playback paused for another app's sound, so that it resumes afterwards.
     */
    private boolean resumePending;
    /**
     * The playlist id and track a PLAY request waits for; adopt clears the id when that playlist
     * arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrack;

    static void playlistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called from the playlist manager's thread; the playlist is taken on the main thread.
     */
    private static void deliver(final Playlist loaded) {
        // Read once so the posted runnable keeps this service; with no running service or a null
        // playlist the call is dropped.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /**
     * The playlist that a PLAY request waits for is taken and its track played. The screen hands
     * the service any other new playlist itself.
     */
    private void adopt(Playlist loaded) {
        // For example, with "p2" pending, a loaded "p1" changes nothing, while a later "p2"
        // becomes the playlist and pendingTrack plays.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            playTrack(pendingTrack);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so deliver can reach this service; onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Channels exist only from API 26; NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the native player when the service is destroyed during playback.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = (intent == null) ? null : intent.getAction();

        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next report whether the playlist moved, and only then is the new
            // current track started. NEXT passes MANUAL, as onError does, while onCompletion
            // passes AUTOMATIC.
            if (playlist != null && playlist.previous()) {
                startCurrentTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startCurrentTrack();
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Plays TRACK_INDEX, by default the current track, and resumes it when it is paused. With
     * PLAYLIST_ID naming a playlist the service lacks, PLAYLIST_LOAD_INTENT is sent first and the
     * track plays once playlistLoaded brings that playlist.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX the current track is used, or 0 while no playlist is held.
        int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentTrack());
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

        // Loading happens only when the request names a playlist other than the held one and
        // carries a way to load it; otherwise the held playlist is used.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = track;

            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will bring nothing, so the wait is dropped and adopt ignores
                // that id afterwards.
                pendingPlaylistId = null;
            }
        } else if (playerState == PlayerState.Paused && playlist != null && playlist.isCurrentTrack(track)
                   && AudioItem.same(currentItem, playlist.getCurrentItem())) {
            // Resumes only when paused on the same track with the playlist still holding the
            // paused item; anything else restarts the track from its beginning.
            resume();
        } else {
            playTrack(track);
        }
    }

    private void playTrack(int track) {
        if (playlist != null) {
            // An index outside the playlist falls back to the first track: index 7 of a 5-track
            // list plays track 0.
            playlist.setCurrentTrack(playlist.isValidIndex(track) ? track : 0);

            if (playlist.getCurrentItem() != null) {
                startCurrentTrack();
            }
        }
    }

    private void startCurrentTrack() {
        // Released first so only one MediaPlayer exists at a time; releasing also clears prepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A track without a title is shown by its url.
        nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // A bundled file is a slice of the app package, so it is played through a
                // descriptor with its offset and length.
                AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));

                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }

            // The broadcasts go out before prepareAsync, so the screen shows the new track while
            // it buffers.
            setPlayerState(PlayerState.Preparing);
            send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
            send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed open takes the same path as a playback error: counted, reported, then the
            // next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setPlayerState(PlayerState.Playing);
        // The service goes foreground only once audio is playing, with a notification rebuilt for
        // each prepared track.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * At a track's end playback moves on by the playlist's repeat and shuffle rules, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    /**
     * The error is counted and broadcast, and the next track is tried, until every track of the
     * playlist has failed in a row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With 3 tracks that all fail: errors 1 and 2 move on, and the third makes errorCount
        // equal size and stops. A next that returns false also stops.
        errorCount++;
        releasePlayer();
        // nowPlayingText still names the failed track, since startCurrentTrack set it before
        // opening.
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));

        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceType.MANUAL)) {
            startCurrentTrack();
        } else {
            stop();
        }

        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus resumes only playback this service paused for a transient loss.
            if (resumePending) {
                resumePending = false;
                resume();
            }
        } else if (playerState == PlayerState.Playing) {
            // AUDIOFOCUS_LOSS pauses for good; transient losses, including those that allow
            // ducking, pause and mark the track to resume.
            pause();
            resumePending = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void pause() {
        // The state checks keep pause and resume away from a player that is preparing, stopped or
        // released.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (playerState == PlayerState.Paused) {
            player.start();
            setPlayerState(PlayerState.Playing);
        }
    }

    private void stop() {
        // Release, focus return and notification removal all happen before the Stopped broadcast,
        // so listeners never see a live player in that state.
        releasePlayer();
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        setPlayerState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;

        if (playlist != null) {
            playlist.playerState = state;
        }

        // PLAYER_TYPE is always 0 from this service.
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // As with the cache services' broadcasts, a receiver's filter must list CATEGORY_DEFAULT
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Its tap reopens the screen, which then starts no playback of its own.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio57081.class).putExtra("fromNotification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.Audio57081_activity_title))
            .setContentText(nowPlayingText)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Swaps the playlist without touching the player; the current item plays on until the next
        // track change.
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Playing from the network rather than from the app.
     */
    boolean isStreaming() {
        // False with no player, even when a remote item was chosen.
        return hasTrack() && !currentItem.isAsset();
    }

    boolean hasTrack() {
        return player != null;
    }

    int getDuration() {
        // -1 while preparing or with no player, so callers can tell "unknown" from a real zero.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held the answer is sequential, and for repeat it is off.
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored until a playlist is held.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position; MediaPlayer completes the seek
            // asynchronously.
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }
}
