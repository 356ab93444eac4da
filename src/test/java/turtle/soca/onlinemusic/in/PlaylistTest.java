/*
 * Exercises Playlist navigation in memory and Audio57081_PlaylistManager loading, saving and
 * expanding through its intents, then checks how the screen uses both together with AudioService.
 * Manager results arrive as broadcasts under one action prefix and are collected in order. last()
 * runs pending work and returns the newest of them, so each helper finishes by reading it. save
 * makes a playlist the manager's current one and then asks the manager to write it, which has to
 * happen before any load. The later tests launch the screen through AppHost and check that the
 * screen, the manager and the service agree on one playlist object and track.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action prefix of every manager broadcast; the listener records the loaded, not loaded,
     * expanded, saved and error results.
     */
    private static final String PREFIX = "turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.";
    /**
     * Extra key holding the result status as a string such as NOT_FOUND, STALE, ERROR_LOADING or
     * CANCELLED_LOADING.
     */
    private static final String STATUS = "turtle.soca.onlinemusic.in.PlaylistManager.extra.STATUS";

    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = host.listen(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                                                        PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");

    /**
     * Builds a playlist of count remote items with one URL per index; a count of 0 gives an empty
     * playlist.
     */
    private static Playlist tracks(int count) {
        String[] urls = new String[count];

        for (int i = 0; i < count; i++) {
            urls[i] = "http://127.0.0.1/" + i + ".mp3";
        }

        return AppHost.playlist(AudioItem.Type.REMOTE_FILE, urls);
    }

    /**
     * Runs pending work before reading, so the newest broadcast is the answer to the request just
     * sent; with no broadcast at all the get index is -1 and throws.
     */
    private Intent last() {
        host.run();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * maxAgeMillis bounds how old a saved file may be. The tests pass 0 and expect any saved file
     * to load, and pass one day to see a two-day-old file reported as STALE.
     */
    private Intent load(long maxAgeMillis) {
        host.app.startService(host.managerIntent("LOAD").putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis));
        return last();
    }

    /**
     * The manager saves whatever its current playlist is, so setting it first is what chooses what
     * gets written.
     */
    private void save(Playlist playlist) {
        Audio57081_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(host.managerIntent("SAVE"));
        assertEquals(PREFIX + "PLAYLIST_SAVED", last().getAction());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);

        playlist.setCurrentTrack(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a manual next from the last track returns false.
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentTrack(0);
        // ALL_TRACKS wraps previous from index 0 to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentTrack());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentTrack(0);
        // With OFF, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentTrack());
    }

    @Test
    public void shuffledPlaylistsFollowTheShuffleOrder() {
        Playlist playlist = tracks(4);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffleOrder lists track indices in play order, and next and previous walk this list:
        // from track 2, at position 0, next gives 0 and then 3, and previous goes back to 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        playlist.setCurrentTrack(2);

        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentTrack());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(3, playlist.getCurrentTrack());
        playlist.previous();
        assertEquals(0, playlist.getCurrentTrack());

        // An order that no longer fits the tracks is made again.
        playlist.shuffleOrder = Arrays.asList(1, 0);
        // Only the size of the rebuilt order is checked, not its contents.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(4, playlist.shuffleOrder.size());
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTrackAndShuffleOrder() {
        Playlist playlist = tracks(3);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() fills shuffleOrder, so there is an order to compare after saving and loading.
        playlist.shuffle();
        playlist.setCurrentTrack(2);
        // An artist on one item checks that item fields beyond URL and title survive the round
        // trip.
        playlist.items.get(1).artist = "Artist";
        save(playlist);

        assertEquals(PREFIX + "PLAYLIST_LOADED", load(0).getAction());
        Playlist loaded = Audio57081_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentTrack());
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(playlist.items, loaded.items);
        // isSameAs is asserted in addition to the field-by-field equality of the items.
        assertTrue(loaded.isSameAs(playlist));
        // A successful load leaves the stored status as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio57081_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingAndDamagedFiles() throws IOException {
        // Before anything has been saved, a load reports NOT_FOUND.
        assertEquals("NOT_FOUND", load(0).getStringExtra(STATUS));

        Playlist playlist = tracks(1);
        // version holds a time in milliseconds; now minus 2 × 86400000 is older than the one-day
        // limit of 86400000 used next.
        playlist.version = System.currentTimeMillis() - 2 * 86400000L;
        save(playlist);
        assertEquals("STALE", load(86400000L).getStringExtra(STATUS));
        // The same old file loads when no age limit is given.
        assertEquals(PREFIX + "PLAYLIST_LOADED", load(0).getAction());

        try (FileOutputStream out = host.app.openFileOutput("Audio57081_playlist.json", Context.MODE_PRIVATE)) {
            // Overwriting the saved file with the start of a JSON object makes it unparseable,
            // which is reported as ERROR_LOADING.
            out.write("{\"items\": [".getBytes());
        }
        assertEquals("ERROR_LOADING", load(0).getStringExtra(STATUS));
    }

    @Test
    public void aCancelledLoadReportsCancelled() {
        save(tracks(1));

        // A service built by hand gets the two commands in order, with start ids 1 and 2, so the
        // CANCEL is queued before the LOAD it has to stop.
        ServiceController<Audio57081_PlaylistManager> manager = Robolectric.buildService(Audio57081_PlaylistManager.class).create();
        manager.withIntent(host.managerIntent("CANCEL")).startCommand(0, 1);
        manager.withIntent(host.managerIntent("LOAD")).startCommand(0, 2);

        // A cancelled load is reported as an ERROR broadcast with the status CANCELLED_LOADING.
        assertEquals(PREFIX + "ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(STATUS));
    }

    @Test
    public void expandBuildsTheShippedTracksWithTheirTagsAndSaves() {
        // Registers an artist tag for the second shipped track's URL so that expanding reads it
        // into that item.
        ShadowMediaMetadataRetriever.addMetadata("https://audio.example.com/placeholder/remote_track.mp3",
                                                 MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // Expansion starts from an empty current playlist; the four array resources describe the
        // tracks to build.
        Audio57081_PlaylistManager.setCurrentPlaylist(tracks(0));
        host.app.startService(host.managerIntent("EXPAND")
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57081_track_files)
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57081_track_titles)
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57081_track_descriptions)
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57081_track_types)
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));

        // With SAVE_AFTER_EXPANDING set, EXPANDED is broadcast just before the final SAVED.
        assertEquals(PREFIX + "PLAYLIST_SAVED", last().getAction());
        assertEquals(PREFIX + "PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = Audio57081_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Remote Artist", expanded.getItem(1).artist);
        // RingtoneTest passes this same folder value as the audio folder.
        assertEquals("Audio57081/playlist_446734_271569_57081", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio57081_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aRefreshedPlaylistKeepsTheServicesTrack() {
        // Launching the screen starts AudioService, so the service is fetched only after the
        // launch.
        ActivityController<Audio57081> controller = host.launch(host.launcherIntent());
        AudioService service = host.service(AudioService.class);

        // Tapping row 2 and letting a second pass puts the service on track 2 and playing before
        // the refresh replaces the playlist.
        AppHost.row(controller.get(), 2).performClick();
        host.advance(1000);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.run();

        Playlist refreshed = Audio57081_PlaylistManager.getCurrentPlaylist();
        // After the refresh, the service must hold the refreshed playlist object itself, with the
        // current track and player state carried over.
        assertTrue(service.getPlaylist() == refreshed);
        assertEquals(2, refreshed.getCurrentTrack());
        assertEquals(AudioService.PlayerState.Playing, refreshed.playerState);
        // The list selection follows the carried-over track.
        assertTrue(AppHost.row(controller.get(), 2).isSelected());
    }

    @Test
    public void aRelaunchFollowsTheTrackTheServiceMovedOnTo() {
        ActivityController<Audio57081> controller = host.launch(host.launcherIntent());
        AudioService service = host.service(AudioService.class);

        assertEquals(0, service.getPlaylist().getCurrentTrack());
        // While the screen is stopped the track runs to its end, so the service moves from track 0
        // to track 1 unseen.
        controller.pause().stop();
        host.run();
        host.advance(AppHost.TRACK_MILLIS);
        controller.restart().start().resume();
        host.run();

        // On return the screen follows the service to track 1, and its next button then moves on
        // from there to track 2.
        assertEquals(1, service.getPlaylist().getCurrentTrack());
        assertTrue(AppHost.row(controller.get(), 1).isSelected());
        controller.get().findViewById(R.id.next).performClick();
        host.run();
        assertEquals(2, service.getPlaylist().getCurrentTrack());
    }

    @Test
    public void aNewScreenLeavesTheTrackThatPlays() {
        // With no active network, the screen builds the shipped list offline.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<Audio57081> first = host.launch(host.launcherIntent());
        AudioService service = host.service(AudioService.class);

        // After a minute of playback the first screen is destroyed and a second one launched; the
        // service must keep playing from its position and not restart the track.
        host.advance(60000);
        first.pause().stop().destroy();
        host.launch(host.launcherIntent());

        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 60000);
    }

    @Test
    public void theScreenSavesOnStopAndReloadsOnRestart() {
        ActivityController<Audio57081> controller = host.launch(host.launcherIntent());

        // Stopping the screen saves the playlist.
        controller.pause().stop();
        host.run();
        assertEquals(PREFIX + "PLAYLIST_SAVED", last().getAction());

        // Cleared so that the first broadcast after the restart is the load it triggers.
        broadcasts.clear();
        controller.restart().start().resume();
        host.run();
        assertEquals(PREFIX + "PLAYLIST_LOADED", broadcasts.get(0).getAction());
    }

    @Test
    public void offlineTheShippedListIsBuiltAtOnce() {
        // Offline, the three shipped rows must exist as soon as the screen is created, and no
        // service is started for them.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Audio57081 screen = Robolectric.buildActivity(Audio57081.class, host.launcherIntent()).create().get();

        assertEquals(3, ((android.support.v7.widget.RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
