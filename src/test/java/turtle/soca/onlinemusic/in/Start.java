/*
 * Launches the main screen with AppHost and lays its playlist out on a fixed 1080x1920 area. It
 * then prints one line per visible row and a closing now-playing line with the track title, the
 * current and total times, and whether the pause control is shown.
 */
package turtle.soca.onlinemusic.in;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as the launcher does and prints what the screen shows. Run by
 * the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio57081 screen = host.launch(host.launcherIntent()).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + " ==\n");

        // A RecyclerView creates its row views only when laid out, so without this measure and
        // layout pass getChildCount would be zero and no rows would print.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        for (int i = 0; i < list.getChildCount(); i++) {
            // A selected row is marked with " > " and the others get three spaces, so all titles
            // start in the same column.
            out.append(list.getChildAt(i).isSelected() ? " > " : "   ")
               .append(((android.widget.TextView)list.getChildAt(i).findViewById(R.id.title)).getText()).append(" - ")
               .append(((android.widget.TextView)list.getChildAt(i).findViewById(R.id.description)).getText()).append('\n');
        }

        // The label reads "(pause)" when AppHost.shown reports the pause view as shown, and
        // "(play)" otherwise.
        out.append("Now: ").append(AppHost.text(screen, R.id.track_title))
           .append("  [").append(AppHost.text(screen, R.id.time_current)).append(" / ").append(AppHost.text(screen, R.id.time_total)).append("]  ")
           .append(AppHost.shown(screen, R.id.pause) ? "(pause)" : "(play)").append('\n');
        System.out.println(out);
    }
}
