/*
 * Renders miqaat entries as cards using the view-holder pattern: new rows are inflated and their
 * child views cached in the tag, and recycled rows reuse that cache. Calendar type 1 rows get the
 * green background and a day number passed through toArabicNumerals; all other rows get yellow and
 * plain digits. The title, subtitle and month name fill the remaining text views.
 */
package welverix.namazawqaat;

import app.model.MiqaatDisplayItem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TimingListAdapter extends ArrayAdapter<MiqaatDisplayItem> {
    private final Context context;
    /**
     * This is the same list handed to the superclass, and getView reads from it directly by
     * position.
     */
    private final List<MiqaatDisplayItem> items;

    public TimingListAdapter(Context context, List<MiqaatDisplayItem> items) {
        super(context, R.layout.activity_month_timing_card_view, items);

        this.context = context;
        this.items = items;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.activity_month_timing_card_view, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.row = view.findViewById(R.id.row);
            viewHolder.numberView = view.findViewById(R.id.number);
            viewHolder.nameView = view.findViewById(R.id.name);
            viewHolder.timeView = view.findViewById(R.id.time);
            viewHolder.statusView = view.findViewById(R.id.status);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        MiqaatDisplayItem item = items.get(position);

        // Both branches set a background, so a recycled row never keeps the previous item's
        // colour.
        int backgroundRes = (item.getCalendarType() == 1)
                ? R.drawable.green_gradient_bg
                : R.drawable.yellow_gradient_bg;
        viewHolder.row.setBackgroundResource(backgroundRes);

        // The day starts as plain digits, so 12 becomes "12", and it is converted only for type 1.
        String dayStr = String.valueOf(item.getDay());

        // Convert to Arabic numerals if needed based on calendar type
        if (item.getCalendarType() == 1) {
            dayStr = PrayerTimeUtils.toArabicNumerals(dayStr);
        }

        viewHolder.numberView.setText(dayStr);
        viewHolder.nameView.setText(item.getTitle());
        viewHolder.timeView.setText(item.getSubtitle());
        viewHolder.statusView.setText(item.getMonthName());

        return view;
    }

    /**
     * Caches the five looked-up views so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        LinearLayout row;
        TextView numberView, nameView, timeView, statusView;
    }


}
