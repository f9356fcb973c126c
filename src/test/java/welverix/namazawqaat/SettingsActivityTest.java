/*
 * Drives the settings screen end to end under Robolectric. Each test opens the main activity and
 * clicks its settings menu item. It then builds the settings activity from the intent that click
 * started and takes the preference fragment from its container. Preferences are found under the
 * shared key prefix and clicked with the main looper drained, so dialogs and toasts exist before
 * the assertions run. A stub provider registered under the calendar authority lets the sync and
 * clear tests add one calendar and one foreign event, then check that only the app's own events
 * come and go.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.calendar.CalendarSyncHelper;
import app.model.MiqaatDisplayItem;
import app.model.MiqaatEvent;
import app.prayer.CalendarUtils;
import app.prayer.NotificationHelper;
import stubs.StubCalendarProvider;
import welverix.namazawqaat.services.RingtoneService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsActivityTest extends AppTestBase {
    /**
     * Prefix shared by the preferences file name and every preference key; pref() and the direct
     * prefs lookups both prepend it, so a value written by the screen is read back under the same
     * name.
     */
    private static final String KEY = "welverix.namazawqaat.";
    private Application app;
    private SharedPreferences prefs;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(KEY + "SHARED_PREF", Context.MODE_PRIVATE);
        // Coordinates and timezone are seeded so prayer times can be computed as soon as the main
        // activity starts; commit() makes them visible before any activity is built.
        prefs.edit().putString(KEY + "KEY_LATITUDE", "24.8607").putString(KEY + "KEY_LONGITUDE", "67.0011")
                .putString(KEY + "KEY_TIMEZONE", "Asia/Karachi")
                .putBoolean(KEY + "BATTERY_OPTIMIZED", true).commit();
        // Calendar content resolver calls from both the tests and the app reach this stub provider
        // for the whole test.
        Robolectric.setupContentProvider(StubCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private void open() {
        // Clearing the started activities first makes getNextStartedActivity return the intent
        // sent by the settings menu click rather than one launched during setup.
        NamazActivity main = Robolectric.buildActivity(NamazActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the exact intent the menu click produced, so any
        // extras the main screen adds reach it.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private Preference pref(String key) {
        // findPreference returns null for an unknown key; the key loop in the first test relies on
        // that through assertNotNull.
        return fragment.findPreference(KEY + key);
    }

    private void click(String key) {
        pref(key).performClick();
        // Idling runs work posted by the click, such as showing a dialog or starting an activity,
        // before the caller inspects the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog; it works only after a click
     * has idled the looper so that the dialog exists.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private long addCalendar() {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // The new calendar's row id is parsed from the last segment of the returned URI; the sync
        // and clear tests target this id.
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
    }

    /**
     * Inserts an event the app did not create; its description "Check-up" is what the clear tests
     * expect to be the only one left.
     */
    private long addForeignEvent(long calendarId) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.DESCRIPTION, "Check-up");
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event).getLastPathSegment());
    }

    /**
     * Collects the description of every event in every calendar, in provider order;
     * try-with-resources closes the cursor even when an assertion fails.
     */
    private List<String> eventDescriptions() {
        List<String> descriptions = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DESCRIPTION}, null, null, null)) {
            while (c.moveToNext()) descriptions.add(c.getString(0));
        }
        return descriptions;
    }

    @Test
    public void opensFromTheMenuWithEverySummaryAndUpCloses() {
        // High-accuracy location mode is what makes the location-enable summary read the enabled
        // text.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        open();

        assertEquals(app.getString(R.string.battery_small_small_txt), pref("SHOW_OPTIMIZATION_DIALOG").getSummary().toString());
        assertEquals(NotificationHelper.getStatusMessage(app), pref("KEY_NOTIFICATION_ENABLED").getSummary().toString());
        assertEquals(app.getString(R.string.enabled_txt), pref("KEY_LOCATION_ENABLE").getSummary().toString());
        // No location permission is granted in this test, so the permission summary shows the
        // disabled text.
        assertEquals(app.getString(R.string.calendar_disable_txt), pref("KEY_LOCATION_PERMISSION").getSummary().toString());
        assertEquals("24.8607", pref("KEY_LATITUDE").getSummary().toString());
        assertEquals("67.0011", pref("KEY_LONGITUDE").getSummary().toString());
        // The timezone summary shows the device default, not the Asia/Karachi value stored in
        // setUp.
        assertEquals(TimeZone.getDefault().getID(), pref("KEY_TIMEZONE").getSummary().toString());
        assertEquals(prefs.getString(KEY + "KEY_LOCATION", null), pref("KEY_UPDATE_LOCATION").getTitle().toString());
        for (String key : new String[]{"KEY_RESET_SETTINGS", "KEY_AZAAN_TEST", "KEY_BACKUP_CALENDAR", "KEY_RESTORE_CALENDAR",
                "KEY_AZAAN_VOLUME", "KEY_CLEAR_CALENDAR", "KEY_CLEAR_SYNC_CALENDAR", "KEY_RESET_CALENDAR", "KEY_SYNC_GOOGLE_CALENDAR",
                "KEY_THEME_SELECTION", "KEY_ROUND_OFF_MINUTE", "KEY_VIBRATE_ONLY", "KEY_ALERT_BEFORE", "KEY_NOTIFY_MIQAAT", "KEY_MIQAAT_TIME"}) {
            assertNotNull(key, pref(key));
        }

        // Pressing Up must finish the settings activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainPreferencesAreStoredWhereTheAppReadsThem() {
        open();
        // Both switches start unset, so a single click turns each one on.
        click("KEY_ROUND_OFF_MINUTE");
        assertTrue(prefs.getBoolean(KEY + "KEY_ROUND_OFF_MINUTE", false));
        click("KEY_VIBRATE_ONLY");
        assertTrue(prefs.getBoolean(KEY + "KEY_VIBRATE_ONLY", false));

        // The time dialog is opened directly and found by the tag the preference library gives its
        // dialog fragment.
        fragment.onDisplayPreferenceDialog(pref("KEY_MIQAAT_TIME"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment timeDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) timeDialog.getDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setHour(6);
        picker.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Hour 6 and minute 5 are stored zero-padded as "06:05", and the summary shows the same
        // string.
        assertEquals("06:05", prefs.getString(KEY + "KEY_MIQAAT_TIME", null));
        assertEquals("06:05", pref("KEY_MIQAAT_TIME").getSummary().toString());

        // callChangeListener returning true means "dark" was accepted; the listener switches night
        // mode to YES and finishes the activity.
        assertTrue(pref("KEY_THEME_SELECTION").callChangeListener("dark"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
        // The default night mode is static, so it is reset to keep it out of later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void actionsTestTheAzaanUpdateTheLocationAndOpenSystemPages() {
        open();
        click("KEY_AZAAN_TEST");
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.ACTION_PLAY, play.getAction());
        Notification test = play.getParcelableExtra("welverix.namazawqaat.NAMAZ_NOTIFICATION_SERVICE");
        // The azaan test starts the ringtone service with the play action and a notification whose
        // title carries the " (Test)" suffix.
        assertTrue(test.extras.getString(Notification.EXTRA_TITLE).endsWith(" (Test)"));

        // Each row pairs a preference with the system settings action its click must launch;
        // getNextStartedActivity consumes one intent per check, so they are checked in order.
        String[][] pages = {{"KEY_LOCATION_PERMISSION", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"KEY_LOCATION_ENABLE", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {"KEY_NOTIFICATION_ENABLED", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"KEY_TIMEZONE", Settings.ACTION_DATE_SETTINGS},
                {"SHOW_OPTIMIZATION_DIALOG", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}};
        for (String[] page : pages) {
            click(page[0]);
            assertEquals(page[1], shadowOf(activity).getNextStartedActivity().getAction());
        }

        click("KEY_UPDATE_LOCATION");
        // Updating the location drops the stored coordinates and place, flags that a new location
        // is needed, and closes the screen.
        assertFalse(prefs.contains(KEY + "KEY_LATITUDE"));
        assertFalse(prefs.contains(KEY + "KEY_LOCATION"));
        assertTrue(prefs.getBoolean(KEY + "KEY_NEEDS_LOCATION_UPDATE", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupWritesTheTableAsCsvThatRestoreReadsBack() throws Exception {
        open();
        // The row count is read first so the CSV can be checked for a header plus exactly one line
        // per row.
        int rows = NamazAwqaat.databaseHelper.getAllMiqaats().size();
        File file = File.createTempFile("miqaats", ".zef");
        click("KEY_BACKUP_CALENDAR");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());

        // Request code 43 with a file URI delivers the destination chosen after the
        // create-document request; the file is read only after settle.
        fragment.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(1000);

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("_id,day,month,name,madfan,type,", lines.get(0));
        assertEquals(rows + 1, lines.size());
        // The first data row has any id, day 1, month 1, an empty madfan field and type 1, ending
        // with the same trailing comma as the header.
        assertTrue(lines.get(1), lines.get(1).matches("\\d+,1,1,Nawo Waras Mubarak,,1,"));

        List<String> names = names();
        // Code 42 delivers a file to restore from, which raises a confirmation dialog; after
        // confirming, the names match in content and order, so the round trip keeps every row.
        fragment.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirm();
        settle(1000);
        assertEquals(names.size(), names().size());
        assertEquals(names, names());

        // An empty table is a failed backup: nothing is written and the failure is shown.
        NamazAwqaat.databaseHelper.clearTable();
        File empty = File.createTempFile("empty", ".zef");
        fragment.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        settle(1000);
        // Zero length shows that nothing at all was written for the empty table.
        assertEquals(0, empty.length());
        assertEquals(app.getString(R.string.backup_failed_txt), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Names come in getAllMiqaats order, so comparing two of these lists checks order as well as
     * content.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        List<MiqaatEvent> events = NamazAwqaat.databaseHelper.getAllMiqaats();
        for (MiqaatEvent event : events) names.add(event.getName());
        return names;
    }

    @Test
    public void restoreAfterConfirmingReplacesTheTable() throws Exception {
        open();
        File file = File.createTempFile("restore", ".zef");
        // Two header-less rows of seven fields; the first is found again by getMiqaatForDate(5,
        // 3), and the last field of the second, 1, comes back as its flag.
        Files.write(file.toPath(), "7,5,3,Urs A,Surat,1,0\n8,6,4,Birthday,,0,1\n".getBytes(StandardCharsets.UTF_8));
        fragment.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirm();
        settle(1000);

        List<MiqaatEvent> events = NamazAwqaat.databaseHelper.getAllMiqaats();
        assertEquals(2, events.size());
        assertEquals("Urs A", ((MiqaatDisplayItem) NamazAwqaat.databaseHelper.getMiqaatForDate(5, 3).get(0)).getTitle());
        assertEquals(1, events.get(1).getFlag());

        // A line cut short ends the restore; the transaction is closed and the table kept.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> NamazAwqaat.databaseHelper.importFromStream(
                new ByteArrayInputStream("9,1,1,Cut short\n".getBytes(StandardCharsets.UTF_8))));
        // Together with the unchanged count of 2, this shows the failed import left no open
        // transaction behind.
        assertFalse(NamazAwqaat.database.inTransaction());
        assertEquals(2, NamazAwqaat.databaseHelper.getAllMiqaats().size());
    }

    @Test
    public void resetReseedsAndClearEmptiesTheCalendar() {
        open();
        int seeded = NamazAwqaat.databaseHelper.getAllMiqaats().size();
        // Clearing asks for confirmation and then empties the table.
        click("KEY_CLEAR_CALENDAR");
        confirm();
        assertEquals(0, NamazAwqaat.databaseHelper.getAllMiqaats().size());

        click("KEY_RESET_CALENDAR");
        confirm();
        // Resetting restores the same number of rows that were present when the screen opened,
        // then closes the screen.
        assertEquals(seeded, NamazAwqaat.databaseHelper.getAllMiqaats().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncCopiesEveryEventAndClearRemovesOnlyThose() throws Exception {
        open();
        click("KEY_SYNC_GOOGLE_CALENDAR");
        // Without calendar permissions the first click only requests them, so no picker appears
        // yet.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long calendarId = addCalendar();
        addForeignEvent(calendarId);
        click("KEY_SYNC_GOOGLE_CALENDAR");
        settle(500);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker lists the one added calendar; item 0 selects it before confirming the sync.
        picker.getListView().performItemClick(null, 0, 0);
        confirm();
        settle(1500);
        // One description belongs to the foreign event; the rest are synced events, and a Hijri
        // entry can be placed twice in a year, so the count may exceed the row count.
        int synced = eventDescriptions().size() - 1;
        assertTrue(synced >= NamazAwqaat.databaseHelper.getAllMiqaats().size());

        click("KEY_CLEAR_SYNC_CALENDAR");
        // Clearing the sync first asks for confirmation, then shows the same calendar picker and a
        // second confirmation.
        confirm();
        settle(500);
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        confirm();
        settle(1500);
        assertEquals(List.of("Check-up"), eventDescriptions());
    }

    @Test
    public void syncDatesHijriEventsOnceOrTwiceAndMarksThemForClearing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long calendarId = addCalendar();
        long foreign = addForeignEvent(calendarId);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Hijri dates falling on 2 January and 1 July of the current year; the test expects the
        // January one twice and the July one once within the year.
        int[] earlyJanuary = CalendarUtils.gregorianToHijri(year, Calendar.JANUARY, 2);
        int[] july = CalendarUtils.gregorianToHijri(year, Calendar.JULY, 1);
        List<MiqaatEvent> events = new ArrayList<>();
        events.add(new MiqaatEvent(1, earlyJanuary[0], earlyJanuary[1], "Twice", "", 1, 0));
        events.add(new MiqaatEvent(2, july[0], july[1], "Once", "Note", 1, 1));
        events.add(new MiqaatEvent(3, 14, 8, "Gregorian", "", 0, 0));

        // Four events are expected: two for "Twice", one for "Once" and one for the Gregorian-type
        // event with day 14 and month 8.
        assertEquals(4, CalendarSyncHelper.syncEvents(app, events, calendarId));
        List<Long> starts = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DESCRIPTION},
                CalendarContract.Events._ID + " != ?", new String[]{String.valueOf(foreign)}, null)) {
            while (c.moveToNext()) {
                // Every event the sync wrote starts its description with this marker, while the
                // foreign event's description does not.
                assertTrue(c.getString(2).startsWith("-- NAMAZ-AWQAAT --"));
                if (c.getString(0).equals("Gregorian")) starts.add(c.getLong(1));
            }
        }
        // The Gregorian event is expected to start at midnight UTC on 14 August; clear() zeroes
        // every field before the date is set.
        Calendar august = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        august.clear();
        august.set(year, Calendar.AUGUST, 14);
        assertEquals(List.of(august.getTimeInMillis()), starts);

        // Clearing removes exactly the four synced events and keeps the foreign one.
        assertEquals(4, CalendarSyncHelper.clearSyncedEvents(app, calendarId));
        assertEquals(List.of("Check-up"), eventDescriptions());
    }
}
