package turtle.soca.onlinemusic.in;

/**
 * Receives fetch results for one track on behalf of owner.
 */
final class TrackLoadCallback implements ShoutcastInfoFetcher.Listener {
    final Audio57081   owner;
    final AudioItem track;

    TrackLoadCallback(Audio57081 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStatus(String url, int code) {
        switch (code) {
            // Only an unreadable or unreachable stream records its URL as failed. All other codes
            // are ignored.
            case ShoutcastInfoFetcher.STATUS_UNREADABLE:
            case ShoutcastInfoFetcher.STATUS_UNREACHABLE: {
                owner.lastFailedUrl = url;
                break;
            }
            default:
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(track, info);
    }
}
