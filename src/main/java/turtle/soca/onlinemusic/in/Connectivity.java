/*
 * Answers whether the device has a usable network by asking the system ConnectivityManager for its
 * active network on every call, so nothing is cached and each answer reflects the current state. A
 * missing manager or no active network counts as no network.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as its ConnectivityManager tells it; MusicApplication gives it the
 * context when the app starts.
 */
final class Connectivity {
    /**
     * Set once by init; a query made before that fails on the null context.
     */
    private static Context context;

    private Connectivity() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();

        return network != null && network.isConnected();
    }

    static boolean isAvailable() {
        NetworkInfo network = activeNetwork();

        return network != null && network.isAvailable();
    }
}
