/*
 * Shows the track info dialog from the track's own data alone. It closes the status dialog, copies
 * title and description from the track, blanks artist, album, year and shoutcast text, then
 * refreshes the playlist view and opens the info dialog.
 */
package turtle.soca.onlinemusic.in;

final class TrackInfoApplier implements Runnable {
    final Audio57081   owner;
    final AudioItem track;

    TrackInfoApplier(Audio57081 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio57081.STATUS_DIALOG);
        owner.stopTitleBlink();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = track.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio57081.TRACK_INFO_DIALOG);
    }
}
