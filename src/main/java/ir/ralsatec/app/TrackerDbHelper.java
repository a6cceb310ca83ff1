/*
 * Opens the version-1 SQLite database tracker.db and creates its single locations table the first
 * time the database is opened.
 */
package ir.ralsatec.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackerDbHelper extends SQLiteOpenHelper {
    public TrackerDbHelper(Context ctx) {
        super(ctx, "tracker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row holds one position with its trip_id and timestamp, and onCreate is the only
        // place where these columns are defined.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, latitude REAL, longitude REAL, accuracy INTEGER, speed INTEGER, bearing REAL, altitude INTEGER, is_mock INTEGER, anomaly INTEGER, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
