/*
 * Handles each request on the IntentService worker thread, one at a time. It opens the track from
 * assets or over HTTP, registers a new MediaStore audio entry flagged for the chosen sound type,
 * copies the bytes into it and makes it the system default. Any failure sends an error broadcast
 * instead, and either result goes out only within the app through LocalBroadcastManager.
 */
package turtle.soca.onlinemusic.in;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default sound of RINGTONE_TYPE: registers a file in the public folder for
 * that type with MediaStore as that kind of sound, copies the track into it and sets it as the
 * default. It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "turtle.soca.onlinemusic.in.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");

        // Assets are opened through item.assetPath(folder); remote files ask for audio with a 30 s
        // connect and 60 s read timeout.
        try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
                             : HttpUtils.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream()) {
            // Notification and alarm types get their own public folders; every other type value
            // goes to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                             : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // Exactly one of the three flags is true for the three known types and none for
            // another value; IS_MUSIC false marks the sound as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 MediaStore places the file itself; before, it is named by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Chooses the internal or external audio table that matches the file's path.
                collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }

            Uri uri = getContentResolver().insert(collection, values);

            if (uri == null) {
                // A refused insert becomes an IOException so it reaches the same error broadcast.
                throw new IOException(getString(R.string.unable_to_register_sound));
            }

            // The output is closed, and so flushed, before the new entry becomes the default.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                HttpUtils.copy(in, out);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }

        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of the
        // intent has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
