/*
 * Runs a foreground service that tracks a trip's position, turning each fused-location fix into
 * running totals, a live notification, a broker publish and batched SQLite rows. onCreate restores
 * the trip and its totals from shared preferences and stops at once if any trip key is missing.
 * Otherwise it starts the notification, the broker connection, activity recognition, the periodic
 * flush task and location updates. Each non-mock fix passes through handleLocation, which for
 * drivers updates and persists distance, work and stop time, then queues, notifies, emits,
 * publishes and retunes sampling. StopService tears this down, flushing queued fixes before
 * updates stop.
 */
package ir.ralsatec.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundLocationService extends Service {

	public static final String CHANNEL_ID = "tracker_channel";
	/**
	 * Trip state is held in public static atomics so it is readable without an instance; onCreate
	 * reloads it from preferences and handleLocation writes it back.
	 */
	public static final AtomicLong trip_id = new AtomicLong(0);
	public static final AtomicLong mission_id = new AtomicLong(0);
	public static final AtomicLong user_id = new AtomicLong(0);
	public static final AtomicBoolean out_city = new AtomicBoolean(false);
	public static final AtomicBoolean is_driver = new AtomicBoolean(false);
	public static final AtomicLong distance = new AtomicLong(0); // Distance in meters
	public static final AtomicLong stop_time = new AtomicLong(0); // Stop time in second
	public static final AtomicLong work_time = new AtomicLong(0); // Work time in second
	/**
	 * The previous driver fix, used to derive the time and distance deltas of the next one.
	 */
	public static final AtomicReference<Location> last_location = new AtomicReference<>(null);
	public static final AtomicLong last_speed = new AtomicLong(0);
	/**
	 * Accuracy is in metres; a fix at or above this never adds distance and its time counts as
	 * stop time.
	 */
	public static final long ACCURACY_THRESHOLD = 150; // Max valid accuracy
	public static final long IN_CITY_SPEED_THRESHOLD = 15; // 15 km/h
	public static final long OUT_CITY_SPEED_THRESHOLD = 18; // 18 km/h
	public static final long SPEED_ANOMALY = 180; // 180 km/h
	public static final long HARSH_THRESHOLD = 25; // Harsh braking (km/h per second)
	public static final long DISTANCE_ANOMALY = 5000; // 5000 Meter
	/**
	 * Compared in milliseconds against delta * 1000, so a gap of two minutes or more between fixes
	 * goes to stop time rather than work time.
	 */
	public static final long UPDATE_TIME_THRESHOLD = 120000; // 2 minute
	public static final long MAX_DELAY_UPDATE = 30000; // 30 Second
	/**
	 * Set in onCreate and cleared in StopService; onStartCommand ignores refresh intents while it
	 * is false.
	 */
	public static boolean isRunning = false;
	/**
	 * Queued fixes are written once 10 accumulate, otherwise every 5 seconds by flushTask.
	 */
	private final int BATCH_MAX = 10;
	private final long BATCH_INTERVAL_MS = 5000;
	private String trip_name = "";
	private long batchTripId = 0; // the trip of this service's batch: stop() clears trip_id before onDestroy flushes it
	private NotificationManager nm = null;
	private NotificationCompat.Builder nb = null;
	private FusedLocationProviderClient fused = null;
	private ActivityRecognitionClient arClient = null;
	private TrackerDbHelper db = null;
	private SharedPreferences sp = null;
	private LocationCallback callback = null;
	private final List<Location> batch = new ArrayList<>();
	private final Handler batchHandler = new Handler(Looper.getMainLooper());
	/**
	 * Cleared by StopService so a flushTask run already dispatched does not reschedule itself.
	 */
	private boolean isBatchingActive = true;
	private Location lastFlushed = null; // the last position written by flushBatch
	/**
	 * Static so one broker connection is shared across service instances; onCreate connects only
	 * when it is null, and StopService disconnects and nulls it.
	 */
	private static MqttManager mqtt = null;

	/**
	 * Starting sampling tier; adaptSampling compares its choice against these so updates are
	 * re-requested only when the tier changes.
	 */
	private long currentInterval = 10000;
	private float currentDistanceFilter = 15f;

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		createChannel();

		sp = PrefsHelper.getPrefs(getApplicationContext());
		out_city.set(sp.getBoolean("out_city", false));
		is_driver.set(sp.getBoolean("is_driver", false));
		trip_id.set(sp.getLong("trip_id", 0));
		mission_id.set(sp.getLong("mission_id", 0));
		user_id.set(sp.getLong("user_id", 0));
		trip_name = sp.getString("trip_name", "");
		batchTripId = trip_id.get();

		// Without a trip, mission, user and name there is nothing to track; the batch is still
		// empty here, so the flush inside StopService returns before touching the unset database
		// helper.
		if (trip_id.get() <= 0 || mission_id.get() <= 0 || user_id.get() <= 0 || trip_name.isEmpty()) {
			StopService(true);
			return;
		}

		distance.set(sp.getLong("distance", 0));
		stop_time.set(sp.getLong("stop_time", 0));
		work_time.set(sp.getLong("work_time", 0));
		last_speed.set(sp.getLong("last_speed", 0));
		// The stored fix carries a seconds timestamp, so after a restart the first new fix
		// measures its delta across the downtime; a three-minute gap exceeds the update threshold
		// and is all added to stop time.
		last_location.set(getLocation(sp.getString("last_location", null)));

		PendingIntent pi_refresh;
		Intent intent_refresh;
		// One of two role labels is chosen by out_city, followed by the trip name cut to 35
		// characters.
		String title = (Objects.equals(out_city.get(), false) ? "درون‌شهری" : "برون‌شهری") + " - " + ellipsizeForNotification(trip_name, 35);


		// Refresh Location
		intent_refresh = new Intent(this, RefreshLocationReceiver.class);
		intent_refresh.setAction("ACTION_REFRESH_LOCATION");
		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		pi_refresh = PendingIntent.getBroadcast(this, 0, intent_refresh, flag);

		String webAddres = getApplicationContext().getString(R.string.web_address);
		// Tapping the notification opens a deep link to this mission, limited to this app's
		// package.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("atey://" + webAddres + "/missions/" + mission_id.get()));
		intent.setPackage(getPackageName());
		PendingIntent pi_content = PendingIntent.getActivity(this, 0, intent, flag);

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title).setContentText(getNotifyText()).setSmallIcon(android.R.drawable.ic_menu_mylocation).addAction(R.drawable.ic_refresh, (is_driver.get() ? "بروزرسانی" : "توقف اشتراک گذاری"), pi_refresh).setContentIntent(pi_content).setOngoing(true).build();
		// Id 1001 is reused by nm.notify in handleLocation, so later updates replace this
		// notification instead of adding new ones.
		startForeground(1001, notification);
		// Kept as a builder so each fix only swaps the content text before rebuilding.
		nb = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title).setSmallIcon(android.R.drawable.ic_menu_mylocation).addAction(R.drawable.ic_refresh, (is_driver.get() ? "بروزرسانی" : "توقف اشتراک گذاری"), pi_refresh).setContentIntent(pi_content).setOngoing(true);

		if (mqtt == null) {
			mqtt = MqttManager.getInstance("user-" + user_id.get());
			mqtt.connect();
		}

		db = new TrackerDbHelper(this);
		fused = LocationServices.getFusedLocationProviderClient(this);
		arClient = ActivityRecognition.getClient(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) startActivityRecognition();

		// First flush runs 5 seconds from now; flushTask then reposts itself.
		batchHandler.postDelayed(flushTask, BATCH_INTERVAL_MS);

		// Callback ساده برای FusedLocation
		callback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult result) {
				// A result may carry several fixes; each is handled in order, and only drivers
				// queue them for the database.
				for (Location l : result.getLocations())
					handleLocation(l, is_driver.get());
			}
		};

		// Must follow the callback assignment, because the request registers that callback.
		requestLocationUpdates(currentInterval, currentDistanceFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("onStartCommand", "onStartCommand");
		// The notification's refresh action uses this same action string; START_STICKY lets the
		// system recreate the service, which then reloads its state in onCreate.
		if (isRunning && intent != null && "ACTION_REFRESH_LOCATION".equals(intent.getAction())) fetchInstantLocation();
		return START_STICKY;
	}

	// Force GPS فقط هنگام Refresh
	private void fetchInstantLocation() {
		// A one-shot high-accuracy fix updates totals, the notification and the publish, but
		// save_to_db is false so it is not stored; for non-drivers the same action stops sharing
		// and clears the trip keys.
		if (is_driver.get()) fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(loc -> {
			if (loc != null) handleLocation(loc, false);
		}).addOnFailureListener(e -> Log.e("Location", "getCurrentLocation failed: " + e.getMessage()));
		else StopService(true);
	}

	// Request Fused Location Updates with a mainLooper Handler
	private void requestLocationUpdates(long interval, float distanceMeters) {
		try {
			// Either fine or coarse permission is enough; without both the request is skipped
			// silently.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Log.w("Service", "No location permission");
				return;
			}

			// Removing the old registration first keeps only one active request when adaptSampling
			// changes the rate.
			if (fused != null && callback != null) fused.removeLocationUpdates(callback);

			LocationRequest loc_request;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Api 30
				// Fastest interval is half the interval but never under one second: 10000 gives
				// 5000, 2000 gives 1000; the 30-second max delay allows fixes to arrive batched.
				loc_request = new LocationRequest.Builder(interval).setPriority(Priority.PRIORITY_HIGH_ACCURACY).setMinUpdateDistanceMeters(distanceMeters).setMinUpdateIntervalMillis(Math.max(1000, interval / 2)).setMaxUpdateDelayMillis(MAX_DELAY_UPDATE).setWaitForAccurateLocation(false).build();
			} else {
				// On older builds only interval, fastest interval and priority are set; the
				// distance filter is not applied.
				loc_request = new LocationRequest();
				loc_request.setInterval(interval);
				loc_request.setFastestInterval(Math.max(1000, interval / 2));
				loc_request.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
			}

			fused.requestLocationUpdates(loc_request, callback, getMainLooper());
		} catch (Exception e) {
			Log.e("Service", "requestLocationUpdates err:" + e.getMessage());
		}
	}

	private void handleLocation(Location loc, Boolean save_to_db) {
		// Metres per second become km/h and round: 5 m/s gives 18; without a reported speed it is
		// estimated from last_location.
		long speed = Math.round(3.6f * ((loc.hasSpeed() ? loc.getSpeed() : estimateSpeed(last_location.get(), loc))));
		float bearing = loc.hasBearing() ? loc.getBearing() : estimateBearing(last_location.get(), loc);
		float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0;
		boolean isMock = loc.isFromMockProvider();
		// Mock fixes are dropped before any total, batch or publish is touched.
		if (isMock) {
			Log.w("Service", "Mock location ignored");
			return;
		}
		boolean anomaly = speed > SPEED_ANOMALY;
		boolean harsh = false;
		if (is_driver.get()) {
			Location lastLoc = last_location.get();
			if (lastLoc != null) {
				// Both timestamps are normalised to seconds by getSecond.
				long delta = getSecond(loc) - getSecond(lastLoc);
				long dist = Math.round(lastLoc.distanceTo(loc));
				anomaly = anomaly || (dist > DISTANCE_ANOMALY);
				// Harsh means the speed change per second exceeds 25 km/h: dropping from 60 to 20
				// km/h in one second gives 40, which is harsh.
				harsh = (delta > 0) && ((float) Math.abs(speed - last_speed.get()) / delta) > HARSH_THRESHOLD;
				// Work requires moving above the city-dependent speed with no anomaly, no harsh
				// change, accuracy under 150 m and a gap under two minutes; e.g. 20 km/h in city,
				// 10 m accuracy, 5 s apart adds the metres and 5 s of work, otherwise the 5 s
				// become stop time.
				if (speed > (Objects.equals(out_city.get(), false) ? IN_CITY_SPEED_THRESHOLD : OUT_CITY_SPEED_THRESHOLD) && !anomaly && !harsh && accuracy < ACCURACY_THRESHOLD && delta * 1000 < UPDATE_TIME_THRESHOLD) {
					distance.addAndGet(dist);
					work_time.addAndGet(delta);
				} else stop_time.addAndGet(delta);
			}

			// Speed and position are updated even for fixes that added stop time, so the next
			// delta starts from this fix.
			last_speed.set(speed);

			last_location.set(loc);
			JSONObject json = new JSONObject();
			try {
				json.put("latitude", loc.getLatitude());
				json.put("longitude", loc.getLongitude());
				json.put("altitude", loc.getAltitude());
				json.put("accuracy", (long) accuracy);
				// Stored in seconds so getLocation and getSecond read it back unchanged after a
				// restart.
				json.put("timestamp", getSecond(loc));
				json.put("speed", speed);
			} catch (JSONException e) {
				Log.e("Service", "JSON error: " + e.getMessage());
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("distance", distance.get());
			edit.putLong("stop_time", stop_time.get());
			edit.putLong("work_time", work_time.get());
			edit.putLong("last_speed", last_speed.get());
			edit.putString("last_location", json.toString());
			// Totals are persisted on every driver fix so a recreated service resumes from them in
			// onCreate.
			edit.apply();
		}

		// Defaults to UNKNOWN, which makes adaptSampling rely on speed alone.
		String lastActivity = sp.getString("last_activity", "UNKNOWN");

		// The batch is guarded by its own lock, shared with flushBatch, which copies and clears
		// it.
		if (save_to_db) synchronized (batch) {
			batch.add(loc);
			if (batch.size() >= BATCH_MAX) flushBatch();
		}

		Notification notification = nb.setContentText(getNotifyText()).build();
		nm.notify(1001, notification);
		// Bearing is truncated to whole degrees here and in the publish.
		BackgroundLocationPlugin.emitLocation(this, trip_id.get(), loc, speed, (long) bearing, stop_time.get(), work_time.get(), distance.get(), false, anomaly, harsh);
		sendLocation(loc, (long) accuracy, speed, (long) bearing);
		adaptSampling(speed, lastActivity);
	}

	/**
	 * Publishes a compact JSON fix to a per-user, per-mission topic chosen by role; drivers also
	 * send distance, stop and work totals.
	 */
	private void sendLocation(Location loc, Long accuracy, Long speed, Long bearing) {
		try {
			JSONObject json = new JSONObject();
			json.put("lt", loc.getLatitude());
			json.put("lg", loc.getLongitude());
			json.put("ts", getSecond(loc));
			json.put("ac", accuracy);
			json.put("sp", speed);
			json.put("br", bearing);
			json.put("sj", trip_name);
			if (is_driver.get()) {
				json.put("ds", distance.get());
				json.put("st", stop_time.get());
				json.put("wk", work_time.get());
			}
			String topic = is_driver.get() ? "/drivers/" + user_id.get() + "/" + mission_id.get() : "/users/" + user_id.get() + "/" + mission_id.get();
			if (mqtt != null) mqtt.publish("/ralsatec-ir" + topic, json.toString(), 0, true);

		} catch (Exception e) {
			Log.e("Service", "sendLocation error: " + e.getMessage());
		}
	}

	// Flush Batch into SQLite
	private void flushBatch() {
		// The queue is copied and cleared under the lock, then written outside it so new fixes can
		// be queued during the disk write.
		List<Location> copy;
		synchronized (batch) {
			if (batch.isEmpty()) return;
			copy = new ArrayList<>(batch);
			batch.clear();
		}

		SQLiteDatabase db_write = null;
		try {
			db_write = db.getWritableDatabase();
			db_write.beginTransaction();
			for (Location loc : copy) {
				// Speed and bearing are estimated from lastFlushed, the previous stored row, so
				// estimates chain across batch boundaries.
				long speed = Math.round(3.6f * (loc.hasSpeed() ? loc.getSpeed() : estimateSpeed(lastFlushed, loc)));
				float bearing = loc.hasBearing() ? loc.getBearing() : estimateBearing(lastFlushed, loc);
				int is_mock = loc.isFromMockProvider() ? 1 : 0;
				int anomaly = speed > SPEED_ANOMALY ? 1 : 0;
				Location lastLoc = lastFlushed;
				lastFlushed = loc;
				// The distance check runs only when speed alone did not already flag the row.
				if (anomaly == 0 && lastLoc != null) anomaly = Math.round(lastLoc.distanceTo(loc)) > DISTANCE_ANOMALY ? 1 : 0;
				ContentValues value = new ContentValues();
				value.put("trip_id", batchTripId);
				value.put("latitude", loc.getLatitude());
				value.put("longitude", loc.getLongitude());
				// Missing accuracy or altitude is stored as null rather than zero.
				value.put("accuracy", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : null);
				value.put("speed", speed);
				value.put("bearing", bearing);
				value.put("altitude", loc.hasAltitude() ? Math.round(loc.getAltitude()) : null);
				value.put("is_mock", is_mock);
				value.put("anomaly", anomaly);
				value.put("timestamp", getSecond(loc));

				// A failed row is logged and skipped; the remaining rows are still committed with
				// the transaction.
				try {
					db_write.insertOrThrow("locations", null, value);
				} catch (Exception e) {
					Log.e("Service", "Insert location error: " + e.getMessage());
				}
			}
			db_write.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Service", "Batch write transaction error: " + e.getMessage());
		} finally {
			try {
				// endTransaction commits only if setTransactionSuccessful was reached, otherwise
				// it rolls back the whole batch.
				if (db_write != null && db_write.inTransaction()) db_write.endTransaction();
			} catch (Exception ignored) {
			}
		}
	}

	// Throttled Sampling
	private void adaptSampling(long speedKmh, String activity) {
		long newInterval;
		float newDistanceFilter;
		// Tiers are tested top-down, so activity or speed picks the first match: 40 km/h gives 2 s
		// and 10 m, 3 km/h gives 10 s and 50 m, and 6 km/h with no known activity falls to 8 s and
		// 30 m.
		if ("IN_VEHICLE".equals(activity) || speedKmh > 30) {
			newInterval = 2000;
			newDistanceFilter = 10;
		} else if ("ON_BICYCLE".equals(activity) || speedKmh > 7) {
			newInterval = 5000;
			newDistanceFilter = 15;
		} else if ("STILL".equals(activity) || speedKmh < 5) {
			newInterval = 10000;
			newDistanceFilter = 50;
		} else {
			newInterval = 8000;
			newDistanceFilter = 30;
		}

		if (newInterval == currentInterval && newDistanceFilter == currentDistanceFilter) return;
		currentInterval = newInterval;
		currentDistanceFilter = newDistanceFilter;
		requestLocationUpdates(newInterval, newDistanceFilter);
	}

	// Batch Flush Task
	private final Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			if (!isBatchingActive) return;
			flushBatch();
			batchHandler.postDelayed(this, BATCH_INTERVAL_MS);
		}
	};

	/**
	 * Returns metres per second, or zero with no previous fix or a non-positive time gap.
	 */
	private float estimateSpeed(Location lastLoc, Location loc) {
		if (lastLoc == null) return 0;
		float meters = lastLoc.distanceTo(loc);
		float seconds = getSecond(loc) - getSecond(lastLoc);
		return seconds > 0 ? (meters / seconds) : 0;
	}

	private float estimateBearing(Location lastLoc, Location loc) {
		if (lastLoc == null) return 0;
		return lastLoc.bearingTo(loc);
	}

	@SuppressLint("MissingPermission")
	private void startActivityRecognition() {
		try {
			// The intent is mutable so recognition results can be attached to it when the
			// broadcast is delivered.
			int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, ActivityRecognitionReceiver.class).setAction("ir.ralsatec.app.ACTION_ACTIVITY"), flag);
			arClient.requestActivityUpdates(5000, pi);
		} catch (Exception e) {
			Log.e("Service", "startActivityRecognition err:" + e.getMessage());
		}
	}

	/**
	 * Channels exist only from API 26; low importance keeps the ongoing tracking notification
	 * silent.
	 */
	private void createChannel() {
		NotificationChannel ch = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ch = new NotificationChannel(CHANNEL_ID, "DriverTracker", NotificationManager.IMPORTANCE_LOW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(ch);
	}

	/**
	 * Keeps the result at the given length including the ellipsis: a 40-character name with length
	 * 35 becomes 32 characters plus three dots.
	 */
	public static String ellipsizeForNotification(String text, int length) {
		if (text == null) return "";
		if (text.length() <= length) return text;
		return text.substring(0, length - 3) + "...";
	}

	/**
	 * Values above 10^10 are taken as milliseconds and divided: 1700000000000 becomes 1700000000,
	 * while a seconds value passes unchanged; a null fix or non-positive time gives -1.
	 */
	public static long getSecond(Location loc) {
		if (loc == null) return -1;
		long ts = loc.getTime();
		if (ts <= 0) return -1;
		if (ts > 10000000000L) ts = ts / 1000;
		return ts;
	}

	/**
	 * Rebuilds a fix from the JSON written by handleLocation; accuracy, altitude and speed come
	 * back as whole numbers, and a missing coordinate or timestamp gives null.
	 */
	public static Location getLocation(String loc_str) {
		if (loc_str == null) return null;
		try {
			JSONObject json = new JSONObject(loc_str);
			Location loc = new Location("stored");
			loc.setLatitude(json.getDouble("latitude"));
			loc.setLongitude(json.getDouble("longitude"));
			loc.setAccuracy(json.optLong("accuracy", 0));
			loc.setAltitude(json.optLong("altitude", 0));
			loc.setSpeed(json.optLong("speed", 0));
			loc.setTime(json.getLong("timestamp"));
			return loc;
		} catch (Exception e) {
			return null;
		}
	}

	public static void StopMqtt() {
		// Publishes an empty payload to the same topic that sendLocation uses for this user and
		// mission.
		String topic = (is_driver.get() ? "/drivers/" : "/users/") + user_id.get() + "/" + mission_id.get();
		if (mqtt != null) mqtt.publish("/ralsatec-ir" + topic, "", 0, true);
	}

	/**
	 * With remove false only updates, recognition and the broker are stopped; with true the trip
	 * keys are also cleared and the service stops itself.
	 */
	public void StopService(Boolean remove) {
		try {
			isBatchingActive = false;
			batchHandler.removeCallbacks(flushTask);
			flushBatch();
			if (fused != null && callback != null) fused.removeLocationUpdates(callback);

			int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			// Rebuilt with the same class, action and request code as in startActivityRecognition
			// so it matches the registered intent.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, ActivityRecognitionReceiver.class).setAction("ir.ralsatec.app.ACTION_ACTIVITY"), flag);
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) arClient.removeActivityUpdates(pi);
		} catch (Exception ignored) {
		}

		if (mqtt != null) {
			mqtt.disconnect();
			mqtt = null;
		}

		isRunning = false;

		if (remove) {
			// commit writes synchronously, so a recreated service reads zero trip keys and stops
			// itself in onCreate.
			sp.edit().putLong("trip_id", 0).putLong("user_id", 0).putLong("mission_id", 0).commit();
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes false so the trip keys survive and a sticky restart can resume the trip.
		StopService(false);
		if (db != null) db.close();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns a plain Binder that exposes no methods of this service.
		return new Binder();
	}

	private String getNotifyText() {
		if (is_driver.get()) {
			String contentText;
			// Out of city shows distance in km with one decimal, e.g. 12345 m gives 12.3; in city
			// it shows work time as hours:minutes, e.g. 3725 s gives 01:02.
			if (!Objects.equals(out_city.get(), false)) contentText = "مسافت: " + String.format("%.1f", distance.get() / 1000f) + " کیلومتر";
			else contentText = "کارکرد: " + String.format("%02d:%02d", work_time.get() / 3600, work_time.get() % 3600 / 60);
			contentText += " | توقف: " + String.format("%02d:%02d", stop_time.get() / 3600, stop_time.get() % 3600 / 60);
			return contentText;
		} else return "اشتراک‌گذاری مکان دستگاه...";
	}
}
