/*
 * Receives activity-recognition broadcasts and turns the most probable detected activity into a
 * name. It stores that name under "last_activity" in the shared tracker preferences and forwards
 * it, with the result time, to BackgroundLocationPlugin.emitActivity.
 */
package ir.ralsatec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing is stored or emitted
        // for them.
        if (!ActivityRecognitionResult.hasResult(intent))
            return;
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        String state = getName(result.getMostProbableActivity().getType());
        PrefsHelper.getPrefs(ctx).edit().putString("last_activity", state).apply();
        // getTime() is in milliseconds, and integer division gives whole seconds, so 1500 ms
        // becomes 1.
        BackgroundLocationPlugin.emitActivity(ctx, state, result.getTime() / 1000);
    }

    private String getName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE: return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT: return "ON_FOOT";
            case DetectedActivity.STILL: return "STILL";
            case DetectedActivity.TILTING: return "TILTING";
            case DetectedActivity.WALKING: return "WALKING";
            case DetectedActivity.RUNNING: return "RUNNING";
            default: return "UNKNOWN";
        }
    }
}
