// Stand-in for Capacitor's PluginCall (com.getcapacitor): the data of one call from the web app,
// and the way its outcome (a result, or an error message) goes back to the caller.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {
    private final JSObject data;
    private final BiConsumer<JSObject, String> callback;

    public PluginCall(JSObject data, BiConsumer<JSObject, String> callback) {
        this.data = data;
        this.callback = callback;
    }

    public JSObject getData() {
        return data;
    }

    // the value under key, or null when it is missing or of another type
    private <T> T get(String key, Class<T> type) {
        Object value = data.opt(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean value = get(key, Boolean.class);
        return value != null ? value : defaultValue;
    }

    public Integer getInt(String key) {
        return get(key, Integer.class);
    }

    public Long getLong(String key) {
        Object value = data.opt(key);
        return value instanceof Integer || value instanceof Long ? Long.valueOf(((Number) value).longValue()) : null;
    }

    public Double getDouble(String key) {
        return get(key, Double.class);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.accept(result, null);
    }

    public void reject(String message) {
        callback.accept(null, message);
    }
}
