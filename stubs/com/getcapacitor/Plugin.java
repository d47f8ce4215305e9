// Stand-in for Capacitor's Plugin base class: lifecycle hooks, the bridge's activity and context, and
// the web page's event listeners by event name.
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

    /** Set by the Bridge that loads this plugin. */
    protected Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

    public void load() {
    }

    protected void handleOnStart() {
    }

    protected void handleOnStop() {
    }

    protected void handleOnDestroy() {
    }

    public AppCompatActivity getActivity() {
        return bridge == null ? null : bridge.getActivity();
    }

    public Context getContext() {
        return bridge == null ? null : bridge.getContext();
    }

    /** The web page's addListener(eventName, callback). */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<Consumer<JSObject>> list = listeners.get(eventName);
        if (list == null) return;
        for (Consumer<JSObject> listener : list) {
            listener.accept(data);
        }
    }

    protected boolean hasListeners(String eventName) {
        List<Consumer<JSObject>> list = listeners.get(eventName);
        return list != null && !list.isEmpty();
    }
}
