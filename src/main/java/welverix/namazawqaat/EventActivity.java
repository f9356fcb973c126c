/*
 * Edits one row of the miqaat table through NamazAwqaat.databaseHelper. onCreate works out both a
 * Hijri and a Gregorian day and month, loads the stored row when an id is given, and labels the
 * two radio buttons with both dates. save writes the pair that the checked button picks, with
 * calendar type 1 for Hijri and 0 for Gregorian, and returns that date to the caller. delete
 * removes the row and returns RESULT_OK with no data.
 */
package welverix.namazawqaat;

import app.model.MiqaatDisplayItem;
import app.prayer.CalendarUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

/**
 * Form for one yearly event: a name, a note (madfan) and whether it repeats on its Hijri or its
 * Gregorian date. Opened by CalendarActivity for a new event on a day, or for an existing row
 * ("_id"). The result extras tell CalendarActivity which month to show.
 */
public class EventActivity extends AppCompatActivity {
    private EditText nameView;
    private EditText noteView;
    private RadioButton hijriButton;
    /**
     * -1 means a new event: it makes save insert rather than update, and it hides the delete
     * button.
     */
    private long eventId = -1;
    private int hijriDay, hijriMonth, gregorianDay, gregorianMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameView = findViewById(R.id.event_name);
        noteView = findViewById(R.id.event_note);
        hijriButton = findViewById(R.id.event_hijri);
        RadioButton gregorianButton = findViewById(R.id.event_gregorian);

        Intent intent = getIntent();
        // Without a date extra the form uses the current moment. Without a Hijri extra it derives
        // the Hijri date from that Gregorian one, so both pairs below are always filled.
        Calendar date = (Calendar) intent.getSerializableExtra(CalendarActivity.EXTRA_ENGLISH_REMINDER);
        if (date == null) date = Calendar.getInstance();
        int[] hijri = intent.getIntArrayExtra(CalendarActivity.EXTRA_HIJRI_REMINDER);
        if (hijri == null) hijri = CalendarUtils.gregorianToHijri(date);
        hijriDay = hijri[0];
        hijriMonth = hijri[1];
        gregorianDay = date.get(Calendar.DAY_OF_MONTH);
        gregorianMonth = date.get(Calendar.MONTH) + 1;
        boolean hijriType = true;

        eventId = intent.getLongExtra("_id", -1);
        if (eventId != -1) {
            MiqaatDisplayItem event = NamazAwqaat.databaseHelper.getSingleEventForID(eventId);
            nameView.setText(event.getTitle());
            noteView.setText(event.getSubtitle());
            // Only the pair of the stored type is replaced. The other pair keeps the date from the
            // intent, so switching the button offers that date in the other calendar.
            hijriType = event.getCalendarType() == 1;
            if (hijriType) {
                hijriDay = event.getDay();
                hijriMonth = event.getMonth();
            } else {
                gregorianDay = event.getDay();
                gregorianMonth = event.getMonth();
            }
        } else {
            findViewById(R.id.event_delete).setVisibility(View.GONE);
        }

        // Both month arrays are indexed by month - 1, so the months must be 1-12; gregorianMonth
        // already got + 1 from the zero-based Calendar.MONTH above.
        hijriButton.setText(getString(R.string.event_hijri, hijriDay + " "
                + getResources().getStringArray(R.array.hijri_month_names)[hijriMonth - 1]));
        gregorianButton.setText(getString(R.string.event_gregorian, gregorianDay + " "
                + getResources().getStringArray(R.array.english_month_names)[gregorianMonth - 1]));
        hijriButton.setChecked(hijriType);
        gregorianButton.setChecked(!hijriType);

        findViewById(R.id.event_save).setOnClickListener(this::save);
        findViewById(R.id.event_delete).setOnClickListener(this::delete);
    }

    private void save(View view) {
        String name = nameView.getText().toString().trim();
        // An empty or all-space name shows an error and keeps the form open, without touching the
        // database or setting a result.
        if (name.isEmpty()) {
            nameView.setError(getString(R.string.event_name_required));
            return;
        }
        String note = noteView.getText().toString().trim();
        int type = hijriButton.isChecked() ? 1 : 0;
        int day = type == 1 ? hijriDay : gregorianDay;
        int month = type == 1 ? hijriMonth : gregorianMonth;
        if (eventId == -1) {
            NamazAwqaat.databaseHelper.insertMiqaat(month, day, name, note, type);
        } else {
            NamazAwqaat.databaseHelper.updateMiqaat(eventId, month, day, name, note, type);
        }
        // The extras carry the type plus the day and month in the calendar it names; for type 0
        // the month is a Gregorian 1-12.
        Intent result = new Intent();
        result.putExtra("REMINDER_TYPE", type);
        result.putExtra("REMINDER_DATE", day);
        result.putExtra("REMINDER_MONTH", month);
        setResult(RESULT_OK, result);
        finish();
    }

    private void delete(View view) {
        NamazAwqaat.databaseHelper.deleteMiqaat(eventId);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller gets RESULT_CANCELED and nothing is saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
