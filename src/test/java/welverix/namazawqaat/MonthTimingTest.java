/*
 * A Robolectric test that opens the month timetable through the main screen's menu. It checks the
 * screen's title, that there is one row per day, that the row contents match the computed prayer
 * times, and that only today's row has a background.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import app.model.NamazAlarm;

@RunWith(RobolectricTestRunner.class)
public class MonthTimingTest extends AppTestBase {

    @Test
    public void opensFromTheMenuWithEveryDayAndTodayStandingOut() {
        Context app = RuntimeEnvironment.getApplication();
        // A saved location and BATTERY_OPTIMIZED let the main screen build without a permission
        // request or the battery dialog.
        app.getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE).edit()
                .putString("welverix.namazawqaat.KEY_LATITUDE", "24.8607").putString("welverix.namazawqaat.KEY_LONGITUDE", "67.0011")
                .putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).commit();
        NamazActivity main = Robolectric.buildActivity(NamazActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.otherTimings);
        Intent opened = shadowOf(main).getNextStartedActivity();

        // The timetable is built from the intent the menu actually started, so whatever the main
        // screen put in it reaches the screen.
        NamazMonthTimingActivity screen = Robolectric.buildActivity(NamazMonthTimingActivity.class, opened).setup().get();
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        assertEquals(app.getResources().getStringArray(R.array.english_month_name)[today.get(Calendar.MONTH)] + " "
                + PrayerTimeUtils.formatTwoDigits(day), screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.monthTimingRecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One row per day of the current month, for example 30 for a 30-day month.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), adapter.getItemCount());

        RecyclerView.ViewHolder todayRow = adapter.createViewHolder(list, 0);
        // Positions are zero-based, so today's row sits at day - 1.
        adapter.bindViewHolder(todayRow, day - 1);
        assertEquals(String.valueOf(day), ((TextView) todayRow.itemView.findViewById(R.id.number)).getText().toString());
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Today's times are computed at noon, and the row must show the entry at index 1 as
        // "title: time".
        List<NamazAlarm> times = PrayerTimeUtils.getNamazTimes(app, noon, false);
        String shown = ((TextView) todayRow.itemView.findViewById(R.id.time)).getText().toString();
        assertTrue(shown, shown.contains(times.get(1).getTitle() + ": " + PrayerTimeUtils.formatTime(times.get(1).getTime())));
        assertNotNull(todayRow.itemView.getBackground());

        RecyclerView.ViewHolder otherRow = adapter.createViewHolder(list, 0);
        // On the 1st of the month, position 1 is used instead of 0, so this row is never today and
        // must have no background.
        adapter.bindViewHolder(otherRow, day == 1 ? 1 : 0);
        assertNull(otherRow.itemView.getBackground());
    }
}
