/*
 * Drives LandaLioUploadPlugin's putFile and cancel against a loopback AppHost.UploadServer, one
 * per test instance, which is closed after each test. Calls go through host without waiting.
 * host.settle then starts the VideoUploadService that the plugin asked for and waits for the calls
 * and the worker threads. Each outcome is checked as the call's resolved JSON or rejection
 * message, the requests and body the server got, the progress events, and the service's foreground
 * and stop state.
 */
package com.landalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {

    private final AppHost host = new AppHost();
    private final AppHost.UploadServer server;

    public UploadPluginTest() throws Exception {
        server = new AppHost.UploadServer();
    }

    @After
    public void closeServer() {
        // stop(0) closes the server without delay, so its port and thread are gone before the next
        // test.
        server.close();
    }

    @Test
    public void putFileUploadsWithProgressAndResolves() throws Exception {
        // 150000 bytes from the fixed seed 7, so every run sends the same body, which is compared
        // byte for byte below.
        byte[] video = new byte[150000];
        new Random(7).nextBytes(video);
        File file = cacheFile("v.mp4", video);
        host.listen("LandaLioUpload", "progress");
        PluginCall call = host.call("LandaLioUpload", "putFile",
                "{taskId: 't1', url: '" + url("/up") + "', filePath: '" + file + "', contentType: 'video/mp4'}");
        host.settle(call);

        assertEquals("{\"ok\":true,\"status\":200}", String.valueOf(call.getResult()));
        assertEquals(List.of("PUT /up 150000 bytes video/mp4"), server.requests);
        assertArrayEquals(video, server.lastBody);
        // Three events are expected, ending at 100. 43 and 87 are what 65536 and 131072 of 150000
        // bytes give when rounded down (43.69 and 87.38).
        assertEquals(List.of("progress {\"taskId\":\"t1\",\"percent\":43}",
                "progress {\"taskId\":\"t1\",\"percent\":87}",
                "progress {\"taskId\":\"t1\",\"percent\":100}"), host.events);
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        // The notification channel with id "landalio-uploads" must exist and be named "Uploads".
        assertEquals("Uploads", notifications.getNotificationChannel("landalio-uploads").getName());
        // the last task's end takes the progress notification away and stops the service
        ShadowService service = shadowOf(host.services.get(0).get());
        assertTrue(service.isForegroundStopped() && service.getNotificationShouldRemoved() && service.isStoppedBySelf());
    }

    @Test
    public void cancelRejectsThePendingUploadAndResolves() throws Exception {
        File file = cacheFile("v.mp4", new byte[1000]);
        // There is no settle before cancel, so the upload is still pending. Cancel must reject it
        // at once with "cancelled" and itself resolve with {}. After settle, the message is
        // unchanged and the server has had no request.
        PluginCall put = host.call("LandaLioUpload", "putFile",
                "{taskId: 't2', url: '" + url("/up") + "', filePath: '" + file + "'}");
        PluginCall cancel = host.call("LandaLioUpload", "cancel", "{taskId: 't2'}");
        assertEquals("cancelled", put.getErrorMessage());
        assertEquals("{}", String.valueOf(cancel.getResult()));
        host.settle();
        assertEquals("cancelled", put.getErrorMessage());
        assertEquals(List.of(), server.requests);
    }

    @Test
    public void failuresSettleWithTheirReasons() throws Exception {
        File file = cacheFile("v.bin", new byte[10]);
        // A file under filesDir, outside the cache, that is reached below by a path through the
        // cache's "..". It must still give file_missing.
        File outside = new File(host.activity.getFilesDir(), "x");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write(1);
        }
        int closedPort;
        // The server is opened and closed at once, so its port has no listener and a connection to
        // it is refused, which must give upload_failed.
        try (AppHost.UploadServer closed = new AppHost.UploadServer()) {
            closedPort = closed.port();
        }
        // Without a url the call must reject at once with bad_args, so it is not among the calls
        // passed to settle.
        PluginCall noUrl = host.call("LandaLioUpload", "putFile", "{taskId: 'a', filePath: '" + file + "'}");
        PluginCall escaping = host.call("LandaLioUpload", "putFile",
                "{taskId: 'b', url: '" + url("/") + "', filePath: '" + host.activity.getCacheDir() + "/../files/x'}");
        // A file: URI for a file in the cache that does not exist.
        PluginCall absent = host.call("LandaLioUpload", "putFile",
                "{taskId: 'c', url: '" + url("/") + "', filePath: 'file://" + file.getParent() + "/none.bin'}");
        PluginCall refused = host.call("LandaLioUpload", "putFile",
                "{taskId: 'd', url: 'http://127.0.0.1:" + closedPort + "/', filePath: '" + file + "'}");
        // ?status=403 makes the server answer 403, and the call must resolve with ok false rather
        // than reject.
        PluginCall forbidden = host.call("LandaLioUpload", "putFile",
                "{taskId: 'e', url: '" + url("/?status=403") + "', filePath: '" + file + "'}");
        host.settle(escaping, absent, refused, forbidden);

        assertEquals("bad_args", noUrl.getErrorMessage());
        assertEquals("file_missing", escaping.getErrorMessage());
        assertEquals("file_missing", absent.getErrorMessage());
        assertEquals("upload_failed", refused.getErrorMessage());
        assertEquals("{\"ok\":false,\"status\":403}", String.valueOf(forbidden.getResult()));
    }

    /**
     * A loopback URL on this test's server. The path may carry a ?status= query.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    private File cacheFile(String name, byte[] bytes) throws Exception {
        File file = new File(host.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
