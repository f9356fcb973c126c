package welverix.namazawqaat;

import app.calendar.CalendarSyncHelper;
import app.prayer.NotificationHelper;
import app.prayer.ThemeHelper;
import app.prayer.TimePreferenceDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private SharedPreferences preferences;
    private ArrayList calendars = null;
    private long selectedCalendarId = -1L;

    /**
     * Exports the miqaat table as CSV. The text is built off the main thread and written to the
     * user's chosen document on the main thread. Only a weak reference to the context is kept, so
     * a pending task does not keep a closed screen alive; if the context is gone when the write
     * step runs, nothing is written.
     */
    private static class BackupTask extends AsyncTask {
        private final WeakReference contextRef;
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
        protected String buildCsv(Void... Void) {
            String msg;
            SQLiteDatabase db = NamazAwqaat.database;
            Cursor cursor = null;
            try {
                String query = "SELECT * FROM miqaat";
                cursor = db.rawQuery(query, new String[]{});
                int rowCount = cursor.getCount();
                int colCount = cursor.getColumnCount();
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                // An empty table takes the same path as a query failure.
                if (rowCount <= 0) {
                    throw new IOException("No Events Available");
                }
                cursor.moveToFirst();
                // The last column is left out of the export.
                StringBuilder csvData = new StringBuilder();
                for (int i1 = 0; i1 < colCount; i1++) {
                    if (i1 != colCount - 1) {
                        csvData.append(cursor.getColumnName(i1)).append(",");
                    }
                }
                csvData.append("\n");
                for (int i2 = 0; i2 < rowCount; i2++) {
                    cursor.moveToPosition(i2);
                    for (int i3 = 0; i3 < colCount; i3++) {
                        String colValue = cursor.getString(i3);
                        if (i3 != colCount - 1) {
                            csvData.append(colValue).append(",");
                        }
                    }
                    csvData.append("\n");
                }
                msg = csvData.toString();
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return msg;
        }

        protected void writeBackupFile(String msg) {
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return;
            }
            // Without the table's text there is nothing to back up, so nothing is written.
            if (msg == null) {
                Toast.makeText(context, R.string.backup_failed_txt, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // openOutputStream can return null; then nothing is written and neither toast
                // appears.
                OutputStream outputStream = context.getContentResolver().openOutputStream(this.uri);
                if (outputStream != null) {
                    // getBytes uses the platform default charset.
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
            return buildCsv((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            writeBackupFile((String) obj);
        }
    }

    /**
     * Removes synced events from the chosen device calendar. The returned count picks the toast:
     * above zero reports how many were removed, zero reports none found, and any negative value
     * reports an error. That includes -1 when the context is already gone.
     */
    private static class ClearCalendarTask extends AsyncTask {
        private final long calendarId;
        private final WeakReference contextRef;

        private ProgressDialog progressDialog;

        ClearCalendarTask(Context context, long calId) {
            this.contextRef = new WeakReference<>(context);
            this.calendarId = calId;
        }

        protected Integer clearInBackground(Void... voids) {
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return -1;
            }

            return CalendarSyncHelper.clearSyncedEvents(context, calendarId);
        }

        protected void showClearResult(Integer num) {
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return;
            }

            // dismiss can throw IllegalArgumentException once the dialog's window is no longer
            // attached. The exception is ignored because the toast below still reports the result.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            if (num > 0) {
                Toast.makeText(context, context.getString(R.string.clear_success_txt, num), Toast.LENGTH_LONG).show();
            } else if (num == 0) {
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
            Context context = (Context) this.contextRef.get();
            // The progress dialog needs an Activity context. With any other context the task runs
            // without one, which is why each dismiss checks for null first.
            if (context instanceof Activity && ((context instanceof Activity) && !((Activity) context).isFinishing())) {
                this.progressDialog = new ProgressDialog(context);
                this.progressDialog.setMessage(context.getString(R.string.clear_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Restores the database from the stream opened in restoreFromUri. The string "1" marks
     * success; any other result is an exception message and is shown to the user as it is.
     */
    private static class RestoreTask extends AsyncTask {

        private final WeakReference activityRef;

        private ProgressDialog progressDialog;

        RestoreTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected String restoreInBackground(InputStream... inputStreamArr) {
            try {
                // Only the first stream in the array is read.
                NamazAwqaat.databaseHelper.importFromStream(inputStreamArr[0]);
                return "1";
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        protected void showRestoreResult(String str) {
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    try {
                        this.progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }


                Toast.makeText(activity, "1".equals(str) ? activity.getString(R.string.backup_restored_txt) : str, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return restoreInBackground((InputStream[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showRestoreResult((String) obj);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(activity.getString(R.string.sync_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Copies all stored events into the chosen device calendar. Returns the number synced, 0 when
     * the database holds no events, and -1 when the activity is gone or the task was cancelled.
     */
    private static class SyncCalendarTask extends AsyncTask {
        private final long calendarId;
        private final WeakReference activityRef;

        private ProgressDialog progressDialog;

        SyncCalendarTask(Activity activity, long calId) {
            this.activityRef = new WeakReference<>(activity);
            this.calendarId = calId;
        }

        protected Integer syncInBackground(Void... voids) {
            Activity activity = (Activity) this.activityRef.get();
            if (activity == null) {
                return -1;
            }

            List fetchedEvents = NamazAwqaat.databaseHelper.getAllMiqaats();
            if (fetchedEvents.isEmpty()) {
                return 0;
            }

            // Cancellation is only observed here, before the sync call starts.
            if (isCancelled()) {
                return -1;
            }

            // The application context is passed, so the sync call itself holds no reference to the
            // activity.
            return CalendarSyncHelper.syncEvents(activity.getApplicationContext(), fetchedEvents, this.calendarId);
        }

        protected void showSyncResult(Integer num) {
            Activity foregroundActivity = (Activity) this.activityRef.get();
            if (foregroundActivity == null || foregroundActivity.isFinishing()) {
                return;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            if (num > 0) {
                Toast.makeText(foregroundActivity, foregroundActivity.getString(R.string.sync_success_txt, num), Toast.LENGTH_LONG).show();
            } else if (num == 0) {
                Toast.makeText(foregroundActivity, R.string.sync_none_found_txt, Toast.LENGTH_SHORT).show();
            } else {
                // The literal 1 is Toast.LENGTH_LONG.
                Toast.makeText(foregroundActivity, R.string.sync_error_txt, 1).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return syncInBackground((Void[]) objArr);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the progress dialog
         * must also be dismissed here.
         */
        @Override
        protected void onCancelled() {
            Activity activity = (Activity) this.activityRef.get();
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
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(activity.getString(R.string.sync_progress_txt));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Opens the calendar picker in clear mode when calendar permission is held. Otherwise this
     * call only requests the permission and does not open the picker.
     */
    private void checkCalendarPermissionForClear() {
        if (CalendarSyncHelper.hasCalendarPermission(requireContext())) {
            startCalendarFetch(true);
        } else {
            CalendarSyncHelper.requestCalendarPermission(requireActivity());
        }
    }

    private boolean isBatteryOptimizationIgnored() {
        // "power" is Context.POWER_SERVICE.
        return ((PowerManager) requireContext().getSystemService("power")).isIgnoringBatteryOptimizations(requireContext().getPackageName());
    }

    private boolean isLocationEnabled() {
        // A location_mode of 0 means location is off. A missing setting also counts as off.
        return Settings.Secure.getInt(requireContext().getContentResolver(), "location_mode", 0) != 0;
    }

    /**
     * Runs on the UI thread after the worker thread from startCalendarFetch finishes, so the
     * fragment or activity may already be gone; the dialog is then skipped. A null list shows
     * calendar_error_txt and an empty list shows calendar_none_txt.
     */
    private void showCalendarPicker(ArrayList arrayList, boolean z) {
        if (!isAdded() || requireActivity().isFinishing() || requireActivity().isDestroyed()) {
            Log.w("SettingsFragment", "Fragment detached or Activity finishing/destroyed. Aborting dialog display.");
            return;
        }

        // Stored before the checks, so calendars always reflects the latest fetch, even a failed
        // one.
        this.calendars = arrayList;
        if (arrayList == null || arrayList.isEmpty()) {
            Toast.makeText(requireContext(), this.calendars == null ? R.string.calendar_error_txt : R.string.calendar_none_txt, Toast.LENGTH_LONG).show();
        } else {
            showCalendarSelectionDialog(z);
        }
    }


    /**
     * Runs on the worker thread started by startCalendarFetch; only the dialog step is posted back
     * to the UI thread.
     */
    private void loadCalendarsAndShowPicker(boolean forClear) {
        // Read once: the user may leave the screen while this thread runs, and then there is none.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayList writableCalendars = CalendarSyncHelper.getWritableCalendars(activity.getApplicationContext());

        activity.runOnUiThread(() -> showCalendarPicker(writableCalendars, forClear));
    }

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

    private void onResetCalendarConfirmed(DialogInterface dialogInterface, int i) {
        NamazAwqaat.databaseHelper.resetTable();
        requireActivity().finish();
    }

    private static void dismissResetCalendarDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Clears the stored calendar but leaves the screen open, unlike the reset, which finishes the
     * activity.
     */
    private static void onClearCalendarConfirmed(DialogInterface dialogInterface, int i) {
        NamazAwqaat.databaseHelper.clearTable();
    }

    private static void dismissClearCalendarDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onClearSyncConfirmed(DialogInterface dialogInterface, int i) {
        checkCalendarPermissionForClear();
    }

    /**
     * Tapping a row only records that calendar; the clear or sync starts when OK is pressed. The
     * index matches the order of calendars because the dialog rows are built from that list in
     * order.
     */
    private void onCalendarSelected(boolean forClear, DialogInterface dialogInterface, int index) {
        this.selectedCalendarId = ((CalendarSyncHelper.WritableCalendar) this.calendars.get(index)).id;
        Log.d("SettingsFragment", "User selected calendar ID: " + this.selectedCalendarId + " for " + (forClear ? "clearing" : "syncing"));
    }

    private void onCalendarActionConfirmed(boolean forClear, DialogInterface dialogInterface, int i) {
        long j = this.selectedCalendarId;
        // -1 means no row was tapped since the dialog opened, which is handled like a cancel.
        if (j != -1) {
            if (forClear) {
                clearCalendarEvents(j);
            } else {
                syncCalendarEvents(j);
            }
        } else {
            Toast.makeText(requireContext(), forClear ? R.string.clear_cancelled_txt : R.string.task_cancelled_txt, 0).show();
        }
    }

    private void onCalendarActionCancelled(boolean forClear, DialogInterface dialogInterface, int i) {
        Toast.makeText(requireContext(), forClear ? R.string.clear_cancelled_txt : R.string.task_cancelled_txt, 0).show();
        // Reset so a later OK cannot act on this choice.
        this.selectedCalendarId = -1L;
    }

    private static void logCalendarDialogDismissed(DialogInterface dialogInterface) {
        Log.d("SettingsFragment", "Calendar selection dialog dismissed.");
    }

    private void onRestoreConfirmed(InputStream inputStream, DialogInterface dialogInterface, int i) {
        new RestoreTask(requireActivity()).execute(new InputStream[]{inputStream});
    }

    private static void dismissRestoreDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void openRestoreFilePicker() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");

        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, added only from API 30. Any MIME type
        // is accepted, so the .zef files written by createBackupFile can be picked. Request code
        // 42 is handled in onActivityResult.
        if (Build.VERSION.SDK_INT >= 30) {
            intent.addFlags(1);
        }

        startActivityForResult(intent, 42);
    }

    /**
     * Clears every key in the preference file, including the stored location and flags, then
     * closes the screen.
     */
    private void resetSettings() {
        this.preferences.edit().clear().apply();
        requireActivity().finish();
    }

    /**
     * The stream opened here is handed to the confirmation dialog and read by RestoreTask only
     * after the user agrees.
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
     * Each key may be absent from the preference XML, so every lookup is null-checked. The
     * summaries are set once here; nothing updates them while the screen stays open.
     */
    private void setupPreferences() {
        Preference findPreference = findPreference("welverix.namazawqaat.KEY_RESET_SETTINGS");
        Preference findPreference2 = findPreference("welverix.namazawqaat.KEY_UPDATE_LOCATION");
        Preference findPreference3 = findPreference("welverix.namazawqaat.KEY_AZAAN_TEST");
        Preference findPreference4 = findPreference("welverix.namazawqaat.KEY_BACKUP_CALENDAR");
        Preference findPreference5 = findPreference("welverix.namazawqaat.KEY_RESTORE_CALENDAR");
        Preference findPreference6 = findPreference("welverix.namazawqaat.KEY_AZAAN_VOLUME");
        Preference findPreference7 = findPreference("welverix.namazawqaat.KEY_CLEAR_CALENDAR");
        Preference findPreference8 = findPreference("welverix.namazawqaat.KEY_CLEAR_SYNC_CALENDAR");
        Preference findPreference9 = findPreference("welverix.namazawqaat.KEY_RESET_CALENDAR");
        Preference findPreference10 = findPreference("welverix.namazawqaat.SHOW_OPTIMIZATION_DIALOG");
        Preference findPreference11 = findPreference("welverix.namazawqaat.KEY_LATITUDE");
        Preference findPreference12 = findPreference("welverix.namazawqaat.KEY_LONGITUDE");
        Preference findPreference13 = findPreference("welverix.namazawqaat.KEY_TIMEZONE");
        Preference findPreference14 = findPreference("welverix.namazawqaat.KEY_LOCATION_ENABLE");
        Preference findPreference15 = findPreference("welverix.namazawqaat.KEY_LOCATION_PERMISSION");
        Preference findPreference16 = findPreference("welverix.namazawqaat.KEY_NOTIFICATION_ENABLED");
        Preference findPreference17 = findPreference("welverix.namazawqaat.KEY_SYNC_GOOGLE_CALENDAR");
        Preference findPreference18 = findPreference("welverix.namazawqaat.KEY_THEME_SELECTION");

        if (findPreference10 != null) {
            findPreference10.setSummary(isBatteryOptimizationIgnored() ? getString(R.string.battery_small_txt) : getString(R.string.battery_small_small_txt));
        }

        if (findPreference16 != null) {
            findPreference16.setSummary(NotificationHelper.getStatusMessage(requireContext()));
        }

        if (findPreference14 != null) {
            findPreference14.setSummary(isLocationEnabled() ? getString(R.string.enabled_txt) : getString(R.string.location_disable_txt));
        }

        if (findPreference15 != null) {
            findPreference15.setSummary(getCalendarPermissionSummary());
        }

        if (findPreference11 != null) {
            // "-" is shown until a latitude is stored. Longitude follows the same rule, and the
            // time zone falls back to the device's default ID.
            findPreference11.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_LATITUDE", "-"));
        }

        if (findPreference12 != null) {
            findPreference12.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_LONGITUDE", "-"));
        }

        if (findPreference13 != null) {
            findPreference13.setSummary(this.preferences.getString("welverix.namazawqaat.KEY_TIMEZONE", TimeZone.getDefault().getID()));
        }

        String string = this.preferences.getString("welverix.namazawqaat.KEY_LOCATION", getString(R.string.automatically_txt));
        if (findPreference2 != null) {
            findPreference2.setTitle(string);
        }

        if (findPreference10 != null) {
            findPreference10.setOnPreferenceClickListener(this);
        }

        if (findPreference4 != null) {
            findPreference4.setOnPreferenceClickListener(this);
        }

        if (findPreference9 != null) {
            findPreference9.setOnPreferenceClickListener(this);
        }

        if (findPreference5 != null) {
            findPreference5.setOnPreferenceClickListener(this);
        }

        if (findPreference7 != null) {
            findPreference7.setOnPreferenceClickListener(this);
        }

        if (findPreference8 != null) {
            findPreference8.setOnPreferenceClickListener(this);
        }

        if (findPreference != null) {
            findPreference.setOnPreferenceClickListener(this);
        }

        if (findPreference6 != null) {
            findPreference6.setOnPreferenceClickListener(this);
        }

        if (findPreference2 != null) {
            findPreference2.setOnPreferenceClickListener(this);
        }

        if (findPreference3 != null) {
            findPreference3.setOnPreferenceClickListener(this);
        }

        if (findPreference13 != null) {
            findPreference13.setOnPreferenceClickListener(this);
        }

        if (findPreference14 != null) {
            findPreference14.setOnPreferenceClickListener(this);
        }

        if (findPreference15 != null) {
            findPreference15.setOnPreferenceClickListener(this);
        }

        if (findPreference16 != null) {
            findPreference16.setOnPreferenceClickListener(this);
        }

        if (findPreference17 != null) {
            findPreference17.setOnPreferenceClickListener(this);
        }

        // Latitude, longitude and theme get a change listener rather than a click listener; see
        // onPreferenceChange.
        if (findPreference11 != null) {
            findPreference11.setOnPreferenceChangeListener(this);
        }

        if (findPreference12 != null) {
            findPreference12.setOnPreferenceChangeListener(this);
        }

        if (findPreference18 != null) {
            findPreference18.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Does nothing when no calendars are loaded. z is true for clear mode and false for sync mode,
     * and it is passed to every button handler.
     */
    private void showCalendarSelectionDialog(boolean z) {
        if (this.calendars == null || this.calendars.isEmpty()) {
            return;
        }

        CharSequence[] old = new CharSequence[this.calendars.size()];
        for (int i = 0; i < this.calendars.size(); i++) {
            old[i] = ((CalendarSyncHelper.WritableCalendar) this.calendars.get(i)).toString();
        }

        // Reset before each showing, so pressing OK without tapping a row counts as a cancel
        // instead of reusing an earlier pick.
        this.selectedCalendarId = -1L;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(z ? R.string.select_calendar_clear_txt : R.string.select_calendar_sync_txt);
        builder.setSingleChoiceItems(old, -1, (dialogInterface, index) -> {
            onCalendarSelected(z, dialogInterface, index);
        });

        builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
            onCalendarActionConfirmed(z, dialogInterface, which);
        });

        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
            onCalendarActionCancelled(z, dialogInterface, which);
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


    private void clearCalendarEvents(long j) {

        new ClearCalendarTask(requireContext(), j).execute(new Void[0]);
    }

    private void syncCalendarEvents(long j) {

        new SyncCalendarTask(requireActivity(), j).execute(new Void[0]);
    }

    /**
     * The suggested name follows the pattern miqaats_yyyy-MM-dd.zef. Locale.US keeps the date
     * digits ASCII whatever the device locale. Request code 43 is handled in onActivityResult.
     */
    private void createBackupFile() {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TITLE", "miqaats_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zef");
        startActivityForResult(intent, 43);
    }

    /**
     * The literal 0 is Toast.LENGTH_SHORT. The calendar list is loaded on a new thread, so the UI
     * thread is not blocked.
     */
    private void startCalendarFetch(boolean z) {
        Toast.makeText(requireContext(), "Fetching calendars...", 0).show();
        new Thread(() -> loadCalendarsAndShowPicker(z)).start();
    }

    /**
     * Counts how many of the four location and calendar permissions checkSelfPermission reports as
     * 0. All four give location_enable_txt, one to three give syncing_txt, and none gives
     * calendar_disable_txt. For example, both calendar permissions granted and no location
     * permission give a count of 2 and syncing_txt.
     */
    private String getCalendarPermissionSummary() {
        List<String> asList = Arrays.asList("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        int i = 0;
        for (String permission : asList) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) == 0) {
                i++;
            }
        }

        return i == asList.size() ? getString(R.string.location_enable_txt) : i > 0 ? getString(R.string.syncing_txt) : getString(R.string.calendar_disable_txt);
    }

    private void checkCalendarPermissionForSync() {
        if (CalendarSyncHelper.hasCalendarPermission(requireContext())) {
            startCalendarFetch(false);
        } else {
            CalendarSyncHelper.requestCalendarPermission(requireActivity());
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        // This file name must match the name opened into preferences below, or the summaries would
        // be read from a different file.
        getPreferenceManager().setSharedPreferencesName("welverix.namazawqaat.SHARED_PREF");
        setPreferencesFromResource(R.xml.preferences, str);
        PreferenceGroup prefScreen = getPreferenceScreen();
        // Walks the top-level preferences and one level of category children; anything nested
        // deeper gets no setIconSpaceReserved(false) call.
        for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
            Preference preference = prefScreen.getPreference(i);
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory prefCategory = (PreferenceCategory) preference;
                for (int j = 0; j < prefCategory.getPreferenceCount(); j++) {
                    Preference child = prefCategory.getPreference(j);
                    child.setIconSpaceReserved(false);
                }
            }

            preference.setIconSpaceReserved(false);
        }

        this.preferences = requireContext().getApplicationContext().getSharedPreferences("welverix.namazawqaat.SHARED_PREF", 0);
        setupPreferences();
    }

    /**
     * A theme change applies the night mode and finishes the host activity. Returning true accepts
     * the new value so it is persisted.
     */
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
        // This tag matches the one androidx uses for its own preference dialogs, so a second
        // dialog of any kind is blocked while one is showing, for example after a double tap.
        if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        if (preference instanceof TimePreference) {
            TimePreferenceDialog newInstance = TimePreferenceDialog.newInstance(preference.getKey());
            newInstance.setTargetFragment(this, 0);
            newInstance.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "welverix.namazawqaat.KEY_AZAAN_TEST":
                welverix.namazawqaat.NotificationHelper.sendBasicNotification(requireContext(), -1);
                return true;
            case "welverix.namazawqaat.KEY_BACKUP_CALENDAR":
                createBackupFile();
                return true;
            case "welverix.namazawqaat.KEY_LOCATION_PERMISSION":
                // Opens the system app details page for the fixed package name. Request code 104
                // makes onActivityResult finish this activity on return.
                Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent2.setData(Uri.fromParts("package", "welverix.namazawqaat", null));
                startActivityForResult(intent2, 104);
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
                startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 104);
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
                    AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // Stream 4 is AudioManager.STREAM_ALARM. Direction 0 (ADJUST_SAME) leaves
                        // the level unchanged, and flag 1 (FLAG_SHOW_UI) brings up the system
                        // volume panel for that stream.
                        audioManager.adjustStreamVolume(4, 0, 1);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("VolumeControl", "Error adjusting volume: " + e.getMessage());
                    return false;
                }
            case "welverix.namazawqaat.KEY_UPDATE_LOCATION":
                // commit is synchronous, so the activity finishes only after the cleared location
                // and the needs-update flag are stored. If the write fails, the screen stays open
                // and false is returned.
                boolean committed = this.preferences.edit().remove("welverix.namazawqaat.KEY_LATITUDE").remove("welverix.namazawqaat.KEY_LONGITUDE").remove("welverix.namazawqaat.KEY_TIMEZONE").remove("welverix.namazawqaat.KEY_LOCATION").putBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", true).commit();
                if (committed) {
                    requireActivity().finish();
                }
                return committed;
            case "welverix.namazawqaat.KEY_NOTIFICATION_ENABLED":
                Intent intent3 = new Intent();
                intent3.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent3.putExtra("android.provider.extra.APP_PACKAGE", requireContext().getPackageName());
                startActivityForResult(intent3, 104);
                return true;
            case "welverix.namazawqaat.KEY_RESTORE_CALENDAR":
                openRestoreFilePicker();
                return true;
            case "welverix.namazawqaat.SHOW_OPTIMIZATION_DIALOG":
                // Some devices have no activity for this action; the exception's message is then
                // shown in a dialog instead.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    startActivityForResult(intent, 104);
                } catch (Exception e2) {
                    new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)

                            .setTitle(R.string.optimization_title_txt)

                            .setCancelable(false)

                            .setMessage(e2.getMessage())

                            .setNegativeButton(R.string.ok_txt, (dialogInterface, which) -> {
                                dismissBatteryDialog(dialogInterface, which);
                            })

                            .create().show();
                }

                return true;
            case "welverix.namazawqaat.KEY_TIMEZONE":
                // Like 104, request code 103 makes onActivityResult finish this activity on
                // return.
                startActivityForResult(new Intent("android.settings.DATE_SETTINGS"), 103);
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
                // Keys without an action here are reported as not handled.
                return false;
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 42) {
            // -1 is Activity.RESULT_OK; a cancelled picker does nothing.
            if (i2 == -1 && intent != null) {
                restoreFromUri(intent.getData());
            }
        } else if (i == 43) {
            if (i2 == -1 && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    new BackupTask(requireContext(), data).execute(new Void[0]);
                }
            }
        } else if (i == 103 || i == 104) {
            requireActivity().finish();
        }
    }
}
