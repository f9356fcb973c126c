/*
 * Runs the main screen: the prayer times for a chosen date, today's Gregorian and Hijri date, the
 * place name and a live countdown to the next prayer. A location comes either from preferences or
 * from the base class through onLocationAvailable, which stores the coordinates and timezone,
 * calls refreshPrayerTimes, and reverse-geocodes on a single background thread whose result is
 * posted back to the UI thread. refreshPrayerTimes always rebuilds the list, but only while
 * alarmsEnabled is true does it enqueue the worker, schedule timings, pick the next prayer, start
 * the countdown and set the miqaat alarm. Picking a date clears that flag, and onResume sets it
 * again with the date back at the current moment. onStart reads hijriDate, so updateDateViews must
 * have run in onCreate first.
 */
package welverix.namazawqaat;

import app.prayer.AlertScheduler;
import app.prayer.CalendarUtils;
import app.prayer.LocationActivity;
import app.prayer.NotificationHelper;
import app.calendar.NamazTimingsScheduler;
import app.model.MiqaatDisplayItem;
import app.model.NamazAlarm;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import welverix.namazawqaat.receivers.MiqaatAlarmReceiver;
import welverix.namazawqaat.services.CalculateNamazTimingsWorker;
import welverix.namazawqaat.services.RingtoneService;

public class NamazActivity extends LocationActivity {
    /**
     * Captured once when the activity object is built and never advanced, so the header, event
     * lookups and next-prayer search all use that moment.
     */
    private final Calendar today = Calendar.getInstance();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
    /**
     * One worker thread, so reverse-geocoding lookups run one at a time off the UI thread; it is
     * shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private TextView miqaatView;
    private TextView dayOfMonthView;
    private TextView islamicMonthView;
    private TextView dayNameView;
    private TextView hijriDateView;
    private TextView locationView;
    private TextView monthYearView;
    private LinearLayout loadingLayout;
    /**
     * True while the screen shows the current day; when false, the list is shown without
     * scheduling anything and the countdown text falls back to the date.
     */
    private boolean alarmsEnabled;
    /**
     * Date whose times are listed; created in onCreate, changed by the date picker and reset to
     * the current moment in onResume.
     */
    private Calendar selectedDate;
    private CountDownTimer countDownTimer;
    private String currentLocation;
    /**
     * Filled by updateDateViews as day, 1-based month and year, judging by how the month indexes
     * the name array and by the lookups in onStart.
     */
    private int[] hijriDate;
    private NamazAlarm nextPrayer;
    private ActivityResultLauncher<Intent> batterySettingsLauncher;
    private Snackbar statusSnackbar;
    private static final String PREF_VERSION_NAME = "welverix.namazawqaat.VERSION_NAME";
    /**
     * These three hold the Gregorian day, the 0-based Calendar month and the year of today, set in
     * updateDateViews.
     */
    int year;
    int month;
    int dayOfMonth;
    private ActivityResultLauncher<Intent> locationSettingsLauncher;

    /**
     * Reads the coordinates on the calling thread and hands only the two doubles to the executor,
     * so the background task never reads lastLocation itself.
     */
    protected void fetchAddressForLocation() {
        if (lastLocation == null) {
            return;
        }
        final double lat = lastLocation.getLatitude();
        final double lng = lastLocation.getLongitude();
        backgroundExecutor.execute(() -> reverseGeocode(lat, lng));
    }

    @Override
    protected void onLocationAvailable(Location location) {
        if (location == null) {
            return;
        }
        // Set before refreshPrayerTimes so that the refresh schedules the worker, the countdown
        // and the miqaat alarm.
        setAlarmsEnabled(true);
        //hide loading
        loadingLayout.setVisibility(View.INVISIBLE);
        lastLocation = location;

        String timezone = TimeZone.getDefault().getID();
        // Stored here so the worker and schedulers started by refreshPrayerTimes can read the
        // coordinates; refreshPrayerTimes writes the same three keys again.
        prefs.edit()
                .putString("welverix.namazawqaat.KEY_LATITUDE", String.valueOf(lastLocation.getLatitude()))
                .putString("welverix.namazawqaat.KEY_LONGITUDE", String.valueOf(lastLocation.getLongitude()))
                .putString("welverix.namazawqaat.KEY_TIMEZONE", timezone)
                .apply();

        refreshPrayerTimes();
        fetchAddressForLocation();
    }

    /**
     * Restarting reruns onCreate, which looks for a location again; if one is already known,
     * nothing happens.
     */
    protected void recreateIfNeeded() {
        if (!hasLocation()) {
            recreate();
        }
    }

    public boolean isAlarmsEnabledState() {
        return alarmsEnabled;
    }

    /**
     * The month arrives 0-based from the picker, the same numbering Calendar.MONTH uses, so it is
     * stored unchanged.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.YEAR, year);
            // Another date is on screen, so the refresh only rebuilds the list and leaves the
            // alarms and countdown target alone; the tick then shows the date text.
            setAlarmsEnabled(false);
            refreshPrayerTimes();
            updateDateViews();
        }
    }

    /**
     * Any result other than RESULT_OK, such as backing out of the settings screen, is ignored.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            recreateIfNeeded();
        }
    }

    /**
     * Touches a view, so it has to run on the UI thread; reverseGeocode posts it through
     * runOnUiThread. The saved text is what onCreate shows on the next start.
     */
    private void setLocationText(String text) {
        currentLocation = text;
        prefs.edit()
                .putString("welverix.namazawqaat.KEY_LOCATION", currentLocation)
                .apply();
        locationView.setText(currentLocation);
    }

    /**
     * Runs on backgroundExecutor because Geocoder.getFromLocation blocks. It builds "locality,
     * country code", using the admin area instead only when the locality is empty. For example,
     * locality "Springfield" and code "US" give "Springfield, US", and no locality with admin area
     * "Ohio" gives "Ohio, US".
     */
    private void reverseGeocode(double lat, double lng) {
        String result;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                String city = address.getLocality();
                if (!TextUtils.isEmpty(city)) {
                    sb.append(city);
                }
                String state = address.getAdminArea();
                if (TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(state);
                }
                String country = address.getCountryCode();
                if (!TextUtils.isEmpty(country)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(country);
                }
                // An address with none of the three parts yields an empty label, not the
                // no-address text.
                result = sb.length() > 0 ? sb.toString() : "";
            } else {
                // A null or empty list from the geocoder shows the no-address text; an IOException
                // shows the error text instead.
                result = getString(R.string.no_address);
            }
        } catch (IOException e) {
            result = getString(R.string.address_error);
        }
        final String finalResult = result;
        runOnUiThread(() -> setLocationText(finalResult));
    }

    /**
     * Goes through the launcher so that onBatterySettingsResult checks the exemption again when
     * the user returns.
     */
    private void openBatterySettings() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        batterySettingsLauncher.launch(intent);
    }

    private void updateMiqaatDate() {
        miqaatView.setText(getString(R.string.miqaat_date, formatSelectedDate()));
    }

    /**
     * The receiver, action and request code stay fixed, so each call builds an equal PendingIntent
     * and cancel removes any alarm set earlier before a new one is set. If the setting is off, the
     * alarm stays cancelled.
     */
    private void scheduleMiqaatAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e("NamazActivity", "AlarmManager service is null");
            return;
        }

        Intent intent = new Intent(this, MiqaatAlarmReceiver.class);
        intent.setAction("welverix.namazawqaat.MIQAAT_ALARM_ACTION");
        PendingIntent alertIntent = PendingIntent.getBroadcast(this.getApplicationContext(),
                1008, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (alertIntent == null) {
            Log.e("NamazActivity", "Failed to create PendingIntent");
            return;
        }

        boolean notifyMiqaat = prefs.getBoolean("welverix.namazawqaat.KEY_NOTIFY_MIQAAT", true);

        alarmManager.cancel(alertIntent);
        if (!notifyMiqaat) {
            return;
        }

        String miqaatTime = prefs.getString("welverix.namazawqaat.KEY_MIQAAT_TIME", "12:00");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, PrayerTimeUtils.parseHour(miqaatTime));
        calendar.set(Calendar.MINUTE, PrayerTimeUtils.parseMinute(miqaatTime));
        // The alarm is set 3 seconds past the minute; milliseconds keep the current value.
        calendar.set(Calendar.SECOND, 3);

        // Moves the alarm to tomorrow once today's time has passed. With a time of "12:00" and a
        // refresh at 14:30, selectedDate, being the current moment, is after 12:00:03, so the
        // alarm goes to 12:00:03 tomorrow.
        if (selectedDate.after(calendar)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // From Android 12 setAlarmClock throws until the user approves exact alarms, which
        // refreshPrayerTimes asks for; the next refresh after approval sets the alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return;
        }
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alertIntent), alertIntent);
    }

    /**
     * Fills the header only from today, never from selectedDate, and sets the year, month,
     * dayOfMonth and hijriDate fields that onStart later reads.
     */
    private void updateDateViews() {
        String dayName = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        month = today.get(Calendar.MONTH);
        year = today.get(Calendar.YEAR);
        dayOfMonthView.setText(String.valueOf(dayOfMonth));
        islamicMonthView.setText(PrayerTimeUtils.formatMonthYear(today));
        dayNameView.setText(dayName);

        String[] months = getResources().getStringArray(R.array.islamic_months);
        // The month is passed as Calendar's 0-based value.
        hijriDate = CalendarUtils.gregorianToHijri(year, month, dayOfMonth);
        String hijriFormattedDay = String.valueOf(hijriDate[0]);
        try {
            hijriFormattedDay = PrayerTimeUtils.toArabicNumerals(hijriFormattedDay);
        } catch (Exception e) {
            // keep the unformatted day number
        }
        hijriDateView.setText(hijriFormattedDay);
        // The Hijri month is 1-based, so month 1 selects months[0].
        monthYearView.setText(String.format(Locale.getDefault(),
                "%s %d", months[hijriDate[1] - 1], hijriDate[2]));
    }

    /**
     * The version in the title comes from what storeAppVersion saved; before that has run, the
     * default "1.0b" is shown.
     */
    private void showAboutDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.OkCancelDialog);
        String helpText = getString(R.string.help_summary);
        String versionName = prefs.getString(PREF_VERSION_NAME, "1.0b");
        builder.setTitle(getString(R.string.version_label) + versionName);
        builder.setMessage(Html.fromHtml(helpText));
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(R.string.rate_us, (dialog, which) -> {
            Uri uri = Uri.parse(getString(R.string.play_store_url));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        });
        builder.setNeutralButton(R.string.feedback_email, (dialog, which) -> {
            String[] to = {getString(R.string.feedback_email_address)};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Namaz Awqaat v." + versionName);
            emailIntent.setType("plain/text");
            startActivity(emailIntent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Looked up after show(), when the dialog's views exist; the movement method makes links
        // in the HTML help text respond to taps.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * With a listener the snackbar stays until dismissed; with a null listener it closes after the
     * long duration. Every call shown passes null.
     */
    private void showSnackbar(int messageRes, int actionRes, View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content),
                getString(messageRes), listener != null ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG)
                .setAction(getString(actionRes), listener)
                .show();
    }

    /**
     * Cancels any running timer first, so only one timer ever writes to miqaatView. If the next
     * prayer time has already passed, the remaining time is zero or less and CountDownTimer calls
     * onFinish at once, which shows the date.
     */
    private void startCountdown() {
        NamazAlarm nextPrayer = getNextPrayer();
        if (nextPrayer != null) {
            long millisUntilNext = nextPrayer.getTime() - System.currentTimeMillis();

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(millisUntilNext, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String nextPrayerName = getNextPrayerName();
                    String countdownText = formatCountdown(nextPrayerName, millisUntilFinished);
                    // Checked on every tick, so picking another date switches the text back to the
                    // date without cancelling the timer.
                    if (isAlarmsEnabledState()) {
                        miqaatView.setText(countdownText);
                    } else {
                        updateMiqaatDate();
                    }
                }

                @Override
                public void onFinish() {
                    updateMiqaatDate();
                }
            }.start();
        } else {
            updateMiqaatDate();
        }
    }

    private void stopRingtoneService() {
        if (isRingtoneServiceRunning()) {
            Intent intent = new Intent(this, RingtoneService.class);
            stopService(intent);
        }
    }

    /**
     * Expects a location from either the field or preferences, because the coordinates are read
     * straight away.
     */
    private void refreshPrayerTimes() {
        if (lastLocation == null) {
            lastLocation = loadSavedLocation();
        }
        showLocationStatusSnackbar();

        // A local copy, so the whole refresh uses one value even if the field changes.
        boolean alarmsEnabled = isAlarmsEnabledState();

        String timezone = TimeZone.getDefault().getID();
        prefs.edit()
                .putString("welverix.namazawqaat.KEY_LATITUDE", String.valueOf(lastLocation.getLatitude()))
                .putString("welverix.namazawqaat.KEY_LONGITUDE", String.valueOf(lastLocation.getLongitude()))
                .putString("welverix.namazawqaat.KEY_TIMEZONE", timezone)
                .apply();

        ArrayList<NamazAlarm> list = PrayerTimeUtils.getNamazTimes(this, selectedDate, alarmsEnabled);
        final ListView listView = findViewById(R.id.namaz_times_list_view);
        listView.setAdapter(new PrayerItemAdapter(this, R.layout.list_item_namaz, list, alarmsEnabled));

        // The loading view is hidden only when at least one time was produced.
        if (!list.isEmpty()) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (alarmsEnabled) {
            //ask user to allow exact alarm scheduling
            final AlarmManager alarmManager = getSystemService(AlarmManager.class);
            // From Android 12, the settings screen opens on every refresh for today until exact
            // alarms are allowed; scheduleMiqaatAlarm skips the alarm until then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !alarmManager.canScheduleExactAlarms()) {
                Intent alarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                startActivity(alarmIntent);
            }
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CalculateNamazTimingsWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            // REPLACE under a fixed name means a request still pending from an earlier refresh is
            // replaced, not queued beside this one. The request runs expedited when quota allows
            // and as ordinary work otherwise.
            WorkManager.getInstance(this).beginUniqueWork("namaz_immediate_work",
                    ExistingWorkPolicy.REPLACE, workRequest).enqueue();
            NamazTimingsScheduler.scheduleNamazTimings(getApplicationContext());
            // The next prayer is searched relative to today, the moment this activity was built,
            // not the current time.
            nextPrayer = AlertScheduler.findNextAlarm(list, today);
            startCountdown();
            scheduleMiqaatAlarm();
        }

    }

    /**
     * The stored flag is set both when the exemption is granted and when the user declines, so the
     * dialog appears at most until one of those happens.
     */
    private void requestBatteryOptimizationExemption() {
        boolean exceptionGranted = prefs.getBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", false);
        if (exceptionGranted) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Returning here stores no flag, so the check runs again on the next launch.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
            return;
        }

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this, R.style.OkCancelDialog);
        builder.setTitle(getString(R.string.allow_exemption));
        builder.setMessage(getString(R.string.battery_optimization_rationale));
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(getString(R.string.ok), this::onBatteryOptimizationAccepted);
        builder.setNegativeButton(R.string.denied, this::onBatteryOptimizationDeclined);

        AlertDialog dialog = builder.create();
        dialog.show();

        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * && binds tighter than ||, so this is true when both saved coordinates are non-empty, or when
     * fine-location permission is granted even without saved coordinates.
     */
    private boolean hasLocation() {
        String latitude = prefs.getString("welverix.namazawqaat.KEY_LATITUDE", "");
        String longitude = prefs.getString("welverix.namazawqaat.KEY_LONGITUDE", "");

        return !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude) ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On any failure the preferences keep their previous values; the about dialog then falls back
     * to its default version.
     */
    private void storeAppVersion() {
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getApplicationContext().getPackageManager();
            int versionCode = packageManager.getPackageInfo(packageName, 0)
                    .versionCode;
            String versionName = packageManager.getPackageInfo(packageName, 0)
                    .versionName;
            prefs.edit()
                    .putInt("welverix.namazawqaat.VERSION_CODE", versionCode)
                    .putString(PREF_VERSION_NAME, versionName)
                    .apply();
        } catch (Exception e) {
            // ignore
        }
    }

    private String formatSelectedDate() {
        return dateFormat.format(selectedDate.getTime());
    }

    private NamazAlarm getNextPrayer() {
        return nextPrayer;
    }

    private String getNextPrayerName() {
        return nextPrayer != null ? nextPrayer.getTitle() : getString(R.string.next_timing_not_available);
    }

    /**
     * Splits the remaining time into hours, minutes and seconds by removing the larger units. For
     * 3,725,000 ms: hours 1, minutes 62 − 60 = 2, seconds 3725 − 3600 − 120 = 5. The hours part
     * and its separator appear only when at least one full hour remains.
     */
    private String formatCountdown(String prayerName, long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
                - TimeUnit.HOURS.toSeconds(hours)
                - TimeUnit.MINUTES.toSeconds(minutes);

        StringBuilder formattedCountdown = new StringBuilder();
        formattedCountdown.append(prayerName).append(getString(R.string.miqaat_begins_in));

        if (hours > 0) {
            formattedCountdown.append(PrayerTimeUtils.formatTwoDigits((int) hours)).append(getString(R.string.colon));
        }

        formattedCountdown.append(PrayerTimeUtils.formatTwoDigits((int) minutes))
                .append(getString(R.string.minute_separator))
                .append(PrayerTimeUtils.formatTwoDigits((int) seconds))
                .append(getString(R.string.hurry));

        return formattedCountdown.toString();
    }

    /**
     * The flag is stored only when the exemption was granted, so a refusal in settings lets
     * requestBatteryOptimizationExemption ask again later.
     */
    private void checkBatteryOptimizationResult() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            prefs.edit().putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).apply();
            showSnackbar(R.string.battery_optimization_enabled, R.string.ok, null);
        } else {
            showSnackbar(R.string.battery_optimization_not_enabled, R.string.ok, null);
        }
    }

    /**
     * Hides any status snackbar that is showing when notifications can be posted, and otherwise
     * makes sure one indefinite snackbar with a settings action is visible.
     */
    private void showLocationStatusSnackbar() {
        if (NotificationHelper.canPostNotifications(this)) {
            if (statusSnackbar != null && statusSnackbar.isShown()) {
                statusSnackbar.dismiss();
            }
            return;
        }

        // notifications are off: offer a link to the app's notification settings
        if (statusSnackbar == null || !statusSnackbar.isShown()) {
            String statusMessage = NotificationHelper.getStatusMessage(this);

            statusSnackbar = Snackbar.make(findViewById(android.R.id.content),
                    statusMessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.test, this::openNotificationSettings);

            statusSnackbar.show();
        }
    }

    /**
     * Matches running services by class name against RingtoneService.
     */
    private boolean isRingtoneServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RingtoneService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void onBatteryOptimizationAccepted(DialogInterface dialogInterface, int i) {
        openBatterySettings();
    }

    /**
     * Storing the flag means the exemption dialog is not shown on later launches.
     */
    private void onBatteryOptimizationDeclined(DialogInterface dialogInterface, int i) {
        prefs.edit().putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).apply();
        showSnackbar(R.string.battery_optimization_not_enabled, R.string.ok, null);
    }

    private void openNotificationSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
        startActivity(intent);
    }

    /**
     * Opens the picker on the date currently listed.
     */
    private void showDatePicker(View view) {
        new DatePickerDialog(NamazActivity.this,
                new DateSetListener(),
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onBatterySettingsResult(ActivityResult result) {
        checkBatteryOptimizationResult();
    }

    public void setAlarmsEnabled(boolean enabled) {
        alarmsEnabled=enabled;
    }

    public void openMonthTiming() {
            Intent intent = new Intent(NamazActivity.this,
                    NamazMonthTimingActivity.class);
            startActivity(intent);
        
    }

    public void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString((R.string.share_app_text))
                + getString(R.string.play_store_url));
        startActivity(Intent.createChooser(sharingIntent,
                getString(R.string.share_app_title)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_namaz);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        selectedDate = Calendar.getInstance();
        dayOfMonthView = findViewById(R.id.islamic_day_month);
        FloatingActionButton datePickerButton = findViewById(R.id.fab);
        islamicMonthView = findViewById(R.id.islamic_month);
        hijriDateView = findViewById(R.id.hijri_date);
        monthYearView = findViewById(R.id.month_year);
        dayNameView = findViewById(R.id.day_name);
        datePickerButton.setOnClickListener(this::showDatePicker);

        locationView = findViewById(R.id.namaz_location);
        // "..." stays until a reverse-geocoding result replaces it.
        currentLocation = prefs.getString("welverix.namazawqaat.KEY_LOCATION", "...");
        locationView.setText(currentLocation);
        miqaatView = findViewById(R.id.namaz_Miqaat);

        // With no saved location, the times arrive later through onLocationAvailable once the base
        // class has a location; with one, they are computed before onCreate returns.
        if (!hasSavedLocation()) {
            if (hasLocationPermission()) {
                fetchCurrentLocation();
            } else {
                requestLocationPermissions();
            }
        } else {
            onLocationAvailable(loadSavedLocation());
        }
        // Must run before onStart, which reads hijriDate.
        updateDateViews();
        batterySettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onBatterySettingsResult(result)
        );
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onLocationSettingsResult(result)
        );

        requestBatteryOptimizationExemption();
        storeAppVersion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (statusSnackbar != null) {
            statusSnackbar.dismiss();
            statusSnackbar = null;
        }
        // A lookup already queued still finishes; the idle thread then ends.
        backgroundExecutor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            startActivity(new Intent(NamazActivity.this, SettingsActivity.class));
            return true;
        }else if (itemId == R.id.action_calendar) {
            startActivity(new Intent(NamazActivity.this, CalendarActivity.class));
            return true;
        } else if (itemId == R.id.action_qibla) {
            startActivity(new Intent(NamazActivity.this, QiblaActivity.class));
            return true;
        }
        else if (itemId == R.id.action_about) {
            showAboutDialog();
            return true;
        } else if (itemId == R.id.action_share) {
            shareApp();
            return true;
        } else if (itemId == R.id.otherTimings) {
            openMonthTiming();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(RingtoneService.ACTION_DISMISS)) {
                stopRingtoneService();
            }
        }
        if (!welverix.namazawqaat.NotificationHelper.isNotificationActive(this, 1007)) {
            stopRingtoneService();
        }

        // The flag and date go back to today, but the list is not rebuilt here.
        setAlarmsEnabled(true);
        selectedDate = Calendar.getInstance();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadingLayout.setVisibility(View.VISIBLE);
        // Events are keyed by 1-based month, hence the +1.
        // The day shown is today's (see updateDateViews), not a date picked earlier.
        ArrayList<MiqaatDisplayItem> otherDatesList = NamazAwqaat.databaseHelper.getEventsForDate(
                today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.MONTH) + 1);

        // Store the default and colored values
        final int defaultTextColor = ContextCompat.getColor(this, R.color.white);
        final int coloredTextColor = ContextCompat.getColor(this, R.color.namaz_time_highlight);
        final int coloredMiqaatTextColor = ContextCompat.getColor(this, R.color.hijri_highlight);
        // Initialize with default color
        dayOfMonthView.setTextColor(defaultTextColor);
        hijriDateView.setTextColor(defaultTextColor);

        // Highlight if there are events/miqaats for the day
        if (!otherDatesList.isEmpty()) {
            dayOfMonthView.setTextColor(coloredTextColor);
        }


        // Uses the Hijri day and month stored by updateDateViews.
        if (!NamazAwqaat.databaseHelper.
                getMiqaatForDate(hijriDate[0], hijriDate[1]).isEmpty()) {
            hijriDateView.setTextColor(coloredMiqaatTextColor);
        }
    }

}
