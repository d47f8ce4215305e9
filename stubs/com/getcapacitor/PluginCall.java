// Stand-in for Capacitor's PluginCall: one call from the web page with its JSON data; it settles once.
package com.getcapacitor;

public class PluginCall {

    private final String methodName;
    private final JSObject data;
    private boolean settled;
    private JSObject result;
    private String errorMessage;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject value) {
        if (settled) return;
        settled = true;
        result = value;
    }

    public void reject(String message) {
        reject(message, null);
    }

    public synchronized void reject(String message, Exception error) {
        if (settled) return;
        settled = true;
        errorMessage = message;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    /** What resolve handed back, or null while pending or after a reject. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The reject message, or null while pending or after a resolve. */
    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
