/*
 * Tests open Track info from the context menu on a screen launched by AppHost, often after
 * host.adopt has swapped in a playlist of one track kind, and read the dialog AppHost.dialog
 * returns for id 2. Remote tracks are served by a per-test AppHost.Server, which answers set paths
 * and counts hits per path. ShoutcastInfoFetcher is also driven directly to check playlist
 * resolution and its listener events. Where timing matters, ShadowPausedAsyncTask holds background
 * tasks in a list so a test can cancel or rotate before they run.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The context menu's Track info for each kind of track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog text reads these fields as 12 listeners, 40 peak, 100 maximum, 9 unique
     * and 128 kbps. The title is everything after the sixth comma, so the comma inside "Artist -
     * Song, Live" is kept.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";

    private final AppHost host = new AppHost();
    private final AppHost.Server server = new AppHost.Server();

    /**
     * The server field is built in an instance initializer that can throw IOException, so Java
     * requires every constructor to declare it.
     */
    public TrackInfoTest() throws IOException {
    }

    @After
    public void stopServer() {
        // Each test instance has its own server, so it is stopped after every test.
        server.http.stop(0);
    }

    /**
     * The screen is launched first and the playlist adopted afterwards, so the rows come from the
     * given type and urls, in that order.
     */
    private Audio57081 launchWith(AudioItem.Type type, String... urls) {
        Audio57081 screen = host.launch(host.launcherIntent()).get();

        host.adopt(AppHost.playlist(type, urls));
        return screen;
    }

    private static String field(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);

        // A hidden field gives null, so assertNull means the dialog hides that line, not that the
        // line shows empty text.
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    private Dialog info(Audio57081 screen, int row) {
        host.chooseFromContextMenu(screen, row, "Track info");

        Dialog dialog = AppHost.dialog(screen, 2);
        // Fails here if choosing Track info opened no dialog with id 2.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void aBundledFileShowsItsTags() throws IOException {
        Audio57081 screen = host.launch(host.launcherIntent()).get();
        // The asset's start offset inside the package identifies it. The transform turns any file
        // descriptor into "asset@" plus its offset, so tags registered under that key are what the
        // retriever returns for the bundled file.
        long offset = host.app.getAssets().openFd("Audio57081/playlist_446734_271569_57081/sample_track.wav").getStartOffset();

        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = info(screen, 0);
        assertEquals("Sample Track", field(dialog, R.id.title_text));
        assertEquals("Bundled Artist", field(dialog, R.id.artist_text));
        // No album tag was registered, so the album line is hidden.
        assertNull(field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
        assertEquals("A bundled track that plays without a network.", field(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsItsTagsOrJustItsTitle() {
        Audio57081 screen = launchWith(AudioItem.Type.REMOTE_FILE, server.url("/a.mp3"), server.url("/b.mp3"));

        // Tags are registered only for a.mp3. Row 1 therefore has none: its title falls back to
        // "Track 1" and its album line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        assertEquals("Album", field(info(screen, 0), R.id.album_text));

        Dialog dialog = info(screen, 1);
        assertEquals("Track 1", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatus() {
        // The .pls file points at /stream on the same server, and the status page is asked for at
        // /7.html there.
        server.answer("/list.pls", 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + server.url("/stream") + "\n")
              .answer("/7.html", 200, "text/html", STATUS_PAGE);
        Audio57081 screen = launchWith(AudioItem.Type.LIVE_STREAM, server.url("/list.pls"));

        Dialog dialog = info(screen, 0);
        // The dialog joins its lines with the platform line separator, so the expected text must
        // use the same one.
        String lineEnding = System.getProperty("line.separator");

        assertEquals("Track 0" + lineEnding + lineEnding + "Artist - Song, Live", field(dialog, R.id.title_text));
        assertEquals("Online" + lineEnding + "Listeners: 12 (9 unique)" + lineEnding + "Peak listeners: 40" + lineEnding
                     + "Maximum listeners: 100" + lineEnding + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void playlistFilesResolveToTheirFirstStream() throws IOException {
        server.answer("/a.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://one/\nhttp://two/\n")
              .answer("/a.pls", 200, "audio/x-scpls", "[playlist]\nFile1=http://one/\nFile2=http://two/\n")
              .answer("/empty.pls", 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");

        // For m3u the # lines are skipped, for pls File1 is used, and a pls with no entries gives
        // null. A URL that is not a playlist comes back as given.
        assertEquals("http://one/", ShoutcastInfoFetcher.resolve(server.url("/a.m3u")));
        assertEquals("http://one/", ShoutcastInfoFetcher.resolve(server.url("/a.pls")));
        assertNull(ShoutcastInfoFetcher.resolve(server.url("/empty.pls")));
        assertEquals("http://s/;", ShoutcastInfoFetcher.resolve("http://s/;"));
    }

    /**
     * Events are read as soon as fetch returns, so both callbacks must have run by then.
     */
    private List<String> fetch(String url) {
        final List<String> events = new ArrayList<>();

        new ShoutcastInfoFetcher(new ShoutcastInfoFetcher.Listener() {
            @Override
            public void onStatus(String failed, int code) {
                events.add(code + " " + failed);
            }

            @Override
            public void onResult(ShoutcastInfo info) {
                // The empty result is checked by identity against ShoutcastInfo.empty().
                events.add(info == ShoutcastInfo.empty() ? "empty" : info.getTitle());
            }
        }).fetch(url);
        return events;
    }

    @Test
    public void aMalformedStatusPageGivesAnEmptyResult() {
        server.answer("/7.html", 200, "text/html", "<html><body>12,1,forty</body></html>");

        // "forty" is not a number, so the expected events are first onStatus with code -3 and the
        // URL, then onResult with the empty info.
        assertEquals("[-3 " + server.url("/s") + ", empty]", fetch(server.url("/s")).toString());
    }

    @Test
    public void anUnreachableStreamIsNotFetchedTwice() {
        server.answer("/7.html", 500, "text/html", "");
        Audio57081 screen = launchWith(AudioItem.Type.LIVE_STREAM, server.url("/stream"));

        info(screen, 0);
        // The first attempt gets a 500 for the status page, and the screen records the stream URL
        // as failed.
        assertEquals(server.url("/stream"), screen.lastFailedUrl);

        Dialog dialog = info(screen, 0);
        // The second Track info makes no new request: the hit count stays at 1, and only the title
        // is shown.
        assertEquals(1, (int)server.hits.get("/7.html"));
        assertEquals("Track 0", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogOpensNoInfo() {
        server.answer("/7.html", 200, "text/html", STATUS_PAGE);
        Audio57081 screen = launchWith(AudioItem.Type.LIVE_STREAM, server.url("/stream"));
        List<Runnable> fetches = new ArrayList<>();

        // The fetch waits until the user has cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        host.chooseFromContextMenu(screen, 0, "Track info");
        AppHost.dialog(screen, Audio57081.STATUS_DIALOG).cancel();
        host.run();
        fetches.forEach(Runnable::run);
        // This runs again after the held fetch, so anything it posts back is handled before the
        // checks.
        host.run();

        assertFalse(screen.showingTrackInfo);
        assertNull(AppHost.dialog(screen, 2));
        // No entry at all means the status page was never requested.
        assertNull(server.hits.get("/7.html"));
    }

    @Test
    public void aRotationWhileTheInfoIsReadWaitsNotForThePlaylist() {
        // The controller is kept so the activity can be recreated as on rotation.
        org.robolectric.android.controller.ActivityController<Audio57081> controller = host.launch(host.launcherIntent());
        List<Runnable> reads = new ArrayList<>();

        // The bundled file is read after the screen turns, while its playlist is loading again.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        host.chooseFromContextMenu(controller.get(), 0, "Track info");
        // The held read runs only after recreate, against the new activity, while its playlist is
        // loading again.
        Audio57081 rotated = controller.recreate().get();
        reads.forEach(Runnable::run);
        host.run();

        assertTrue(AppHost.dialog(rotated, 2).isShowing());
        assertEquals("Sample Track", field(AppHost.dialog(rotated, 2), R.id.title_text));
    }
}
