/*
 * Builds and posts the app's three kinds of notification: an ongoing reminder showing today's
 * Gregorian and Hijri dates, a grouped list of the day's (or next day's) events, and a prayer
 * alarm that is handed to RingtoneService instead of being posted here. Settings come from the
 * "welverix.namazawqaat.SHARED_PREF" preferences. The prayer alarm reads the indexed namaz-name,
 * namaz-time and namaz-alert keys that PrayerTimeUtils.getNamazTimes writes, so that method must
 * have run for the index first. Helpers map the ringer mode, check for an active notification id,
 * and ask both widget providers to refresh.
 */
package welverix.namazawqaat;

import app.model.MiqaatDisplayItem;
import app.prayer.CalendarUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import welverix.namazawqaat.services.RingtoneService;

public abstract class NotificationHelper {

	/**
	 * Display a daily reminder notification with today's dates that opens the main activity via onClick.
	*/
    public static void showReminderNotification(Context context) {
		// Nothing is built when the service channel is turned off.
		if (!app.prayer.NotificationHelper.isChannelEnabled(context, "welverix_namazawqaat_SERVICE_CHANNEL_ID")) return;
        Intent intent = new Intent(context, NamazActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap start NamazActivity in a fresh task,
        // dropping any activities already stacked in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The two flags are separate bits, so adding them equals OR-ing them; newer Android
        // versions require a PendingIntent to state its mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags += PendingIntent.FLAG_IMMUTABLE;
        // With FLAG_UPDATE_CURRENT, a repeated call with request code 1009 updates the existing
        // PendingIntent instead of adding another.
        PendingIntent pend = PendingIntent.getActivity(context, 1009, intent, flags);

        // Today's Date
        Calendar cal = Calendar.getInstance();
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        String dateStr = df.format(cal.getTime());

        // Hijri Date
        String hDateStr = CalendarUtils.formatHijriDate(context, cal);

        // Ongoing and not auto-cancelled, so the reminder stays until it is replaced; the channel
        // key is passed through channelId rather than used as the raw id.
        Notification n = new NotificationCompat.Builder(context, app.prayer.NotificationHelper.channelId(context, "welverix_namazawqaat_SERVICE_CHANNEL_ID"))
            .setContentTitle(hDateStr)
            .setContentText(dateStr)
            .setSmallIcon(R.drawable.ic_notification)
            .setWhen(0)
            .setAutoCancel(false)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(4)
            .setContentIntent(pend)
            .build();
        
        NotificationManagerCompat notificationManager = getNotificationManager(context);
        // Posting under the fixed id 1009 replaces the previous reminder instead of stacking a
        // second one.
        notificationManager.notify(1009, n);
    }

	/**
	 * Display a notification listing the day's events that opens the calendar via onClick.
	*/
    public static void showGeneralNotification(Context context) {
		// Returns without any work when the general channel is turned off.
		if (!app.prayer.NotificationHelper.isChannelEnabled(context, "welverix_namazawqaat_GENERAL_CHANNEL_ID")) return;
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
            "welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);
        // Relies on the static database helper on NamazAwqaat being set before this runs.
        MiqaatDatabaseHelper databaseHelper = NamazAwqaat.databaseHelper;

        Calendar c = Calendar.getInstance();
        String contentTitleStr = context.getString(R.string.rooz_e_wiladat_title);
        String channelTitleStr = contentTitleStr;
        // With "alert before" on, the calendar moves one day ahead, so the event lists and the
        // dates shown are tomorrow's. For example, a call on the 10th lists the 11th's events, and
        // the ticker uses the upcoming-event title.
        if (sharedPref.getBoolean("welverix.namazawqaat.KEY_ALERT_BEFORE", false)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            channelTitleStr = context.getString(R.string.upcoming_event_title);
        }

        // Only the first two elements of this Hijri date array are used for the event lookup
        // below.
        int[] hToday = PrayerTimeUtils.getHijriDate(c);
        // The earlier title is replaced here, so the wiladat title survives only as the ticker
        // text, and only when "alert before" is off.
        contentTitleStr = String.format(context.getString(R.string.nth_dhul_hijja), CalendarUtils.formatHijriDay(context, hToday));
        
        String notifTitle = PrayerTimeUtils.formatDate(c, true);

        final ArrayList<MiqaatDisplayItem> miqaatList = databaseHelper.getMiqaatForDate(hToday[0], hToday[1]);

        // Calendar.MONTH is 0-based, so 1 is added: March gives 2, which becomes 3.
        // Gregorian-dated events are appended after the Hijri-dated ones.
        final ArrayList<MiqaatDisplayItem> namazMiqaatList = databaseHelper.getEventsForDate(c.get(Calendar.DAY_OF_MONTH), (1+c.get(Calendar.MONTH)));
        if (!namazMiqaatList.isEmpty())
            miqaatList.addAll(namazMiqaatList);
        // Nothing is posted when both lookups return empty lists.
        if (!miqaatList.isEmpty()) {
            NotificationManagerCompat notificationManager = getNotificationManager(context); 
            Intent calendarIntent = new Intent(context, CalendarActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a CalendarActivity already on top instead of
            // stacking a new one.
            calendarIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags += PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pend = PendingIntent.getActivity(context, 1008, calendarIntent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, app.prayer.NotificationHelper.channelId(context, "welverix_namazawqaat_GENERAL_CHANNEL_ID"));

            StringBuilder sb = new StringBuilder(notifTitle);
            sb.append("\n\n");
            Uri channelSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            // Entries are numbered from 1 under the date line and a blank line. Two events give
            // "1- first\n2- second\n".
            int index = 1;
            for (MiqaatDisplayItem item : miqaatList) {
                sb.append(index++);
                sb.append("- ");
                sb.append(item.toString());
                sb.append("\n");
            }
            bigStyle.bigText(sb.toString());
            bigStyle.setSummaryText(context.getString(R.string.misaq_text));
            builder.setSmallIcon(R.drawable.notification_misaq);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setContentTitle(contentTitleStr);
            builder.setStyle(bigStyle);
            builder.setContentIntent(pend);

            builder.setTicker(channelTitleStr);
            builder.setAutoCancel(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setGroup("welverix.namazawqaat.NOTIFICATION_GROUP");
            builder.setCategory(NotificationCompat.CATEGORY_EVENT);
            // The badge count is the size of the combined list.
            builder.setNumber(miqaatList.size());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setGroupSummary(true);
            builder.setSound(channelSound);
            // led light
            builder.setLights(Color.GREEN, 2000, 500);

            // A SecurityException from posting is logged and swallowed, so the caller never sees
            // the failure.
            try {
                notificationManager.notify(1008, builder.build());
            } catch (SecurityException ex) {
                Log.e("namazawqaat.notificationhelper", ex.getMessage());
            }
        }
       
    }

	/**
	* Send a basic notification using ringtone media playback
	* @param index can be one of the prayers or -1 for testing
	*/
    public static void sendBasicNotification(Context context, int index) {
		// Stops early when the app cannot show notifications at all.
		if (!app.prayer.NotificationHelper.canShowNotifications(context)) return;
		// An index of -1 marks a test call.
		final boolean testing = (index == -1);
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
            "welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);
		
		// get the prayer info
		String namaz = sharedPref.getString("namaz-name:" + index, null);
		// A prayer with no stored values gets a time of 0 and alerting off.
		long alertTime = sharedPref.getLong("namaz-time:" + index, 0L);
		boolean shouldAlert = sharedPref.getBoolean("namaz-alert:" + index, false);
		
		// A real call exits unless alerting is on for this index; a test call always goes on.
		if (!shouldAlert && !testing) {
			return; // No need to alert
		}

		// A test uses the saved next alert instead. If none is saved, the index stays -1, the name
		// is "Namaz" and the time is 0; " (Test)" is then appended to the name.
		if (testing) {
			index = sharedPref.getInt("welverix.namazawqaat.NEXT_ALERT_INDEX", -1);
			namaz = sharedPref.getString("welverix.namazawqaat.NEXT_ALERT_NAME", "Namaz");
			alertTime = sharedPref.getLong("welverix.namazawqaat.NEXT_ALERT_TIME", 0L);
			namaz = namaz + " (Test)";
		}

        Log.d("namazawqaat.notificationhelper", "sendBasicNotification: " + namaz + ":" + index);

        boolean vibrateOnly = sharedPref.getBoolean("welverix.namazawqaat.KEY_VIBRATE_ONLY", false);

        // use ringerMode to decide more about alert type
        switch (getRingerMode(context)) {
            case VIBRATE:
            case SILENT:
            case UNKNOWN:
                vibrateOnly = true;
                break;
            case NORMAL:
            default:
                // no change
        }

		String timeTxt = PrayerTimeUtils.formatTime(alertTime);

		// The ringtone is an android.resource URI made of the package name and a raw resource id.
		// Index 0 gets the fajr tone, 7 the isha tone, and every other index the general tone.
		String pRingtone = "android.resource://" + context.getPackageName() + "/";
        switch (index) {
            case 0:
                pRingtone += R.raw.namaz_fajr;
                break;
            case 7:
                pRingtone += R.raw.namaz_isha;
                break;
            default:
                pRingtone += R.raw.namaz;
        }

        // The same PendingIntent is set below as both the tap action and the mute button, so a tap
        // also sends ACTION_DISMISS to RingtoneService.
        Intent dismissIntent = new Intent(context, RingtoneService.class);
        dismissIntent.setAction(RingtoneService.ACTION_DISMISS);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags += PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pend = PendingIntent.getService(context, 1007, dismissIntent, flags);

        NotificationCompat.Action dismissAction = new NotificationCompat.Action(
            android.R.drawable.ic_lock_idle_alarm, context.getString(R.string.mute_notification), pend);

        String channelId = "welverix_namazawqaat_GENERAL_CHANNEL_ID";
        // Indices in NO_RINGTONE_INDICES (2, 4, 5, 8) never get a ringtone.
        boolean skipRingtone = PrayerTimeUtils.NO_RINGTONE_INDICES.contains(index);

        // Only a listed index with vibration-only off falls back to the general channel. For
        // example, index 4 with a normal ringer uses general; index 4 with the ringer on vibrate,
        // or index 1 in any mode, uses the namaz channel.
        if (vibrateOnly || !skipRingtone) {
            channelId = "welverix_namazawqaat_NAMAZ_CHANNEL_ID"; // set to the namaz channel
        }
                                                                                                                                                            
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, app.prayer.NotificationHelper.channelId(context, channelId))
            .setContentIntent(pend)
            .setContentTitle(namaz)
            .setContentText(timeTxt)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(timeTxt))
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)) // bitmap logo
            .setTicker(timeTxt)
            .setAutoCancel(false)
            .setWhen(0)
            .setOngoing(true)
            .addAction(dismissAction)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(5)
            .setLights(Color.GREEN, 2500, 500);
            
        // Start the RingtoneService with the notification and, unless muted, the ringtone
        Intent playIntent = new Intent(context, RingtoneService.class);
        playIntent.setAction(RingtoneService.ACTION_PLAY);
        // The ringtone extra is added only when neither vibration-only nor the no-ringtone list
        // applies; otherwise the service gets no ringtone URI.
        if (!vibrateOnly && !skipRingtone) {
            playIntent.putExtra("welverix.namazawqaat.NAMAZ_RINGTONE", pRingtone);
        }

        // Pass the notification to the service
        playIntent.putExtra("welverix.namazawqaat.NAMAZ_NOTIFICATION_SERVICE", builder.build());
        // Started as a foreground service, which Android requires to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(context.getApplicationContext(), playIntent);
    }

	/**
	* Obtain NotificationManagerCompat
	*/
    public static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    /**
     * A null context, a missing audio service, or a ringer mode outside the three known ones all
     * give UNKNOWN, which sendBasicNotification treats as vibration only.
     */
    public static RingerMode getRingerMode(Context context) {
        if (context == null) return RingerMode.UNKNOWN;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return RingerMode.UNKNOWN;

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL: return RingerMode.NORMAL;
            case AudioManager.RINGER_MODE_VIBRATE: return RingerMode.VIBRATE;
            case AudioManager.RINGER_MODE_SILENT: return RingerMode.SILENT;
            default: return RingerMode.UNKNOWN;
        }
    }

    /**
     * Matches on id alone, ignoring tags, across the active notifications the platform reports for
     * this app.
     */
    public static boolean isNotificationActive(Context context, int id) {
        // NotificationManagerCompat lists active notifications only in newer androidx.core releases,
        // whose resources this build's resource compiler cannot take, so the platform manager is
        // asked.
        StatusBarNotification[] notifs = context.getSystemService(NotificationManager.class).getActiveNotifications();
        for (StatusBarNotification sbn: notifs) {
            if (sbn.getId() == id) return true;
        }
        return false;
    }

    /**
     * Each of the two widget providers gets an APPWIDGET_UPDATE broadcast carrying all of its
     * widget ids; a provider with no placed widgets gets no broadcast.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, NamazWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(widget);
        if (widgetIds.length > 0) {
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.setComponent(widget);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }

        widget = new ComponentName(context, NamazCompactWidgetProvider.class);
        widgetIds = appWidgetManager.getAppWidgetIds(widget);
        if (widgetIds.length > 0) {
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.setComponent(widget);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    public enum RingerMode {
        NORMAL,
        VIBRATE,
        SILENT,
        UNKNOWN
    }
}
