// Stand-in for Google Play services' ActivityRecognitionClient. Recognising activities is the device's
// part: here it only keeps the requests, the PendingIntents to which the device sends its updates.
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.HashSet;
import java.util.Set;

public class ActivityRecognitionClient {
    public static final Set<PendingIntent> requests = new HashSet<>();

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.add(callbackIntent);
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
