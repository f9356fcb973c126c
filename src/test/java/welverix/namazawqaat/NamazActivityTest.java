/*
 * Robolectric tests of the main prayer-times screen and the alarm pipeline behind it. They cover
 * list, dates and countdown, permission refusal, picking a date, the per-prayer bell, exact-alarm
 * approval, menu items and dialogs, and the battery and notification prompts. They also cover the
 * ringtone service's playback and audio focus, the miqaat notification, the background worker, and
 * AlertScheduler's rules. Most tests save a location first so the screen computes times at once,
 * then inspect the shadow AlarmManager, WorkManager, NotificationManager or the next started
 * activity or service. Prayer alarms are matched by their intent's action and the ":index" ending
 * of the intent data.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;
import app.prayer.CalendarUtils;
import welverix.namazawqaat.receivers.MiqaatAlarmReceiver;
import welverix.namazawqaat.services.CalculateNamazTimingsWorker;
import welverix.namazawqaat.services.MiqaatAlarmService;
import welverix.namazawqaat.services.NamazAlarmService;
import welverix.namazawqaat.services.RingtoneService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class NamazActivityTest extends AppTestBase {
    /**
     * Name of the app's shared preference file.
     */
    static final String PREF = "welverix.namazawqaat.SHARED_PREF";
    private Application app;
    private SharedPreferences prefs;
    /**
     * Its shadow lists the scheduled alarms that findAlarm searches.
     */
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        alarmManager = app.getSystemService(AlarmManager.class);
        // Each test starts with exact alarms allowed. One test turns this off for its first half.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private void saveKarachi() {
        // The timezone is saved as the JVM default, so the times the app computes and the
        // Calendar.getInstance() values in the assertions use the same zone. BATTERY_OPTIMIZED
        // keeps the battery dialog away.
        prefs.edit().putString("welverix.namazawqaat.KEY_LATITUDE", "24.8607")
                .putString("welverix.namazawqaat.KEY_LONGITUDE", "67.0011")
                .putString("welverix.namazawqaat.KEY_TIMEZONE", TimeZone.getDefault().getID())
                .putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).commit();
    }

    private NamazActivity start() {
        saveKarachi();
        return Robolectric.buildActivity(NamazActivity.class).setup().get();
    }

    private List<NamazAlarm> rows(NamazActivity activity) {
        // Reads items from the adapter rather than from laid-out rows, so every row counts whether
        // or not it fits on screen.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.namaz_times_list_view)).getAdapter();
        List<NamazAlarm> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((NamazAlarm) adapter.getItem(i));
        return rows;
    }

    /**
     * The alarm whose intent carries the given action and, for a prayer, data ending in ":index".
     */
    private ShadowAlarmManager.ScheduledAlarm findAlarm(String action, Integer index) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())
                    && (index == null || intent.getDataString().endsWith(":" + index))) return alarm;
        }
        return null;
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given text exactly.
     * It is used to find snackbar text anywhere in the window.
     */
    private static boolean showsText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void showsTodaysTimesDatesPlaceAndCountdown() throws Exception {
        NamazActivity activity = start();
        // Waits for the times to load, so the list is filled and the loading layout is hidden.
        settle(300);

        // The list has nine rows.
        assertEquals(9, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
        // Element 1 of the result is a 1-based month that indexes islamic_months. Element 0 is
        // shown in Arabic numerals, and element 2 follows the month name.
        int[] hijri = CalendarUtils.gregorianToHijri(Calendar.getInstance());
        assertEquals(PrayerTimeUtils.toArabicNumerals(String.valueOf(hijri[0])),
                ((TextView) activity.findViewById(R.id.hijri_date)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.islamic_months)[hijri[1] - 1] + " " + hijri[2],
                ((TextView) activity.findViewById(R.id.month_year)).getText().toString());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                ((TextView) activity.findViewById(R.id.islamic_day_month)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.namaz_Miqaat)).getText().toString()
                .contains(app.getString(R.string.miqaat_begins_in).trim()));
        // No address has been looked up, so the no_address text is shown.
        assertEquals(app.getString(R.string.no_address), ((TextView) activity.findViewById(R.id.namaz_location)).getText().toString());
    }

    @Test
    public void refusingThePermissionGivesTheDefaultLocation() {
        // No location is saved, so the activity must ask for permission.
        prefs.edit().putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).commit();
        NamazActivity activity = Robolectric.buildActivity(NamazActivity.class).setup().get();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // The denial is fed back with the code the activity actually used.
        activity.onRequestPermissionsResult(requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.msg_location_required), ShadowToast.getTextOfLatestToast());
        // After refusal, the default latitude string is stored and nine rows are still computed
        // from it.
        assertEquals(app.getString(R.string.default_latitude), prefs.getString("welverix.namazawqaat.KEY_LATITUDE", null));
        assertEquals(9, rows(activity).size());
    }

    @Test
    public void pickingADateShowsItsTimesAndSchedulesNothing() {
        NamazActivity activity = start();
        // Alarms scheduled for today at setup, kept to show that the picked date adds none.
        int alarmsBefore = shadowOf(alarmManager).getScheduledAlarms().size();

        activity.findViewById(R.id.fab).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calls the date listener directly with 1 January 2026, the same as choosing it in the
        // picker.
        shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(null, 2026, Calendar.JANUARY, 1);
        // Lets a second of posted work run so the list and countdown reflect the new date.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // A day other than today switches the alarms state off.
        assertFalse(activity.isAlarmsEnabledState());
        Calendar picked = Calendar.getInstance();
        // Same date at the current time of day, matching what the activity computes.
        picked.set(2026, Calendar.JANUARY, 1);
        List<NamazAlarm> expected = PrayerTimeUtils.getNamazTimes(app, picked, false);
        assertEquals(expected.get(0).getTime(), rows(activity).get(0).getTime());
        // The count is unchanged, because another day's times must never be scheduled.
        assertEquals(alarmsBefore, shadowOf(alarmManager).getScheduledAlarms().size());
        // The countdown text shows the picked date's year.
        assertTrue(((TextView) activity.findViewById(R.id.namaz_Miqaat)).getText().toString().contains("2026"));
    }

    @Test
    public void theBellTogglesPersistsAndSchedulesThatPrayer() {
        NamazActivity activity = start();
        // Picks the next prayer still ahead, so turning its bell on can produce a future alarm.
        NamazAlarm next = AlertScheduler.findNextAlarm(rows(activity), Calendar.getInstance());
        int index = next.getIndex();
        ListView list = activity.findViewById(R.id.namaz_times_list_view);
        // The row view is built straight from the adapter, using the alarm's index as its list
        // position.
        View row = list.getAdapter().getView(index, null, list);
        boolean wasOn = next.isAlert();

        row.findViewById(R.id.notification_select).performClick();
        // The preference default is the old state, so the check only passes once the new value is
        // written. The alarm exists exactly when the bell is now on.
        assertEquals(!wasOn, prefs.getBoolean("namaz-alert:" + index, wasOn));
        assertEquals(!wasOn, findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", index) != null);

        // A second click restores both the preference and the alarm.
        row.findViewById(R.id.notification_select).performClick();
        assertEquals(wasOn, prefs.getBoolean("namaz-alert:" + index, !wasOn));
        assertEquals(wasOn, findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", index) != null);
    }

    @Test
    public void todaySchedulesAlarmsWorkAndTheMiqaatAlarm() throws Exception {
        // Until exact alarms are approved the approval page opens and no exact alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        saveKarachi();
        ActivityController<NamazActivity> controller = Robolectric.buildActivity(NamazActivity.class).setup();
        NamazActivity activity = controller.get();
        // The first start opens the approval page and sets no miqaat alarm.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(findAlarm("welverix.namazawqaat.MIQAAT_ALARM_ACTION", null));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Pausing and resuming with approval granted gives the activity a second chance, and the
        // assertions below show it schedules then.
        controller.pause().resume();
        settle(300);

        long now = System.currentTimeMillis();
        for (NamazAlarm row : rows(activity)) {
            // An alarm is expected only for a row that has its alert on and lies in the future.
            // The row index is in the message to name the failing row.
            boolean expected = row.isAlert() && row.getTime() > now;
            assertEquals("index " + row.getIndex(), expected,
                    findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", row.getIndex()) != null);
        }
        WorkManager workManager = WorkManager.getInstance(app);
        // Both unique work names must have work enqueued.
        assertFalse(workManager.getWorkInfosForUniqueWork("namaz_immediate_work").get().isEmpty());
        assertFalse(workManager.getWorkInfosForUniqueWork("CalculateNamazTimings").get().isEmpty());

        ShadowAlarmManager.ScheduledAlarm miqaat = findAlarm("welverix.namazawqaat.MIQAAT_ALARM_ACTION", null);
        assertNotNull(miqaat);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(miqaat.getTriggerAtMs());
        // The miqaat alarm fires at 12:00 local time.
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }

    @Test
    public void menuOpensScreensAboutAndShare() throws Exception {
        NamazActivity activity = start();
        shadowOf(activity).clearNextStartedActivities();
        // Parallel arrays: each menu item must start the screen at the same position.
        int[] items = {R.id.action_settings, R.id.action_calendar, R.id.action_qibla, R.id.otherTimings};
        Class<?>[] screens = {SettingsActivity.class, CalendarActivity.class, QiblaActivity.class, NamazMonthTimingActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // getNextStartedActivity takes the activity off the queue, so each click is checked on
            // its own.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The about dialog's title is "Version " plus the installed package's version name, and
        // all three of its buttons are visible.
        assertEquals("Version " + version, ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            assertEquals(View.VISIBLE, about.getButton(button).getVisibility());
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text ends with the store URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.play_store_url)));
    }

    @Test
    public void batteryDialogUntilDeclinedAndSnackbarWhileNotificationsAreRefused() {
        saveKarachi();
        // With the flag removed, the battery dialog appears.
        prefs.edit().remove("welverix.namazawqaat.BATTERY_OPTIMIZED").commit();
        NamazActivity activity = Robolectric.buildActivity(NamazActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String refused = app.getString(R.string.msg_notification_completely_disabled);
        // POST_NOTIFICATIONS is not granted, so the refusal message is somewhere in the window.
        assertTrue(showsText(activity.getWindow().getDecorView(), refused));
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(battery.isShowing());
        // The negative button stores the flag as true.
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", false));

        // Clears the dialog record, so a null latest dialog below proves that no new dialog
        // opened.
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NamazActivity again = Robolectric.buildActivity(NamazActivity.class).setup().get();
        // With the flag stored and notifications granted, neither the dialog nor the refusal text
        // appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(showsText(again.getWindow().getDecorView(), refused));
    }

    @Test
    public void namazAlarmRingsThroughTheServiceUntilMuted() throws Exception {
        // Index 1, one minute ahead. Its alert, name and time preferences are stored as the
        // receiver reads them.
        NamazAlarm fajr = new NamazAlarm(1, "Fajr", System.currentTimeMillis() + 60_000, true);
        prefs.edit().putBoolean("namaz-alert:1", true).putString("namaz-name:1", "Fajr")
                .putLong("namaz-time:1", fajr.getTime()).commit();
        // live is true, so the alarm is really set and can be fired.
        AlertScheduler.scheduleAlarm(alarmManager, fajr, app, true);

        shadowOf(alarmManager).fireAlarm(findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // Firing the alarm makes the receiver start RingtoneService with the play action and a
        // ringtone URI ending in "/" plus the raw resource id.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.ACTION_PLAY, play.getAction());
        String ringtone = play.getStringExtra("welverix.namazawqaat.NAMAZ_RINGTONE");
        assertTrue(ringtone.endsWith("/" + R.raw.namaz));
        // Registers a 60-second media info for that URI. The shadow player can only open sources
        // registered this way, which the final block relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ringtone)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Captures the player the service creates so its state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<RingtoneService> controller = Robolectric.buildService(RingtoneService.class, play).create().startCommand(0, 1);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        // The foreground notification is titled with the prayer name, and playback has started.
        assertEquals("Fajr", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(players.get(0).isPlaying());

        // A call takes the focus for a while: the azaan pauses, and plays on when it comes back.
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(players.get(0).isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(players.get(0).isPlaying());

        // The notification's first action sends the dismiss intent back to the service.
        shown.actions[0].actionIntent.send();
        Intent mute = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.ACTION_DISMISS, mute.getAction());
        // The dismiss intent is delivered as a second start (id 2) of the same service, which then
        // stops itself.
        controller.withIntent(mute).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service abandons focus with the same listener it requested, and work for
        // the timing worker is enqueued.
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(CalculateNamazTimingsWorker.class.getName()).get().isEmpty());

        // A ringtone that cannot be opened ends the service and its notification at once.
        ServiceController<RingtoneService> broken = Robolectric.buildService(RingtoneService.class,
                new Intent(play).putExtra("welverix.namazawqaat.NAMAZ_RINGTONE", "content://nowhere/1")).create().startCommand(0, 1);
        assertTrue(shadowOf(broken.get()).isStoppedBySelf());
        assertTrue(shadowOf(broken.get()).isForegroundStopped());
    }

    @Test
    public void aSilentIndexGetsNoRingtone() {
        // Index 2 has its alert on but is not expected to get a ringtone.
        prefs.edit().putBoolean("namaz-alert:2", true).putString("namaz-name:2", "Sunrise").commit();
        // The data ends in ":2", which selects index 2.
        app.sendBroadcast(new Intent(app, welverix.namazawqaat.receivers.NamazAlarmReceiver.class)
                .setAction("welverix.namazawqaat.NAMAZ_ALARM_ACTION").setData(android.net.Uri.parse("namazawqaat:alarm:2")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent play = shadowOf(app).getNextStartedService();
        // The service intent still carries the notification extra but no ringtone extra.
        assertNotNull(play.getParcelableExtra("welverix.namazawqaat.NAMAZ_NOTIFICATION_SERVICE"));
        assertFalse(play.hasExtra("welverix.namazawqaat.NAMAZ_RINGTONE"));
    }

    @Test
    public void miqaatAlarmListsTheDaysMiqaatAndStaysQuietOnAnEmptyDay() {
        int[] hijri = CalendarUtils.gregorianToHijri(Calendar.getInstance());
        // A miqaat on today's Hijri date, stored with element 1 then element 0 of the conversion.
        NamazAwqaat.databaseHelper.insertMiqaat(hijri[1], hijri[0], "Test miqaat", "Here", 1);
        // Starting the screen schedules the miqaat alarm that is fired next.
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        shadowOf(alarmManager).fireAlarm(findAlarm("welverix.namazawqaat.MIQAAT_ALARM_ACTION", null));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(1008);
        // Notification 1008 lists the entry as "name - location".
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Test miqaat - Here"));

        notifications.cancelAll();
        NamazAwqaat.databaseHelper.clearTable();
        // With the table empty, a direct broadcast to the receiver must post nothing.
        app.sendBroadcast(new Intent(app, MiqaatAlarmReceiver.class).setAction("welverix.namazawqaat.MIQAAT_ALARM_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1008));
    }

    @Test
    public void workerRecomputesReschedulesAndReminds() throws Exception {
        saveKarachi();
        androidx.work.OneTimeWorkRequest request = androidx.work.OneTimeWorkRequest.from(CalculateNamazTimingsWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // Polls up to 100 times, 50 ms each, until the one-time work finishes.
        for (int i = 0; i < 100 && !WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
            settle(50);
        }

        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
        // The worker posts notification 1009, titled with today's formatted Hijri date.
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1009);
        assertEquals(CalendarUtils.formatHijriDate(app, Calendar.getInstance()), reminder.extras.getString(Notification.EXTRA_TITLE));
        long now = System.currentTimeMillis();
        for (NamazAlarm row : PrayerTimeUtils.getNamazTimes(app, Calendar.getInstance(), false)) {
            // Only alert-enabled rows more than a minute ahead are required to have an alarm.
            if (row.isAlert() && row.getTime() > now + 60_000) {
                assertNotNull(findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", row.getIndex()));
            }
        }
    }

    @Test
    public void alarmServicesDoWhatTheReceiversDo() throws Exception {
        int[] hijri = CalendarUtils.gregorianToHijri(Calendar.getInstance());
        // Today's miqaat and an alert on index 6, so both services have something to act on.
        NamazAwqaat.databaseHelper.insertMiqaat(hijri[1], hijri[0], "Service miqaat", "", 1);
        prefs.edit().putBoolean("namaz-alert:6", true).putString("namaz-name:6", "Maghrib").commit();

        // Both services are started directly, without their receivers, with the same action and
        // data those alarms carry.
        Robolectric.buildService(MiqaatAlarmService.class,
                new Intent(app, MiqaatAlarmService.class).setAction("welverix.namazawqaat.MIQAAT_ALARM_ACTION")).create().startCommand(0, 1);
        Robolectric.buildService(NamazAlarmService.class,
                new Intent(app, NamazAlarmService.class).setAction("welverix.namazawqaat.NAMAZ_ALARM_ACTION")
                        .setData(android.net.Uri.parse("namazawqaat:alarm:6"))).create().startCommand(0, 1);
        settle(500);

        // The miqaat service posts notification 1008, and the namaz service starts RingtoneService
        // with a ringtone for index 6.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1008));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.ACTION_PLAY, play.getAction());
        assertTrue(play.hasExtra("welverix.namazawqaat.NAMAZ_RINGTONE"));
    }

    @Test
    public void nextPrayerIsTheEarliestStillAheadWhateverTheListOrder() {
        Calendar now = Calendar.getInstance();
        long t = now.getTimeInMillis();
        List<NamazAlarm> list = new ArrayList<>();
        // The list is deliberately out of time order. Sihori at +5 h comes first, Maghrib is an
        // hour past, and two entries lie ahead at +1 h and +2 h.
        list.add(new NamazAlarm(0, "Sihori", t + 5 * 3_600_000L, false));
        list.add(new NamazAlarm(6, "Maghrib", t - 3_600_000L, true));
        list.add(new NamazAlarm(7, "Nisful Layl", t + 3_600_000L, false));
        list.add(new NamazAlarm(8, "Nisful Layl End", t + 2 * 3_600_000L, true));

        // Index 7 is the earliest future time even though its alert is off, so the alert flag does
        // not affect the choice. A second call must give the same answer.
        assertEquals(7, AlertScheduler.findNextAlarm(list, now).getIndex());
        assertEquals(7, AlertScheduler.findNextAlarm(list, now).getIndex());
        now.setTimeInMillis(t + 6 * 3_600_000L);
        // Six hours on, every entry is past, so there is no next prayer.
        assertNull(AlertScheduler.findNextAlarm(list, now));
    }

    @Test
    public void nothingIsScheduledOrCancelledWhenAlertsAreNotLive() {
        NamazAlarm ahead = new NamazAlarm(3, "Zawaal", System.currentTimeMillis() + 3_600_000L, true);
        // With live set to false, nothing is scheduled.
        AlertScheduler.scheduleAlarm(alarmManager, ahead, app, false);
        assertNull(findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", 3));

        AlertScheduler.scheduleAlarm(alarmManager, ahead, app, true);
        // With live set to false, cancelling leaves an existing alarm in place.
        AlertScheduler.cancelAlarm(alarmManager, ahead, app, false);
        assertNotNull(findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", 3));

        // A time already past is never scheduled, even when live.
        AlertScheduler.scheduleAlarm(alarmManager, new NamazAlarm(4, "Zohr End", System.currentTimeMillis() - 1000, true), app, true);
        assertNull(findAlarm("welverix.namazawqaat.NAMAZ_ALARM_ACTION", 4));
    }
}
