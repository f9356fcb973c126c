/*
 * Application class that opens the miqaat database into static fields used by the activities,
 * refreshes notification channels, applies the saved theme and supplies WorkManager's
 * configuration.
 */
package welverix.namazawqaat;

import app.prayer.NotificationHelper;
import app.prayer.ThemeHelper;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.work.Configuration;

public class NamazAwqaat extends Application implements Configuration.Provider {
    public static SQLiteDatabase database;
    /**
     * Read directly by NamazActivity.onStart.
     */
    static MiqaatDatabaseHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // If opening fails, a toast is shown and the rest of startup still runs; database then
        // stays unset.
        try {
            databaseHelper = MiqaatDatabaseHelper.getInstance(this);
            database = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            Toast.makeText(this, "Error: Cannot write to storage", Toast.LENGTH_LONG).show();
        }
        NotificationHelper.updateChannelsIfVersionChanged(getApplicationContext());

        SharedPreferences prefs = getSharedPreferences("welverix.namazawqaat.SHARED_PREF", MODE_PRIVATE);
        // The theme defaults to "light" when none is saved.
        String theme = prefs.getString("welverix.namazawqaat.KEY_THEME_SELECTION", "light");
        ThemeHelper.applyNightMode(theme);
    }

    /**
     * WorkManager is initialised on demand from here, because no library manifest is merged.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

}
