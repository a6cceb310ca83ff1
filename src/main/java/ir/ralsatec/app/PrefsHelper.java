/*
 * Opens the app-private "tracker_prefs" preferences, where ActivityRecognitionReceiver stores the
 * last activity.
 */
package ir.ralsatec.app;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE);
    }
}
