/*
 * Each test gets a fresh AppHost, a local server whose /song.mp3 answers as audio, and a live list
 * of the cache and downloader broadcasts collected from construction on. The server is stopped
 * after every test. Actions are sent as intents or menu selections, and host.run settles the
 * services. Assertions then read the broadcasts, the files on disk, the server's hit counts and
 * the cache service's state.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The offline cache: AudioCacheService and FileDownloader by their intents, and the screen's
 * cache actions.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes shared by the cache service's actions and broadcasts.
     */
    private static final String CACHE = "turtle.soca.onlinemusic.in.AudioCache.";
    private static final String DOWNLOADER = "turtle.soca.onlinemusic.in.FileDownloader.broadcast.";
    private static final String EXTRA = "turtle.soca.onlinemusic.in.extra.";

    private final AppHost host = new AppHost();
    private final AppHost.Server server = new AppHost.Server().answer("/song.mp3", 200, "audio/mpeg", "ID3 song bytes");
    /**
     * Registered while the test object is built, before any step, so no broadcast of the test is
     * missed.
     */
    private final List<Intent> broadcasts = host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                                                        CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED",
                                                        CACHE + "broadcast.LOADED", DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED");
    private final String song = server.url("/song.mp3");

    /**
     * Declared only because the Server field initializer can throw IOException.
     */
    public CacheTest() throws IOException {
    }

    @After
    public void stopServer() {
        server.http.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private Intent last() {
        // Throws when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The latest broadcast of this action, or null.
     */
    private Intent find(String action) {
        Intent found = null;

        for (Intent intent : broadcasts) {
            // Keeps overwriting, so the last match wins.
            found = action.equals(intent.getAction()) ? intent : found;
        }

        return found;
    }

    private void send(String action, String url) {
        // Carries the address as FROM_URI; run delivers the intent to the host's cache service.
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        host.run();
    }

    private Intent download(String url, String toPath, boolean overwrite) {
        // Built apart from the host's services, so each call gets its own downloader, started with
        // id 1.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();

        downloader.withIntent(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", toPath)
                              .putExtra(EXTRA + "OVERWRITE", overwrite)).startCommand(0, 1);
        host.run();
        // The latest DOWNLOADED broadcast, which may come from an earlier call when this one
        // produced none.
        return find(DOWNLOADER + "DOWNLOADED");
    }

    @Test
    public void aDownloadLandsOnDiskAndIsKeptAcrossARestart() throws IOException {
        host.launch(host.launcherIntent());

        send("DOWNLOAD", song);
        Intent done = find(CACHE + "broadcast.DOWNLOADED");
        // The broadcast's TO_PATH names the file written.
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("ID3 song bytes", new String(Files.readAllBytes(file.toPath())));
        assertTrue(cache().isInCache(song));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(song).status);
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        send("DOWNLOAD", song);
        assertEquals(song, find(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // One hit shows that the second DOWNLOAD was answered from the cache without a request.
        assertEquals(1, (int)server.hits.get("/song.mp3"));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A new cache service reads the saved cache file back.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.loadCache("audio_cache.dat", false);
        host.run();
        assertTrue(restarted.isInCache(song));

        send("DELETE", song);
        assertEquals(file.getPath(), find(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache().isInCache(song));
    }

    @Test
    public void htmlAnswersAndHttpErrorsAreRejected() {
        // Two more paths: an HTML page with status 200 and a 404.
        server.answer("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>").answer("/gone.mp3", 404, "text/plain", "gone");

        send("DOWNLOAD", server.url("/page.mp3"));
        // Rejected by content type even though the status was 200.
        assertEquals("Unacceptable content-type.", find(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem(server.url("/page.mp3")).status);
        send("DOWNLOAD", server.url("/gone.mp3"));
        assertTrue(find(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").startsWith("HTTP 404"));
        assertFalse(cache().isInCache(server.url("/gone.mp3")));
    }

    @Test
    public void theDownloaderKeepsAnExistingFileAndHonoursACancel() throws IOException {
        File existing = new File(host.app.getFilesDir(), "song.mp3");

        // A TO_PATH that is a directory takes the file name from the address, so the file lands at
        // song.mp3 inside it.
        assertEquals(existing.getPath(), download(song, host.app.getFilesDir().getPath(), true).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("ID3 song bytes", new String(Files.readAllBytes(existing.toPath())));

        try (FileWriter out = new FileWriter(existing)) {
            out.write("old");
        }
        // With OVERWRITE false and the file present, nothing is fetched: the content stays "old"
        // and the hit count stays 1.
        download(song, existing.getPath(), false);
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
        assertEquals(1, (int)server.hits.get("/song.mp3"));

        // A cancel that names no address stops whatever the downloader does.
        broadcasts.clear();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The cancel reaches the same downloader before the download intent, with start ids 1 and
        // 2.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "TIMESTAMP", 0L)).startCommand(0, 1);
        downloader.withIntent(new Intent().putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "TO_PATH", existing.getPath())).startCommand(0, 2);
        host.run();
        // The cancellation is the last broadcast and no download completed.
        assertEquals(DOWNLOADER + "CANCELLED", last().getAction());
        assertTrue(find(DOWNLOADER + "DOWNLOADED") == null);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        host.launch(host.launcherIntent());

        // AUDIO_CACHE_FILENAME sends the record of this download to other.dat instead of the
        // running cache.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", song)
                              .putExtra(EXTRA + "TO_PATH", host.app.getFilesDir().getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.run();

        assertEquals(song, find(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.load(host.app, "other.dat").isCached(song));
        assertFalse(cache().isInCache(song));
    }

    @Test
    public void thePlaylistsOwnCacheFileIsMergedAndDeleted() throws IOException {
        // A cache file under the screen's own name, written before launch and holding one cached
        // entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(song, "/sdcard/song.mp3");
        old.setCached(song, true);
        old.save(host.app, "Audio57081_cache.dat");

        host.launch(host.launcherIntent());

        // After launch the entry is in the main cache and the old file is removed.
        assertTrue(cache().isInCache(song));
        assertFalse(host.app.getFileStreamPath("Audio57081_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio57081_cache.dat"));
    }

    @Test
    public void saveAndPlayDownloadsThenPlaysTheTrack() {
        Audio57081 screen = host.launch(host.launcherIntent()).get();
        host.adopt(AppHost.playlist(AudioItem.Type.REMOTE_FILE, server.url("/other.mp3"), song));

        // The item goes straight to onContextItemSelected with no menu shown; its id and group
        // pick the action by the screen's own numbering.
        RoboMenuItem saveAndPlay = new RoboMenuItem(1);
        saveAndPlay.setGroupId(11);
        screen.onContextItemSelected(saveAndPlay);
        host.run();

        assertTrue(cache().isInCache(song));
        // song, the second track, is the one now current and playing.
        assertEquals(song, host.service(AudioService.class).getCurrentItem().url);
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void theCacheSyncResetsStaleStatusesAndMissingFiles() throws IOException {
        ActivityController<Audio57081> controller = host.launch(host.launcherIntent());
        // The server answers neither kept nor gone here; only their cache records matter.
        String kept = server.url("/kept.mp3"), gone = server.url("/gone.mp3");
        host.adopt(AppHost.playlist(AudioItem.Type.REMOTE_FILE, song, kept, gone, server.url("/next.mp3")));
        File file = new File(cache().cache.getDirectory(), "kept.mp3");

        // Storage is reported mounted before the test writes the file into the cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("kept");
        }
        // Clicking row 0 makes song the streaming track.
        AppHost.row(controller.get(), 0).performClick();
        host.run();
        // A full stop and restart of the screen; the checks that follow expect the cache to be
        // reconciled on this path.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(CacheItem.Status.STREAMING, cache().getItem(song).status);

        // The file of a DOWNLOADED entry is there but its flag was lost; a pinned file is gone.
        cache().cache.setPath(kept, file.getPath());
        cache().setStatus(kept, CacheItem.Status.DOWNLOADED);
        cache().cache.setPath(gone, new File(cache().cache.getDirectory(), "gone.mp3").getPath());
        cache().setPinned(gone, true);
        // Row 3 holds an address the server does not answer.
        AppHost.row(controller.get(), 3).performClick();
        host.run();
        controller.pause().stop().restart().start().resume();
        host.run();

        // After the second restart song's STREAMING status has become STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(song).status);
        assertTrue(cache().isInCache(kept));
        // The pinned entry whose file does not exist has left the cache.
        assertFalse(cache().isInCache(gone));
    }

    @Test
    public void cancellingAQueuedDownloadLeavesItsEntryAsItWas() {
        Audio57081 screen = host.launch(host.launcherIntent()).get();
        host.adopt(AppHost.playlist(AudioItem.Type.REMOTE_FILE, song));
        // Marked QUEUED directly, with no download started.
        cache().setStatus(song, CacheItem.Status.QUEUED);

        RoboMenuItem cancel = new RoboMenuItem(0);
        // Another id and group sent straight to the screen, as in the save-and-play test.
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        host.run();

        // The cancel leaves the entry's status unchanged.
        assertEquals(CacheItem.Status.QUEUED, cache().getItem(song).status);
    }
}
