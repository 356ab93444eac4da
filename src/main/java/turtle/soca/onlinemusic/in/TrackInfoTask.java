/*
 * Runs ShoutcastInfoFetcher inside the task's background step, relays statuses from there and
 * delivers the result through onPostExecute.
 */
package turtle.soca.onlinemusic.in;

/**
 * Fetches a live stream's Shoutcast status. Failures reach the listener as they happen, the
 * result only when the task was not cancelled.
 */
final class TrackInfoTask extends LoadPlaylistTask<String, ShoutcastInfo> {
    private final ShoutcastInfoFetcher.Listener listener;

    TrackInfoTask(ShoutcastInfoFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // A one-element array lets the anonymous listener pass the result out; it starts as the
        // empty status in case onResult never runs.
        final ShoutcastInfo[] result = { ShoutcastInfo.empty() };

        new ShoutcastInfoFetcher(new ShoutcastInfoFetcher.Listener() {
            @Override
            public void onStatus(String url, int code) {
                // Runs on the background thread, not the main one; the check drops statuses once
                // the task is cancelled.
                if (!isCancelled()) {
                    listener.onStatus(url, code);
                }
            }

            @Override
            public void onResult(ShoutcastInfo info) {
                result[0] = info;
            }
        }).fetch(urls[0]);

        return result[0];
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }
}
