/*
 * Robolectric tests drive the BackgroundLocation plugin the way the web app and the device would.
 * MainActivity is launched to get its Bridge, plugin methods are called with JSON, and the
 * BackgroundLocationService that the plugin asked Android to start is built by hand. GPS fixes are
 * fed through the shadow LocationManager. Outcomes are read from the plugin's SharedPreferences,
 * from listener events, from the service's static counters, from getTripData and from an MQTT
 * broker on localhost:1883, which must be running. Time moves only when a test idles the main
 * looper, so delayed work such as storing positions happens then.
 */
package ir.ralsatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {
    /**
     * A base time in epoch seconds. feed turns a second s into s * 1000 ms for the fix's time and
     * s * 1e9 ns for its elapsed realtime, so T0 + 60 is one minute after T0 on both clocks.
     */
    private static final long T0 = 1_700_000_000L; // seconds
    /**
     * receive reads this topic with an empty publish, so any message seen here must be a retained
     * one. Its last parts match user_id 7 and mission_id 9, which startTrip sends.
     */
    private static final String TOPIC = "/ralsatec-ir/drivers/7/9";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.getPrefs(app);
    private Bridge bridge;
    /**
     * Set by startTrip. It stays null in tests that never start the service, and stopClearsTheTrip
     * nulls it after destroying the service itself.
     */
    private ServiceController<BackgroundLocationService> service;

    /**
     * One call's outcome: result on resolve, error on reject. The stub Bridge runs the method at
     * once, so an immediate outcome is set when call returns; a later one, such as refresh's,
     * appears only after the looper runs.
     */
    static class Outcome {
        JSObject result;
        String error;
    }

    @Before
    public void launch() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void destroyService() {
        if (service != null)
            service.destroy();
    }

    // the web app's side: calls a plugin method with its data as JSON
    private Outcome call(String method, String json) throws Exception {
        Outcome outcome = new Outcome();
        bridge.callPluginMethod("BackgroundLocation", method, new PluginCall(new JSObject(json), (result, error) -> {
            outcome.result = result;
            outcome.error = error;
        }));
        return outcome;
    }

    private List<JSObject> listen(String event) throws Exception {
        List<JSObject> events = new ArrayList<>();
        bridge.callPluginMethod("BackgroundLocation", "addListener", new PluginCall(new JSObject().put("eventName", event), (result, error) -> events.add(result)));
        return events;
    }

    // starts a trip, and as Android does, the service that the plugin asked for; its MQTT client connects
    private void startTrip(boolean driver) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("start", "{trip_id: 41, user_id: 7, mission_id: 9, trip_name: 'Trip', is_driver: " + driver + "}");
        // Robolectric only records the intent the plugin sent. The test builds the service from
        // it, then runs create and onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(BackgroundLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        awaitMqtt();
    }

    // the device's part: a GPS position, north of the start by the given meters
    private Location feed(long second, double meters, double kmh, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m is about one degree of latitude (Earth's mean radius 6371 km × π / 180), so
        // 1000 m moves the fix about 0.008993° north.
        location.setLatitude(35.7 + meters / 111195);
        location.setLongitude(51.4);
        location.setTime(second * 1000);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        location.setSpeed((float) (kmh / 3.6));
        location.setBearing(0);
        location.setAccuracy(5);
        location.setMock(mock);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
        return location;
    }

    // a message on the broker: the retained one, or the first that publish brings within 2 s
    private static String receive(String topic, Runnable publish) throws Exception {
        MqttClient client = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        client.connect();
        client.subscribe(topic, (t, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        String message = null;
        // At most 20 rounds of 100 ms, about 2 s. publish runs each round until a message arrives,
        // and null comes back if none does.
        for (int i = 0; i < 20 && message == null; i++) {
            publish.run();
            message = messages.poll(100, TimeUnit.MILLISECONDS);
        }
        client.disconnect();
        client.close();
        return message;
    }

    // the service's client connects in the background: wait until it delivers
    private static void awaitMqtt() throws Exception {
        // The probe goes through the MqttManager instance keyed "user-7". The result is not
        // checked, so if 2 s pass with no message this simply returns and later assertions fail
        // instead.
        receive("/ralsatec-ir/probe", () -> MqttManager.getInstance("user-7").publish("/ralsatec-ir/probe", "probe", 0, false));
    }

    private void idle(int seconds) {
        // idleFor moves the looper's clock by that many seconds and runs each task that falls due;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startSavesTheTripAndStartsTheService() throws Exception {
        // A user_id sent as a string and a mission_id sent as 9.0 must still be stored as the
        // longs 7 and 9.
        Outcome started = call("start", "{trip_id: 41, user_id: '7', mission_id: 9.0, trip_name: 'Trip', is_driver: true, out_city: true}");
        assertNull(started.error);
        assertEquals(41, prefs.getLong("trip_id", 0));
        assertEquals(7, prefs.getLong("user_id", 0));
        assertEquals(9, prefs.getLong("mission_id", 0));
        assertTrue(prefs.getBoolean("is_driver", false) && prefs.getBoolean("out_city", false));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A missing or zero trip_id and an empty trip_name each reject with "id is required"; a
        // non-numeric trip_id gives "id is not number".
        assertEquals("id is required", call("start", "{user_id: 7, mission_id: 9, trip_name: 'Trip'}").error);
        assertEquals("id is required", call("start", "{trip_id: 0, user_id: 7, mission_id: 9, trip_name: 'Trip'}").error);
        assertEquals("id is required", call("start", "{trip_id: 41, user_id: 7, mission_id: 9, trip_name: ''}").error);
        assertEquals("id is not number", call("start", "{trip_id: 'abc', user_id: 7, mission_id: 9, trip_name: 'Trip'}").error);

        // With SDK_INT lowered to Android 7.1 (API 25), start must still start the service.
        // SDK_INT is set back to API 35 before the assertion.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1); // Android 7.1
        call("start", "{trip_id: 42, user_id: 7, mission_id: 9, trip_name: 'Trip'}");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchingResumesASavedTrip() {
        // @Before has already launched the app with no saved trip, and that launch must have
        // started no service.
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putLong("trip_id", 41).putLong("mission_id", 9).putLong("user_id", 7).putString("trip_name", "Trip").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void trackingADriverCountsStoresAndPublishes() throws Exception {
        List<JSObject> events = listen("location");
        startTrip(true);
        Location first = feed(T0, 0, 60, false);
        Location second = feed(T0 + 60, 1000, 60, false);
        assertEquals(2, events.size());
        // Events give speed in km/h: the 16.67 m/s that was fed comes back as 60.
        assertEquals(60, events.get(1).getLong("speed"));
        // Distance is kept in whole meters: the rounded distanceTo of the two fixes, about 1000.
        assertEquals(Math.round(first.distanceTo(second)), prefs.getLong("distance", 0));
        assertEquals(60, prefs.getLong("work_time", 0));
        assertEquals(Math.round(first.distanceTo(second)), events.get(1).getLong("distance"));

        // A mock fix is dropped: it adds no event, and the message below shows it was not
        // published.
        feed(T0 + 70, 1100, 60, true);
        assertEquals(2, events.size());

        // The retained message holds the last published fix: ts is T0 + 60, not the mock fix's T0
        // + 70, wk is the work time and sj is the trip name.
        JSONObject message = new JSONObject(receive(TOPIC, () -> { }));
        assertEquals(T0 + 60, message.getLong("ts"));
        assertEquals(60, message.getLong("wk"));
        assertEquals("Trip", message.getString("sj"));

        // Positions reach getTripData only after 5 s pass on the looper.
        assertEquals(0, call("getTripData", "{trip_id: 41}").result.getJSONArray("data").length());
        idle(5);
        assertEquals(2, call("getTripData", "{trip_id: 41}").result.getJSONArray("data").length());
    }

    @Test
    public void aLongGapCountsAsStopTime() throws Exception {
        startTrip(true);
        feed(T0, 0, 60, false);
        feed(T0 + 60, 1000, 60, false);
        long distance = BackgroundLocationService.distance.get();
        assertTrue(distance > 0);
        assertEquals(60, BackgroundLocationService.work_time.get());
        // The next fix comes 180 s later (240 − 60) and 3 km on. That whole gap counts as stop
        // time, while work time and distance stay as they were.
        feed(T0 + 240, 4000, 60, false);
        assertEquals(180, BackgroundLocationService.stop_time.get());
        assertEquals(60, BackgroundLocationService.work_time.get());
        assertEquals(distance, BackgroundLocationService.distance.get());
    }

    @Test
    public void activityChangesReachTheWebApp() throws Exception {
        List<JSObject> events = listen("activityChanged");
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        startTrip(true);
        // With ACTIVITY_RECOGNITION granted, starting the trip registers exactly one
        // PendingIntent.
        assertEquals(1, ActivityRecognitionClient.requests.size());

        // as Play services does, the result is filled into the requested PendingIntent
        PendingIntent request = ActivityRecognitionClient.requests.iterator().next();
        // The activity's time is given in ms (T0 * 1000); the event below reports it in seconds
        // (T0).
        ActivityRecognitionResult update = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE), T0 * 1000);
        request.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, update));
        // An intent that carries no result must add no event, so the count below stays 1.
        request.send(app, 0, new Intent());
        idle(0);
        assertEquals("IN_VEHICLE", prefs.getString("last_activity", null));
        assertEquals(1, events.size());
        assertEquals("IN_VEHICLE", events.get(0).getString("activity"));
        assertEquals(T0, events.get(0).getLong("timestamp"));
    }

    @Test
    public void theNotificationShowsTheTrip() throws Exception {
        startTrip(true);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The title is a label followed by the trip name. The text shows two counters, both 00:00,
        // since no fix has come yet.
        assertEquals("درون‌شهری - Trip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("کارکرد: 00:00 | توقف: 00:00", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_refresh, notification.actions[0].getIcon().getResId());
        assertEquals("بروزرسانی", notification.actions[0].title);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens a deep link carrying mission_id 9, which the package
        // manager resolves to MainActivity.
        assertEquals("atey://ralsatec.ir/missions/9", open.getDataString());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void statusReportsTheRunningTrip() throws Exception {
        startTrip(true);
        JSObject status = call("status", "{}").result;
        assertTrue(status.getBoolean("active") && status.getBoolean("is_driver"));
        assertEquals(41, status.getLong("trip_id"));
        assertEquals(7, status.getLong("user_id"));
        assertEquals(9, status.getLong("mission_id"));
    }

    @Test
    public void refreshResolvesWithTheCurrentPosition() throws Exception {
        prefs.edit().putBoolean("is_driver", true).commit(); // a driver's refresh with no trip: the service stops, and doesn't crash
        call("refresh", "{}");
        idle(0);
        // The service is built from the intent that refresh sent and is left to stop itself; the
        // test passes here if nothing throws. It is not kept in service, so @After does not
        // destroy it.
        Robolectric.buildService(BackgroundLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        startTrip(true);
        Outcome first = call("refresh", "{}");
        Outcome second = call("refresh", "{}");
        // The second refresh cancels the first at once. The second is then rejected with Timeout
        // once 10 s pass with no new fix.
        assertEquals("Cancelled", first.error);
        idle(10);
        assertEquals("Timeout", second.error);

        feed(T0, 500, 30, false);
        Outcome third = call("refresh", "{}");
        idle(0);
        // refresh reaches the service as an ACTION_REFRESH_LOCATION intent; handling it with start
        // id 2 resolves the pending call.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_REFRESH_LOCATION", refresh.getAction());
        service.withIntent(refresh).startCommand(0, 2);
        idle(0);
        // The resolved latitude is the last fix's: 35.7 + 500 / 111195 ≈ 35.704497, within 1e-6.
        assertEquals(35.7 + 500.0 / 111195, third.result.getDouble("latitude"), 1e-6);
    }

    @Test
    public void refreshStopsARidersSharing() throws Exception {
        // On a rider's trip (is_driver false), refresh makes the service stop itself and resets
        // trip_id to 0.
        startTrip(false);
        call("refresh", "{}");
        idle(0);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, prefs.getLong("trip_id", -1));
    }

    @Test
    public void stopClearsTheTrip() throws Exception {
        startTrip(true);
        feed(T0, 0, 60, false);
        assertTrue(receive(TOPIC, () -> { }).contains("\"ts\":" + T0));
        Outcome stopped = call("stop", "{}");
        assertEquals(41, stopped.result.getLong("trip_id"));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a stopped service by itself, so the test does it. Setting
        // the field to null keeps @After from destroying it again.
        service.destroy();
        service = null;
        assertEquals(0, prefs.getLong("trip_id", -1));
        assertFalse(BackgroundLocationService.isRunning);
        assertNull(receive(TOPIC, () -> { }));
        assertEquals(1, call("getTripData", "{trip_id: 41}").result.getJSONArray("data").length()); // the last batch, flushed at destroy
    }

    @Test
    public void tripDataIsThinned() throws Exception {
        startTrip(true);
        feed(T0, 0, 54, false);
        feed(T0 + 10, 20, 54, false);   // 20 m on, the same way: left out
        feed(T0 + 20, 200, 54, false);
        feed(T0 + 40, 300, 0, false);   // the first stationary point
        feed(T0 + 60, 400, 0, false);   // a second one: left out
        feed(T0 + 80, 600, 36, false);
        idle(5);
        JSArray data = (JSArray) call("getTripData", "{trip_id: 41}").result.get("data");
        // Of the six fixes, four are kept: T0, T0 + 20, T0 + 40 and T0 + 80.
        assertEquals(4, data.length());
        // A row holds latitude, longitude, accuracy 5, speed 54 km/h, two zeros, then the time in
        // seconds.
        assertEquals("[35.7,51.4,5,54,0,0," + T0 + "]", data.get(0).toString());
        assertEquals(T0 + 20, data.getJSONArray(1).getLong(6));
        assertEquals(T0 + 40, data.getJSONArray(2).getLong(6));
        assertEquals(T0 + 80, data.getJSONArray(3).getLong(6));
        assertEquals("trip_id is required", call("getTripData", "{}").error);
    }

    @Test
    public void deleteTripRemovesItsPositions() throws Exception {
        startTrip(true);
        feed(T0, 0, 54, false);
        idle(5);
        assertEquals(1, call("getTripData", "{trip_id: 41}").result.getJSONArray("data").length());
        assertNull(call("deleteTrip", "{trip_id: 41}").error);
        assertEquals(0, call("getTripData", "{trip_id: 41}").result.getJSONArray("data").length());
    }
}
