/*
 * Turns a day's prayer list into exact wake-up alarms that broadcast to NamazAlarmReceiver.
 * scheduleAlarms walks the list and sends each entry to scheduleAlarm or cancelAlarm by its alert
 * flag. Both build their PendingIntent through alarmIntent, so a later cancel or reschedule for an
 * index reaches the alarm set earlier for it. findNextAlarm stands apart and only reads the list.
 */
package app.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

import app.model.NamazAlarm;
import welverix.namazawqaat.receivers.NamazAlarmReceiver;

/**
 * Exact alarms for the prayers. The boolean argument means "today, alerts live": when it is false
 * nothing is scheduled or cancelled. Each prayer index has one PendingIntent, whose data ends in
 * ":index" for NamazAlarmReceiver.
 */
public abstract class AlertScheduler {

    /**
     * The request code and the data URI both carry the index, so indices 0 and 1 get two different
     * PendingIntents while two calls for index 3 match the same one. FLAG_UPDATE_CURRENT reuses a
     * match, and FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
     */
    private static PendingIntent alarmIntent(Context context, int index) {
        Intent intent = new Intent(context, NamazAlarmReceiver.class);
        intent.setAction("welverix.namazawqaat.NAMAZ_ALARM_ACTION");
        intent.setData(Uri.parse("namazawqaat:alarm:" + index));
        return PendingIntent.getBroadcast(context.getApplicationContext(), index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules each alert-on prayer and cancels the others.
     */
    public static void scheduleAlarms(List<NamazAlarm> list, Context context, boolean enabled) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (NamazAlarm alarm : list) {
            if (alarm.isAlert()) {
                scheduleAlarm(alarmManager, alarm, context, enabled);
            } else {
                cancelAlarm(alarmManager, alarm, context, enabled);
            }
        }
    }

    /**
     * A prayer whose time has passed is not scheduled, nor is any before the user approves exact
     * alarms (Android 12 on), because setting one would throw.
     */
    public static void scheduleAlarm(AlarmManager alarmManager, NamazAlarm alarm, Context context, boolean enabled) {
        // Because of the <=, an alarm due at this very millisecond counts as passed and is
        // dropped.
        if (!enabled || alarm.getTime() <= System.currentTimeMillis()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return;
        // RTC_WAKEUP with AllowWhileIdle fires at wall-clock time even while the device idles.
        // Setting it again for the same index replaces the earlier alarm, because the
        // PendingIntent matches.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTime(),
                alarmIntent(context, alarm.getIndex()));
    }

    public static void cancelAlarm(AlarmManager alarmManager, NamazAlarm alarm, Context context, boolean enabled) {
        if (!enabled) return;
        alarmManager.cancel(alarmIntent(context, alarm.getIndex()));
    }

    /**
     * The list is in index order, not time order (indices 7 and 8 fall before 0), so this is the
     * earliest time after the given moment, or null when none is left.
     */
    public static NamazAlarm findNextAlarm(List<NamazAlarm> list, Calendar now) {
        NamazAlarm next = null;
        for (NamazAlarm alarm : list) {
            // Example: times 05:10, 12:30 and 03:40 with now at 04:00. 03:40 is not after now,
            // 05:10 is kept, and 12:30 is later, so 05:10 wins. On a tie the earlier list entry
            // stays, since the comparison is strict.
            if (alarm.getTime() > now.getTimeInMillis() && (next == null || alarm.getTime() < next.getTime())) {
                next = alarm;
            }
        }
        return next;
    }
}
