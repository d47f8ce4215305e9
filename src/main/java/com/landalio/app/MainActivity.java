/*
 * The app's only activity: registers the two plugins with the Capacitor bridge and hands the
 * window's system-bar insets to the web page as the CSS custom properties --landalio-inset-top and
 * --landalio-inset-bottom on the root element.
 */
package com.landalio.app;

import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(LandaLioMediaPlugin.class);
        registerPlugin(LandaLioUploadPlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = bridge.getWebView();
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            float density = getResources().getDisplayMetrics().density;
            int top = insets.getInsets(WindowInsets.Type.statusBars()).top;
            int bottom = SystemBarPadding.bottomPx(
                    insets.getInsets(WindowInsets.Type.navigationBars()).bottom,
                    insets.isVisible(WindowInsets.Type.ime()));
            webView.evaluateJavascript("document.documentElement.style.setProperty('--landalio-inset-top','"
                    + SystemBarPadding.insetCssPx(top, density) + "');"
                    + "document.documentElement.style.setProperty('--landalio-inset-bottom','"
                    + SystemBarPadding.insetCssPx(bottom, density) + "');", null);
            return insets;
        });
    }
}
