/*
 * Works the Audio57081 screen the way a user would, through clicks, the options menu and a row's
 * context menu, and checks both the views and the AudioService the screen drives. launch() goes
 * through AppHost, and service() fetches the running AudioService afresh on each call, so
 * assertions see whichever instance the screen started. click performs a view click and then runs
 * pending work, so the service has acted and the views have been updated before anything is read.
 * Launching a second screen within one test keeps the same service, which lets tests check what
 * carries over between screens.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as a user works it: taps, buttons, menus and the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();

    private Audio57081 launch() {
        return host.launch(host.launcherIntent()).get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(Audio57081 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Takes the next activity the screen started, requires it to be a send intent and returns its
     * shared text.
     */
    private String sharedText(Audio57081 screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchShowsTheShippedTracksAndPlaysTheFirst() {
        // These first checks run right after setup and before host.run(), while no track is shown
        // yet.
        ActivityController<Audio57081> controller = Robolectric.buildActivity(Audio57081.class, host.launcherIntent()).setup();
        Audio57081 screen = controller.get();

        assertEquals("Online Music", screen.getTitle().toString());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));

        // Running pending work lets the shipped list load and the first track start.
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("An audio file from the web (placeholder address).",
                     ((android.widget.TextView)AppHost.row(screen, 1).findViewById(R.id.description)).getText().toString());
        assertEquals("Sample Track", AppHost.text(screen, R.id.track_title));
        assertTrue(AppHost.shown(screen, R.id.pause));
        assertFalse(AppHost.shown(screen, R.id.play));
    }

    @Test
    public void launchPlaysTheAutoPlayTrackAndNothingFromTheNotification() {
        // EXTRA_AUTO_PLAY_TRACK picks the track to play on launch; index 2 is the third shipped
        // track.
        Audio57081 screen = host.launch(host.launcherIntent().putExtra(Audio57081.EXTRA_AUTO_PLAY_TRACK, 2)).get();

        assertEquals("Live Radio", AppHost.text(screen, R.id.track_title));

        // The stop goes straight to onStartCommand; the relaunch marked fromNotification must then
        // leave the service stopped.
        service().onStartCommand(new Intent(service().getStopAction()), 0, 99);
        host.launch(host.launcherIntent().putExtra("fromNotification", true));
        assertTrue(service().isStopped());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio57081 screen = launch();

        AppHost.row(screen, 1).performClick();
        host.run();

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals("Remote Track", AppHost.text(screen, R.id.track_title));
        // The seek bar maximum is the track length in milliseconds, and the total time shows it as
        // 3:00.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("3:00", AppHost.text(screen, R.id.time_total));
        assertTrue(AppHost.shown(screen, R.id.pause));
        assertTrue(AppHost.row(screen, 1).isSelected());
        assertFalse(AppHost.row(screen, 0).isSelected());
        // The playing row is selected and shows its status view.
        assertTrue(AppHost.row(screen, 1).findViewById(R.id.status).getVisibility() == View.VISIBLE);

        host.advance(2000);
        // Two seconds of clock time show as 0:02.
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        Audio57081 screen = launch();

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(AppHost.shown(screen, R.id.play));

        // The time text blinks while paused.
        host.advance(500);
        // After 500 ms the time text is hidden, and after 1000 ms it is shown again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        // Resuming leaves the time text visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(AppHost.shown(screen, R.id.play));
        // Stop resets the shown time to 0:00.
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));

        click(screen, R.id.play);
        // The stop menu item has the same effect as the stop button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceWhenItPlaysThisPlaylist() {
        Audio57081 screen = launch();

        // Here the service plays the screen's own playlist, so next and prev reach it.
        click(screen, R.id.next);
        assertEquals("Remote Track", service().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Sample Track", service().getCurrentItem().title);
    }

    @Test
    public void previousAndNextMoveOnlyTheListWhenTheServicePlaysAnother() {
        Audio57081 screen = launch();
        // A separate playlist built by the expander. Once the service holds it, the screen's next
        // only moves the list selection, and the service keeps its playlist and track.
        Playlist other = new Playlist.PlaylistExpander("other", null).build();

        service().setPlaylist(other);
        click(screen, R.id.next);

        assertTrue(AppHost.row(screen, 1).isSelected());
        assertEquals("Sample Track", service().getCurrentItem().title);
        assertTrue(service().getPlaylist() == other);
    }

    @Test
    public void shuffleButtonAndSubmenuSetAndKeepTheMode() {
        Audio57081 screen = launch();

        // Turning shuffle on builds a shuffle order that covers all three tracks.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(3, service().getPlaylist().shuffleOrder.size());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked state reflects the current mode.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // A new screen reads the mode back from the preferences.
        Audio57081 again = launch();
        again.findViewById(R.id.indicator_shuffle).performClick();
        // The new screen reads shuffle as on, so one press turns it off.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The submenu item sets the mode directly instead of toggling it.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesAndTheSubmenuSets() {
        Audio57081 screen = launch();

        // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        Audio57081 again = launch();
        // The new screen reads ALL_TRACKS back, so one more press wraps to OFF.
        click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        // The submenu sets ALL_TRACKS directly, and the prepared menu then shows it checked.
        shadowOf(again).clickMenuItem(R.id.repeat_mode_all);
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio57081 screen = launch();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // A user change to 61000 ms seeks the service there and shows the time as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();

        assertEquals(61000, service().getCurrentPosition());
        assertEquals("1:01", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio57081 screen = launch();

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sample Track", sharedText(screen));

        // The row's context menu shares that row's track along with its URL, while the options
        // menu item shares only the title.
        host.chooseFromContextMenu(screen, 1, "Share");
        assertEquals("Listening to Remote Track https://audio.example.com/placeholder/remote_track.mp3", sharedText(screen));

        // Stopped, the menu item shares the list's current track.
        click(screen, R.id.stop);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sample Track", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackToasts() {
        Audio57081 screen = launch();

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressWhileThePlaylistExpands() {
        Audio57081 screen = launch();
        Menu menu = shadowOf(screen).getOptionsMenu();

        // While the refresh runs, the refresh item shows an action view as progress. The view is
        // gone once the expansion and save have finished, leaving the status SAVED.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio57081_PlaylistManager.readStatus(screen));
    }

    @Test
    public void rotationKeepsTheStatusTextAndTheOpenInfoDialog() {
        ActivityController<Audio57081> controller = host.launch(host.launcherIntent());

        // Opening track info from row 0's context menu sets showingTrackInfo.
        host.chooseFromContextMenu(controller.get(), 0, "Track info");
        assertTrue(controller.get().showingTrackInfo);

        // recreate() builds a new instance as a rotation would; it must keep the title text and
        // show the info dialog again.
        Audio57081 rotated = controller.recreate().get();
        host.run();

        assertEquals("Sample Track", AppHost.text(rotated, R.id.track_title));
        assertTrue(rotated.showingTrackInfo);
        assertTrue(AppHost.dialog(rotated, 2).isShowing());
    }

    @Test
    public void theListDropsItsAdapterWhenDetached() {
        Audio57081 screen = launch();
        RecyclerView list = screen.findViewById(R.id.recycler);

        ((android.view.ViewGroup)list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
