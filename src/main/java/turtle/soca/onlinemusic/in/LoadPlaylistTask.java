package turtle.soca.onlinemusic.in;

import android.os.AsyncTask;

/**
 * Base of the track info tasks, so that the screen can keep and cancel whichever one runs.
 * A cancelled task delivers nothing.
 */
abstract class LoadPlaylistTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
