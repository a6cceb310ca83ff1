// Stand-in for Capacitor's Bridge (com.getcapacitor): creates and loads the app's plugins,
// and lets the web app's side call a plugin method by the plugin's name.
package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Context context;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        this.context = context;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public void executeOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        try {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class))
                throw new NoSuchMethodException(methodName);
            // Runs the method at once on the caller's thread, unlike Capacitor's Bridge, which
            // posts plugin calls to a background handler thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }
}
