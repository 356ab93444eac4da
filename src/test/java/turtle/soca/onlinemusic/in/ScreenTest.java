package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();

    @Test
    public void launchShowsTheShippedTracksAndPlaysTheFirst() {
        ActivityController<Audio57081> controller = Robolectric.buildActivity(Audio57081.class, host.launcherIntent()).setup();
        Audio57081 screen = controller.get();

        assertEquals("Online Music", screen.getTitle().toString());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));

        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.layout(0, 0, 1080, 1920);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Remote Track", ((android.widget.TextView)list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Sample Track", AppHost.text(screen, R.id.track_title));
        assertTrue(AppHost.shown(screen, R.id.pause));
        assertFalse(AppHost.shown(screen, R.id.play));
        assertTrue(list.getChildAt(0).isSelected());
    }
}
