/*
 * Drives CalendarActivity under Robolectric at 400x1000 dp and reads its state from the month
 * title, the grid adapter's cell strings and the event list. Cells have the form
 * day-TAGS-month-year. GREY marks padding from neighbouring months and TODAY marks the selected
 * day, with MIQAAT and EVENT appended when rows fall on that day. Each test inserts its own rows
 * through NamazAwqaat.databaseHelper and relies on AppTestBase to reset static state afterwards.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import app.model.MiqaatDisplayItem;
import app.prayer.CalendarUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class CalendarActivityTest extends AppTestBase {

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.monthTitle)).getText().toString();
    }

    private static String hijriMonthName(Activity activity, int month) {
        return activity.getResources().getStringArray(R.array.hijri_month_names)[month - 1];
    }

    /**
     * The grid entry "day-TAGS-month-year" of the selected day.
     */
    private static String selectedCell(CalendarActivity activity) {
        // Returns null when no cell carries TODAY.
        ListAdapter cells = ((GridView) activity.findViewById(R.id.calendarGridView)).getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            if (((String) cells.getItem(i)).contains("TODAY")) return (String) cells.getItem(i);
        }
        return null;
    }

    private static Button cellButton(CalendarActivity activity, int hijriDay) {
        GridView grid = activity.findViewById(R.id.calendarGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String cell = (String) grid.getAdapter().getItem(i);
            // The trailing dash keeps day 3 from matching a cell starting "30-". Skipping GREY
            // cells avoids a same-numbered day from the previous or next month.
            if (!cell.contains("GREY") && cell.startsWith(hijriDay + "-")) {
                // getView with no view to reuse builds a fresh cell view, and the tests click its
                // itemButton to reach the activity's handlers.
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemButton);
            }
        }
        return null;
    }

    /**
     * Callers pass the day third and the Hijri month fourth. goTo(activity, "1447", 5, 12) ends on
     * month 12 of 1447, and goTo(activity, "1448", 1, 3) on day 1 of month 3, as the long-click
     * test confirms.
     */
    private static void goTo(CalendarActivity activity, String year, int day, int month) {
        shadowOf(activity).clickMenuItem(R.id.action_day_goto);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinner_month)).setSelection(day - 1);
        ((android.widget.Spinner) dialog.findViewById(R.id.spinner_day)).setSelection(month - 1);
        ((EditText) dialog.findViewById(R.id.editext_year)).setText(year);
        // Spinner positions are zero-based, hence the - 1 above. The positive button applies the
        // choice, and idle runs anything it posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monthGridShowsTodayWithItsMiqaatAndEvents() {
        Calendar now = Calendar.getInstance();
        int[] today = CalendarUtils.gregorianToHijri(now);
        // insertMiqaat takes the month before the day. Type 1 stores a Hijri date and type 0 a
        // Gregorian one, so both rows fall on today.
        NamazAwqaat.databaseHelper.insertMiqaat(today[1], today[0], "Grid miqaat", "Here", 1);
        NamazAwqaat.databaseHelper.insertMiqaat(now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), "Grid event", "", 0);

        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();

        assertTrue(title(activity).startsWith(hijriMonthName(activity, today[1]) + " " + today[2]));
        // Both rows mark today's cell, which is also the selected cell when the screen opens.
        assertEquals(today[0] + "-TODAY_MIQAAT_EVENT-" + today[1] + "-" + today[2], selectedCell(activity));
        ListAdapter cells = ((GridView) activity.findViewById(R.id.calendarGridView)).getAdapter();
        // The grid always holds whole weeks.
        assertEquals(0, cells.getCount() % 7);
        // DAY_OF_WEEK counts from 1 for Sunday, so a month starting on a Wednesday (4) has three
        // GREY cells before its first day.
        int leading = CalendarUtils.toCalendar(CalendarUtils.toLocalDate(today[2], today[1], 1)).get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < leading; i++) assertTrue(((String) cells.getItem(i)).contains("-GREY-"));
        assertFalse(((String) cells.getItem(leading)).contains("GREY"));

        ListAdapter events = ((ListView) activity.findViewById(R.id.eventListView)).getAdapter();
        StringBuilder listed = new StringBuilder();
        // Each row's string is "title - note", or just the title when the note is empty, as the
        // two checks show.
        for (int i = 0; i < events.getCount(); i++) listed.append(events.getItem(i)).append('|');
        assertTrue(listed.toString().contains("Grid miqaat - Here|"));
        assertTrue(listed.toString().contains("Grid event|"));
        assertTrue(((TextView) activity.findViewById(R.id.infoTextView)).getText().toString().contains(" | "));
    }

    @Test
    public void navigationButtonsSwipeTodayGotoPickerAndTap() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        int[] today = CalendarUtils.gregorianToHijri(Calendar.getInstance());

        // Month 12 of 1447 is chosen so that next must roll the year over to month 1 of 1448.
        goTo(activity, "1447", 5, 12);
        assertTrue(title(activity).startsWith(hijriMonthName(activity, 12) + " 1447"));
        activity.findViewById(R.id.nextButton).performClick();
        assertTrue(title(activity).startsWith(hijriMonthName(activity, 1) + " 1448"));
        activity.findViewById(R.id.previousButton).performClick();
        assertTrue(title(activity).startsWith(hijriMonthName(activity, 12) + " 1447"));

        View wrapper = activity.findViewById(R.id.calendarGridWrapper);
        View.OnTouchListener swipe = shadowOf(wrapper).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // A left swipe of 300 px in 30 ms, from x 350 to x 50 at a fixed y, must advance one
        // month; idleFor lets any delayed step of the gesture run.
        swipe.onTouch(wrapper, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 100, 0));
        swipe.onTouch(wrapper, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
        swipe.onTouch(wrapper, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        swipe.onTouch(wrapper, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(title(activity).startsWith(hijriMonthName(activity, 1) + " 1448"));

        shadowOf(activity).clickMenuItem(R.id.action_day_today);
        assertTrue(title(activity).startsWith(hijriMonthName(activity, today[1]) + " " + today[2]));

        shadowOf(activity).clickMenuItem(R.id.action_date_picker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The listener is called directly with zero-based January, giving 2000-01-01. The
        // CalendarUtilsTest anchor maps that date to day 25 of month 9 of 1420, which becomes the
        // selected cell.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, 2000, Calendar.JANUARY, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(activity).startsWith(hijriMonthName(activity, 9) + " 1420"));
        assertTrue(selectedCell(activity).startsWith("25-TODAY"));

        // Tapping another day in the shown month moves the TODAY tag to it.
        cellButton(activity, 3).performClick();
        assertTrue(selectedCell(activity).startsWith("3-TODAY"));
    }

    @Test
    public void gotoRejectsAnEmptyOrOutOfRangeYear() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_day_goto);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText year = dialog.findViewById(R.id.editext_year);

        // Each bad input sets an error on the year field and keeps the dialog open. An empty year
        // and 1316 get one message and 1525 gets the other, while 1524, the last year
        // CalendarUtilsTest covers, closes the dialog.
        for (String[] input : new String[][]{{"", "label_goto_date_error"}, {"1316", "label_goto_date_error"}, {"1525", "label_goto_date_range"}}) {
            year.setText(input[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int message = input[1].equals("label_goto_date_error") ? R.string.label_goto_date_error : R.string.label_goto_date_range;
            assertEquals(activity.getString(message), year.getError().toString());
            assertTrue(dialog.isShowing());
        }
        year.setText("1524");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void monthEventsDialogListsTheMonthsMiqaat() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Shows month 1 of 1448, whose seeded rows fill the dialog.
        goTo(activity, "1448", 1, 1);

        activity.findViewById(R.id.fab_events).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        assertTrue(adapter instanceof TimingListAdapter);
        // More than 20 entries, the first carrying the seeded title that AppStartTest also finds
        // for (1, 1).
        assertTrue(adapter.getCount() > 20);
        assertEquals("Nawo Waras Mubarak", ((MiqaatDisplayItem) adapter.getItem(0)).getTitle());
        dialog.dismiss();

        // Rajab 1448 runs from 9 December 2026 to 7 January 2027.
        NamazAwqaat.databaseHelper.insertMiqaat(12, 25, "December event", "", 0);
        // This row and the one above are Gregorian (type 0), month then day. 25 December lies
        // inside month 7 of 1448 and 20 January falls after it, so only the first may be listed.
        NamazAwqaat.databaseHelper.insertMiqaat(1, 20, "January event", "", 0);
        goTo(activity, "1448", 1, 7);
        activity.findViewById(R.id.fab_events).performClick();
        adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) titles.append(((MiqaatDisplayItem) adapter.getItem(i)).getTitle()).append('|');
        assertTrue(titles.toString(), titles.toString().contains("December event|"));
        assertFalse(titles.toString(), titles.toString().contains("January event|"));
    }

    @Test
    public void eventsAreAddedEditedAndDeletedThroughTheForm() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Shows month 3 of 1448 with day 1 selected.
        goTo(activity, "1448", 1, 3);
        ShadowActivity shadow = shadowOf(activity);

        // A long click on day 4 opens EventActivity for a result, carrying that day's Hijri date
        // as {day, month, year}.
        cellButton(activity, 4).performLongClick();
        Intent add = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(new int[]{4, 3, 1448}, add.getIntArrayExtra(CalendarActivity.EXTRA_HIJRI_REMINDER));
        // The form is built from the very intent the activity started, so it sees the same extras.
        EventActivity form = Robolectric.buildActivity(EventActivity.class, add).setup().get();
        // Saving with an empty name only sets an error: the form stays open and nothing is
        // inserted.
        form.findViewById(R.id.event_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.event_name)).getError());
        ((EditText) form.findViewById(R.id.event_name)).setText("Family day");
        ((EditText) form.findViewById(R.id.event_note)).setText("Home");
        form.findViewById(R.id.event_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(1, result.getIntExtra("REMINDER_TYPE", -1));
        // receiveResult hands the form's result back as CalendarActivity would receive it. The
        // calendar then selects day 4, with the new Hijri row on it.
        shadow.receiveResult(add, Activity.RESULT_OK, result);
        assertTrue(selectedCell(activity).startsWith("4-TODAY_MIQAAT"));
        ListView events = activity.findViewById(R.id.eventListView);
        // The new row is expected last in the day's list, shown as "title - note".
        int row = events.getAdapter().getCount() - 1;
        assertEquals("Family day - Home", events.getAdapter().getItem(row).toString());

        // A long click on that row opens the form again for editing, with the row's "_id" in the
        // intent.
        events.getOnItemLongClickListener().onItemLongClick(events, null, row, row);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        form = Robolectric.buildActivity(EventActivity.class, edit).setup().get();
        assertEquals("Family day", ((EditText) form.findViewById(R.id.event_name)).getText().toString());
        ((RadioButton) form.findViewById(R.id.event_gregorian)).setChecked(true);
        form.findViewById(R.id.event_save).performClick();
        result = shadowOf(form).getResultIntent();
        assertEquals(0, result.getIntExtra("REMINDER_TYPE", -1));
        Calendar gregorian = CalendarUtils.toCalendar(CalendarUtils.toLocalDate(1448, 3, 4));
        assertEquals(gregorian.get(Calendar.DAY_OF_MONTH), result.getIntExtra("REMINDER_DATE", -1));
        long id = edit.getLongExtra("_id", -1);
        assertEquals(0, NamazAwqaat.databaseHelper.getSingleEventForID(id).getCalendarType());

        // A new form from the same edit intent loads the row, now Gregorian, and shows the delete
        // button because an id is present.
        form = Robolectric.buildActivity(EventActivity.class, edit).setup().get();
        form.findViewById(R.id.event_delete).performClick();
        // After deletion the lookup still returns an item, but with a null title.
        assertEquals(null, NamazAwqaat.databaseHelper.getSingleEventForID(id).getTitle());
    }
}
