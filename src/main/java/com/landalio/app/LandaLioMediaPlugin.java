/*
 * Exposes Capacitor plugin methods that lock or release screen orientation, hold and drop audio
 * focus, and open the app's notification settings, and it sends two JS events. While the plugin is
 * started on Android 14 or later, handleOnStart registers a screen-capture callback. On each
 * capture the callback copies the window with PixelCopy, writes a JPEG to the cache on a worker
 * thread and emits screenshotTaken with the file's URI. startPodcastAudio requests speech audio
 * focus and registers a headphone-unplug receiver; focus changes and unplugging both become
 * podcastAudio events. releasePodcastAudio undoes both on stop or destroy, and the focus requests
 * and the receiver are kept in fields so a later call releases the same objects.
 */
package com.landalio.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 资源类桥接：横竖屏锁定与解锁、音频焦点、播客音频事件、截屏监听、通知设置跳转。
 */
@CapacitorPlugin(name = "LandaLioMedia")
public class LandaLioMediaPlugin extends Plugin {

    static final String SCREENSHOT_EVENT = "screenshotTaken";
    static final String PODCAST_AUDIO_EVENT = "podcastAudio";
    /**
     * writeScreenshot uses this prefix both to name new files and to find old ones to delete.
     */
    static final String SCREENSHOT_FILE_PREFIX = "landalio-screenshot-";

    /**
     * Built on the first holdAudioFocus and then reused, so releaseAudioFocus abandons the same
     * request object that was requested.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Follows the same reuse rule for podcast playback; it is kept after release, so a later
     * startPodcastAudio reuses it.
     */
    private AudioFocusRequest podcastFocusRequest;
    /**
     * Non-null from registration until releasePodcastAudio clears it; startPodcastAudio checks it,
     * so repeated starts register only once.
     */
    private BroadcastReceiver noisyReceiver;
    /**
     * Typed as Object and built only inside ScreenCaptureApi34, so the Android 14 callback type is
     * touched only after the SDK check; non-null means a registration is in place.
     */
    private Object screenCaptureCallback;

    /**
     * A single listener instance, so the pre-O abandonAudioFocus call in releasePodcastAudio
     * passes the same object that requested focus.
     */
    private final AudioManager.OnAudioFocusChangeListener podcastFocusListener = this::onPodcastFocusChange;

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // Screen-capture callbacks exist only from Android 14 (API 34), so older devices never
        // emit screenshotTaken.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        AppCompatActivity activity = getActivity();
        // Skips registration when one already exists, so a repeated start does not add a second
        // callback.
        if (activity == null || screenCaptureCallback != null) return;
        try {
            screenCaptureCallback = ScreenCaptureApi34.register(activity, this::onScreenshotTaken);
        } catch (Exception ignored) {
            // A failed registration leaves the field null, so the next start tries again and stop
            // has nothing to remove.
            screenCaptureCallback = null;
        }
    }

    @Override
    protected void handleOnStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallback != null) {
            AppCompatActivity activity = getActivity();
            if (activity != null) {
                try {
                    ScreenCaptureApi34.unregister(activity, screenCaptureCallback);
                } catch (Exception ignored) {
                    // 清理阶段尽力而为。
                }
            }
            // Cleared even when the activity is gone or unregister failed, so the next
            // handleOnStart registers afresh.
            screenCaptureCallback = null;
        }
        super.handleOnStop();
    }

    private void onScreenshotTaken() {
        // PixelCopy.request on a Window needs Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // With no JS listener nothing is captured, which avoids allocating a full-window bitmap.
        if (!hasListeners(SCREENSHOT_EVENT)) return;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final Window window = activity.getWindow();
        if (window == null) return;
        final View decorView = window.peekDecorView();
        // A view that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions.
        if (decorView == null || decorView.getWidth() <= 0 || decorView.getHeight() <= 0) return;
        // The worker thread gets only this directory and the bitmap, not the activity.
        final File cacheDir = activity.getCacheDir();
        try {
            // One ARGB_8888 bitmap uses 4 bytes per pixel, so a 1080x2400 window takes about 10
            // MB; an OutOfMemoryError here is caught below.
            final Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            // The result callback runs on the main looper. On failure the bitmap is recycled here;
            // on success ownership passes to writeScreenshot, which recycles it.
            PixelCopy.request(window, bitmap, result -> {
                if (result != PixelCopy.SUCCESS) {
                    bitmap.recycle();
                    return;
                }
                // JPEG encoding and file I/O run off the main thread.
                new Thread(() -> writeScreenshot(cacheDir, bitmap), "landalio-screenshot").start();
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception | OutOfMemoryError ignored) {
            // 截图捕获失败时保持静默。
        }
    }

    /**
     * Writes one JPEG, then deletes every other prefixed file so only the newest stays in the
     * cache, and emits its URI. Errors are swallowed and the bitmap is recycled in finally on
     * every path.
     */
    private void writeScreenshot(File cacheDir, Bitmap bitmap) {
        try {
            File file = new File(cacheDir, SCREENSHOT_FILE_PREFIX + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                // Quality 90 on the 0–100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            File[] older = cacheDir.listFiles((dir, name) -> name.startsWith(SCREENSHOT_FILE_PREFIX));
            if (older != null) {
                for (File old : older) {
                    // The file just written is recognised by path and kept; a failed delete is
                    // ignored.
                    if (!old.equals(file)) old.delete();
                }
            }
            JSObject payload = new JSObject();
            payload.put("path", Uri.fromFile(file).toString());
            notifyListeners(SCREENSHOT_EVENT, payload);
        } catch (Exception ignored) {
            // 写缓存失败时不向前端报错。
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Applies the orientation on the UI thread and resolves at once, without waiting for the
     * rotation; with no activity it still resolves.
     */
    @PluginMethod
    public void lockPortrait(PluginCall call) {
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        call.resolve();
    }

    @PluginMethod
    public void unlockOrientation(PluginCall call) {
        Activity a = getActivity();
        // UNSPECIFIED lets the system choose the orientation again, which undoes lockPortrait.
        if (a != null) a.runOnUiThread(() -> a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        call.resolve();
    }

    // 申请媒体音频焦点，直到 releaseAudioFocus 释放。
    @PluginMethod
    public void holdAudioFocus(PluginCall call) {
        Context ctx = getContext();
        // A missing context or AudioManager resolves quietly instead of rejecting.
        if (ctx == null) { call.resolve(); return; }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) { call.resolve(); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                // Requests AUDIOFOCUS_GAIN with movie-media attributes. The change listener does
                // nothing, so losing this focus is never reported to JS.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                        .setOnAudioFocusChangeListener(c -> { })
                        .build();
            }
            // The grant result is ignored and the call resolves either way.
            am.requestAudioFocus(focusRequest);
        } else {
            // Before Android 8.0 the deprecated call is used with a null listener, and
            // releaseAudioFocus abandons with null to match.
            @SuppressWarnings("deprecation")
            int unused = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        call.resolve();
    }

    // ——— 播客播放：持有音频焦点并监听拔耳机，通过 podcastAudio 事件通知前端暂停或恢复。
    @PluginMethod
    public void startPodcastAudio(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.resolve(); return; }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (podcastFocusRequest == null) {
                    // Uses speech content with setWillPauseWhenDucked(true), so duckable losses
                    // reach podcastFocusListener instead of being ducked by the system, and are
                    // reported as pauses.
                    podcastFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(podcastFocusListener)
                            .build();
                }
                // The result is ignored; the receiver below is registered even if focus is
                // refused.
                am.requestAudioFocus(podcastFocusRequest);
            } else {
                @SuppressWarnings("deprecation")
                int unused = am.requestAudioFocus(podcastFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
        // Registered once per start/release cycle; repeated starts keep the first receiver.
        if (noisyReceiver == null) {
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_AUDIO_BECOMING_NOISY is broadcast when output is about to fall back
                    // to the speaker, for example when headphones are unplugged.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        notifyPodcastAudio("pause", "unplugged");
                    }
                }
            };
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to the receiver, while system
            // broadcasts still arrive; releasePodcastAudio unregisters it from the same context.
            ContextCompat.registerReceiver(ctx, noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopPodcastAudio(PluginCall call) {
        releasePodcastAudio();
        call.resolve();
    }

    /**
     * Shared by stopPodcastAudio and handleOnDestroy. A second call abandons focus again and skips
     * the receiver, which by then is null.
     */
    private void releasePodcastAudio() {
        Context ctx = getContext();
        if (ctx == null) return;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // podcastFocusRequest is kept for reuse rather than cleared.
                if (podcastFocusRequest != null) am.abandonAudioFocusRequest(podcastFocusRequest);
            } else {
                @SuppressWarnings("deprecation")
                int unused = am.abandonAudioFocus(podcastFocusListener);
            }
        }
        if (noisyReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the field is cleared regardless.
            try { ctx.unregisterReceiver(noisyReceiver); } catch (IllegalArgumentException ignored) { }
            noisyReceiver = null;
        }
    }

    /**
     * Maps focus changes to events: LOSS gives pause/focus_loss, either transient loss gives
     * pause/interruption, and GAIN gives resume/interruption. Other values send nothing.
     */
    private void onPodcastFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                notifyPodcastAudio("pause", "focus_loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                notifyPodcastAudio("pause", "interruption");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                notifyPodcastAudio("resume", "interruption");
                break;
        }
    }

    /**
     * The payload is {type, reason}; unplugging, for example, sends {type: "pause", reason:
     * "unplugged"}.
     */
    private void notifyPodcastAudio(String type, String reason) {
        JSObject d = new JSObject();
        d.put("type", type);
        d.put("reason", reason);
        notifyListeners(PODCAST_AUDIO_EVENT, d);
    }

    @Override
    protected void handleOnDestroy() {
        // Drops podcast focus and the unplug receiver so the receiver does not outlive the plugin.
        releasePodcastAudio();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void releaseAudioFocus(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.resolve(); return; }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With no stored request (holdAudioFocus never ran on Android 8.0+), it falls back
                // to the deprecated null-listener abandon.
                if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
                else {
                    @SuppressWarnings("deprecation")
                    int unused = am.abandonAudioFocus(null);
                }
            } else {
                @SuppressWarnings("deprecation")
                int unused = am.abandonAudioFocus(null);
            }
        }
        call.resolve();
    }

    // 跳到本应用系统通知设置页。
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Activity a = getActivity();
        // Unlike the other methods here, a missing activity rejects the call.
        if (a == null) { call.reject("No activity"); return; }
        String pkg = a.getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ opens this app's notification page, with the app identified by
            // EXTRA_APP_PACKAGE.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else {
            // Older versions open the app details page through a package: URI.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        }
        try {
            a.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // For example, an ActivityNotFoundException when no settings screen handles the
            // intent.
            call.reject("Could not open the notification settings", e);
        }
    }

    /**
     * Holds all uses of the Android 14 screen-capture API; it is reached only after the SDK checks
     * in handleOnStart and handleOnStop.
     */
    private static final class ScreenCaptureApi34 {
        static Object register(Activity activity, Runnable callback) {
            // The method reference adapts the Runnable to the callback interface, and the callback
            // runs on the main executor.
            Activity.ScreenCaptureCallback listener = callback::run;
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), listener);
            // Returned so that unregister receives the same instance.
            return listener;
        }

        static void unregister(Activity activity, Object callback) {
            activity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) callback);
        }
    }
}
