/*
 * Exposes a background trip-tracking service to the web layer and returns recorded trips from the
 * local location database. `start` saves trip ids in shared preferences and starts the service,
 * `stop` clears the service's static counters and those preferences, and `status` reads the same
 * static fields back. While the plugin is loaded, each location or activity event handed to the
 * static emit methods is forwarded to JavaScript listeners. `refresh` parks one call in a static
 * slot until the next location arrives or ten seconds pass. `getTripData` thins a trip's stored
 * points by distance, turn angle and stopped state before returning them.
 */
package ir.ralsatec.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Objects;

import org.json.JSONException;

@CapacitorPlugin(
    name = "BackgroundLocation",
    permissions = {
        @Permission(alias = "fine", strings = { "android.permission.ACCESS_FINE_LOCATION" }),
        @Permission(alias = "coarse", strings = { "android.permission.ACCESS_COARSE_LOCATION" }),
        @Permission(alias = "background", strings = { "android.permission.ACCESS_BACKGROUND_LOCATION" }),
        @Permission(alias = "notify", strings = { "android.permission.POST_NOTIFICATIONS" }),
        @Permission(alias = "activity", strings = { "android.permission.ACTIVITY_RECOGNITION" })
    }
)
public class BackgroundLocationPlugin extends Plugin {
    // Holds at most one waiting `refresh` call. It is shared between the main-thread timeout and
    // `emitLocation`, and whichever reaches it first clears it so the call is settled only once.
    private static PluginCall pendingRefreshCall = null;
    // Set in `load`. While it is null, the static emit methods drop their events, because there is
    // no plugin instance to notify.
    private static Plugin self;

    // Sends one tracked point to "location" listeners and settles any waiting `refresh` call with
    // the same object. Speed, bearing, distance and the times arrive already computed and are
    // passed through unchanged.
    public static void emitLocation(Context ctx, long id, Location location,
                                    long speed, long bearing,
                                    long stopTime, long work, long dist, boolean isMock, boolean anomaly,
                                    boolean harsh) {
        if(self == null)
            return;
        JSObject obj = new JSObject();
        obj.put("trip_id", id);
        obj.put("latitude", location.getLatitude());
        obj.put("longitude", location.getLongitude());
        // Accuracy and altitude become null when the fix lacks them. Otherwise they are truncated
        // to whole numbers, so an accuracy of 12.8 is sent as 12.
        obj.put("accuracy", (location.hasAccuracy() ? (long) location.getAccuracy() : null));
        obj.put("altitude", (location.hasAltitude() ? (long) location.getAltitude() : null));
        obj.put("speed", speed);
        obj.put("bearing", bearing);
        obj.put("timestamp", BackgroundLocationService.getSecond(location));
        obj.put("is_mock", isMock);
        obj.put("stop_time", stopTime);
        obj.put("work_time", work);
        obj.put("distance", dist);
        obj.put("anomaly", anomaly);
        obj.put("harsh", harsh);
        obj.put("type", "service");
        self.notifyListeners("location", obj);

        // The slot is cleared before the resolve is posted to the main thread. The pending timeout
        // then sees a different value and does not also reject the call.
        if (pendingRefreshCall != null) {
            PluginCall call = pendingRefreshCall;
            pendingRefreshCall = null;
            self.getBridge().executeOnMainThread(() -> call.resolve(obj));
        }
    }


    @PluginMethod
    public void refresh(PluginCall call) {
        Context ctx = getBridge().getContext().getApplicationContext();
        // A newer refresh replaces an older one, and the older call is rejected with "Cancelled"
        // instead of being left unsettled.
        if (pendingRefreshCall != null) {
            pendingRefreshCall.reject("Cancelled");
            pendingRefreshCall = null;
        }
        pendingRefreshCall = call;
        Intent intent = new Intent(ctx, RefreshLocationReceiver.class);
        intent.setAction("ACTION_REFRESH_LOCATION");
        ctx.sendBroadcast(intent);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // The identity check stops this timer from rejecting a later refresh call. If a new
            // call took the slot within the 10000 ms window, this one was already cancelled, and
            // the newer call keeps its own timer.
            if (pendingRefreshCall == call) {
                pendingRefreshCall.reject("Timeout");
                pendingRefreshCall = null;
            }
        }, 10000);
    }

    // Forwards an activity state and its timestamp to "activityChanged" listeners. Like
    // `emitLocation`, it does nothing before `load` has run.
    public static void emitActivity(Context ctx, String state, long timestamp) {
        if(self == null)
            return;
        JSObject obj = new JSObject();
        obj.put("activity", state);
        obj.put("timestamp", timestamp);
        self.notifyListeners("activityChanged", obj);
    }

    @Override
    public void load() {
        super.load();
        // The static reference is set before the service start, so events emitted right after
        // startup can reach listeners.
        self = this;
        // Resumes tracking after the app restarts, using the trip saved in preferences by `start`.
        start_service();
    }

    // Starts the service only when a complete trip is saved: all three ids positive and a
    // non-empty name. `stop` zeroes the ids, which keeps this from restarting a cleared trip.
    private void start_service() {
        Context ctx = getBridge().getContext().getApplicationContext();
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        Long tripId = prefs.getLong("trip_id", 0);
        Long missionId = prefs.getLong("mission_id", 0);
        long userId = prefs.getLong("user_id", 0);
        String tripName = prefs.getString("trip_name", "");
        if ( tripId > 0 && missionId > 0 && userId > 0 && !tripName.isEmpty() ) {
            // Skips a second start when the service already runs the same trip. A different saved
            // trip id makes it send the start intent again.
            if(!BackgroundLocationService.isRunning || !tripId.equals(BackgroundLocationService.trip_id.get())) {
                Intent serviceIntent = new Intent(ctx, BackgroundLocationService.class);
                try {
                    // From Android 8.0 on, a background start must go through
                    // `startForegroundService`. Start failures are logged, not thrown, so plugin
                    // loading still completes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(serviceIntent);
                    } else {
                        ctx.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Log.e("BackgroundLocationPlugin", "Failed to start service in load()", e);
                }
            }
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        JSObject params = call.getData();
        // All three keys must be present. Each value must also be positive, and `trip_name`
        // non-empty, before anything is saved.
        if (params.has("trip_id") && params.has("user_id") && params.has("mission_id")) {
            Context ctx = getBridge().getContext().getApplicationContext();
            SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
            long tripId, userId, missionId;
            try {
                tripId = getId(call, "trip_id");
                userId = getId(call, "user_id");
                missionId = getId(call, "mission_id");
                Boolean out_city = call.getBoolean("out_city", false);
                Boolean is_driver = call.getBoolean("is_driver", false);
                String trip_name = call.getString("trip_name", "");
                if (tripId <= 0 || missionId <= 0 || userId <= 0 || Objects.equals(trip_name, "")) {
                    call.reject("id is required");
                } else {
                    // `commit` writes synchronously, so `start_service` reads the new values on
                    // the next line.
                    prefs.edit()
                            .putLong("mission_id", missionId)
                            .putLong("trip_id", tripId)
                            .putLong("user_id", userId)
                            .putBoolean("out_city", Boolean.TRUE.equals(out_city))
                            .putBoolean("is_driver", Boolean.TRUE.equals(is_driver))
                            .putString("trip_name", trip_name)
                            .commit();

                    start_service();
                    call.resolve();
                }
            }catch (NumberFormatException e) {
                // Reached when an id is sent as a string that `Long.parseLong` cannot read, such
                // as "abc".
                call.reject("id is not number");
            }
        } else
            call.reject("id is required");

    }


    @PluginMethod
    public void stop(PluginCall call) {
        JSObject result = new JSObject();
        // The trip id is captured before the reset below, so the caller learns which trip was
        // stopped.
        result.put("trip_id", BackgroundLocationService.trip_id.get());
        Context ctx = getBridge().getContext().getApplicationContext();
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        // The service's static counters are reset only while it runs. The saved preferences are
        // cleared in every case.
        if(BackgroundLocationService.isRunning) {
            BackgroundLocationService.StopMqtt();
            BackgroundLocationService.trip_id.set(0L);
            BackgroundLocationService.mission_id.set(0L);
            BackgroundLocationService.user_id.set(0L);
            BackgroundLocationService.distance.set(0L);
            BackgroundLocationService.stop_time.set(0L);
            BackgroundLocationService.work_time.set(0L);
            BackgroundLocationService.last_speed.set(0L);
            BackgroundLocationService.last_location.set(null);
        }
        prefs.edit()
                .putLong("trip_id", 0L)
                .putLong("mission_id", 0L)
                .putLong("user_id", 0L)
                .putLong("distance", 0L)
                .putLong("stop_time", 0L)
                .putLong("work_time", 0L)
                .putLong("last_speed", 0L)
                .putString("last_location", null)
                .commit();
        Intent serviceIntent = new Intent(ctx, BackgroundLocationService.class);
        ctx.stopService(serviceIntent);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", BackgroundLocationService.isRunning);
        result.put("trip_id", BackgroundLocationService.trip_id.get());
        result.put("mission_id", BackgroundLocationService.mission_id.get());
        result.put("user_id", BackgroundLocationService.user_id.get());
        result.put("is_driver", BackgroundLocationService.is_driver.get());
        result.put("out_city", BackgroundLocationService.out_city.get());
        result.put("distance", BackgroundLocationService.distance.get());
        result.put("stop_time", BackgroundLocationService.stop_time.get());
        result.put("work_time", BackgroundLocationService.work_time.get());
        call.resolve(result);
    }


    // Tries the value as a long, then as a double with its fraction truncated (12.9 gives 12),
    // then as a decimal string. Returns 0 when the key is absent, and callers treat 0 as missing.
    public long getId(PluginCall call, String key) {
        Long longValue = call.getLong(key);
        if (longValue != null)
            return longValue;

        Double doubleValue = call.getDouble(key);
        if (doubleValue != null)
            return doubleValue.longValue();

        String strValue = call.getString(key);
        if (strValue != null)
            return Long.parseLong(strValue);

        return 0;
    }

    // ─── GeoUtils ───
    public static class GeoUtils {
        /**
         * Mean Earth radius in metres, so `distance` returns metres.
         */
        private static final double R = 6371000;

        /**
         * Haversine great-circle distance. One degree of latitude along a meridian comes to about
         * 111195 m.
         */
        public static double distance(double lat1, double lon1, double lat2, double lon2) {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);

            double a = Math.sin(dLat/2)*Math.sin(dLat/2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(dLon/2) * Math.sin(dLon/2);

            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            return R * c;
        }

        public static double bearing(double lat1, double lon1, double lat2, double lon2){
            double dLon = Math.toRadians(lon2 - lon1);
            double y = Math.sin(dLon) * Math.cos(Math.toRadians(lat2));
            double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                    - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(dLon);
            double brng = Math.toDegrees(Math.atan2(y,x));
            // `atan2` gives -180 to 180 degrees, and adding 360 before the modulo maps this to
            // 0–360. For example, -90 becomes 270.
            return (brng + 360) % 360;
        }

        /**
         * Smallest angle between two headings. For 350 and 10 the raw difference is 340, which is
         * over 180, so it becomes 20.
         */
        public static double bearingDiff(double b1, double b2){
            double diff = Math.abs(b1 - b2);
            if(diff > 180) diff = 360 - diff;
            return diff;
        }
    }


    // ─── getTripData ───
    @PluginMethod
    public void getTripData(PluginCall call) {
        Context context = getBridge().getContext().getApplicationContext();
        long tripId = getId(call, "trip_id");
        if (tripId < 1) {
            call.reject("trip_id is required");
            return;
        }

        // Optional filter thresholds: 50 metres and 5 degrees by default.
        Integer temp = call.getInt("distanceThreshold");
        int distanceThreshold;
        if(temp != null)
            distanceThreshold = temp;
        else
            distanceThreshold = 50;
        temp = call.getInt("angleThreshold");
        int angleThreshold;
        if(temp != null)
            angleThreshold = temp;
        else
            angleThreshold = 5;

        Log.i("BackgroundLocationPlugin", distanceThreshold + "  -  " + angleThreshold);

        try (SQLiteDatabase db = new TrackerDbHelper(context).getReadableDatabase();
             Cursor cursor = db.rawQuery(
                     "SELECT latitude, longitude, accuracy, speed, bearing, is_mock, anomaly, timestamp FROM locations WHERE trip_id=? ORDER BY timestamp ASC",
                     new String[]{String.valueOf(tripId)})
        ) {
            JSArray result = new JSArray();
            // Reference point for the filter. Only its latitude and longitude are read, and it
            // moves only when a moving point is kept.
            double[] last = null; // [lat, lon, timestamp]
            double lastBearing = 0;
            // True after a stopped point has been kept. Further stopped points are then dropped
            // until a moving point is kept.
            boolean pushedOneZeroSpeed = false;

            while (cursor.moveToNext()) {
                double lat = round6(cursor.getDouble(0));
                double lon = round6(cursor.getDouble(1));
                int accuracy = cursor.getInt(2);
                int speed = cursor.getInt(3);
                int bearing = cursor.getInt(4);
                int is_mock = cursor.getInt(5);
                int is_anomaly = cursor.getInt(6);
                long timestamp = cursor.getLong(7);
                boolean Anomaly = false;

                // A point is flagged in the output when it was either a mock fix or marked
                // anomalous.
                if(is_mock == 1 || is_anomaly == 1)
                    Anomaly = true;

                if (last != null) {
                    // Distance and course are measured from the last kept moving point, not from
                    // the previous row. Slow drift therefore adds up until it passes a threshold.
                    double dist = GeoUtils.distance(last[0], last[1], lat, lon);
                    double cs = GeoUtils.bearing(last[0], last[1], lat, lon);
                    double diff = GeoUtils.bearingDiff(lastBearing, cs);

                    // فیلترینگ بر اساس فاصله و تغییر جهت
                    if (dist < distanceThreshold && diff < angleThreshold) continue;

                    // only the first stationary point is kept; it does not move the reference point
                    if (speed == 0) {
                        // Only points that already passed the distance-or-angle filter reach here.
                        // A stopped point 20 m away with a 3-degree turn is dropped before this
                        // check.
                        if (pushedOneZeroSpeed) continue;
                        pushedOneZeroSpeed = true;
                        result.put(makeRow(lat, lon, accuracy, speed, bearing, (Anomaly ? 1 : 0), timestamp));
                        continue;
                    }
                    pushedOneZeroSpeed = false;

                    result.put(makeRow(lat, lon, accuracy, speed, bearing, (Anomaly ? 1 : 0), timestamp));

                    last[0] = lat;
                    last[1] = lon;
                    last[2] = timestamp;
                    lastBearing = cs;
                } else {
                    // اولین نقطه
                    result.put(makeRow(lat, lon, accuracy, speed, bearing, (Anomaly ? 1 : 0), timestamp));
                    last = new double[]{lat, lon, timestamp};
                    // The first reference heading is the stored bearing of the first row. After
                    // that it is the computed course between kept points.
                    lastBearing = bearing;
                }
            }

            JSObject r = new JSObject();
            r.put("data", result);
            call.resolve(r);

        } catch (Exception e) {
            // Any failure while opening the database or reading rows is returned as a rejection
            // with the exception message.
            call.reject("DB Error: " + e.getMessage());
        }
    }

    // کمکی برای ساخت ردیف
    private JSArray makeRow(double lat, double lon, int acc, int speed, int bearing, int anomaly, long timestamp) throws JSONException {
        JSArray row = new JSArray();
        row.put(lat);
        row.put(lon);
        row.put(acc);
        row.put(speed);
        row.put(bearing);
        row.put(anomaly);
        row.put(timestamp);
        return row;
    }

    // گرد کردن دقیق طول و عرض جغرافیایی
    private double round6(double val) {
        // Keeps six decimal places. For example, 35.1234567 becomes 35123456.7, rounds to
        // 35123457, and is returned as 35.123457.
        return Math.round(val * 1_000_000) / 1_000_000.0;
    }

    // ─── deleteTrip ───
    @PluginMethod
    public void deleteTrip(PluginCall call) {
        Context ctx = getBridge().getContext().getApplicationContext();
        // Deletes every stored location row for the given trip id. The call resolves even when no
        // rows matched.
        long tripId = getId(call, "trip_id");

        try (SQLiteDatabase db = new TrackerDbHelper(ctx).getWritableDatabase()) {
            db.delete("locations", "trip_id=?", new String[]{String.valueOf(tripId)});
            call.resolve();
        } catch (Exception e) {
            call.reject("Error deleting trip: " + e.getMessage());
        }
    }


}
