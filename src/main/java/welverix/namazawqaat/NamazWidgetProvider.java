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

/**
 * Full-size widget with the same data flow as the compact one, using a single fixed layout.
 */
public class NamazWidgetProvider extends AppWidgetProvider {
    /**
     * Must follow the order of the prayer list. Item i fills view i, and items past nine are
     * dropped.
     */
    private static final int[] prayerViewIds = {R.id.static_fajr, R.id.static_zohrstart, R.id.static_asrstart, R.id.static_maghrib, R.id.static_esha, R.id.static_fajr_end, R.id.static_zohr_end, R.id.static_asr_end, R.id.static_esha_end};
    /**
     * One timestamp per widget id, separate from the compact provider's. Each class debounces only
     * its own taps and updates; an id with no timestamp reads 0, so its first update always runs.
     */
    private static SparseLongArray lastUpdateMillis = new SparseLongArray();

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Create a remote views object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.namaz_widget);

        // Show the progress bar while loading
        views.setViewVisibility(R.id.progressBar, View.VISIBLE);

        // Initialize prayer list for the current day and time
        Calendar todayLocal = Calendar.getInstance();

        // Four-digit year here, where the compact widget uses two digits.
        String today = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault()).format(todayLocal.getTime());

        views.setTextViewText(R.id.h, CalendarUtils.getHeaderLabel(context, todayLocal));
        views.setTextViewText(R.id.d, today);

        // On an empty list the time views keep their previous text.
        final ArrayList<NamazAlarm> namazList = PrayerTimeUtils.getNamazTimes(context, todayLocal, true);
        // Show the prayer times and the next prayer information
        if (!namazList.isEmpty()) {
            showPrayerList(views, namazList);
            showNextPrayer(views, namazList, todayLocal);
        }

        // Handle refresh button click for prayer list
        Intent refreshIntent = new Intent(context, NamazWidgetProvider.class);
        // Same action string as the compact provider. The explicit class routes the tap to this
        // receiver.
        refreshIntent.setAction("welverix.namazawqaat.widget.REFRESH");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the widget id as the request code keeps one PendingIntent per widget. Otherwise
        // FLAG_UPDATE_CURRENT would replace the stored id with the last one drawn.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.static_refresh_icon, refreshPendingIntent);

        // Update the widget with the new views
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Hide the progress bar after a short delay

        // After 500 ms the same views are resent with the progress bar GONE, so the texts set
        // above stay in place.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideLoading(views, appWidgetManager, appWidgetId), 500);
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int appWidgetId, @NonNull Bundle newOptions) {
        // Respond to live resizing
        updateWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Standard widget broadcasts are dispatched by the base class. Only the refresh action is
        // handled here.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if (action == null) return;

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if ("welverix.namazawqaat.widget.REFRESH".equals(action)) {
            // Debounce rapid taps (1 minute)
            long now = System.currentTimeMillis();

            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // One-minute window shared with onUpdate. A negative difference after a clock change
            // also blocks the refresh.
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
        NamazAlarm nextPrayer = AlertScheduler.findNextAlarm(namazList, today);

        // Without a next prayer the old next-prayer text remains.
        if (nextPrayer == null)
            return;

        views.setTextViewText(R.id.namaz_name, " " + nextPrayer.getTitle() + " - " + PrayerTimeUtils.formatTime(nextPrayer.getTime()));
    }

    private static void showPrayerList(RemoteViews views, ArrayList<NamazAlarm> namazList) {
        // Display the list of prayers

        int prayerCount = Math.min(namazList.size(), prayerViewIds.length);

        // Stops at the shorter of the list and the view table.
        for (int i = 0; i < prayerCount; i++) {
            String formattedTime = PrayerTimeUtils.formatTime(namazList.get(i).getTime());
            views.setTextViewText(prayerViewIds[i], formattedTime);
        }
    }

    private static void hideLoading(RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        views.setViewVisibility(R.id.progressBar, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
