/*
 * Reports a failed track info lookup by closing the status dialog and showing a long toast with an
 * error message.
 */
package turtle.soca.onlinemusic.in;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    final Audio57081 owner;

    TrackInfoErrorHandler(Audio57081 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio57081.STATUS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
