/*
 * Starts VideoUploadService to PUT a cache file to a URL and ties each upload to its pending JS
 * call by taskId. load registers this plugin as the service's static Events listener. Progress
 * callbacks become JS progress events, and onDone settles the stored call. cancel flags the task
 * in the service and rejects the stored call at once, so a later onDone for that id finds nothing
 * and returns.
 */
package com.landalio.app;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频上传桥。由前台服务 {@link VideoUploadService} 在 Java 层执行 PUT 上传。
 * 进度通过 {@link VideoUploadService.Events} 回调转发到 JS。
 */
@CapacitorPlugin(name = "LandaLioUpload")
public class LandaLioUploadPlugin extends Plugin implements VideoUploadService.Events {

    /**
     * Calls awaiting a result, keyed by taskId; it is a concurrent map because onDone runs on the
     * upload thread. Removing an entry is what settles it, so each call resolves or rejects at
     * most once.
     */
    private final Map<String, PluginCall> pending = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();
        // The listener is static, so the most recently loaded plugin instance receives every
        // service event.
        VideoUploadService.setEvents(this);
    }

    @PluginMethod
    public void putFile(PluginCall call) {
        String taskId = call.getString("taskId");
        String url = call.getString("url");
        String filePath = call.getString("filePath");
        String contentType = call.getString("contentType", "application/octet-stream");
        // taskId, url and filePath must all be non-empty; contentType defaults to
        // application/octet-stream.
        if (taskId == null || taskId.isEmpty() || url == null || url.isEmpty() || filePath == null || filePath.isEmpty()) {
            call.reject("bad_args");
            return;
        }
        // Stored before the service starts, so even a fast onDone finds it.
        pending.put(taskId, call);
        Intent i = new Intent(getContext(), VideoUploadService.class);
        i.putExtra(VideoUploadService.EXTRA_TASK_ID, taskId);
        i.putExtra(VideoUploadService.EXTRA_URL, url);
        i.putExtra(VideoUploadService.EXTRA_FILE_PATH, filePath);
        i.putExtra(VideoUploadService.EXTRA_CONTENT_TYPE, contentType);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ needs startForegroundService here, and the service calls
                // startForeground as its first step.
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
        } catch (Exception e) {
            // A failed start removes the call so nothing settles it a second time.
            pending.remove(taskId);
            call.reject("upload_failed");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String taskId = call.getString("taskId", "");
        // Flags the task even if it has not started yet; the service checks the flag before and
        // during the upload.
        VideoUploadService.requestCancel(taskId);
        PluginCall c = pending.remove(taskId);
        if (c != null) {
            c.reject("cancelled");
        }
        // The cancel call itself resolves whether or not a task was pending.
        call.resolve();
    }

    @Override
    public void onProgress(String taskId, int percent) {
        mainHandler.post(() -> {
            // bridge is null once the plugin is detached, and events are then dropped.
            if (bridge == null) return;
            JSObject data = new JSObject();
            data.put("taskId", taskId);
            data.put("percent", percent);
            notifyListeners("progress", data);
        });
    }

    @Override
    public void onDone(String taskId, int status, String error) {
        // Removed on the upload thread before posting, so a concurrent cancel and onDone cannot
        // both settle the call.
        PluginCall call = pending.remove(taskId);
        if (call == null) {
            return;
        }
        mainHandler.post(() -> {
            if ("cancelled".equals(error)) {
                call.reject("cancelled");
            } else if (error != null) {
                call.reject(error);
            } else {
                JSObject ok = new JSObject();
                // Any HTTP reply resolves the call, and ok is true only for 2xx; status 403, for
                // example, resolves {ok: false, status: 403}.
                ok.put("ok", status >= 200 && status < 300);
                ok.put("status", status);
                call.resolve(ok);
            }
        });
    }
}
