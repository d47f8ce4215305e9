/*
 * A foreground service that uploads a cache file with an HTTP PUT, on a new thread for each start
 * command, while a notification shows progress. Each task tries up to three times and checks a
 * shared set of cancelled ids before and during sending. It reports progress and a final status or
 * error through the static Events listener. A shared counter rises per start and falls as each
 * task ends; at zero the service leaves the foreground and stops itself.
 */
package com.landalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs video uploads in a foreground service, outside the WebView and Activity.
 */
public class VideoUploadService extends Service {

    /**
     * Intent extra keys; LandaLioUploadPlugin fills them when it starts the service.
     */
    public static final String EXTRA_TASK_ID = "taskId";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_CONTENT_TYPE = "contentType";

    /**
     * One id for every task, so concurrent uploads overwrite the same notification.
     */
    private static final int NOTIFICATION_ID = 71021;
    private static final String CHANNEL_ID = "landalio-uploads";
    /**
     * Total tries per upload, counting the first.
     */
    private static final int ATTEMPTS = 3;

    public interface Events {
        void onProgress(String taskId, int percent);
        void onDone(String taskId, int status, String errMsg);
    }

    /**
     * Set from the plugin's load; it is volatile because upload threads read it.
     */
    private static volatile Events events;
    /**
     * Ids of tasks asked to cancel, written from the plugin and polled by upload threads; each id
     * is removed when its task ends.
     */
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
    /**
     * Start commands not yet finished; finishOne stops the service when the count drops to zero.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger(0);
    /**
     * The latest start id, recorded after its count; finishOne stops the service with it.
     */
    private volatile int lastStartId;

    static void setEvents(Events listener) {
        events = listener;
    }

    /**
     * Null or empty ids are ignored.
     */
    static void requestCancel(String taskId) {
        if (taskId != null && !taskId.isEmpty()) {
            CANCELLED.add(taskId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before anything else, as startForegroundService requires; percent
        // 0 shows no progress bar.
        startInForeground(0);
        // Counted before the null check, so the finishOne below balances it.
        ACTIVE.incrementAndGet();
        lastStartId = startId;
        // With no intent there is no task, so the count is released straight away.
        if (intent == null) {
            finishOne();
            return START_NOT_STICKY;
        }
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        String url = intent.getStringExtra(EXTRA_URL);
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        String contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
        // Each start gets its own thread, so several uploads can run at once.
        new Thread(
                () -> runPut(taskId, url, filePath, contentType),
                "landalio-upload")
            .start();
        return START_NOT_STICKY;
    }

    /**
     * Validates, uploads and reports. The finally block clears the cancel flag, sends onDone when
     * there is a taskId and calls finishOne on every path, including the early returns.
     */
    private void runPut(String taskId, String url, String filePath, String contentType) {
        int status = 0;
        String err = null;
        try {
            if (taskId == null || url == null || filePath == null) {
                err = "bad_args";
                return;
            }
            // A cancel can arrive before this thread starts.
            if (CANCELLED.contains(taskId)) {
                err = "cancelled";
                return;
            }
            // Returns null for a path outside this app's cache directory or one that is not a
            // regular file.
            File file = fileInCache(filePath);
            if (file == null) {
                err = "file_missing";
                return;
            }
            String type = contentType != null ? contentType : "application/octet-stream";
            status = putWithRetries(taskId, url, file, type);
            // A cancel takes precedence over any status, so a cancel during or after the PUT
            // reports "cancelled" even if a status came back.
            if (CANCELLED.contains(taskId)) {
                err = "cancelled";
            } else if (status > 0) {
                err = null;
            } else {
                err = "upload_failed";
            }
        } catch (Exception e) {
            // Reached when every attempt threw; a cancel flag still turns the error into
            // "cancelled".
            err = CANCELLED.contains(taskId == null ? "" : taskId) ? "cancelled" : "upload_failed";
        } finally {
            if (taskId != null) {
                // Cleared so a later task that reuses the id is not cancelled before it starts.
                CANCELLED.remove(taskId);
            }
            Events listener = events;
            if (listener != null && taskId != null) {
                listener.onDone(taskId, status, err);
            }
            finishOne();
        }
    }

    /**
     * Tries putOnce up to ATTEMPTS times with a 1500 ms × attempt sleep between failures: fail,
     * wait 1.5 s, fail, wait 3 s, fail, then the last exception is thrown. Only exceptions trigger
     * a retry; an HTTP error status is returned at once, and a cancel returns 0.
     */
    private int putWithRetries(
        String taskId,
        String url,
        File file,
        String contentType) throws Exception {
        Exception lastErr = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            if (CANCELLED.contains(taskId)) {
                return 0;
            }
            try {
                return putOnce(taskId, url, file, contentType);
            } catch (Exception e) {
                lastErr = e;
                // No sleep after the last attempt or once the task is cancelled.
                if (attempt == ATTEMPTS || CANCELLED.contains(taskId)) {
                    break;
                }
                try {
                    Thread.sleep(1500L * attempt);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying, so the last error is thrown.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (lastErr != null) {
            throw lastErr;
        }
        return 0;
    }

    private int putOnce(
        String taskId,
        String url,
        File file,
        String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply comes back as the status.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // Fixed-length streaming sends a Content-Length and writes the body without buffering the
        // whole file in memory.
        conn.setFixedLengthStreamingMode(file.length());
        conn.setRequestProperty("Content-Type", contentType);

        // 64 KiB chunks; progress and cancel are checked once per chunk.
        byte[] buf = new byte[65536];
        long total = file.length();
        long sent = 0;
        int lastPct = -1;

        try (InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) != -1) {
                // A cancel is noticed within one chunk; disconnecting drops the partial request
                // and 0 is returned.
                if (CANCELLED.contains(taskId)) {
                    conn.disconnect();
                    return 0;
                }
                out.write(buf, 0, n);
                sent += n;
                // The whole percent sent, capped at 100; Math.max keeps an empty file from
                // dividing by zero. For example, 65536 of 1,000,000 bytes gives 6.
                int pct = (int) Math.min(100L, (sent * 100L) / Math.max(1L, total));
                // Only changes are reported, so there are at most 101 updates per attempt, and a
                // retry starts counting again from the beginning.
                if (pct != lastPct) {
                    lastPct = pct;
                    startInForeground(pct);
                    Events listener = events;
                    if (listener != null) {
                        listener.onProgress(taskId, pct);
                    }
                }
            }
            out.flush();
        } catch (Exception e) {
            // A failed connect or write releases the connection before the next try.
            conn.disconnect();
            throw e;
        }
        // Read after the body is fully written; the wait for the server's reply is bounded by the
        // read timeout.
        int status;
        try {
            status = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        return status;
    }

    private File fileInCache(String value) {
        try {
            Uri uri = Uri.parse(value);
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : value;
            if (path == null || path.isEmpty()) {
                return null;
            }
            File file = new File(path);
            File dir = getCacheDir();
            // Canonical paths resolve ".." and symlinks before the containment check, so
            // cache/../files/a.mp4 becomes files/a.mp4 and is refused.
            String filePath = file.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            // The separator suffix stops a sibling such as cache2 from matching cache; the
            // directory itself then fails the isFile check.
            if (!filePath.startsWith(dirPath + File.separator) && !filePath.equals(dirPath)) {
                return null;
            }
            if (!file.isFile()) {
                return null;
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called again on each progress change; startForeground with the same id updates the
     * notification in place.
     */
    private void startInForeground(int percent) {
        Notification notification = buildNotification(percent);
        // From Android 10 the data-sync service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(int percent) {
        ensureChannel();
        // The title follows the default locale: zh gets Chinese text and every other language gets
        // English.
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        boolean zh = lang.startsWith("zh");
        String title = zh ? "正在上传视频" : "Uploading video";
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        builder.setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        // Percent 0 shows only the title, with no progress text or bar.
        if (percent > 0) {
            builder.setContentText(percent + "%");
            builder.setProgress(100, Math.min(100, percent), false);
        }
        return builder.build();
    }

    /**
     * Creates the channel once, and later calls find it and return; low importance means progress
     * updates make no sound.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        boolean zh = lang.startsWith("zh");
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            zh ? "上传" : "Uploads",
            NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(channel);
    }

    /**
     * Pairs with the increment in onStartCommand. At zero the notification is removed and the
     * service stops, and the counter is reset so it does not stay negative. The start id is read
     * before the count, so a start that comes in meanwhile keeps both its count and the service.
     */
    private void finishOne() {
        int startId = lastStartId;
        int left = ACTIVE.decrementAndGet();
        if (left <= 0) {
            ACTIVE.compareAndSet(left, 0);
            stopForeground(true);
            stopSelf(startId);
        }
    }
}
