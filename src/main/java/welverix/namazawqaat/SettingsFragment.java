/*
 * Shows and handles the app's settings screen, backed by the shared preferences file
 * "welverix.namazawqaat.SHARED_PREF". onCreatePreferences loads the preference XML, then
 * setupPreferences fills in the status summaries and registers the fragment as the click and
 * change listener. onPreferenceClick dispatches on the preference key to confirmation dialogs,
 * system settings screens or document pickers, and onActivityResult routes the results: request 42
 * restores a backup, 43 writes one, and 103 or 104 closes the activity. Database export, restore,
 * calendar sync and calendar clearing run in AsyncTask subclasses that hold weak references, show
 * a ProgressDialog and report through toasts. Calendar work first checks permission, then fetches
 * calendars on a thread, then shows a picker that stores selectedCalendarId before a task starts.
 */
package welverix.namazawqaat;

import app.calendar.CalendarSyncHelper;
import app.model.MiqaatEvent;
import app.prayer.NotificationHelper;
import app.prayer.ThemeHelper;
import app.prayer.TimePreferenceDialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is both the click listener and the change listener for its own preferences;
 * setupPreferences registers it on each preference it finds.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Opens the same file name that onCreatePreferences gives the preference manager, so values
     * read here are the ones the screen writes. It is assigned before setupPreferences, which
     * reads it.
     */
    private SharedPreferences preferences;
    /**
     * The list last passed to showCalendarPicker. Indices from the single-choice dialog are looked
     * up in it, so it must keep the order used to build the dialog labels.
     */
    private ArrayList<CalendarSyncHelper.WritableCalendar> calendars = null;
    /**
     * A value of -1 means no calendar is chosen. It is reset each time the selection dialog opens
     * and on Cancel, and onCalendarActionConfirmed checks it before it starts a task.
     */
    private long selectedCalendarId = -1L;

    /**
     * Raw AsyncTask: doInBackground builds the text of the miqaat table on a worker thread, and
     * onPostExecute writes it to the document the user picked, on the UI thread. The weak
     * reference lets the context be collected while the task runs.
     */
    private static class BackupTask extends AsyncTask {
        private final WeakReference<Context> contextRef;
        private final Uri uri;

        public BackupTask(Context context, Uri uri) {
            this.contextRef = new WeakReference<>(context);
            this.uri = uri;
        }

        /**
         * Returns the CSV text, or null on any failure, including an empty table.
         * Each line keeps a trailing comma: with columns a, b, c the header is "a,b," and the row
         * 1, 2, 3 becomes "1,2,". A NULL column value is appended as the text "null".
         */
        protected String buildCsv(Void... voids) {
            // Set only when every row has been read; any earlier failure returns null from the
            // catch instead.
            String msg;
            SQLiteDatabase db = NamazAwqaat.database;
            Cursor cursor = null;
            try {
                String query = "SELECT * FROM miqaat";
                // The query has no placeholders, so the selection-argument array is empty.
                cursor = db.rawQuery(query, new String[]{});
                int rowCount = cursor.getCount();
                int colCount = cursor.getColumnCount();
                // An empty table takes the same path as a query failure.
                if (rowCount <= 0) {
                    throw new IOException("No Events Available");
                }
                cursor.moveToFirst();
                // The last column is left out of the export.
                StringBuilder csvData = new StringBuilder();
                for (int col = 0; col < colCount; col++) {
                    if (col != colCount - 1) {
                        csvData.append(cursor.getColumnName(col)).append(",");
                    }
                }
                csvData.append("\n");
                for (int row = 0; row < rowCount; row++) {
                    // Each row is positioned by index, from 0 to rowCount - 1, so the cursor is at
                    // a known row whatever the previous move did.
                    cursor.moveToPosition(row);
                    for (int col = 0; col < colCount; col++) {
                        // getString returns each column as text whatever type it is stored as, so
                        // numbers are written in their text form.
                        String colValue = cursor.getString(col);
                        if (col != colCount - 1) {
                            csvData.append(colValue).append(",");
                        }
                    }
                    csvData.append("\n");
                }
                msg = csvData.toString();
            } catch (Exception e) {
                return null;
            } finally {
                // The cursor is null only when rawQuery itself threw; otherwise it is closed on
                // both the success and the failure path.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return msg;
        }

        /**
         * Runs on the UI thread with buildCsv's result. If the context was collected in the
         * meantime, the result is dropped without a message.
         */
        protected void writeBackupFile(String msg) {
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            // Without the table's text there is nothing to back up, so nothing is written.
            if (msg == null) {
                Toast.makeText(context, R.string.backup_failed_txt, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                OutputStream outputStream = context.getContentResolver().openOutputStream(this.uri);
                // openOutputStream can return null; then nothing is written and no toast is shown.
                if (outputStream != null) {
                    // getBytes encodes with the platform's default charset.
                    outputStream.write(msg.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    Toast.makeText(context, R.string.backup_created_txt, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Toast.makeText(context, R.string.backup_failed_txt, Toast.LENGTH_SHORT).show();
                Log.e("BackupTask", "Error writing file: " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // execute is called with a Void array, so this cast holds.
            return buildCsv((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            writeBackupFile((String) obj);
        }
    }

    /**
     * Holds a plain Context rather than an Activity, so the progress dialog is shown only when
     * that context turns out to be a live Activity.
     */
    private static class ClearCalendarTask extends AsyncTask {
        private final long calendarId;
        private final WeakReference<Context> contextRef;

        /**
         * Stays null when onPreExecute could not show a dialog; each dismiss path checks for this.
         */
        private ProgressDialog progressDialog;

        ClearCalendarTask(Context context, long calId) {
            this.contextRef = new WeakReference<>(context);
            this.calendarId = calId;
        }

        /**
         * Returns -1 if the context was collected; showClearResult reports that negative value as
         * an error.
         */
        protected Integer clearInBackground(Void... voids) {
            Context context = this.contextRef.get();
            if (context == null) {
                return -1;
            }

            // The count is passed straight on: a positive value is the number cleared, 0 means
            // none were found and a negative value is an error.
            return CalendarSyncHelper.clearSyncedEvents(context, calendarId);
        }

        protected void showClearResult(Integer count) {
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }

            // Dismissing a dialog whose window is no longer attached can throw
            // IllegalArgumentException. The exception is ignored so that the result toast still
            // shows.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            // For example, a count of 5 formats clear_success_txt with 5; 0 gives the none-found
            // text and -1 gives the error text.
            if (count > 0) {
                Toast.makeText(context, context.getString(R.string.clear_success_txt, count), Toast.LENGTH_LONG).show();
            } else if (count == 0) {
                Toast.makeText(context, R.string.clear_none_found_txt, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.clear_error_txt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return clearInBackground((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showClearResult((Integer) obj);
        }

        @Override
        protected void onPreExecute() {
            Context context = this.contextRef.get();
            // instanceof is false for a null reference, so a collected context skips the dialog
            // too.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                this.progressDialog = new ProgressDialog(context);
                this.progressDialog.setMessage(context.getString(R.string.clear_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Restores the database from the stream passed to execute. It holds the Activity so the result
     * can be shown only while the Activity is alive.
     */
    private static class RestoreTask extends AsyncTask {

        private final WeakReference<Activity> activityRef;

        private ProgressDialog progressDialog;

        RestoreTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Only the first stream is read. The string "1" marks success; on failure the exception's
         * message is returned and later shown as it is.
         */
        protected String restoreInBackground(InputStream... streams) {
            try {
                NamazAwqaat.databaseHelper.importFromStream(streams[0]);
                return "1";
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        protected void showRestoreResult(String result) {
            Activity activity = this.activityRef.get();
            // If the activity is gone or finishing, the result is dropped and the dialog is left
            // as it is.
            if (activity != null && !activity.isFinishing()) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    try {
                        this.progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }


                // Success shows the backup_restored_txt resource; any other result is shown as raw
                // text.
                Toast.makeText(activity, "1".equals(result) ? activity.getString(R.string.backup_restored_txt) : result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // onRestoreConfirmed passes an InputStream array, which this cast relies on.
            return restoreInBackground((InputStream[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showRestoreResult((String) obj);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(activity.getString(R.string.sync_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Copies every stored miqaat event into the chosen device calendar on a worker thread, then
     * reports the count on the UI thread.
     */
    private static class SyncCalendarTask extends AsyncTask {
        private final long calendarId;
        private final WeakReference<Activity> activityRef;

        private ProgressDialog progressDialog;

        SyncCalendarTask(Activity activity, long calId) {
            this.activityRef = new WeakReference<>(activity);
            this.calendarId = calId;
        }

        /**
         * Returns -1 if the activity was collected, 0 if there are no events, -1 if the task was
         * cancelled after the fetch, and otherwise the result of syncEvents.
         */
        protected Integer syncInBackground(Void... voids) {
            Activity activity = this.activityRef.get();
            if (activity == null) {
                return -1;
            }

            // Reads all events from the database helper on the worker thread.
            List<MiqaatEvent> fetchedEvents = NamazAwqaat.databaseHelper.getAllMiqaats();
            if (fetchedEvents.isEmpty()) {
                return 0;
            }

            // Cancellation is checked once, between the read and the calendar write; once
            // syncEvents starts, it runs to the end.
            if (isCancelled()) {
                return -1;
            }

            // Passes the application context, so the write does not hold the activity.
            return CalendarSyncHelper.syncEvents(activity.getApplicationContext(), fetchedEvents, this.calendarId);
        }

        /**
         * Uses the same sign rule as the clear task: positive is a success count, 0 is none found,
         * negative is an error.
         */
        protected void showSyncResult(Integer count) {
            Activity foregroundActivity = this.activityRef.get();
            if (foregroundActivity == null || foregroundActivity.isFinishing()) {
                return;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            if (count > 0) {
                Toast.makeText(foregroundActivity, foregroundActivity.getString(R.string.sync_success_txt, count), Toast.LENGTH_LONG).show();
            } else if (count == 0) {
                Toast.makeText(foregroundActivity, R.string.sync_none_found_txt, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(foregroundActivity, R.string.sync_error_txt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return syncInBackground((Void[]) objArr);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog must be
         * dismissed here as well.
         */
        @Override
        protected void onCancelled() {
            Activity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    try {
                        this.progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }


                Toast.makeText(activity, R.string.task_cancelled_txt, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            showSyncResult((Integer) obj);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(activity.getString(R.string.sync_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * With permission it starts the fetch in clear mode; without it, it only asks for permission,
     * and this call does not start a fetch.
     */
    private void checkCalendarPermissionForClear() {
        if (CalendarSyncHelper.hasCalendarPermission(requireContext())) {
            startCalendarFetch(true);
        } else {
            CalendarSyncHelper.requestCalendarPermission(requireActivity());
        }
    }

    /**
     * True when the app is exempt from battery optimization; setupPreferences uses it to pick the
     * summary text.
     */
    private boolean isBatteryOptimizationIgnored() {
        return ((PowerManager) requireContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(requireContext().getPackageName());
    }

    private boolean isLocationEnabled() {
        // A missing setting also counts as off.
        return Settings.Secure.getInt(requireContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Reached on the UI thread after a background fetch. By then the fragment may be detached or
     * the activity closing, so it checks both before touching the UI.
     */
    private void showCalendarPicker(ArrayList<CalendarSyncHelper.WritableCalendar> writableCalendars, boolean forClear) {
        if (!isAdded() || requireActivity().isFinishing() || requireActivity().isDestroyed()) {
            Log.w("SettingsFragment", "Fragment detached or Activity finishing/destroyed. Aborting dialog display.");
            return;
        }

        // Stored before the check so the toast can tell a null list (calendar_error_txt) from an
        // empty one (calendar_none_txt).
        this.calendars = writableCalendars;
        if (writableCalendars == null || writableCalendars.isEmpty()) {
            Toast.makeText(requireContext(), this.calendars == null ? R.string.calendar_error_txt : R.string.calendar_none_txt, Toast.LENGTH_LONG).show();
        } else {
            showCalendarSelectionDialog(forClear);
        }
    }


    /**
     * Runs on the worker thread started by startCalendarFetch; the calendar query happens here,
     * off the UI thread.
     */
    private void loadCalendarsAndShowPicker(boolean forClear) {
        // Read once: the user may leave the screen while this thread runs, and then there is none.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayList<CalendarSyncHelper.WritableCalendar> writableCalendars = CalendarSyncHelper.getWritableCalendars(activity.getApplicationContext());

        // Dialogs and toasts must be created on the UI thread, so the result is handed back
        // through runOnUiThread.
        activity.runOnUiThread(() -> showCalendarPicker(writableCalendars, forClear));
    }

    /**
     * This and the other static dismiss helpers are passed as method references for the No
     * buttons; they only close their dialog.
     */
    private static void dismissClearSyncDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onResetSettingsConfirmed(DialogInterface dialogInterface, int i) {
        resetSettings();
    }

    private static void dismissResetSettingsDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void dismissBatteryDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Resets the events table and then finishes the activity, closing this screen.
     */
    private void onResetCalendarConfirmed(DialogInterface dialogInterface, int i) {
        NamazAwqaat.databaseHelper.resetTable();
        requireActivity().finish();
    }

    private static void dismissResetCalendarDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Clears the table only; the screen stays open and the dialog closes by itself when the button
     * is pressed.
     */
    private static void onClearCalendarConfirmed(DialogInterface dialogInterface, int i) {
        NamazAwqaat.databaseHelper.clearTable();
    }

    private static void dismissClearCalendarDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Yes on the clear-sync warning leads into the permission check in clear mode.
     */
    private void onClearSyncConfirmed(DialogInterface dialogInterface, int i) {
        checkCalendarPermissionForClear();
    }

    /**
     * Choosing a row only records the calendar id; no work starts until OK. The index matches the
     * list because the labels were built from calendars in the same order.
     */
    private void onCalendarSelected(boolean forClear, DialogInterface dialogInterface, int index) {
        this.selectedCalendarId = this.calendars.get(index).id;
        Log.d("SettingsFragment", "User selected calendar ID: " + this.selectedCalendarId + " for " + (forClear ? "clearing" : "syncing"));
    }

    /**
     * OK with no row chosen still reads -1 and shows a cancelled toast instead of starting a task.
     */
    private void onCalendarActionConfirmed(boolean forClear, DialogInterface dialogInterface, int i) {
        long calendarId = this.selectedCalendarId;
        if (calendarId != -1) {
            if (forClear) {
                clearCalendarEvents(calendarId);
            } else {
                syncCalendarEvents(calendarId);
            }
        } else {
            Toast.makeText(requireContext(), forClear ? R.string.clear_cancelled_txt : R.string.task_cancelled_txt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the choice so a later OK cannot reuse it.
     */
    private void onCalendarActionCancelled(boolean forClear, DialogInterface dialogInterface, int i) {
        Toast.makeText(requireContext(), forClear ? R.string.clear_cancelled_txt : R.string.task_cancelled_txt, Toast.LENGTH_SHORT).show();
        this.selectedCalendarId = -1L;
    }

    /**
     * Runs on every dismissal, including after OK or Cancel, and only logs.
     */
    private static void logCalendarDialogDismissed(DialogInterface dialogInterface) {
        Log.d("SettingsFragment", "Calendar selection dialog dismissed.");
    }

    /**
     * The restore starts only after the warning is accepted, and it uses the stream opened in
     * restoreFromUri.
     */
    private void onRestoreConfirmed(InputStream inputStream, DialogInterface dialogInterface, int i) {
        new RestoreTask(requireActivity()).execute(new InputStream[]{inputStream});
    }

    private static void dismissRestoreDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void openRestoreFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // The read grant is added only from API 30. Any MIME type is accepted, so the .zef files
        // written by createBackupFile can be picked. Request code 42 is handled in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(intent, 42);
    }

    /**
     * Removes every key in the shared preferences file with an asynchronous apply, then finishes
     * the activity.
     */
    private void resetSettings() {
        this.preferences.edit().clear().apply();
        requireActivity().finish();
    }

    /**
     * The stream is opened before the confirmation dialog; if the user declines, the No handler
     * closes it.
     */
    private void restoreFromUri(Uri uri) {
        try {
            InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
            showRestoreConfirmDialog(inputStream);
        } catch (FileNotFoundException ex) {
            Toast.makeText(requireContext(), R.string.open_file_error_txt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each key is looked up in the loaded XML and may be missing, so every use checks for null.
     * The status summaries for battery, notification, location and permissions are worked out only
     * here, when the screen is created.
     */
    private void setupPreferences() {
        Preference resetSettingsPref = findPreference("welverix.namazawqaat.KEY_RESET_SETTINGS");
        Preference updateLocationPref = findPreference("welverix.namazawqaat.KEY_UPDATE_LOCATION");
        Preference azaanTestPref = findPreference("welverix.namazawqaat.KEY_AZAAN_TEST");
        Preference backupPref = findPreference("welverix.namazawqaat.KEY_BACKUP_CALENDAR");
        Preference restorePref = findPreference("welverix.namazawqaat.KEY_RESTORE_CALENDAR");
        Preference azaanVolumePref = findPreference("welverix.namazawqaat.KEY_AZAAN_VOLUME");
        Preference clearCalendarPref = findPreference("welverix.namazawqaat.KEY_CLEAR_CALENDAR");
        Preference clearSyncPref = findPreference("welverix.namazawqaat.KEY_CLEAR_SYNC_CALENDAR");
        Preference resetCalendarPref = findPreference("welverix.namazawqaat.KEY_RESET_CALENDAR");
        Preference optimizationPref = findPreference("welverix.namazawqaat.SHOW_OPTIMIZATION_DIALOG");
        Preference latitudePref = findPreference("welverix.namazawqaat.KEY_LATITUDE");
        Preference longitudePref = findPreference("welverix.namazawqaat.KEY_LONGITUDE");
        Preference timezonePref = findPreference("welverix.namazawqaat.KEY_TIMEZONE");
        Preference locationEnablePref = findPreference("welverix.namazawqaat.KEY_LOCATION_ENABLE");
        Preference locationPermissionPref = findPreference("welverix.namazawqaat.KEY_LOCATION_PERMISSION");
        Preference notificationPref = findPreference("welverix.namazawqaat.KEY_NOTIFICATION_ENABLED");
        Preference syncCalendarPref = findPreference("welverix.namazawqaat.KEY_SYNC_GOOGLE_CALENDAR");
        Preference themePref = findPreference("welverix.namazawqaat.KEY_THEME_SELECTION");

        if (optimizationPref != null) {
            optimizationPref.setSummary(isBatteryOptimizationIgnored() ? getString(R.string.battery_small_txt) : getString(R.string.battery_small_small_txt));
        }

        if (notificationPref != null) {
            notificationPref.setSummary(NotificationHelper.getStatusMessage(requireContext()));
        }

        if (locationEnablePref != null) {
            locationEnablePref.setSummary(isLocationEnabled() ? getString(R.string.enabled_txt) : getString(R.string.location_disable_txt));
        }

        if (locationPermissionPref != null) {
            locationPermissionPref.setSummary(getCalendarPermissionSummary());
        }

        if (latitudePref != null) {
            // Shows "-" while no latitude is stored; the same holds for longitude below.
            latitudePref.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_LATITUDE", "-"));
        }

        if (longitudePref != null) {
            longitudePref.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_LONGITUDE", "-"));
        }

        if (timezonePref != null) {
            // Without a stored time zone, the summary shows the device's default zone ID.
            timezonePref.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_TIMEZONE", TimeZone.getDefault().getID()));
        }

        // The stored location name becomes the title, not the summary; without one, the title is
        // automatically_txt.
        String locationName = this.preferences.getString("welverix.namazawqaat.KEY_LOCATION", getString(R.string.automatically_txt));
        if (updateLocationPref != null) {
            updateLocationPref.setTitle(locationName);
        }

        // Every click listener below is this fragment, so each tap arrives in onPreferenceClick
        // and is told apart by key.
        if (optimizationPref != null) {
            optimizationPref.setOnPreferenceClickListener(this);
        }

        if (backupPref != null) {
            backupPref.setOnPreferenceClickListener(this);
        }

        if (resetCalendarPref != null) {
            resetCalendarPref.setOnPreferenceClickListener(this);
        }

        if (restorePref != null) {
            restorePref.setOnPreferenceClickListener(this);
        }

        if (clearCalendarPref != null) {
            clearCalendarPref.setOnPreferenceClickListener(this);
        }

        if (clearSyncPref != null) {
            clearSyncPref.setOnPreferenceClickListener(this);
        }

        if (resetSettingsPref != null) {
            resetSettingsPref.setOnPreferenceClickListener(this);
        }

        if (azaanVolumePref != null) {
            azaanVolumePref.setOnPreferenceClickListener(this);
        }

        if (updateLocationPref != null) {
            updateLocationPref.setOnPreferenceClickListener(this);
        }

        if (azaanTestPref != null) {
            azaanTestPref.setOnPreferenceClickListener(this);
        }

        if (timezonePref != null) {
            timezonePref.setOnPreferenceClickListener(this);
        }

        if (locationEnablePref != null) {
            locationEnablePref.setOnPreferenceClickListener(this);
        }

        if (locationPermissionPref != null) {
            locationPermissionPref.setOnPreferenceClickListener(this);
        }

        if (notificationPref != null) {
            notificationPref.setOnPreferenceClickListener(this);
        }

        if (syncCalendarPref != null) {
            syncCalendarPref.setOnPreferenceClickListener(this);
        }

        // Only latitude, longitude and theme get change listeners, so only these reach
        // onPreferenceChange.
        if (latitudePref != null) {
            latitudePref.setOnPreferenceChangeListener(this);
        }

        if (longitudePref != null) {
            longitudePref.setOnPreferenceChangeListener(this);
        }

        if (themePref != null) {
            themePref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Does nothing when no calendars are loaded. forClear is true for clear mode and false for sync
     * mode, and it is passed to every button handler.
     */
    private void showCalendarSelectionDialog(boolean forClear) {
        if (this.calendars == null || this.calendars.isEmpty()) {
            return;
        }

        // The labels use each calendar's toString, in list order, so a dialog index maps directly
        // back into calendars.
        CharSequence[] names = new CharSequence[this.calendars.size()];
        for (int i = 0; i < this.calendars.size(); i++) {
            names[i] = this.calendars.get(i).toString();
        }

        // Reset so that a choice from an earlier opening of the dialog cannot carry over.
        this.selectedCalendarId = -1L;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(forClear ? R.string.select_calendar_clear_txt : R.string.select_calendar_sync_txt);
        // A checked index of -1 starts the dialog with no row selected.
        builder.setSingleChoiceItems(names, -1, (dialogInterface, index) -> {
            onCalendarSelected(forClear, dialogInterface, index);
        });

        builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
            onCalendarActionConfirmed(forClear, dialogInterface, which);
        });

        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
            onCalendarActionCancelled(forClear, dialogInterface, which);
        });

        builder.setOnDismissListener(dialogInterface -> {
            logCalendarDialogDismissed(dialogInterface);
        });

        builder.show();
    }

    private void showRestoreConfirmDialog(InputStream inputStream) {
        new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                .setTitle(R.string.warning_txt)

                .setCancelable(false)

                .setMessage(Html.fromHtml(getString(R.string.restore_warning_txt)))

                .setPositiveButton(R.string.yes_txt, (dialogInterface, which) -> {
                    onRestoreConfirmed(inputStream, dialogInterface, which);
                })

                .setNegativeButton(R.string.no_txt, (dialogInterface, which) -> {
                    dismissRestoreDialog(dialogInterface, which);
                    // Nothing will read the stream, so it is closed here.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                })

                .create().show();
    }


    /**
     * Passes the context, which ClearCalendarTask uses to decide whether it can show its progress
     * dialog.
     */
    private void clearCalendarEvents(long calendarId) {

        new ClearCalendarTask(requireContext(), calendarId).execute(new Void[0]);
    }

    /**
     * The sync task needs an Activity for its progress dialog and its result toast.
     */
    private void syncCalendarEvents(long calendarId) {

        new SyncCalendarTask(requireActivity(), calendarId).execute(new Void[0]);
    }

    /**
     * Asks the system to create a document. When the user accepts, request 43 in onActivityResult
     * starts BackupTask with the new URI.
     */
    private void createBackupFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        // The suggested name is "miqaats_" plus the current date as yyyy-MM-dd in the US locale
        // plus ".zef"; the US locale keeps the digits in ASCII.
        intent.putExtra(Intent.EXTRA_TITLE, "miqaats_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zef");
        startActivityForResult(intent, 43);
    }

    /**
     * The calendar list is loaded on a new thread, so the UI thread is not blocked.
     */
    private void startCalendarFetch(boolean forClear) {
        Toast.makeText(requireContext(), "Fetching calendars...", Toast.LENGTH_SHORT).show();
        new Thread(() -> loadCalendarsAndShowPicker(forClear)).start();
    }

    /**
     * Counts how many of the four location and calendar permissions are granted. All four give
     * location_enable_txt, one to three give syncing_txt, and none gives calendar_disable_txt. For example, both calendar permissions granted and no location
     * permission give a count of 2 and syncing_txt.
     */
    private String getCalendarPermissionSummary() {
        // Location and calendar permissions are counted together; the list always has four
        // entries.
        List<String> permissions = Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        int granted = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }

        return granted == permissions.size() ? getString(R.string.location_enable_txt) : granted > 0 ? getString(R.string.syncing_txt) : getString(R.string.calendar_disable_txt);
    }

    /**
     * Same as the clear variant, but it starts the fetch in sync mode.
     */
    private void checkCalendarPermissionForSync() {
        if (CalendarSyncHelper.hasCalendarPermission(requireContext())) {
            startCalendarFetch(false);
        } else {
            CalendarSyncHelper.requestCalendarPermission(requireActivity());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("welverix.namazawqaat.SHARED_PREF");
        setPreferencesFromResource(R.xml.preferences, rootKey);
        PreferenceGroup prefScreen = getPreferenceScreen();
        // Walks the top-level preferences and one level of category children; anything nested
        // deeper gets no setIconSpaceReserved(false) call.
        for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
            Preference preference = prefScreen.getPreference(i);
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory prefCategory = (PreferenceCategory) preference;
                for (int j = 0; j < prefCategory.getPreferenceCount(); j++) {
                    Preference child = prefCategory.getPreference(j);
                    // Removes the blank icon gutter from each child of a top-level category.
                    child.setIconSpaceReserved(false);
                }
            }

            // The top-level preference itself gets the same setting, whether or not it is a
            // category.
            preference.setIconSpaceReserved(false);
        }

        // Uses the same file name as the preference manager, through the application context, so
        // both see the same values.
        this.preferences = requireContext().getApplicationContext().getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);
        // Must come after preferences is assigned, because setupPreferences reads stored values
        // from it.
        setupPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("welverix.namazawqaat.KEY_THEME_SELECTION")) {
            ThemeHelper.applyNightMode(String.valueOf(newValue));
            if (getActivity() != null) {
                getActivity().finish();
            }

            return true;
        }

        preference.setSummary(String.valueOf(newValue));
        return true;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A dialog fragment with the library's dialog tag is already showing, so a second tap does
        // not stack another one.
        if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        // TimePreference gets its own dialog, keyed by the preference key. setTargetFragment links
        // the dialog back to this fragment; other types use the default dialog.
        if (preference instanceof TimePreference) {
            TimePreferenceDialog dialog = TimePreferenceDialog.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "welverix.namazawqaat.KEY_AZAAN_TEST":
                // The fully qualified name is needed because app.prayer.NotificationHelper is
                // imported under the same simple name.
                welverix.namazawqaat.NotificationHelper.sendBasicNotification(requireContext(), -1);
                return true;
            case "welverix.namazawqaat.KEY_BACKUP_CALENDAR":
                createBackupFile();
                return true;
            case "welverix.namazawqaat.KEY_LOCATION_PERMISSION":
                Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the system details page for this app's package, where its permissions can
                // be changed.
                detailsIntent.setData(Uri.fromParts("package", "welverix.namazawqaat", null));
                // Request code 104 makes onActivityResult finish the activity on return.
                startActivityForResult(detailsIntent, 104);
                return true;
            case "welverix.namazawqaat.KEY_RESET_SETTINGS":

                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                        .setTitle(R.string.warning_txt)

                        .setCancelable(false)

                        .setMessage(Html.fromHtml(getString(R.string.reset_settings_txt)))

                        .setPositiveButton(R.string.yes_txt, this::onResetSettingsConfirmed)

                        .setNegativeButton(R.string.no_txt, SettingsFragment::dismissResetSettingsDialog)

                        .create().show();
                return true;
            case "welverix.namazawqaat.KEY_CLEAR_SYNC_CALENDAR":

                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                        .setTitle(R.string.warning_txt)

                        .setCancelable(false)

                        .setMessage(Html.fromHtml(getString(R.string.clear_sync_calendar_txt)))

                        .setPositiveButton(R.string.yes_txt, this::onClearSyncConfirmed)

                        .setNegativeButton(R.string.no_txt, SettingsFragment::dismissClearSyncDialog)

                        .create().show();
                return true;
            case "welverix.namazawqaat.KEY_LOCATION_ENABLE":
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 104);
                return true;
            case "welverix.namazawqaat.KEY_RESET_CALENDAR":

                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                        .setTitle(R.string.warning_txt)

                        .setCancelable(false)

                        .setMessage(Html.fromHtml(getString(R.string.reset_calendar_txt)))

                        .setPositiveButton(R.string.yes_txt, this::onResetCalendarConfirmed)

                        .setNegativeButton(R.string.no_txt, SettingsFragment::dismissResetCalendarDialog)

                        .create().show();
                return true;
            case "welverix.namazawqaat.KEY_SYNC_GOOGLE_CALENDAR":
                checkCalendarPermissionForSync();
                return true;
            case "welverix.namazawqaat.KEY_AZAAN_VOLUME":
                try {
                    // Any failure here is logged and the click is reported as not handled.
                    AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // ADJUST_SAME leaves the level unchanged, and FLAG_SHOW_UI brings up the
                        // system volume panel for the alarm stream.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("VolumeControl", "Error adjusting volume: " + e.getMessage());
                    return false;
                }
            case "welverix.namazawqaat.KEY_UPDATE_LOCATION":
                // Removes the saved coordinates, time zone and location name and sets the
                // needs-update flag. commit writes synchronously and returns whether it worked, so
                // the activity is finished only after a successful write.
                boolean committed = this.preferences.edit().remove("welverix.namazawqaat.KEY_LATITUDE").remove("welverix.namazawqaat.KEY_LONGITUDE").remove("welverix.namazawqaat.KEY_TIMEZONE").remove("welverix.namazawqaat.KEY_LOCATION").putBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", true).commit();
                if (committed) {
                    requireActivity().finish();
                }
                return committed;
            case "welverix.namazawqaat.KEY_NOTIFICATION_ENABLED":
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
                startActivityForResult(notificationIntent, 104);
                return true;
            case "welverix.namazawqaat.KEY_RESTORE_CALENDAR":
                openRestoreFilePicker();
                return true;
            case "welverix.namazawqaat.SHOW_OPTIMIZATION_DIALOG":
                try {
                    Intent intent = new Intent();
                    // If no activity handles this intent, startActivityForResult throws, and the
                    // exception's message is shown in a dialog instead.
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivityForResult(intent, 104);
                } catch (Exception e) {
                    new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                            .setTitle(R.string.optimization_title_txt)

                            .setCancelable(false)

                            .setMessage(e.getMessage())

                            .setNegativeButton(R.string.ok_txt, (dialogInterface, which) -> {
                                dismissBatteryDialog(dialogInterface, which);
                            })

                            .create().show();
                }

                return true;
            case "welverix.namazawqaat.KEY_TIMEZONE":
                // Request 103 is for the system date and time screen; on return, onActivityResult
                // finishes the activity.
                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 103);
                return true;
            case "welverix.namazawqaat.KEY_CLEAR_CALENDAR":

                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                        .setTitle(R.string.warning_txt)

                        .setCancelable(false)

                        .setMessage(Html.fromHtml(getString(R.string.clear_calendar_txt)))

                        .setPositiveButton(R.string.yes_txt, SettingsFragment::onClearCalendarConfirmed)

                        .setNegativeButton(R.string.no_txt, SettingsFragment::dismissClearCalendarDialog)

                        .create().show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to the superclass first, then matched against this fragment's own request codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42) {
            // A cancelled picker does nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The URI of the picked file goes to restoreFromUri, which opens it and asks for
                // confirmation.
                restoreFromUri(data.getData());
            }
        } else if (requestCode == 43) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // A null URI skips the backup; otherwise the export runs and writes to the new
                    // document.
                    new BackupTask(requireContext(), uri).execute(new Void[0]);
                }
            }
        } else if (requestCode == 103 || requestCode == 104) {
            // Returning from any of the system screens closes the hosting activity.
            requireActivity().finish();
        }
    }
}
