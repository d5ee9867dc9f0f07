package com.albelio.backgrounds.hd.pixign;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.albelio.backgrounds.hd.pixign.Adapter.RecyclerViewAdapter;
import com.albelio.backgrounds.hd.pixign.Util.UrlConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: points it at the stub API server, runs the
 * services it starts (one instance per service, as Android keeps them) and delivers posted work
 * and broadcasts on the main looper, waiting in a bounded loop.
 */
public final class TestHost {
    /**
     * This map holds one controller per service class name, so a second start reaches the same
     * instance and its onCreate runs once.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is the Application the map was filled for. A new Application means a new test, so the
     * map is emptied.
     */
    private static Application servicesApp;

    private TestHost() {
    }

    public static ApiServer startServer() throws IOException {
        // Port 0 lets the system pick a free port. The app's URL config is then pointed at that
        // port.
        ApiServer server = ApiServer.start(0);
        UrlConfig.getInstance(RuntimeEnvironment.getApplication()).setCurrentServer(server.hostPort());
        return server;
    }

    /** The stub server's answer to a GET of path. */
    public static byte[] fetch(ApiServer server, String path) {
        // An IOException is rethrown unchecked, so callers need no throws clause.
        try (InputStream in = new URL("http://" + server.hostPort() + path).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Launches GridActivity from the launcher intent, as the phone does, and waits for its first load. */
    public static GridActivity launchGrid() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the package's own manifest, as the launcher does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GridActivity activity = Robolectric.buildActivity(GridActivity.class, launch).setup().get();
        runUntil("the first load", () -> !activity.isProgressBarVisible());
        return activity;
    }

    /** Scrolls the grid to the cell at index and taps its image. */
    public static void tapCell(RecyclerView grid, int index) {
        // Pending work has to run after the scroll, or the holder at index may not be laid out and
        // the lookup returns null.
        grid.scrollToPosition(index);
        runPending();
        grid.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.grid_item_anim).performClick();
    }

    /** How many wallpapers the grid holds, its banner rows left out. */
    public static int wallpapers(RecyclerView grid) {
        return ((RecyclerViewAdapter) grid.getAdapter()).getWallpaperCount();
    }

    /** Runs started services, the main looper and the clock until done answers true; fails after 15 s. */
    public static void runUntil(String what, BooleanSupplier done) {
        // The deadline is 15,000 ms of real time. done is checked before the deadline test, so a
        // late success still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            runPending();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // 20 ms of real time passes, and then the looper clock is moved on by the same 20
                // ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The device clock moves on with the real one, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs what is pending now: started services, then the main looper. */
    public static void runPending() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // This drains every queued start, including starts made by services handled in this pass,
        // before the looper runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for Google Play services find no service on this host, as on a phone
            // without them.
            if (intent.getComponent() != null) startCommand(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start the app asked for of that class, or null; others are dropped. */
    public static Intent nextStartedService(Class<? extends Service> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of other classes are taken from the queue and dropped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void startCommand(Application app, Intent intent) {
        // Identity comparison: any other Application instance begins with an empty map.
        if (servicesApp != app) {
            services.clear();
            servicesApp = app;
        }
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                // The service is created once. Later starts only call onStartCommand.
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(component.getClassName(), controller);
        }
        // Every start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }
}
