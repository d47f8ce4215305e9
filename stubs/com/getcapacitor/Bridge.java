// Stand-in for Capacitor's Bridge: loads the plugin classes, calls a plugin's @PluginMethod by the
// plugin's and the method's names, and passes the activity's lifecycle on to the plugins.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
            plugin.bridge = this;
            plugins.put(name, plugin);
            plugin.load();
        }
    }

    /** The web page's call of pluginName.methodName(data); the returned call tells how it settled. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(methodName, data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return call;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Invokes the plugin method at once on the caller's thread, so the call may already be
            // settled on return. Capacitor's Bridge instead posts plugin calls to its own
            // background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), e);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), e);
        }
        return call;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    void onStart() {
        for (Plugin plugin : plugins.values()) plugin.handleOnStart();
    }

    void onStop() {
        for (Plugin plugin : plugins.values()) plugin.handleOnStop();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
