/*
 * Checks MainActivity's start under Robolectric. Both plugins must be in the bridge, the upload
 * plugin must be VideoUploadService's static events listener, the screen-capture callback must
 * follow start and stop, and the insets listener must pass CSS values to the page. paddingRules
 * tests SystemBarPadding's arithmetic directly. Private framework state is read by reflection
 * through AppHost.field.
 */
package com.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsBothPluginsAndPassesTheLifecycleOn() throws Exception {
        AppHost host = new AppHost();
        Bridge bridge = host.activity.getBridge();
        assertEquals("com.landalio.app", host.activity.getPackageName());
        assertTrue(bridge.getPlugin("LandaLioMedia") instanceof LandaLioMediaPlugin);
        // load() makes the upload plugin the service's listener
        assertSame(bridge.getPlugin("LandaLioUpload"), AppHost.field(VideoUploadService.class, "events").get(null));
        // handleOnStart registers the screen-capture callback, handleOnStop removes it
        assertEquals(1, captureCallbacks(host.activity).size());
        // pause().stop() reaches BridgeActivity.onStop and so each plugin's handleOnStop. The
        // count must drop to 0 and come back to 1 on start, so registration repeats on every
        // start.
        host.controller.pause().stop();
        assertEquals(0, captureCallbacks(host.activity).size());
        host.controller.start();
        assertEquals(1, captureCallbacks(host.activity).size());
    }

    /**
     * xhdpi gives a density of 2, so a 48 px status bar becomes 24.00px and a 96 px navigation bar
     * becomes 48.00px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsReachThePageAndTheKeyboardZeroesTheBottom() {
        AppHost host = new AppHost();
        WebView webView = host.activity.getBridge().getWebView();
        WindowInsets.Builder insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 96));
        // Dispatching the insets runs the listener that MainActivity.onCreate set, and the shadow
        // keeps the script it evaluated.
        webView.dispatchApplyWindowInsets(insets.build());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--landalio-inset-top','24.00px'") && js.contains("'--landalio-inset-bottom','48.00px'"));

        // With the keyboard visible, bottomPx gives 0, written as "0px" without decimals, while
        // the top stays at 24.00px.
        webView.dispatchApplyWindowInsets(insets.setVisible(WindowInsets.Type.ime(), true).build());
        js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--landalio-inset-top','24.00px'") && js.contains("'--landalio-inset-bottom','0px'"));
    }

    @Test
    public void paddingRules() {
        // 84 px at density 2.625 is 32 CSS px, written with two decimals. Zero pixels or zero
        // density give "0px".
        assertEquals("32.00px", SystemBarPadding.insetCssPx(84, 2.625f));
        assertEquals("0px", SystemBarPadding.insetCssPx(0, 2f));
        assertEquals("0px", SystemBarPadding.insetCssPx(84, 0f));
        // A negative bottom inset becomes 0. A visible keyboard gives 0 even with a 120 px
        // navigation bar.
        assertEquals(0, SystemBarPadding.bottomPx(-5, false));
        assertEquals(0, SystemBarPadding.bottomPx(120, true));
    }

    /**
     * Reads Activity's private screen-capture handler and its registrations map; the map's size is
     * the number of registered callbacks.
     */
    private static Map<?, ?> captureCallbacks(Activity activity) throws Exception {
        Object handler = AppHost.field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        return (Map<?, ?>) AppHost.field(handler.getClass(), "mScreenCaptureRegistrations").get(handler);
    }
}
