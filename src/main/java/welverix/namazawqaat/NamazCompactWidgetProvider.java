/*
 * Draws the compact prayer-time widget and redraws it on system updates, on resize and from its
 * own refresh button. updateWidget picks a 1x1 or 2x1 layout from the reported minimum width and
 * fills in the header, the date, today's times and the next prayer. It then points the refresh
 * icon at a broadcast back to this provider, pushes the views, and hides the progress bar half a
 * second later. onUpdate and the refresh broadcast share one per-id timestamp map and skip any id
 * drawn less than a minute earlier.
 */
package welverix.namazawqaat;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;
import app.prayer.CalendarUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseLongArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NamazCompactWidgetProvider extends AppWidgetProvider {
    /**
     * Entry i of the prayer list is written into the i-th id here, so the order of the list
     * decides which time lands in which view.
     */
    private static final int[] prayerViewIds = {R.id.static_fajr, R.id.static_zohrstart, R.id.static_asrstart, R.id.static_maghrib, R.id.static_esha, R.id.static_fajr_end, R.id.static_zohr_end, R.id.static_asr_end, R.id.static_esha_end};
    /**
     * One timestamp per compact widget id, shared by its refresh taps and onUpdate. The full
     * widget keeps its own. An id with no timestamp reads 0, so a widget's first update always
     * runs.
     */
    private static SparseLongArray lastUpdateMillis = new SparseLongArray();

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views;

        // The minimum width is reported in dp. With no value in the bundle, getInt returns 0 and
        // the 1x1 layout is chosen; a reported width of 250 or more selects 2x1.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        if (minWidth >= 250) { // adjust threshold as needed
            views = new RemoteViews(context.getPackageName(), R.layout.widget_compact_2x1);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_compact_1x1);
        }

        // Show the progress bar while loading
        views.setViewVisibility(R.id.progressBar, View.VISIBLE);

        // Initialize prayer list for the current day and time
        Calendar todayLocal = Calendar.getInstance();

        // Short day, month and two-digit year in the device locale. The same Calendar feeds the
        // header, the times and the next-prayer search, so all three describe the same moment.
        String today = new SimpleDateFormat("EEE d MMM yy", Locale.getDefault()).format(todayLocal.getTime());

        views.setTextViewText(R.id.namaz_timings, CalendarUtils.getHeaderLabel(context, todayLocal));

        views.setTextViewText(R.id.static_today_date, today);

        // When the list is empty, the time and next-prayer views keep whatever text the layout
        // defines.
        final ArrayList<NamazAlarm> namazList = PrayerTimeUtils.getNamazTimes(context, todayLocal, true);

        // Show the prayer times and the next prayer information
        if (!namazList.isEmpty()) {
            showPrayerList(views, namazList);

            showNextPrayer(views, namazList, todayLocal);
        }

        // Handle refresh button click for prayer list
        Intent refreshIntent = new Intent(context, NamazCompactWidgetProvider.class);
        refreshIntent.setAction("welverix.namazawqaat.widget.REFRESH");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the widget id as the request code gives each widget its own PendingIntent. With a
        // shared one, FLAG_UPDATE_CURRENT would overwrite the id extra, and every icon would
        // refresh the last widget drawn.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.static_refresh_icon, refreshPendingIntent);

        // Update the widget with the new views
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Hide the progress bar after a short delay

        new Handler(Looper.getMainLooper()).postDelayed(() -> hideLoading(views, appWidgetManager, appWidgetId), 500);
    }

    /**
     * Resizing redraws straight away and does not touch lastUpdateMillis, so a resize is neither
     * debounced nor does it hold back a later refresh.
     */
    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int appWidgetId, @NonNull Bundle newOptions) {
        // Respond to live resizing
        updateWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super routes the standard widget broadcasts to onUpdate and the other callbacks; only
        // the refresh action is handled below.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if (action == null) return;

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if ("welverix.namazawqaat.widget.REFRESH".equals(action)) {
            // Debounce rapid taps (1 minute)
            long now = System.currentTimeMillis();

            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Taps within 60 s of this id's last draw are dropped: drawn at 0 s, a tap at 30 s is
            // ignored and one at 61 s redraws. onUpdate stamps the same map, so a tap soon after a
            // scheduled update is dropped as well.
            if (now - lastUpdateMillis.get(appWidgetId) < 60_000) return;
            lastUpdateMillis.put(appWidgetId, now);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        long now = System.currentTimeMillis();

        for (int appWidgetId : appWidgetIds) {
            // Each id is debounced alone, so a widget just added is always drawn.
            if (now - lastUpdateMillis.get(appWidgetId) < 60_000) continue; // Ignore updates too close together
            lastUpdateMillis.put(appWidgetId, now);

            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private static void showNextPrayer(RemoteViews views, ArrayList<NamazAlarm> namazList, Calendar today) {
        // AlertScheduler picks the entry from the list and the current time; when it returns null,
        // the label keeps the text it already has.
        NamazAlarm nextPrayer = AlertScheduler.findNextAlarm(namazList, today);

        if (nextPrayer == null)
            return;
        views.setTextViewText(R.id.namaz_name, " " + nextPrayer.getTitle() + " - " + PrayerTimeUtils.formatTime(nextPrayer.getTime()));
    }

    private static void showPrayerList(RemoteViews views, ArrayList<NamazAlarm> namazList) {
        // Display the list of prayers

        int prayerCount = Math.min(namazList.size(), prayerViewIds.length);

        // Only the first min(list size, 9) entries are shown. Any further entries are dropped, and
        // views with no matching entry keep their layout text.
        for (int i = 0; i < prayerCount; i++) {
            String formattedTime = PrayerTimeUtils.formatTime(namazList.get(i).getTime());
            views.setTextViewText(prayerViewIds[i], formattedTime);
        }
    }

    /**
     * Runs on the main looper 500 ms after the first push and sends the same RemoteViews again
     * with the bar gone, so the loading state shows only briefly.
     */
    private static void hideLoading(RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        views.setViewVisibility(R.id.progressBar, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
