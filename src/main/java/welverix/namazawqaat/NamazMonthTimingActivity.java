/*
 * Opens a screen listing prayer timings for the current month. It takes the year, month and day
 * from CalendarUtils and closes with a toast if the month or day is -1. Otherwise it titles the
 * bar with the month name and day, and gives the date and the month offset to MonthTimingAdapter
 * in a vertical RecyclerView.
 */
package welverix.namazawqaat;

import app.prayer.CalendarUtils;
import app.prayer.MonthTimingAdapter;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

public class NamazMonthTimingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_namaz_month_timing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int[] dateParts = CalendarUtils.getDateParts(Calendar.getInstance());
        int year = dateParts[0];
        int month = dateParts[1];
        int day = dateParts[2];
        int offset = CalendarUtils.getMonthOffset(day, month);

        if (day == -1 || month == -1) {
            Toast.makeText(this, "Invalid month data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // month is 1-based here, so month 3 reads index 2 of the month-name array.
        setTitle(getResources().getStringArray(R.array.english_month_name)[month - 1] + " " + PrayerTimeUtils.formatTwoDigits(day));

        RecyclerView recyclerView = findViewById(R.id.monthTimingRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MonthTimingAdapter adapter = new MonthTimingAdapter(this, day, month, year, offset);
        recyclerView.setAdapter(adapter);
    }
}
