/*
 * Fills the owner's track info fields when a TrackInfo lookup finishes. Title and description
 * always come from the track, while artist, album and year come from the result, or are blanked
 * when it is null. After closing the status dialog it refreshes the view and opens the info
 * dialog.
 */
package turtle.soca.onlinemusic.in;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio57081   owner;
    final AudioItem track;

    TrackInfoCallback(Audio57081 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio57081.STATUS_DIALOG);
        owner.stopTitleBlink();
        owner.trackInfoTitle = track.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(Audio57081.TRACK_INFO_DIALOG);
    }
}
