package turtle.soca.onlinemusic.in;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader. Ads are not part of this build: no ad is requested and
 * the ad area stays empty and hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
