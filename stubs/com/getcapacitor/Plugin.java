// Stand-in for Capacitor's Plugin (com.getcapacitor): the base of a plugin, loaded by the Bridge;
// its events reach the calls with which the web app added a listener.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    // the web app's side: data {eventName}; the call gets each event of that name
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    public void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>()))
            call.resolve(data);
    }
}
