package ir.ralsatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The README's example, not part of the test suite: one short trip, with the app launched under Robolectric as on a phone.
// It plays the web app's part (listeners, start, status, refresh, getTripData, stop) and the device's part
// (the location permission, the service that the app asked for, GPS positions). Run: mvn -B test -Dtest=TripExample
@RunWith(RobolectricTestRunner.class)
public class TripExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private Bridge bridge;
    private ServiceController<BackgroundLocationService> service;

    @Test
    public void trip() throws Exception {
        // setup runs onCreate, which builds the Bridge with the plugin loaded.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        for (String event : new String[]{"location", "activityChanged"})
            bridge.callPluginMethod("BackgroundLocation", "addListener", new PluginCall(new JSObject().put("eventName", event), (data, error) -> System.out.println("event " + event + ": " + data)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("start", "{trip_id: 1, user_id: 2, mission_id: 3, trip_name: 'Tehran - Karaj', is_driver: true}");
        // Only onCreate runs now. onStartCommand runs later with the refresh intent, as startId 1.
        service = Robolectric.buildService(BackgroundLocationService.class, shadowOf(app).getNextStartedService()).create();
        for (int i = 0; i < 4; i++)
            gps(i * 30, i * 500);
        call("status", "{}");

        call("refresh", "{}");
        idle(0);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        gps(120, 2000);
        // Positions are stored after 5 s of looper time, so getTripData sees them.
        idle(5);
        call("getTripData", "{trip_id: 1}");
        call("stop", "{}");
        // Destroys the service, as Android would after stop.
        service.destroy();
    }

    private void call(String method, String json) throws Exception {
        System.out.println("call " + method + " " + json);
        bridge.callPluginMethod("BackgroundLocation", method, new PluginCall(new JSObject(json), (data, error) -> System.out.println(method + (error != null ? " rejected: " + error : " resolved: " + data))));
    }

    // a position at 60 km/h, north of the start by the given meters
    private void gps(long seconds, double meters) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7 + meters / 111195);
        location.setLongitude(51.4);
        // Time is in milliseconds since the epoch, while the elapsed clock starts at 0.
        location.setTime((1_700_000_000L + seconds) * 1000);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        location.setSpeed(60 / 3.6f);
        location.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
