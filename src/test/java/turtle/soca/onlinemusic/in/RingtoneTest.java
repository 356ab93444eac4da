/*
 * Starts SetRingtoneService with an audio item, its folder and a RingtoneManager type, and checks
 * the single result it broadcasts. The set helper runs pending work and returns the newest
 * RINGTONE_SET or ERROR broadcast. A bundled asset is expected to end up as a MediaStore row that
 * the system notification sound setting points to. A remote URL whose server answers with an error
 * is expected to come back as an ERROR that carries the HTTP status text.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * One prefix serves both this service's extras and its broadcast actions.
     */
    private static final String PREFIX = "turtle.soca.onlinemusic.in.SetRingtoneService.";

    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    private Intent set(AudioItem item, int type) {
        // The folder value is the same one the shipped playlist is expanded into.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                              .putExtra(PREFIX + "AUDIO_FOLDER", "Audio57081/playlist_446734_271569_57081").putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.run();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws IOException {
        AudioItem item = new AudioItem("sample_track.wav", "Sample Track", "", AudioItem.Type.ASSET);

        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION).getAction());

        // The system notification sound setting is read back as a content URI to find what was
        // written.
        Uri sound = Uri.parse(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            // The stored content, read as text, must match a fixed expected length.
            assertEquals(8044, HttpUtils.readText(in).length());
        }

        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The MediaStore row places the file under Notifications and flags it as a
            // notification sound.
            assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
    }

    @Test
    public void aRemoteTrackThatCannotBeFetchedGivesAnError() throws IOException {
        // A local test server answers this path with 404 and an empty body.
        AppHost.Server server = new AppHost.Server().answer("/gone.mp3", 404, "text/plain", "");
        AudioItem item = new AudioItem(server.url("/gone.mp3"), "Gone", "", AudioItem.Type.REMOTE_FILE);

        Intent result = set(item, RingtoneManager.TYPE_ALARM);
        // The server is stopped only after set returns, because the fetch happens while the
        // service runs inside set.
        server.http.stop(0);

        assertEquals(PREFIX + "ERROR", result.getAction());
        // The error message carries the status code and its reason phrase.
        assertEquals("HTTP 404 Not Found", result.getStringExtra(PREFIX + "ERROR_MESSAGE"));
    }
}
