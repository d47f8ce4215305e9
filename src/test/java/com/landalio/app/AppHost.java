package com.landalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host's part for StartExample and the tests: opens MainActivity, makes the web page's
 * calls and listens for its events, runs the services that the app starts as the system would, and
 * plays the system events that the media jobs wait for.
 */
final class AppHost {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /** Every event that reached the page, as "event {data}". */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<ServiceController<VideoUploadService>> services = new ArrayList<>();

    PluginCall call(String plugin, String method, String json) throws Exception {
        PluginCall call = activity.getBridge().call(plugin, method, new JSObject(json));
        idle();
        return call;
    }

    void listen(String plugin, String event) {
        activity.getBridge().getPlugin(plugin).addListener(event, data -> events.add(event + " " + data));
    }

    /** Runs the services the app started, then waits (30 s at most) for the calls and the app's worker threads. */
    void settle(PluginCall... calls) throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            services.add(Robolectric.buildService(VideoUploadService.class, intent).create().startCommand(0, 1));
        }
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
                && (workersAlive() || !Arrays.stream(calls).allMatch(PluginCall::isSettled))) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** The system's focus change, given to the listener of the latest focus request the app made. */
    void focusChange(int change) {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle();
    }

    void unplugHeadphones() {
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
    }

    /** The system's report of a screen capture, to the observer that the activity's callback registration made. */
    void screenCapture() throws Exception {
        Object handler = field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        Object observer = field(handler.getClass(), "mObserver").get(handler);
        Method onScreenCaptured = observer.getClass().getDeclaredMethod("onScreenCaptured");
        onScreenCaptured.setAccessible(true);
        onScreenCaptured.invoke(observer);
        idle();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean workersAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("landalio-"));
    }

    /** An HTTP server on 127.0.0.1 at a free port: reads each request and answers ?status= (200 by default). */
    static final class UploadServer implements AutoCloseable {
        final HttpServer server;
        /** "METHOD /path N bytes type" for each request. */
        final List<String> requests = new CopyOnWriteArrayList<>();
        volatile byte[] lastBody;

        UploadServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                lastBody = body;
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + body.length + " bytes " + exchange.getRequestHeaders().getFirst("Content-Type"));
                String query = exchange.getRequestURI().getQuery();
                int status = query != null && query.startsWith("status=") ? Integer.parseInt(query.substring(7)) : 200;
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
