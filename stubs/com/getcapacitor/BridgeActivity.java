// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library cannot be built here; see README):
// shows a WebView with JavaScript enabled, builds the Bridge over it and loads the app's page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView, pluginClasses);
        // Loads a file URL, whereas Capacitor serves the app's assets from a localhost origin.
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
