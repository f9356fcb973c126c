/*
 * Shows one Hijri month as a seven-column grid, with Gregorian day numbers on each cell, and lists
 * the miqaat and user events for the selected day beneath it. Every navigation path (buttons,
 * horizontal swipes, the Go-to dialog, the date picker, the today menu item, tapping a cell and
 * returning from EventActivity) ends in showMonthAsync, which rebuilds the DayAdapter and
 * refreshes the header, event list and info line. The displayed Hijri day, month and year fields
 * are shared state: many handlers write them, and the DayAdapter constructors write them too. Each
 * cell's flags travel as a dash-separated string that buildDays produces and getView parses. Long
 * presses open EventActivity, and its result comes back through onActivityResult.
 */
package welverix.namazawqaat;

import app.model.MiqaatDisplayItem;
import app.model.NamazAlarm;
import app.prayer.CalendarUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with EventActivity. The Hijri key carries an int array in day,
     * month, year order, and the English key carries a Gregorian Calendar.
     */
    static final String EXTRA_HIJRI_REMINDER = "welverix.namazawqaat.EXTRA_HIJRI_REMINDER";
    static final String EXTRA_ENGLISH_REMINDER = "welverix.namazawqaat.EXTRA_ENGLISH_REMINDER";

    /**
     * Request codes that onActivityResult checks. Both codes lead to the same redisplay of the
     * calendar.
     */
    private static final int REQUEST_CODE_NEW_EVENT = 900;
    private static final int REQUEST_CODE_UPDATE_EVENT = 901;

    /**
     * Intent actions that tell EventActivity whether to create a new event or edit an existing
     * row.
     */
    private static final String EVENT_ACTION_ADD_NEW = "welverix.namazawqaat.ACTION_EVENT_NEW";
    private static final String EVENT_ACTION_UPDATE = "welverix.namazawqaat.ACTION_EVENT_UPDATE";

    /**
     * Today's Hijri date, filled once in onCreate. reloadMonth and the Go-to dialog's defaults
     * read these values.
     */
    protected int todayMonth;
    protected int todayYear;
    protected int todayDay;
    protected Calendar todayCalendar;
    /**
     * Today's Hijri date as [day, month, year], the array that PrayerTimeUtils.getHijriDate
     * returns.
     */
    private int[] todayParts;

    /**
     * Hijri day, month (1 to 12) and year currently shown. The navigation methods, the dialogs and
     * both DayAdapter constructors update them.
     */
    protected int displayedMonth;
    protected int displayedYear;
    protected int displayedDay;
    /**
     * Gregorian Calendar for the selected cell. showMonth replaces it, and DateSetListener sets
     * its fields in place.
     */
    private Calendar selectedCalendar;

    private TextView monthTitle;

    protected ListView eventList;
    protected ArrayAdapter<MiqaatDisplayItem> listAdapter;
    protected String[] hijriMonthNames;
    protected String[] monthNames;

    private GridView calendarGrid;
    private DayAdapter dayAdapter;

    private TextView infoText;
    private FloatingActionButton fab;
    /**
     * Overwritten as a side effect by every hasEvents and hasMiqaat call, so it holds only the
     * result of the latest lookup.
     */
    private ArrayList<MiqaatDisplayItem> eventsOnDay = new ArrayList<>();

    /**
     * Used by getView to label cells that fall on the first day of a Gregorian or Hijri month.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
    private GestureDetector gestureDetector;
    private View swipeView; // View animated on month swipes

    /**
     * Draws a square icon with rounded corners, a stroked outline and the day number in Arabic
     * numerals centred inside it. size and strokeWidthPx are taken as dp and converted to pixels.
     * It returns null if any drawing step throws, and updateMenuIcon then falls back to a stock
     * drawable.
     */
    private Drawable createDayIcon(Context context, int day, int size, int strokeColor, int textColor, float strokeWidthPx) {

        // The whole drawing sequence sits inside the try block, so a failure such as a zero-sized
        // bitmap yields null instead of crashing the menu setup.
        try {
            // Convert dp to pixels for drawing
            int roundedSizePx = dpToPx(context, size);
            // dpToPx truncates, so at density 1.5 a 1dp stroke becomes 1px instead of 1.5px.
            float roundedStrokePx = dpToPx(context, strokeWidthPx);

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(roundedSizePx, roundedSizePx, Bitmap.Config.ARGB_8888);
            // With size 32 at density 2.0 the bitmap is 64 by 64 px.
            Canvas canvas = new Canvas(bitmap);

            // Define rounded corner radius
            float cornerRadius = dpToPx(context, 4);

            // Draw rounded rectangle stroke
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The outline uses anti-aliasing to keep its curved corners smooth on a small icon.
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(roundedStrokePx);

            // Inset the rect slightly to avoid cutting the stroke
            float halfStroke = roundedStrokePx / 2f;
            // A stroke is centred on its path. For a 2px stroke, halfStroke is 1 and the rect
            // spans 1 to 63 px on a 64 px bitmap, so the whole outline stays inside the bitmap.
            RectF rect = new RectF(halfStroke, halfStroke, roundedSizePx - halfStroke, roundedSizePx - halfStroke);

            // Draw stroke-only rounded square
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

            // Draw day number text centered in the square
            String dayNumberText = PrayerTimeUtils.toArabicNumerals(String.valueOf(day));
            // A separate paint is used so the text is filled, while the outline paint keeps STROKE
            // style.
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            // For a 64 px icon this gives a text size of 51.2 px. Multi-digit numbers may be wider
            // than the square, and nothing here shrinks them.
            textPaint.setTextSize(roundedSizePx * 0.8f); // Use 80% of square height for number
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Get the bounding rectangle of the text
            Rect textBounds = new Rect();
            // The tight glyph bounds, not the font metrics, are used so that the visible digits
            // are centred whatever their ascent and descent.
            textPaint.getTextBounds(dayNumberText, 0, dayNumberText.length(), textBounds);

            // Calculate the text position for perfect center
            float x = roundedSizePx / 2f - textBounds.exactCenterX();
            // exactCenterX and exactCenterY are offsets from the drawing origin, so subtracting
            // them from the square's midpoint moves the glyph box's centre onto the midpoint.
            float y = roundedSizePx / 2f - textBounds.exactCenterY();

            // drawText treats y as the baseline, and that is why y was computed from the bounds.
            canvas.drawText(dayNumberText, x, y, textPaint);

            // Return bitmap wrapped in a LayerDrawable
            ShapeDrawable transparentBackground = new ShapeDrawable();
            // A transparent ShapeDrawable sized to the bitmap makes the bottom layer, which gives
            // the LayerDrawable fixed bounds under the bitmap layer.
            transparentBackground.getPaint().setColor(Color.TRANSPARENT);
            transparentBackground.setBounds(0, 0, roundedSizePx, roundedSizePx);

            // The bitmap drawable uses the context's resources so that it scales for the display
            // density.
            Drawable[] layers = {transparentBackground, new BitmapDrawable(context.getResources(), bitmap)};
            // Layers draw in array order, so the bitmap paints over the transparent base.
            return new LayerDrawable(layers);

        } catch (Exception e) {
            // The exception is only printed, and control falls through to the null return.
            e.printStackTrace();
        }

        // Reached only when drawing threw.
        return null;
    }

    /**
     * Helper method to convert dp to pixels
     */
    private int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density, and the int cast drops the fraction.
        // For example, 4dp at density 2.625 gives 10.5, which becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Builds a two-line title: the Hijri month name from the resource array, with month 1 mapping
     * to index 0, and the year, then the Gregorian span of the month starting at startDay.
     */
    private String formatHeader(int month, int year, Calendar startDay) {

        String arabicMonth = hijriMonthNames[month - 1];
        String gregorianRange = formatDateRange(startDay, CalendarUtils.getDaysInMonth(year, month));

        return String.format("%s %s\n%s", arabicMonth, PrayerTimeUtils.formatTwoDigits(year), gregorianRange);
    }

    /**
     * Describes the Gregorian dates covered by a Hijri month that starts on startDate and runs
     * daysInMonth days. It uses the 0-based Calendar.MONTH directly as an index into monthNames.
     */
    private String formatDateRange(Calendar startDate, int daysInMonth) {

        // Start date components
        int startMonth = startDate.get(Calendar.MONTH);
        // startDate is only read. The end date is computed on a clone so the caller's Calendar is
        // not moved.
        int startYear = startDate.get(Calendar.YEAR);

        // End date components
        Calendar endDate = (Calendar) startDate.clone();
        // The end is the last day, not the day after, hence daysInMonth - 1. Starting on 15 March
        // with 29 days, this adds 28 days and lands on 12 April.
        endDate.add(Calendar.DAY_OF_MONTH, daysInMonth - 1);
        int endDay = endDate.get(Calendar.DAY_OF_MONTH);
        int endMonth = endDate.get(Calendar.MONTH);
        int endYear = endDate.get(Calendar.YEAR);

        // Month indexes alone cannot tell December 2024 from December 2025, so the year comparison
        // is needed as well.
        boolean yearsDiffer = (startYear != endYear);

        // The month name alone is used only when the span starts and ends in the same Gregorian
        // month and year, for example a 30-day span starting on 1 April.
        if (startMonth == endMonth && !yearsDiffer) {
            // Same month & year: "March 2025"
            return String.format(Locale.getDefault(), "%s %d", monthNames[startMonth], startYear);
        } else {

            // The start day number is needed only in the two range formats.
            int startDay = startDate.get(Calendar.DAY_OF_MONTH);

            // Crossing a year boundary prints the year on both ends. Otherwise the shared year
            // appears once, at the end.
            if (yearsDiffer) {
                // Crosses year: "30 Dec 2024 - 29 Jan 2025"
                return String.format(Locale.getDefault(), "%d %s %d - %d %s %d",
                        startDay, monthNames[startMonth], startYear,
                        endDay, monthNames[endMonth], endYear);
            } else {
                // Same year: "30 Mar - 29 Apr 2025"
                return String.format(Locale.getDefault(), "%d %s - %d %s %d",
                        startDay, monthNames[startMonth],
                        endDay, monthNames[endMonth], endYear);
            }
        }
    }

    /**
     * Builds the list under the grid. Miqaat entries are looked up by Hijri day and month, and
     * user events by the Gregorian day and 1-based month of activeDate. Events are appended after
     * the miqaat.
     */
    private void loadEventList(int hijriDay, int hijriMonth, Calendar activeDate) {
        // The miqaat list is used as the adapter's backing list, so the events are added into it
        // rather than into a new list.
        ArrayList<MiqaatDisplayItem> list = NamazAwqaat.databaseHelper.getMiqaatForDate(hijriDay, hijriMonth);
        ArrayList<MiqaatDisplayItem> events = NamazAwqaat.databaseHelper.getEventsForDate(activeDate.get(Calendar.DAY_OF_MONTH), activeDate.get(Calendar.MONTH) + 1);

        // The list is only extended when there is something to add.
        if (!events.isEmpty()){
            list.addAll(events);
        }

        // A new adapter is created on every call, so any earlier adapter and its list are
        // discarded.
        listAdapter = new ArrayAdapter<>(this, R.layout.event_item, list);
        eventList.setAdapter(listAdapter);
        // The listener captures this call's list and date, so a long press resolves its position
        // against the items now shown.
        eventList.setOnItemLongClickListener((parent, view, position, id) -> CalendarActivity.this.onEventLongClick(list, activeDate, parent, view, position, id));
    }

    /**
     * Jumps back to today's Hijri date. This is the handler for the today menu item.
     */
    private void reloadMonth() {
        showMonthAsync(todayMonth, todayYear, todayDay);
    }

    /**
     * Moves the displayed Hijri month forward by one and selects its first day. Month 12 wraps to
     * month 1 of the next year.
     */
    private void goNextMonth() {
        // Set the first day of the next month
        displayedDay = 1;
        // Months are 1-based here, so 12 is the last month.
        if (displayedMonth >= 12) {
            displayedMonth = 1;
            displayedYear += 1;
        } else {
            displayedMonth += 1;
        }

        showMonthAsync(displayedMonth, displayedYear, 1);
    }

    /**
     * Moves back one Hijri month and selects day 1. Month 1 wraps to month 12 of the previous
     * year.
     */
    private void goPreviousMonth() {
        // Set the first day of the previous month
        displayedDay = 1;
        // Month 1 of year 5 becomes month 12 of year 4.
        if (displayedMonth <= 1) {
            displayedMonth = 12;
            displayedYear -= 1;
            // Year 0 is not allowed. Going back from month 1 of year 1 gives month 12 of year 1.
            if (displayedYear < 1) {
                displayedYear = 1;
            }
        } else {
            displayedMonth -= 1;
        }

        showMonthAsync(displayedMonth, displayedYear, 1);
    }

    /**
     * Opens EventActivity to edit the long-pressed item. The row id and list position travel as
     * extras, together with the Gregorian date of the list. The result returns through
     * onActivityResult.
     */
    private boolean onEventLongClick(ArrayList<MiqaatDisplayItem> list, Calendar calendar, AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes the list captured in loadEventList, which holds miqaat followed by events,
        // so the id is taken from whichever kind of item was pressed.
        long rowId = list.get(pos).getId();

        // Define event form intent
        Intent intent = new Intent(CalendarActivity.this, EventActivity.class);
        intent.setAction(EVENT_ACTION_UPDATE);
        intent.putExtra("_id", rowId);
        intent.putExtra("position", pos);
        // A Calendar is Serializable, so it can be put into the intent as a Serializable extra.
        intent.putExtra(EXTRA_ENGLISH_REMINDER, calendar);

        // Result is handled in onActivityResult
        startActivityForResult(intent, REQUEST_CODE_UPDATE_EVENT);
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    /**
     * Reports whether any user event falls on this Gregorian day. The month is passed 1-based, as
     * in loadEventList. The result is also stored in eventsOnDay.
     */
    public boolean hasEvents(Calendar calendar) {
        // The year is not passed, so the lookup is by day and month only.
        eventsOnDay = NamazAwqaat.databaseHelper.getEventsForDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);
        return !eventsOnDay.isEmpty();
    }

    /**
     * Reports whether the Hijri day and 1-based month have any miqaat. buildDays calls it once per
     * day of the month, and each call is a separate database lookup.
     */
    protected boolean hasMiqaat(int day, int month) {
        eventsOnDay = NamazAwqaat.databaseHelper.getMiqaatForDate(day, month);
        return !eventsOnDay.isEmpty();
    }

    private void onPreviousClick(View view) {
        goPreviousMonth();
    }

    private void onNextClick(View view) {
        goNextMonth();
    }

    /**
     * The floating action button opens the month summary dialog, not the event form.
     */
    private void onFabClick(View view) {
        showEventsDialog();
    }

    /**
     * Opens EventActivity to add an event preset to today, passing today's Hijri date array and
     * the current Calendar.
     */
    public void clickFab(View view) {
        Calendar now = Calendar.getInstance();

        // Define event form intent
        Intent intent = new Intent(CalendarActivity.this, EventActivity.class);
        intent.setAction(EVENT_ACTION_ADD_NEW);

        // Any exception while building the extras is ignored, and the form still opens, without
        // the date extras.
        try {
            // Set hijri date and date for new event
            intent.putExtra(EXTRA_HIJRI_REMINDER, PrayerTimeUtils.getHijriDate(now));
            intent.putExtra(EXTRA_ENGLISH_REMINDER, now);
        } catch (Exception ignored) {}

        // Result is handled in onActivityResult
        startActivityForResult(intent, REQUEST_CODE_NEW_EVENT);

    }

    /**
     * Update date header and event list on changing of the active date
     *
     * @param activeDate The currently selected active date
     */
    public void updateHeader(Calendar activeDate) {

        // Update month header
        int[] activeHijri = CalendarUtils.gregorianToHijri(activeDate); // [day, month, year]
        int day = activeHijri[0];
        int month = activeHijri[1];
        int year = activeHijri[2];
        // The Hijri first of the month is converted to a Gregorian LocalDate, so the header always
        // shows the whole month's span, whichever day is selected.
        LocalDate ld = CalendarUtils.toLocalDate(year, month, 1);

        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance() keeps the current time of day, and only the date fields are
        // replaced here.
        cal.set(ld.getYear(), ld.getMonthValue() - 1, ld.getDayOfMonth()); // month is 0-indexed in Calendar

        // For example, Hijri month 9 with 30 days starting on 1 March prints from 1 to 30 March,
        // which falls in the same-month branch.
        String dateInfo = formatDateRange(cal, CalendarUtils.getDaysInMonth(year, month));
        monthTitle.setText(String.format(Locale.getDefault(), "%s %d\n%s", hijriMonthNames[month - 1], year, dateInfo));
        // The header and the list below it are refreshed together, so each change of the selected
        // date goes through this method.
        loadEventList(day, month, activeDate); // Reload events list
    }

    /**
     * Redisplays the calendar after EventActivity closes, selecting the date the saved reminder
     * used. It handles only the two request codes defined here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The same handling applies to both new and updated events.
        if (requestCode == REQUEST_CODE_NEW_EVENT || requestCode == REQUEST_CODE_UPDATE_EVENT) {

            // Get selected date from returned data
            Calendar calendar = Calendar.getInstance();

            // Without result data, the month already shown is simply rebuilt, which also reloads
            // the event list.
            if (data != null) {
                Bundle resultExtras = data.getExtras();

                if (resultExtras != null) {
                    // getInt returns 0 for a missing key, so a result without REMINDER_TYPE takes
                    // the Gregorian branch below.
                    int reminderType = resultExtras.getInt("REMINDER_TYPE");

                    // Type 1 means the returned day and month are Hijri values and are applied
                    // directly. The displayed Hijri year is kept.
                    if (reminderType == 1) {
                        displayedDay = resultExtras.getInt("REMINDER_DATE");
                        displayedMonth = resultExtras.getInt("REMINDER_MONTH");
                        showMonthAsync(displayedMonth, displayedYear, displayedDay);
                    } else {
                        // In this branch the day and 1-based month are Gregorian. The current
                        // Gregorian year is assumed, and the date is then converted to Hijri for
                        // display.
                        calendar.set(calendar.get(Calendar.YEAR), resultExtras.getInt("REMINDER_MONTH") - 1,
                                resultExtras.getInt("REMINDER_DATE"));

                        // getHijriDate returns day, month, year, so index 1 is passed as the
                        // month, index 2 as the year and index 0 as the day.
                        int [] hijriDate = PrayerTimeUtils.getHijriDate(calendar);
                        showMonthAsync(hijriDate[1], hijriDate[2], hijriDate[0]);
                    }

                }
            } else {
                // Reached when data is null: the current view is redrawn so that changes show.
                showMonthAsync(displayedMonth, displayedYear, displayedDay);
            }
        }
    }

    /**
     * Sets up the toolbar, the gesture handling and the views, then sets the start date to today
     * in Hijri and builds the first grid. The views must be found before the DayAdapter is
     * created, because buildDays updates the header, event list and info text for the selected
     * cell.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Set the toolbar as the action bar
        Toolbar customToolbar = findViewById(R.id.toolbar_calendar);
        setSupportActionBar(customToolbar);

        // The home arrow is handled in onOptionsItemSelected as a back press.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Check database initialised properly
        try {
            // Opening the writable database early makes a broken database show up here rather than
            // inside the first grid build.
            NamazAwqaat.databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            Toast.makeText(this, "Cannot read database. Try reinstalling the app.", Toast.LENGTH_SHORT).show();
            // The return is needed because finish() does not stop this method, and the code below
            // would still run.
            finish();
            return;
        }

        // Initialize the swipeView to attach the gesture listener
        swipeView = findViewById(R.id.swipeable_calendar);
        // Touch events reach the detector only through the wrapper's listener below.
        gestureDetector = new GestureDetector(this, new SwipeListener());

        View calendarGridWrapper = findViewById(R.id.calendarGridWrapper);
        // The wrapper passes every touch to the gesture detector, so horizontal flings over the
        // grid change the month.
        calendarGridWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick is called so that accessibility services see the touch as a click.
                v.performClick();
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Set previous and next button listeners
        findViewById(R.id.previousButton).setOnClickListener(this::onPreviousClick);
        findViewById(R.id.nextButton).setOnClickListener(this::onNextClick);

        // Set initial month and year to current month and year as per Hijri calendar
        todayCalendar = Calendar.getInstance();

        // Get today's date as per Hijri calendar
        int[] todayHijri = PrayerTimeUtils.getHijriDate(todayCalendar);
        // The array is kept whole so the Go-to dialog can preset its spinners and year field from
        // it.
        todayParts = todayHijri;
        todayDay = todayHijri[0];
        todayMonth = todayHijri[1];
        todayYear = todayHijri[2];

        // Set initial selection date to today (global)
        // A copy, so that picking a date leaves todayCalendar at today.
        selectedCalendar = (Calendar) todayCalendar.clone();
        displayedDay = todayDay;
        displayedMonth = todayMonth;
        displayedYear = todayYear;
        // Both arrays are indexed by month: the Hijri array with month - 1, and the English array
        // with the 0-based Calendar.MONTH.
        hijriMonthNames = getResources().getStringArray(R.array.hijri_month_names);
        monthNames = getResources().getStringArray(R.array.english_month_names);

        fab = findViewById(R.id.fab_events);
        fab.setOnClickListener(this::onFabClick);

        // Month title
        monthTitle = findViewById(R.id.monthTitle);
        // A provisional title. Building the adapter below replaces it through updateHeader,
        // because the selected cell is today.
        monthTitle.setText(PrayerTimeUtils.formatMonthYear(todayCalendar));

        // Set the empty View for the event list view
        TextView emptyListView = findViewById(R.id.empty);

        // Calendar grid
        calendarGrid = findViewById(R.id.calendarGridView);

        // Event list of the selected day
        eventList = findViewById(R.id.eventListView);

        // Prepare info text view
        infoText = findViewById(R.id.infoTextView);

        // Add empty text view to display when the event list is empty
        eventList.setEmptyView(emptyListView);

        // Day adapter for the current month
        dayAdapter = new DayAdapter(this, displayedMonth, displayedYear);
        // This constructor keeps displayedDay, which is today here, as the selected day.
        dayAdapter.notifyDataSetChanged();

        // From here on, showMonth replaces the adapter instead of updating this one.
        calendarGrid.setAdapter(dayAdapter);
    }

    /**
     * The menu is inflated and the today item then gets an icon with today's Hijri day number.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_menu, menu);
        updateMenuIcon(menu);
        return true;
    }

    /**
     * Maps each menu item to its action. Unknown ids return false so that the framework can handle
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Returns to today's date.
        if (itemId == R.id.action_day_today) {
            reloadMonth();
            return true;
        }
        if (itemId == R.id.action_day_goto) {
            showGotoDialog();
            return true;
        }
        if (itemId == R.id.action_date_picker) {
            showDatePicker();
            return true;
        }
        // Returning false leaves any other item unhandled.
        return false;
    }

    /**
     * Replaces the today item's icon with a drawn badge of today's Hijri day in white. If drawing
     * failed, the stock today icon is used.
     */
    private void updateMenuIcon(Menu menu) {
        // Show today's Hijri day on the menu icon
        MenuItem todayItem = menu.findItem(R.id.action_day_today);
        if (todayItem != null) {
            // The sizes are dp: a 32dp square with a 1dp outline.
            Drawable dayIcon = createDayIcon(this, todayDay, 32, Color.WHITE, Color.WHITE, 1);
            // createDayIcon returns null on failure, hence the fallback to a resource drawable.
            todayItem.setIcon(dayIcon != null ? dayIcon : ContextCompat.getDrawable(this, R.drawable.ic_action_goto_today));
        }
    }

    /**
     * Writes a one-line summary of selected prayer times for the given Gregorian date into the
     * info text.
     */
    private void showInfo(Calendar calendarDate) {
        // Update info and list views
        ArrayList<NamazAlarm> namazes = PrayerTimeUtils.getNamazTimes(this, calendarDate, false);
        // Only the entries at indexes 2, 3 and 6 of the returned list are used.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < namazes.size(); i++) {
            // Indexes 2 and 3 are followed by a separator and index 6 ends the line, so with seven
            // or more entries the text reads as three "title time" parts joined by " | ".
            if ((i > 1 && i <= 3) || i == 6) {
                NamazAlarm alarm = namazes.get(i);
                sb.append(alarm.getTitle());
                sb.append(" ");
                sb.append(PrayerTimeUtils.formatTimeChoice(alarm.getTime(), true));
                // No separator follows index 6 because it is the last part printed.
                if (i != 6) sb.append(" | ");
            }
        }

        // The text is replaced, not appended, on each call.
        infoText.setText(sb.toString());
    }

    /**
     * Every navigation path funnels through here. runOnUiThread runs the update at once when
     * called on the main thread and posts it otherwise.
     */
    private void showMonthAsync(int month, int year, int day) {
        runOnUiThread(() -> CalendarActivity.this.showMonth(month, year, day));
    }

    /**
     * Builds a new adapter for the Hijri month and selects the given day. It then recalculates the
     * Gregorian selectedCalendar and refreshes the buttons, header and info text.
     */
    private void showMonth(int month, int year, int day) {
        // Rebuild the day adapter for the month
        dayAdapter = new DayAdapter(this, month, year, day);

        // The adapter is built before selectedCalendar is reassigned, so the header refresh inside
        // buildDays uses the earlier date. The calls below then refresh the header and info again
        // with the new one.
        selectedCalendar = CalendarUtils.toCalendar(CalendarUtils.toLocalDate(year, month, day));
        updateNavButtons();
        // This overwrites whatever the adapter's own header refresh produced, so the header
        // matches the new selection.
        updateHeader(selectedCalendar);
        showInfo(selectedCalendar);

        // Reload calendar view with new month
        calendarGrid.setAdapter(dayAdapter);
    }

    /**
     * Hides the previous button while the selected Gregorian date is in January 1900. The next
     * button is hidden only when that date is exactly 31 December 2100.
     */
    private void updateNavButtons() {
        TextView previousButton = findViewById(R.id.previousButton);
        TextView nextButton = findViewById(R.id.nextButton);
        // Calendar.MONTH is 0-based, and Calendar.JANUARY is used rather than a bare number.
        if (selectedCalendar.get(Calendar.YEAR) == 1900
                && selectedCalendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            // Hide previous button at the start of the supported range
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }

        // All three fields must match, so any other day in December 2100 still shows the next
        // button.
        if (selectedCalendar.get(Calendar.YEAR) == 2100
                && selectedCalendar.get(Calendar.MONTH) == Calendar.DECEMBER
                && selectedCalendar.get(Calendar.DAY_OF_MONTH) == 31) {
            // Hide next button at the end of the supported range
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns horizontal flings over the calendar into animated month changes.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A detector ignores a gesture whose down event is not accepted, so returning true here is
         * required for onFling to fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Return true to ensure the onFling is called
            return true;
        }

        /**
         * A fling counts only when the horizontal travel and the horizontal speed both exceed 100,
         * in pixels and pixels per second.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Detect horizontal swipe direction and velocity
            float deltaX = e2.getX() - e1.getX();
            // For example, a 150 px drag at 80 px/s is ignored, and a 150 px drag at 500 px/s
            // changes the month.
            if (Math.abs(deltaX) > 100 && Math.abs(velocityX) > 100) {
                if (deltaX > 0) {
                    // Swipe right - show previous month
                    return animatePreviousMonth();
                } else {
                    // Swipe left - show next month
                    return animateNextMonth();
                }
            }
            // All else fails
            return false;
        }

    }

    /**
     * Slides the calendar out to the left while fading it, loads the next month, then slides it in
     * from the right. Returns false if an animation is already running.
     */
    private boolean animateNextMonth() {
        // Disable the swipeView to prevent further interactions during the animation
        if (swipeView.isEnabled()) swipeView.setEnabled(false);
        else return false;

        // The view's enabled flag acts as a lock. A fling during the 200 ms of animation finds it
        // disabled and is rejected above.
        swipeView.animate()
                .alpha(0f)
                .translationX(-swipeView.getWidth())
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Load next month
                        goNextMonth();
                        // Reset the translationX to outside view for sliding in
                        swipeView.setTranslationX(swipeView.getWidth());
                        // Animate to view position forward from left-to-right
                        CalendarActivity.this.swipeView.animate()
                                .alpha(1f)
                                .translationX(0)
                                .setDuration(100)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    // The slide-in sets its own listener, replacing the slide-out
                                    // listener on the view's animator, so the month advances only
                                    // once. The lock is released when the slide-in ends.
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Re-enable the view after animation
                                        swipeView.setEnabled(true);
                                    }
                                });
                    }
                });

        return true;
    }

    /**
     * Mirror of animateNextMonth: the view slides out to the right, the previous month loads, and
     * the view slides back in from the left.
     */
    private boolean animatePreviousMonth() {
        // Disable the swipeView to prevent further interactions during the animation
        if (swipeView.isEnabled()) swipeView.setEnabled(false);
        else return false;

        // A positive translation moves the view rightwards, matching a swipe to the right.
        swipeView.animate()
                .alpha(0f)
                .translationX(swipeView.getWidth())
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Load previous month
                        goPreviousMonth();
                        // Reset the translationX to outside view for sliding in
                        swipeView.setTranslationX(-swipeView.getWidth());
                        // Animate to view position forward right-to-left
                        CalendarActivity.this.swipeView.animate()
                                .alpha(1f)
                                .translationX(0)
                                .setDuration(100)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Re-enable the view after animation
                                        swipeView.setEnabled(true);
                                    }
                                });
                    }
                });

        return true;
    }

    /**
     * The date picker opens on today's Gregorian date, not on the selected date. The choice is
     * handled by DateSetListener.
     */
    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                new DateSetListener(),
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH),
                todayCalendar.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * Shows a dialog to jump to a Hijri day, month and year, with the fields preset to today. The
     * OK button is wired after show() so that input can be checked before the dialog closes.
     */
    private void showGotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A null parent is passed because an AlertDialog supplies its own container for the view.
        @SuppressLint("InflateParams")
        View dialogView = View.inflate(this, R.layout.dialog_goto, null);

        Spinner daySpinner = dialogView.findViewById(R.id.spinner_month);
        Spinner monthSpinner = dialogView.findViewById(R.id.spinner_day);
        // The year field is free text and is checked in validateGotoInput.
        EditText yearEt = dialogView.findViewById(R.id.editext_year);

        // Setup the error clearing as a focus listener
        yearEt.setOnFocusChangeListener((v, hasFocus) -> {
            CalendarActivity.clearErrorOnFocus(yearEt, v, hasFocus);
        });

        // todayParts is [day, month, year]; the layout's spinner_month holds the days and
        // spinner_day the months. Positions are 0-based, hence the - 1.
        daySpinner.setSelection(todayParts[0] - 1);
        monthSpinner.setSelection(todayParts[1] - 1);
        yearEt.setText(String.valueOf(todayParts[2]));

        builder.setView(dialogView);
        String dialogText = getString(R.string.button_go_to);
        AlertDialog dialog = builder.create();
        // A null listener is given here, and the real one is attached after show(). A button
        // listener set through the builder would always dismiss the dialog, even on bad input.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogText, (DialogInterface.OnClickListener) null);
        // getButton returns the button only after the dialog is shown, so this order is required.
        dialog.show();

        // Validate inputs before closing the dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            CalendarActivity.this.validateGotoInput(yearEt, daySpinner, monthSpinner, dialog, view);
        });

    }

    /**
     * Removes the error shown on the year field whenever its focus changes. The view and focus
     * arguments are not used.
     */
    private static void clearErrorOnFocus(EditText yearEt, View v, boolean hasFocus) {
        yearEt.setError(null);
    }

    /**
     * Checks the year, stores the chosen Hijri date as the displayed date and closes the dialog.
     * On a bad year it shows an error and leaves the dialog open.
     */
    private void validateGotoInput(EditText yearEt, Spinner daySpinner, Spinner monthSpinner,
                                   AlertDialog dialog, View view) {

        String year = yearEt.getText().toString().trim();

        // The empty check comes first so that parseInt is never given an empty string. 1316 is
        // rejected here, and 1317 passes.
        if (year.isEmpty() || Integer.parseInt(year) < 1317) {
            yearEt.setError(getString(R.string.label_goto_date_error));
            return;
        }

        // The upper bound is inclusive: 1524 passes, and 1525 shows the range error.
        if (Integer.parseInt(year) > 1524) {
            yearEt.setError(getString(R.string.label_goto_date_range));
            return;
        }

        // Day from the first spinner
        int newDay = daySpinner.getSelectedItemPosition() + 1;
        displayedDay = newDay;

        // Month from the second spinner
        int newMonth = monthSpinner.getSelectedItemPosition() + 1;
        displayedMonth = newMonth;
        int newYear = Integer.parseInt(year);
        displayedYear = newYear;

        // The displayed fields are set before the redraw, which also reassigns them through the
        // DayAdapter constructor.
        showMonthAsync(newMonth, newYear, newDay);
        // The dialog closes only after the input is accepted, since the button no longer dismisses
        // it on its own.
        dialog.dismiss();
    }

    /**
     * Builds a dialog that lists every miqaat in the displayed Hijri month, titled with the month
     * name and its Gregorian span.
     */
    private void showEventsDialog() {

        // Maps each Gregorian day-of-month in the span to its 1-based Gregorian month.
        SparseIntArray monthDays = new SparseIntArray();
        // Maps each Hijri day, 1 to daysInMonth, to the displayed Hijri month.
        SparseIntArray monthMonths = new SparseIntArray();

        // Get start date of month
        LocalDate startLd = CalendarUtils.toLocalDate(displayedYear, displayedMonth, 1);
        Calendar startOfMonth = CalendarUtils.toCalendar(startLd);

        // Month title
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(formatHeader(displayedMonth, displayedYear, startOfMonth));

        // Populate the month map
        int daysInMonth = CalendarUtils.getDaysInMonth(displayedYear, displayedMonth);
        // Every Hijri day in the month gets the same month value.
        for (int i = 1; i <= daysInMonth; i++) {
            monthMonths.put(i, displayedMonth);
        }

        // Populate the days array
        Calendar workCal = (Calendar) startOfMonth.clone();
        // Walks the month's days in Gregorian terms. For a 30-day month starting on 15 March, it
        // records 15 to 31 as month 3 and 1 to 13 as month 4.
        for (int i = 0; i < daysInMonth; i++) {
            // The first pass records the start date itself, so the date advances only from the
            // second day on.
            if (i > 0) workCal.add(Calendar.DATE, 1);
            // Calendar.MONTH is 0-based, so 1 is added to store 1-based months.
            monthDays.put(workCal.get(Calendar.DAY_OF_MONTH), workCal.get(Calendar.MONTH) + 1);
        }

        // Fetch all miqaat in month
        ArrayList<MiqaatDisplayItem> miqaats = NamazAwqaat.databaseHelper.getAllMiqaatForMonth(monthDays, monthMonths);

        // Populate the event list view
        TimingListAdapter adapter = new TimingListAdapter(this, miqaats);
        // The negative button only closes the dialog.
        builder.setNegativeButton(getText(R.string.button_dismiss), (dialogInterface, i) -> CalendarActivity.dismissDialog(dialogInterface, i));
        // Tapping a list item leaves the dialog open and does nothing else.
        builder.setAdapter(adapter, (dialog, index) -> {
            CalendarActivity.onDayItemSelected(adapter, dialog, index);
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private static void onDayItemSelected(TimingListAdapter adapter, DialogInterface dialog, int index) {
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Runs each time the menu is about to show, so the today icon is redrawn from the current
     * todayDay.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuIcon(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Supplies the grid cells for one Hijri month, padded with greyed days of the neighbouring
     * months to fill whole weeks. Each cell is a string "day-flags-month-year" with a 1-based
     * Hijri month. Tapping a cell selects it, and a long press opens a new-event form for that
     * day.
     */
    private class DayAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

        /**
         * A list of the days to display in the calendar. Each entry is as follows:
         * "[hijri day]-[TODAY_MIQAAT_EVENT tags or GREY]-[hijri month]-[hijri year]"
         */
        private final Context context;
        /**
         * Filled once by buildDays in the constructor and never changed afterwards.
         */
        private final List<String> items;
        /**
         * The Hijri day of the month that receives the TODAY flag. It marks the selected day,
         * which is not necessarily the current date.
         */
        private int selectedDay;
        /**
         * The same font is applied to both labels of every cell.
         */
        private Typeface typeface;
        /**
         * Set by buildDays to the length of the Hijri month.
         */
        private int daysInMonth; // convenience field

        /**
         * Constructor keeping the currently displayed day as the selected day
         */
        DayAdapter(Context context, int month, int year) {
            // This constructor does not change displayedDay, so the previous selection carries
            // over.
            typeface = ResourcesCompat.getFont(context, R.font.aref_ruqaa_regular);
            this.context = context;
            items = new ArrayList<>();

            // These assignments change the activity's fields, so building an adapter also changes
            // the displayed month.
            displayedMonth = month;
            displayedYear = year;

            // Remember the selected day
            setSelectedDay(displayedDay);
            // buildDays must run after the selection is stored, since it uses the selection to set
            // the TODAY flag.
            buildDays(month, year);
        }

        /**
         * Constructor taking the day to select
         */
        DayAdapter(Context context, int month, int year, int day) {
            // Used by showMonth, which always names the day to select.
            typeface = ResourcesCompat.getFont(context, R.font.aref_ruqaa_regular);
            this.context = context;
            items = new ArrayList<>();

            // The activity's displayed date is overwritten here as well.
            displayedMonth = month;
            displayedYear = year;
            displayedDay = day;

            // Remember the selected day
            setSelectedDay(day);
            // Builds the cells, and as a side effect updates the header and info text for the
            // selected day.
            buildDays(month, year);
        }

        /**
         * Fills items with the leading days of the previous month, this month's days and trailing
         * days of the next month. The total is a multiple of 7.
         */
        private void buildDays(int month, int year) {
            // modMonth is 0-based: month 1 gives 0 and month 12 gives 11.
            int modMonth = (month - 1) % 12;

            // For the first of the month
            LocalDate ld = CalendarUtils.toLocalDate(year, month, 1);
            // clear() resets all fields before the time is set from the epoch value.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            // The Hijri first is converted to a Gregorian date and placed at local midnight, so
            // DAY_OF_WEEK reflects the weekday of the first of the month.
            cal.setTimeInMillis(ld.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());

            // Grid start
            int prevMonth, nextMonth, prevYear, nextYear;
            // The neighbouring months are also 0-based. For month 1 the previous month is 11 of
            // the year before. For month 12 the next month is 0 of the following year. They are
            // converted back with + 1 wherever they are used.
            if (modMonth == 0) {
                prevYear = year - 1;
                nextYear = year;
                prevMonth = 11;
                nextMonth = 1;
            } else if (modMonth == 11) {
                prevYear = year;
                nextYear = year + 1;
                prevMonth = 10;
                nextMonth = 0;
            } else {
                // In the middle of the year, both neighbours share the same year.
                nextYear = prevYear = year;
                prevMonth = modMonth - 1;
                nextMonth = modMonth + 1;
            }

            // The length of the previous month is needed to number its trailing days.
            int daysInPrevious = CalendarUtils.getDaysInMonth(prevYear, prevMonth + 1);
            // SUNDAY is 1, so a month starting on Sunday has no leading cells, and one starting on
            // Saturday has 6.
            int offset = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Also read by the activity through this field.
            daysInMonth = CalendarUtils.getDaysInMonth(year, month);

            // With a previous month of 30 days and an offset of 3, the leading cells are 28, 29
            // and 30.
            for (int i = 0; i < offset; i++) {
                // GREY cells carry the neighbouring month's 1-based number and year, so tapping
                // them navigates there.
                items.add((daysInPrevious - offset + 1 + i) + "-GREY-" + (prevMonth + 1) + "-" + prevYear);
            }

            // Add currently viewed month's days
            for (int i = 1; i <= daysInMonth; i++) {
                // Set for the selected day only, whatever the current date is.
                boolean isToday = false;
                // The Gregorian Calendar for the cell, which the event lookup below needs.
                Calendar dayCal = CalendarUtils.toCalendar(CalendarUtils.toLocalDate(year, month, i));

                // Check if this is the selected day
                if (i == getSelectedDay()
                        && month == displayedMonth
                        && year == displayedYear) isToday = true;

                // Get miqaats if any
                boolean hasMiqaat = hasMiqaat(i, month);

                // Get events if any
                boolean hasEvents = (dayCal != null) && hasEvents(dayCal);

                // Create event tag
                StringBuilder tag = new StringBuilder();
                // Flags are joined with underscores, for example "TODAY_MIQAAT_".
                if (isToday) tag.append("TODAY_");
                if (hasMiqaat) tag.append("MIQAAT_");
                if (hasEvents) tag.append("EVENT_");

                // The trailing underscore is removed. "TODAY_MIQAAT_" becomes "-TODAY_MIQAAT-",
                // and a day with no flags gives "--", which getView reads as an empty flag string.
                String selectedFormat = "-"
                        + tag.substring(0, Math.max(tag.length() - 1, 0))
                        + "-"; // "-MIQAAT_EVENT-"

                // The selected cell also refreshes the header and info line. This reads the
                // activity's current selectedCalendar.
                if (isToday) {
                    // Update header and info for the selected day
                    updateHeader(CalendarActivity.this.selectedCalendar);
                    showInfo(CalendarActivity.this.selectedCalendar);
                }

                // Add to list of dates
                items.add(i + selectedFormat + month + "-" + year);
            }

            // Add any remaining next month days
            int remainderOfRow = 7 - (items.size() % 7);
            // A remainder of 7 means the last row is already full. For 3 leading days plus 30
            // days, 33 % 7 is 5, so 2 cells (days 1 and 2) are added.
            if (remainderOfRow < 7) {
                for (int i = 0; i < remainderOfRow; i++) {
                    // Trailing cells always number from 1 in the next Hijri month.
                    items.add((i + 1) + "-GREY-" + (nextMonth + 1) + "-" + nextYear);
                }
            }
        }

        private void setSelectedDay(int selectedDay) {
            this.selectedDay = selectedDay;
        }

        int getSelectedDay() {
            return this.selectedDay;
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Parses the cell string, picks text and background colours from its flags, and sets the
         * Gregorian number on the button and the Hijri number on the label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;

            // Views are recycled. A new cell gets a ViewHolder so later calls skip the
            // findViewById lookups.
            if (convertView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.calendar_date_cell, parent, false);
                holder = new ViewHolder();
                holder.dayButton = rowView.findViewById(R.id.itemButton);
                holder.dayLabel = rowView.findViewById(R.id.leftLabel);
                holder.dayButton.setTypeface(typeface);
                holder.dayLabel.setTypeface(typeface);

                // Mutable background drawable for the Button
                GradientDrawable bg = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.calendar_item).mutate();
                holder.dayButton.setBackground(bg);

                holder.background = bg;
                rowView.setTag(holder);
            } else {
                // A recycled view already has its holder and its own background drawable.
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // The adapter itself handles clicks. Each button's tag says which day was pressed.
            holder.dayButton.setOnClickListener(this);
            holder.dayButton.setOnLongClickListener(this);

            // Default colors
            int defaultText = ContextCompat.getColor(context, R.color.black);
            int greyText = ContextCompat.getColor(context, R.color.grey);
            int miqaatText = ContextCompat.getColor(context, R.color.miqaat);
            int eventText = ContextCompat.getColor(context, R.color.eventText);

            int todayColor = ContextCompat.getColor(context, R.color.today);
            int todayMiqaatColor = ContextCompat.getColor(context, R.color.todayMiqaat);
            int todayNormalColor = ContextCompat.getColor(context, R.color.todayNormal);

            // For example, "12-TODAY_MIQAAT-5-1446" gives day 12, flags TODAY_MIQAAT, month 5 and
            // year 1446.
            String dayTag = items.get(position);
            // An empty flag field, as in "7--5-1446", still splits into four parts, and parts[1]
            // is then the empty string.
            String[] parts = dayTag.split("-");
            int day = Integer.parseInt(parts[0]);
            String tag = parts[1];
            int month = Integer.parseInt(parts[2]);
            int year = Integer.parseInt(parts[3]);

            // The checks use contains, so a flag is found wherever it sits in the joined tag.
            boolean isToday = tag.contains("TODAY");
            boolean isMiqaat = tag.contains("MIQAAT");
            boolean isEvent = tag.contains("EVENT");

            // Apply logic
            int bgColor = 0;

            // GREY is checked first, so neighbouring-month days stay grey and never show a
            // background.
            if (tag.equals("GREY")) {
                holder.dayButton.setTextColor(greyText);
                holder.dayLabel.setTextColor(greyText);
            } else if (isToday) {
                if (isMiqaat) {
                    bgColor = todayMiqaatColor;  // today & miqaat
                } else if (isEvent) {
                    bgColor = todayNormalColor;  // today & other event
                } else {
                    bgColor = todayColor;        // today only
                }
                // White text on the highlighted background
                holder.dayButton.setTextColor(Color.WHITE);
                holder.dayLabel.setTextColor(Color.WHITE);
            } else {
                // Unselected days use the default text, with miqaat colouring the Hijri label and
                // events colouring the Gregorian button.
                holder.dayButton.setTextColor(defaultText);
                holder.dayLabel.setTextColor(defaultText);

                // The miqaat and event colours are applied to different views, so a day with both
                // shows both colours.
                if (isMiqaat) {
                    holder.dayLabel.setTextColor(miqaatText); // set miqaat arabic day color
                }

                if (isEvent) {
                    holder.dayButton.setTextColor(eventText);
                }
            }

            // Apply background only to Button (text pill)
            holder.background.setColor(bgColor);

            // Set Gregorian day on the Button
            LocalDate ld = CalendarUtils.toLocalDate(year, month, day);
            // The Hijri cell date is converted to a Gregorian LocalDate to get the number shown on
            // the button.
            int gregorianDay = ld.getDayOfMonth();
            // When either calendar starts a new month on this cell, the button shows the "d MMM"
            // form, with the month abbreviation.
            if (gregorianDay == 1 || day == 1) {
                // The LocalDate becomes a Date at local midnight, because SimpleDateFormat formats
                // Date objects.
                Date date = Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
                String dayAndMonth = CalendarActivity.this.dateFormat.format(date);
                holder.dayButton.setText(dayAndMonth);
            } else {
                holder.dayButton.setText(String.valueOf(gregorianDay));
            }

            // Set Arabic Hijri day on the TextView
            holder.dayLabel.setText(PrayerTimeUtils.toArabicNumerals(String.valueOf(day)));

            // Set tag from button
            holder.dayButton.setTag(day + " " + month + " " + year);
            // The same view is returned whether it was new or recycled.
            return rowView;
        }


        /**
         * Selects the tapped cell. For a grey cell, this moves the display to that neighbouring
         * month.
         */
        @Override
        public void onClick(View view) {
            int[] hijriDate = new int[3];

            // Set date from tag
            String[] tag = ((String) view.getTag()).split(" ");
            hijriDate[0] = Integer.parseInt(tag[0]);
            hijriDate[1] = Integer.parseInt(tag[1]);
            hijriDate[2] = Integer.parseInt(tag[2]);

            // The tag holds day, month and year in that order, and showMonthAsync takes month,
            // year, day.
            showMonthAsync(hijriDate[1], hijriDate[2], hijriDate[0]);
        }

        /**
         * Opens EventActivity to add an event on the long-pressed Hijri day, passing its Hijri
         * array and its Gregorian Calendar.
         */
        @Override
        public boolean onLongClick(View view) {

            // The array follows the [day, month, year] order used for Hijri extras elsewhere.
            int[] hijriDate = new int[3];
            String tag = (String) view.getTag();

            // Define event form intent
            Intent intent = new Intent(CalendarActivity.this, EventActivity.class);
            intent.setAction(EVENT_ACTION_ADD_NEW);

            // A parse or conversion failure is only printed, and the form still opens.
            try {
                // Set hijri date and date for new event
                String[] td = tag.split(" ");
                hijriDate[0] = Integer.parseInt(td[0]);
                hijriDate[1] = Integer.parseInt(td[1]);
                hijriDate[2] = Integer.parseInt(td[2]);

                // CalendarUtils.toLocalDate takes year, month and day, so the array is read in
                // reverse order.
                Calendar daysCalendar = CalendarUtils.toCalendar(CalendarUtils.toLocalDate(hijriDate[2], hijriDate[1], hijriDate[0]));
                intent.putExtra(EXTRA_HIJRI_REMINDER, hijriDate);
                intent.putExtra(EXTRA_ENGLISH_REMINDER, daysCalendar);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The form result returns to the activity through onActivityResult with
            // REQUEST_CODE_NEW_EVENT.
            CalendarActivity.this.startActivityForResult(intent, REQUEST_CODE_NEW_EVENT);
            return true;
        }

        /**
         * Holds the two labels and the mutable background of one cell so that recycled views can
         * be rebound without lookups.
         */
        private class ViewHolder {
            Button dayButton;
            TextView dayLabel;
            GradientDrawable background;
        }
    }

    /**
     * Applies a Gregorian date chosen in the picker: it moves selectedCalendar, converts the date
     * to Hijri and redraws that month with the day selected.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Set the selected calendar to the picked date
            CalendarActivity.this.selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
            // The DatePicker month is 0-based, the same as Calendar.MONTH, so it is stored without
            // adjustment.
            CalendarActivity.this.selectedCalendar.set(Calendar.MONTH, month);
            CalendarActivity.this.selectedCalendar.set(Calendar.YEAR, year);

            // Update header text
            updateHeader(CalendarActivity.this.selectedCalendar);

            // The picker's values are passed as they came, with the month 0-based. The result is
            // read as day, month, year.
            int[] hijriDate = CalendarUtils.gregorianToHijri(year, month, day);
            CalendarActivity.this.displayedDay = hijriDate[0];
            CalendarActivity.this.displayedMonth = hijriDate[1];
            CalendarActivity.this.displayedYear = hijriDate[2];

            // showMonth then replaces selectedCalendar with a new Calendar built from the Hijri
            // date.
            showMonthAsync(CalendarActivity.this.displayedMonth, CalendarActivity.this.displayedYear, CalendarActivity.this.displayedDay);
        }
    }
}
