/*
 * Plays the Android system's part for the app's tests. It runs started services and connects binds
 * to service instances it creates once per class, answers the app's HTTP requests from a loopback
 * server reached through the JVM proxy properties, and drives the main looper. A test builds one
 * TestHost, which resets LocalBroadcastManager's singleton and clears served responses; podcast()
 * then registers the feed, the episodes and the bindable services. The responses, the gate and the
 * single server are static and outlive each host, while the service instances belong to one host.
 * Tests call idle() after an action and until() to wait for other threads.
 */
package com.ValraDex.SurahYusuf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the system's part for the app under Robolectric: runs the services that the app starts
 * (one instance per class), connects bindService calls to real service instances, serves the
 * app's remote URLs from a loopback server reached through the JVM's HTTP proxy settings, and
 * idles the main looper.
 */
public class TestHost {
    /**
     * Created once by startServer and never stopped, so later hosts reuse it.
     */
    private static HttpServer server;
    /**
     * Keyed by the full request URI, which through a proxy is the absolute URL the app asked for.
     * It is concurrent because the server's thread reads it while tests write it.
     */
    private static final Map<String, Response> responses = new ConcurrentHashMap<>();
    /** Holds back the second half of each body while closed (a transfer under way). */
    private static volatile CountDownLatch gate = new CountDownLatch(0);
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Increases with every dispatched start, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    /** A served answer; status 0 drops the connection. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        /**
         * Set only by serveHeld. When release is null, the answer goes out at once.
         */
        CountDownLatch arrived, release;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public TestHost() {
        // A new app each test: receivers of an earlier test's screens and services must not hear this one.
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance build a fresh manager with no
            // receivers registered.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Responses are static, so URLs served by an earlier test are dropped here.
        responses.clear();
        // Releases a gate that a previous test left held.
        open();
        startServer();
    }

    private static synchronized void startServer() {
        // Synchronized, so only one server is ever started. Later calls just return.
        if (server != null) {
            return;
        }
        try {
            // Port 0 takes any free port, and a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            Response r = responses.get(exchange.getRequestURI().toString());
            // A URL that is not served gets 404 with an empty body. Tests rely on this for
            // unserved status pages and episodes.
            if (r == null) {
                r = new Response(404, "text/plain", new byte[0]);
            }
            // A held response signals its arrival, then waits up to 10 s for release and answers
            // anyway when that time runs out.
            if (r.release != null) {
                r.arrived.countDown();
                try {
                    r.release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // answer at once
                }
            }
            exchange.getResponseHeaders().set("Content-Type", r.contentType);
            // An empty body is announced with length -1, meaning no body at all. Otherwise the
            // full length goes out first, so the client knows the transfer is incomplete while the
            // gate holds the rest.
            exchange.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half, rounded down, is flushed so the client sees progress. For a
                // 4096-byte body, 2048 bytes go out, the gate is awaited for up to 10 s, and then
                // the other 2048 follow.
                out.write(r.body, 0, r.body.length / 2);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(r.body, r.body.length / 2, r.body.length - r.body.length / 2);
            } catch (IOException | InterruptedException ignored) {
                // the client went away, as a cancelled download does
            }
        });
        server.start();
        // Plain HTTP requests for any host then go to this server, carrying the absolute URL as
        // the request URI.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list means no host bypasses the proxy, loopback included.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Serves body for the absolute URL. */
    public void serve(String url, int status, String contentType, byte[] body) {
        // Replaces any earlier response for the same URL.
        responses.put(url, new Response(status, contentType, body));
    }

    /** Like serve, but counts down arrived when the request comes and answers after release. */
    public void serveHeld(String url, String contentType, byte[] body, CountDownLatch arrived, CountDownLatch release) {
        Response r = new Response(200, contentType, body);
        r.arrived = arrived;
        r.release = release;
        responses.put(url, r);
    }

    /** Holds back the second half of every body until open(). */
    public void hold() {
        // Affects every body sent after this call, for all URLs, until open().
        gate = new CountDownLatch(1);
    }

    public void open() {
        gate.countDown();
    }

    /** Lets MediaPlayer play the path or URL: durationMs long, prepared at once. */
    public ShadowMediaPlayer.MediaInfo media(String source, int durationMs) {
        // The second argument is the preparation delay, so 0 makes prepare finish at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        // Returned so tests can schedule errors or other events on it.
        return info;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Built through Robolectric with onCreate run once. The same instance then answers
            // starts, binds and the test's own checks.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Lets bindService calls for the class (with no action or one of actions) connect to its instance's binder. */
    public void bindable(Class<? extends Service> cls, String... actions) {
        Intent intent = new Intent(app(), cls);
        // The binder comes from this host's single instance, so bound clients and the test see the
        // same service state.
        IBinder binder = service(cls).onBind(intent);
        ShadowApplication shadowApp = shadowOf(app());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), binder);
        for (String action : actions) {
            // An intent carrying an action is matched separately from the plain one, so each
            // listed action is registered with the same binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), cls), new ComponentName(app(), cls), binder);
        }
    }

    /** The episodes of the served podcast feed (src/test/resources/podcast_feed.xml). */
    public static final String[] EPISODES = {"http://podcast.example.test/ep1.mp3",
            "http://podcast.example.test/ep2.mp3", "http://podcast.example.test/ep3.mp3"};

    /**
     * Serves the podcast feed and its episodes (playable for 60 s each) and lets the screens bind
     * their services, as the app finds them on a device.
     */
    public void podcast() {
        try {
            serve(app().getString(R.string.Podcast28958_feed_url), 200, "application/rss+xml",
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(TestHost.class.getResource("/podcast_feed.xml").toURI())));
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (String episode : EPISODES) {
            // Each episode serves a 4096-byte body for downloads, and media() separately makes its
            // URL playable for 60 s in the shadow player.
            serve(episode, 200, "audio/mpeg", new byte[4096]);
            media(episode, 60000);
        }
        bindable(AudioService.class, "com.ValraDex.SurahYusuf.audio.action.START");
        bindable(AudioCacheService.class, "com.ValraDex.SurahYusuf.AudioCache.action.START");
    }

    /** Records the app's local broadcasts of the given actions, as a screen's receiver hears them. */
    public java.util.List<Intent> record(String... actions) {
        final java.util.List<Intent> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added to the filter, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Added on the main looper as the broadcast is delivered, and tests read the list
                // directly.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    public void idle() {
        ShadowApplication shadowApp = shadowOf(app());
        boolean more = true;
        while (more) {
            // The looper runs first, because its messages may start services. Each started service
            // then runs onStartCommand on this thread and may post more messages, so the loop
            // repeats until the looper is idle and no start is pending.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            more = intent != null;
            if (more) {
                try {
                    // The service class comes from the intent's component, so every started intent
                    // must name a class.
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Idles until the condition holds (work on other threads included), failing after 10 s. */
    public void until(Callable<Boolean> condition) {
        // A 10 s deadline. The condition is checked after every idle, so work that finishes on the
        // main looper is seen without a sleep.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                // The sleep gives the server, download and other worker threads time to progress
                // between rounds.
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Assertion failures from the condition or from the timeout pass through unchanged,
            // while any other exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
