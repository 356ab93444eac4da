package turtle.soca.onlinemusic.in;

/**
 * Receives fetch results for one track on behalf of owner.
 */
final class TrackLoadCallback implements ShoutcastInfoFetcher.Listener {
    final Audio57081   owner;
    final AudioItem track;

    TrackLoadCallback(Audio57081 owner, AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStatus(String m3u, int warningId) {
        switch (warningId) {
            // Only codes -3 and -1 record the playlist URL as failed. All other codes are ignored.
            case -3:
            case -1: {
                owner.lastFailedUrl = m3u;
                break;
            }
            default:
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(track, info);
    }
};
