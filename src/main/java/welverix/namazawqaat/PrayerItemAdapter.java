/*
 * Shows each prayer with its title, its time and a bell icon, and keeps the device alarms in step
 * with the icon. Every bind sets the item's index to its row, formats the time using the round-off
 * preference, colours the icon, and schedules or cancels the alarm through AlertScheduler. Tapping
 * the icon flips the alert and does the same. When persistToggles is set, each change is also
 * written to shared preferences under a key built from the index.
 */
package welverix.namazawqaat;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

class PrayerItemAdapter extends ArrayAdapter<NamazAlarm> {

    private final Context context;
    private final SharedPreferences sharedPref;
    /**
     * One editor is shared by all writes, and each put is followed by apply, which writes to disk
     * in the background.
     */
    private final SharedPreferences.Editor editor;
    private final AlarmManager alarmManager;
    private final boolean persistToggles; // whether alert toggles are saved to preferences

    PrayerItemAdapter(Context context, int textViewResourceId, List<NamazAlarm> objects, boolean persistToggles) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.persistToggles = persistToggles;

        // The preferences and the alarm service come from the application context rather than from
        // the context passed in.
        sharedPref = this.context.getApplicationContext().getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);

        editor = sharedPref.edit();

        alarmManager = (AlarmManager) this.context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    private void onToggleClicked(NamazAlarm item, ImageView imageView, int grey, int blue, View view) {
        // The flag is flipped first, so the branch below acts on the new state: an alert that was
        // off turns blue, shows the confirming toast and is scheduled.
        item.setAlert(!item.isAlert());

        if (!item.isAlert()) {
            imageView.setColorFilter(grey);
            Toast.makeText(context, item.getTitle() + " \u2A09 ", Toast.LENGTH_SHORT).show();

            cancelAlarm(item);
        } else {
            imageView.setColorFilter(blue);
            Toast.makeText(context, item.getTitle() + " \u2713 ", Toast.LENGTH_SHORT).show();

            scheduleAlarm(item);
        }
    }

    private void scheduleAlarm(NamazAlarm item) {

        // The key uses the row index set in getView, so row 2 writes namaz-alert:2; keys follow
        // list position.
        if (persistToggles) editor.putBoolean("namaz-alert:" + item.getIndex(), true).apply();
        AlertScheduler.scheduleAlarm(alarmManager, item, context, persistToggles);
    }

    private void cancelAlarm(NamazAlarm item) {

        if (persistToggles) editor.putBoolean("namaz-alert:" + item.getIndex(), false).apply();
        AlertScheduler.cancelAlarm(alarmManager, item, context, persistToggles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.activity_main_fullitemview, parent, false);
        }

        // A null item leaves the row unbound and returns it as it is.
        NamazAlarm namazItem = getItem(position);
        if (namazItem != null) {
            // The index is set before any scheduling, so the preference key and the alarm match
            // this row.
            namazItem.setIndex(position);
            MaterialTextView titleView = view.findViewById(R.id.medium_title_text_view);
            MaterialTextView timeView = view.findViewById(R.id.small_title_text_view);
            ImageView imageView = view.findViewById(R.id.notification_select);

            int blue = ContextCompat.getColor(context, R.color.blue);
            int grey = ContextCompat.getColor(context, R.color.alert_off);

            if (titleView != null) {
                titleView.setText(namazItem.getTitle());
            }
            if (timeView != null) {
                // The round-off preference defaults to false when it is unset.
                String formattedTime = PrayerTimeUtils.formatTimeChoice(namazItem.getTime(), sharedPref.getBoolean("welverix.namazawqaat.KEY_ROUND_OFF_MINUTE", false));
                timeView.setText(formattedTime);
            }

            // Set icon color from the alert state
            imageView.setColorFilter(namazItem.isAlert() ? blue : grey);

            // Click sets state
            imageView.setOnClickListener(v -> onToggleClicked(namazItem, imageView, grey, blue, v));

            // Refresh the alarms with updated times
            if (!namazItem.isAlert()) {
                // Every bind re-issues either schedule or cancel, so alarms follow the time just
                // shown. Scrolling a row back into view runs this again and, with persistToggles,
                // rewrites its preference.
                imageView.setColorFilter(grey);
                cancelAlarm(namazItem);
            } else {
                imageView.setColorFilter(blue);
                scheduleAlarm(namazItem);
            }

        }
        return view;
    }
}
