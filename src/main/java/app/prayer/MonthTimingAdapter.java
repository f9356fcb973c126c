/*
 * Fills a RecyclerView with one row per day of a Gregorian month, working out each row's prayer
 * times only when the row is bound. The constructor fixes the month's length and getItemCount
 * returns it. onBindViewHolder turns a position into the day number position + 1. DayHolder keeps
 * the three TextViews, found once per inflated row.
 */
package app.prayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.model.NamazAlarm;
import welverix.namazawqaat.PrayerTimeUtils;
import welverix.namazawqaat.R;

/**
 * One row per day of a Gregorian month (month 1-12): the day, its weekday and that day's times.
 * The row at offset, today, stands out.
 */
public class MonthTimingAdapter extends RecyclerView.Adapter<MonthTimingAdapter.DayHolder> {
    private final Context context;
    private final int month;
    private final int year;
    private final int offset;
    private final int daysInMonth;

    /**
     * day only serves to build a valid date for getActualMaximum. For month 2 of 2026 the count is
     * 28; for month 2 of 2024 it is 29.
     */
    public MonthTimingAdapter(Context context, int day, int month, int year, int offset) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.offset = offset;
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, day);
        daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DayHolder(LayoutInflater.from(context).inflate(R.layout.activity_month_timing_card_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DayHolder holder, int position) {
        Calendar date = Calendar.getInstance();
        date.clear();
        // month is 1-12, so it is turned back into Calendar's zero-based month; position 0 is day
        // 1.
        date.set(year, month - 1, position + 1, 12, 0);
        holder.numberView.setText(String.valueOf(position + 1));
        holder.nameView.setText(date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));

        ArrayList<NamazAlarm> times = PrayerTimeUtils.getNamazTimes(context, date, false);
        StringBuilder text = new StringBuilder();
        for (NamazAlarm time : times) {
            // A newline goes before every entry except the first, so the last line has no trailing
            // break.
            if (text.length() > 0) text.append('\n');
            text.append(time.getTitle()).append(": ").append(PrayerTimeUtils.formatTime(time.getTime()));
        }
        holder.timeView.setText(text);
        // Recycled holders keep their last background, so every other row is reset to none;
        // without this, a row once marked as today would stay green. Example: offset 27 marks day
        // 28.
        if (position == offset) {
            holder.itemView.setBackgroundResource(R.drawable.green_gradient_bg);
        } else {
            holder.itemView.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return daysInMonth;
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView numberView;
        final TextView nameView;
        final TextView timeView;

        DayHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.number);
            nameView = view.findViewById(R.id.name);
            timeView = view.findViewById(R.id.time);
        }
    }
}
