/*
 * Deletes the given paths on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package turtle.soca.onlinemusic.in;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all were deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure; with no paths the
            // result stays true.
            result &= new File(path).delete();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
