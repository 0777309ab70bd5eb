// Stand-in for Capacitor's Bridge (Capacitor's Android library cannot be built here; see README):
// holds the WebView and one instance of each registered plugin, keyed by its @CapacitorPlugin name.
package com.getcapacitor;

import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(),
                    pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Returns the plugin itself, whereas Capacitor's Bridge.getPlugin returns a PluginHandle that
     * wraps it.
     */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}
