/*
 * Drives AudioService through the same intents the screen and the notification send, and checks
 * what it broadcasts and the state it ends in. Each test gets a fresh AppHost. The service
 * instance is fetched from it once, and a listener collects every STATE_CHANGED and ERROR
 * broadcast into a list in arrival order. The play helper hands the service a playlist directly
 * and then starts it with a play intent that carries a track index, while send starts it with a
 * bare action. Both call host.run() so the work those intents started has happened before any
 * assertion reads state.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by its intents, as the screen and the notification send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared prefix of the broadcast actions this test listens for; STATE_CHANGED and ERROR are
     * appended to it below.
     */
    private static final String BROADCAST = "turtle.soca.onlinemusic.in.broadcast.";

    private final AppHost host = new AppHost();
    /**
     * Tests start the service by intent and then read its state through this instance, so they
     * rely on it being the one that handles those intents.
     */
    private final AudioService service = host.service(AudioService.class);
    /**
     * Broadcasts are appended as they arrive, so list order is the order of the state changes and
     * errors.
     */
    private final List<Intent> broadcasts = host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "ERROR");

    /**
     * setPlaylist comes before the play intent because that intent only names a track index into
     * whatever playlist the service already holds.
     */
    private void play(Playlist playlist, int track) {
        service.setPlaylist(playlist);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                              .putExtra("turtle.soca.onlinemusic.in.extra.TRACK_INDEX", track));
        host.run();
    }

    private void send(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.run();
    }

    /**
     * The assertions expect these three items to be titled Track 0, Track 1 and Track 2 by
     * position.
     */
    private static Playlist threeTracks() {
        return AppHost.playlist(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1/0.mp3", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3");
    }

    @Test
    public void playPauseResumeAndStopAreBroadcastInOrder() {
        // Playing first reports Preparing and then Playing, so this one play call yields two
        // broadcasts.
        play(AppHost.playlist(AudioItem.Type.ASSET, "sample_track.wav"), 0);
        send(service.getPauseAction());
        send(service.getPlayAction());
        send(service.getStopAction());

        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            states.add(intent.getStringExtra("turtle.soca.onlinemusic.in.extra.STATE"));
        }
        // Two states from play, then one each for pause, resume and stop, giving five broadcasts
        // for four intents.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        // After stop, the now-playing text still names the track that was playing.
        assertEquals("Track 0", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousIntentsMove() {
        play(threeTracks(), 0);

        send(service.getNextAction());
        assertEquals("Track 1", service.getCurrentItem().title);
        send(service.getPreviousAction());
        assertEquals("Track 0", service.getCurrentItem().title);
        // Moving back and forth leaves playback running.
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();

        play(playlist, 1);
        // Advancing by one track length lets the track finish, so the service moves on by the
        // repeat mode: with the default it goes from track 1 to track 2, then stops after the last
        // one.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Track 2", service.getCurrentItem().title);
        host.advance(AppHost.TRACK_MILLIS);
        assertTrue(service.isStopped());

        // The same playlist object is reused; only its repeat mode changes before each new play.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 1);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(playlist, 2);
        // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Track 0", service.getCurrentItem().title);
    }

    @Test
    public void errorsAreCountedAndAListThatFailsStops() {
        Playlist playlist = threeTracks();

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Every URL in the list is made to fail when the media player opens it, so no track can
        // play.
        for (AudioItem item : playlist.items) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(item.url), new IOException("unreachable"));
        }
        // Even with ALL_TRACKS, the service is expected to stop after one error per track, three
        // in all, instead of wrapping forever.
        play(playlist, 0);

        int errors = 0;
        for (Intent intent : broadcasts) {
            // Only ERROR actions are counted; the STATE_CHANGED broadcasts in the same list are
            // skipped.
            errors += (BROADCAST + "ERROR").equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(3, errors);
        assertEquals(3, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationReopensTheScreenFromTheNotification() {
        play(threeTracks(), 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent of the last foreground notification is read back to see which screen
        // it opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(Audio57081.class.getName(), opened.getComponent().getClassName());
        // The extra marks a launch from the notification; ScreenTest checks that such a launch
        // starts no playback.
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        send(service.getStopAction());
        // Stop also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playWaitsForTheLoadIntentsPlaylist() {
        Playlist playlist = threeTracks();

        // The playlist is saved first so that the load intent built below has a file to read.
        Audio57081_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(host.managerIntent("SAVE"));
        host.run();

        Intent load = Audio57081_PlaylistManager.createLoadIntent(host.app, "Audio57081_playlist.json");
        // This play intent carries a playlist id and a PendingIntent that loads the playlist,
        // instead of a playlist set on the service. The test expects the service to wait for that
        // load, take the manager's playlist and then start track 2.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                              .putExtra("turtle.soca.onlinemusic.in.extra.TRACK_INDEX", 2)
                              .putExtra("turtle.soca.onlinemusic.in.extra.PLAYLIST_ID", playlist.id)
                              .putExtra("turtle.soca.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.run();

        // Reference comparison: the service must hold the very object the manager loaded.
        assertTrue(service.getPlaylist() == Audio57081_PlaylistManager.getCurrentPlaylist());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
