/*
 * Checks the home-screen widgets as Robolectric renders them. Each test places a widget through
 * the shadow widget manager and idles the main looper for a second so the provider's update runs.
 * It then compares the text in the drawn view with what PrayerTimeUtils, CalendarUtils and
 * AlertScheduler compute for the current time. Changing the stored coordinates changes the
 * computed times, which lets the refresh test tell a redraw from a skipped one. Refreshes are
 * limited per widget by the provider's static lastUpdateMillis map, which the test replaces
 * through setStatic to step past the one-minute window.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseLongArray;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;
import app.prayer.CalendarUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestBase {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Writes coordinates into the same preferences file and keys the app reads; commit() makes
     * them visible before the next redraw.
     */
    private void moveTo(String latitude, String longitude) {
        app.getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE).edit()
                .putString("welverix.namazawqaat.KEY_LATITUDE", latitude).putString("welverix.namazawqaat.KEY_LONGITUDE", longitude).commit();
    }

    private static void settleWidgets() {
        // Runs posted and delayed main-looper work due within one second, long enough for a widget
        // update to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fullWidgetShowsTheDayTheTimesAndTheNextPrayer() {
        int id = widgets.createWidget(NamazWidgetProvider.class, R.layout.namaz_widget);
        settleWidgets();
        View widget = widgets.getViewFor(id);

        Calendar now = Calendar.getInstance();
        assertEquals(CalendarUtils.getHeaderLabel(app, now), text(widget, R.id.h));
        List<NamazAlarm> times = PrayerTimeUtils.getNamazTimes(app, Calendar.getInstance(), true);
        // Index 0 of the computed list is the Fajr time and index 8 the Esha end, matching the two
        // views checked.
        assertEquals(PrayerTimeUtils.formatTime(times.get(0).getTime()), text(widget, R.id.static_fajr));
        assertEquals(PrayerTimeUtils.formatTime(times.get(8).getTime()), text(widget, R.id.static_esha_end));
        NamazAlarm next = AlertScheduler.findNextAlarm(times, now);
        // The next prayer is shown with a leading space, then the title, " - " and its time.
        assertEquals(" " + next.getTitle() + " - " + PrayerTimeUtils.formatTime(next.getTime()), text(widget, R.id.namaz_name));
        // The progress bar is hidden once the times are drawn.
        assertEquals(View.GONE, widget.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void compactWidgetSwitchesLayoutAt250dp() {
        int id = widgets.createWidget(NamazCompactWidgetProvider.class, R.layout.widget_compact_1x1);
        settleWidgets();
        View small = widgets.getViewFor(id);
        // In the small layout the Fajr start and end views share a grandparent; after widening
        // they no longer do.
        assertSame(small.findViewById(R.id.static_fajr).getParent().getParent(), small.findViewById(R.id.static_fajr_end).getParent().getParent());
        assertEquals(CalendarUtils.getHeaderLabel(app, Calendar.getInstance()), text(small, R.id.namaz_timings));
        // A second widget placed within the minute is drawn too.
        int second = widgets.createWidget(NamazCompactWidgetProvider.class, R.layout.widget_compact_1x1);
        settleWidgets();
        assertEquals(text(small, R.id.namaz_timings), text(widgets.getViewFor(second), R.id.namaz_timings));

        Bundle options = new Bundle();
        // 250 dp is the width at which the layout switches; both the manager's stored options and
        // the provider callback receive it.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, options);
        settleWidgets();
        View wide = widgets.getViewFor(id);
        assertNotSame(wide.findViewById(R.id.static_fajr).getParent().getParent(), wide.findViewById(R.id.static_fajr_end).getParent().getParent());
        // Only the layout changes with the width, not the times shown.
        assertEquals(text(small, R.id.static_fajr), text(wide, R.id.static_fajr));
    }

    @Test
    public void refreshIsDebouncedForAMinuteAndWorkerUpdatesPlacedWidgets() throws Exception {
        int full = widgets.createWidget(NamazWidgetProvider.class, R.layout.namaz_widget);
        settleWidgets();
        String before = text(widgets.getViewFor(full), R.id.static_zohrstart);

        moveTo("51.5", "-0.12");
        widgets.getViewFor(full).findViewById(R.id.static_refresh_icon).performClick();
        settleWidgets();
        // A click within the minute after the first draw is ignored, so the times still match the
        // old coordinates.
        assertEquals(before, text(widgets.getViewFor(full), R.id.static_zohrstart));

        SparseLongArray aMinuteAgo = new SparseLongArray();
        // A timestamp 61 seconds old is past the one-minute window, so the next click redraws
        // using the new coordinates.
        aMinuteAgo.put(full, System.currentTimeMillis() - 61_000);
        setStatic(NamazWidgetProvider.class, "lastUpdateMillis", aMinuteAgo);
        widgets.getViewFor(full).findViewById(R.id.static_refresh_icon).performClick();
        settleWidgets();
        String refreshed = text(widgets.getViewFor(full), R.id.static_zohrstart);
        assertNotNull(widgets.getViewFor(full).findViewById(R.id.h));
        assertNotEquals(before, refreshed);

        moveTo("-33.9", "151.2");
        // An empty map removes every widget's timestamp, so the updateWidgets call cannot be
        // skipped and the times follow the latest coordinates.
        setStatic(NamazWidgetProvider.class, "lastUpdateMillis", new SparseLongArray());
        NotificationHelper.updateWidgets(app);
        settleWidgets();
        assertNotEquals(refreshed, text(widgets.getViewFor(full), R.id.static_zohrstart));
    }
}
