/*
 * Tests create one AppHost per case before launching anything, because its constructor resets
 * leftover static state and registers the bind answers the app will need. The services map is
 * shared by service, the binders and deliver. A test inspecting a service therefore sees the very
 * instance the app bound to and sent intents to. Every step that can start services ends with run,
 * which drains started intents and loopers until quiet: launch, advance, adopt and
 * chooseFromContextMenu. Server and the static view helpers stand apart from this state.
 */
package turtle.soca.onlinemusic.in;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the system's part for the app under Robolectric, which records startService and
 * bindService but runs no service: it creates each service the app starts, hands the binders of
 * AudioService and AudioCacheService to bindService, delivers every started intent to its
 * service, ends the services that stopped themselves and runs the loopers. The device's decoder
 * is ShadowMediaPlayer: every data source is a track of TRACK_MILLIS. AsyncTasks run at once.
 */
final class AppHost {
    /**
     * Three minutes; advancing the clock past it lets a playing track reach its end.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first need. IntentServices that stopped
     * themselves are destroyed and dropped, so their next start builds a fresh one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Robolectric lists a bound intent among the started ones; the system would start nothing.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Incremented before each delivery, so the first started intent gets id 1.
     */
    private int startId;

    AppHost() {
        // Static state of the app and the support library outlives a test in Robolectric's sandbox.
        Audio57081_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio57081_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports TRACK_MILLIS as its duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The executor runs each task's work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // binder builds and creates AudioService now, so it exists before the app binds;
        // bindService to that component then gets its onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder(AudioService.class));

        Intent cacheIntent = new Intent(app, AudioCacheService.class);

        // Started intents equal to these two under filter comparison are skipped by run rather
        // than delivered.
        bindIntents.add(new Intent.FilterComparison(cacheIntent));
        bindIntents.add(new Intent.FilterComparison(new Intent("turtle.soca.onlinemusic.in.audio.action.START", null, app, AudioService.class)));

        // The cache service is answered by intent, with its binder likewise taken from an instance
        // made now.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), binder(AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);

        // Built and created on first request; later calls return the same instance without running
        // onCreate again.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }

        // The cast holds because each controller is stored under the class it was built from.
        return (T)controller.get();
    }

    private android.os.IBinder binder(Class<? extends Service> type) {
        // onBind gets a plain intent for the class, with no action or extras.
        return service(type).onBind(new Intent(app, type));
    }

    /**
     * The launcher intent, as the home screen sends it.
     */
    Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    ActivityController<Audio57081> launch(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; run then
        // settles whatever it started.
        ActivityController<Audio57081> controller = Robolectric.buildActivity(Audio57081.class, intent).setup();

        run();
        return controller;
    }

    /**
     * Delivers started intents and runs the loopers until nothing is left to do now.
     */
    void run() {
        // Capped at 1000 rounds, and a round delivers at most one intent, so the cap also bounds
        // how many intents one run can deliver.
        for (int round = 0; round < 1000; round++) {
            // The main looper runs first, then every other looper, so work posted to background
            // loopers also completes.
            ShadowLooper.idleMainLooper();

            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }

            // Iterates a copy because entries are removed inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();

                // Only IntentServices are reaped here; destroy runs their onDestroy.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    services.remove(entry.getKey());
                    entry.getValue().destroy();
                }
            }

            // Takes and removes the next recorded start.
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null) {
                // Idling once more may start another service, so the loop ends only when even that
                // produced none.
                ShadowLooper.idleMainLooper();

                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            } else if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }

        throw new IllegalStateException("the app did not settle");
    }

    private void deliver(Intent intent) {
        try {
            // The started intent must name its component; its class name selects the service and
            // creates it if needed.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

            service(type);
            // Flags 0, and a new start id for every delivery.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Lets time pass on the main thread, as a playing track's end needs.
     */
    void advance(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due, then
        // settles the services.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        run();
    }

    /**
     * A row of the track list, laid out as on a phone's screen.
     */
    static View row(Audio57081 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);

        // Laying out at 1080 by 1920 makes the list bind its visible rows; position indexes those
        // child views, so it matches an adapter position only while the list shows its top.
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /**
     * Long-presses a row and chooses the item with that title from its context menu.
     */
    void chooseFromContextMenu(Audio57081 screen, int position, String title) {
        row(screen, position).performLongClick();

        // The long-press must have shown an AlertDialog whose adapter lists MenuItems.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(menu).getAdapter();

        for (int i = 0; i < items.getCount(); i++) {
            // The first item whose title matches exactly is clicked, then the services settle.
            if (title.equals(((MenuItem)items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }

        // Fails the test when no item carries that title.
        throw new AssertionError("no context menu item " + title);
    }

    /**
     * Collects the app's local broadcasts of these actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }

        // With the default category in the filter, broadcasts that carry CATEGORY_DEFAULT match,
        // as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered, so the returned list keeps growing with each matching
        // broadcast until the test ends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A playlist of the screen's identity whose tracks are all of one type, titled "Track 0" on.
     */
    static Playlist playlist(AudioItem.Type type, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];

        for (int i = 0; i < urls.length; i++) {
            // For two addresses the titles are "Track 0" and "Track 1".
            titles[i] = "Track " + i;
            types[i] = type.name();
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio57081.class.getName(), null);

        expander.path = "Audio57081/playlist_446734_271569_57081";
        expander.setTracks(urls, titles, titles, types);
        return expander.build();
    }

    /**
     * Gives the screen this playlist the way the app adopts a saved one: SAVE, then LOAD.
     */
    void adopt(Playlist playlist) {
        Audio57081_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(managerIntent("SAVE"));
        // Settling between the two steps lets SAVE write the file before LOAD reads it.
        run();
        app.startService(Audio57081_PlaylistManager.createLoadIntent(app, "Audio57081_playlist.json"));
        run();
    }

    Intent managerIntent(String action) {
        // Names the same file as the LOAD in adopt, so the SAVE and the LOAD meet.
        return new Intent("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.action." + action, null, app, Audio57081_PlaylistManager.class)
            .putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57081_playlist.json");
    }

    /**
     * A web server of the test's own on 127.0.0.1; hits counts the requests of each path.
     */
    static final class Server {
        final HttpServer http;
        final Map<String, Integer> hits = new ConcurrentHashMap<>();

        Server() throws IOException {
            // Port 0 lets the system choose a free port; url reads the port actually bound.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        Server answer(String path, int code, String contentType, String body) {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

            // Contexts match by path prefix, and each path can be registered only once per server.
            http.createContext(path, exchange -> {
                // Counts each request that reaches the registered path.
                hits.merge(path, 1, Integer::sum);
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The exact length is sent; an empty body would give 0, which this server treats
                // as a chunked reply.
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            return this;
        }
    }

    /**
     * The activity's managed dialog of this id, or null.
     */
    static Dialog dialog(Activity activity, int id) {
        // Reads the platform's private store of managed dialogs, which is null before the activity
        // has created any.
        SparseArray<?> dialogs = ReflectionHelpers.getField(activity, "mManagedDialogs");
        Object managed = (dialogs == null) ? null : dialogs.get(id);

        // Each entry holds its dialog in its mDialog field.
        return (managed == null) ? null : (Dialog)ReflectionHelpers.getField(managed, "mDialog");
    }

    /**
     * Robolectric keeps managed dialogs apart from the activity's state; this shadow, named in
     * robolectric.properties, lets the platform's own code show, prepare, dismiss, save and
     * restore them.
     */
    @Implements(Activity.class)
    public static final class PlatformDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        /**
         * direct = true makes these calls reach Activity's own methods instead of looping back
         * into this shadow.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }
    }

    static String text(Audio57081 activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Audio57081 activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
