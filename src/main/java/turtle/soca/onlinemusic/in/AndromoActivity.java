/*
 * Subclasses supply the layout and answer the abstract questions. onCreate calls setContentView
 * first so that the toolbar view can be found, makes that toolbar the action bar, and asks
 * isParentReachable whether to show the up arrow. A tap on that arrow is handled in
 * onOptionsItemSelected by finishing the screen. NavigationHelper lets a subclass answer
 * isParentReachable from its parent class list and a navigation style.
 */
package turtle.soca.onlinemusic.in;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, with an up arrow when a
 * parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Decides whether a screen shows the way up to a parent screen.
     */
    static class NavigationHelper {
        /**
         * In the material navigation style, a parent is reachable when the screen's parent class
         * list names a screen other than itself.
         */
        boolean isParentReachable(Activity activity, String navigationStyle) {
            // Any other style, or an activity that is not an AndromoActivity, gets no up arrow;
            // comparing from the constant makes a null style simply false.
            if ("material".equals(navigationStyle) && activity instanceof AndromoActivity) {
                String packagePrefix = activity.getPackageName() + ".";

                for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
                    // Names in the list are relative to the package. For a screen pkg.Main, the
                    // list {"Main"} or an empty list gives false, while {"Main", "Home"} gives
                    // true once it reaches "Home".
                    if (!activity.getClass().getName().equals(packagePrefix + className)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar view exists only once the subclass's
        // layout is set.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // A layout without R.id.toolbar, or a screen that disables it, leaves the action bar as
        // the theme provides it.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            // getSupportActionBar can still return null, so it is checked before the up arrow is
            // enabled.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the options menu that the screen inflated with menuInflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        // The inflater and isDetail are not used here; the result is the framework's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports. Finishing, rather than starting the
        // parent screen, returns to the screen already below this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the colours taken from the toolbar's image; this app's toolbar has none.
     */
    protected void onToolbarSwatchReady(int vibrantColour, int appIconTint) {
    }

    /**
     * Called once a delayed ad may load; ads are not part of this app (see AdLoader).
     */
    public void onDelayedAdLoad() {
    }
}
