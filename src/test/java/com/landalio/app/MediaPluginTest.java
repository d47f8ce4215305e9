/*
 * Drives LandaLioMediaPlugin through AppHost under Robolectric. Each test makes the page's calls
 * by plugin and method name, then reads what the app left in Robolectric's shadows: the requested
 * orientation, the audio focus requests made and abandoned, the registered receivers, the started
 * activities and the cache directory. AppHost plays the system events (focus changes, unplugging,
 * screen capture), and their effects are checked as "event {data}" strings in host.events. JUnit
 * makes a new test instance for each test, so each test gets its own activity and AudioManager
 * shadow.
 */
package com.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {

    /**
     * Building AppHost sets up MainActivity, so both plugins are loaded before any test method
     * runs.
     */
    private final AppHost host = new AppHost();
    /**
     * The shadow records the focus requests the app made and abandoned, so a test can check by
     * identity that the request given up is the one that was taken.
     */
    private final ShadowAudioManager audio = shadowOf(host.activity.getSystemService(AudioManager.class));

    @Test
    public void lockPortraitThenUnlock() throws Exception {
        host.call("LandaLioMedia", "lockPortrait", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        host.call("LandaLioMedia", "unlockOrientation", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }

    @Test
    public void holdAudioFocusThenReleaseTheSameRequest() throws Exception {
        host.call("LandaLioMedia", "holdAudioFocus", "{}");
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.getFocusGain());
        assertEquals(AudioAttributes.CONTENT_TYPE_MOVIE, request.getAudioAttributes().getContentType());
        host.call("LandaLioMedia", "releaseAudioFocus", "{}");
        // assertSame rather than assertEquals: abandoning a new request with the same attributes
        // would fail this check.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void podcastFocusChangesAndUnplugBecomeEventsUntilStopped() throws Exception {
        host.listen("LandaLioMedia", "podcastAudio");
        host.call("LandaLioMedia", "startPodcastAudio", "{}");
        // The second start checks that a repeated start still leaves only one noisy receiver,
        // which the assertion below counts.
        host.call("LandaLioMedia", "startPodcastAudio", "{}");
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, request.getAudioAttributes().getContentType());
        assertEquals(1, noisyReceivers());

        // Six system events are expected to give five page events: LOSS gives pause/focus_loss,
        // both transient losses give pause/interruption, GAIN gives resume/interruption,
        // GAIN_TRANSIENT gives nothing, and unplugging gives pause/unplugged.
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.focusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.focusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        host.unplugHeadphones();
        assertEquals(List.of(
                "podcastAudio {\"type\":\"pause\",\"reason\":\"focus_loss\"}",
                "podcastAudio {\"type\":\"pause\",\"reason\":\"interruption\"}",
                "podcastAudio {\"type\":\"pause\",\"reason\":\"interruption\"}",
                "podcastAudio {\"type\":\"resume\",\"reason\":\"interruption\"}",
                "podcastAudio {\"type\":\"pause\",\"reason\":\"unplugged\"}"), host.events);

        // After the stop, the same request must be abandoned and a further unplug must add
        // nothing, so the event count stays at 5 and no noisy receiver remains.
        host.call("LandaLioMedia", "stopPodcastAudio", "{}");
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
        host.unplugHeadphones();
        assertEquals(5, host.events.size());
        assertEquals(0, noisyReceivers());
    }

    @Test
    public void destroyReleasesPodcastAudio() throws Exception {
        host.call("LandaLioMedia", "startPodcastAudio", "{}");
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        // stopPodcastAudio is never called here, so the release can only come from destroy, which
        // BridgeActivity passes to each plugin's handleOnDestroy.
        host.controller.pause().stop().destroy();
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(0, noisyReceivers());
    }

    @Test
    public void screenCaptureKeepsOnlyTheNewestScreenshotWhileThePageListens() throws Exception {
        // This capture comes before any listener, so zero files shows that nothing is written
        // while the page is not listening.
        host.screenCapture();
        host.settle();
        assertEquals(0, screenshots().length);

        host.listen("LandaLioMedia", "screenshotTaken");
        host.screenCapture();
        host.settle();
        // Keeps the two captures at least 5 ms apart. The two events must name different paths,
        // while only the newer file may remain.
        Thread.sleep(5);
        host.screenCapture();
        host.settle();
        File[] files = screenshots();
        assertEquals(1, files.length);
        assertEquals(2, host.events.size());
        // The one remaining file must be the one named in the second event, as a file: URI inside
        // {"path": ...}.
        assertEquals("screenshotTaken " + new JSObject().put("path", Uri.fromFile(files[0]).toString()), host.events.get(1));
        assertNotEquals(host.events.get(0), host.events.get(1));
    }

    @Test
    public void openNotificationSettingsForThisAppOrRejectWithoutActivity() throws Exception {
        host.call("LandaLioMedia", "openNotificationSettings", "{}");
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.landalio.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // A Bridge with a null activity and WebView loads the plugin without MainActivity, so the
        // call must reject with "No activity" instead of starting anything.
        Bridge noActivity = new Bridge(null, null, List.<Class<? extends Plugin>>of(LandaLioMediaPlugin.class));
        assertEquals("No activity", noActivity.call("LandaLioMedia", "openNotificationSettings", new JSObject()).getErrorMessage());
    }

    /**
     * Counts the receivers whose filter has ACTION_AUDIO_BECOMING_NOISY. A second registration
     * would show up as 2.
     */
    private long noisyReceivers() {
        return shadowOf(host.activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).count();
    }

    /**
     * Only files with the screenshot prefix count, so other files in the cache do not affect the
     * assertions.
     */
    private File[] screenshots() {
        return host.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("landalio-screenshot-"));
    }
}
