/*
 * Shows a 24-hour TimePicker loaded from the TimePreference's hour and minute. When the user
 * confirms, the dialog offers the pick as "HH:mm" to the preference's change listener, and it
 * stores the hour and minute only if the listener accepts.
 */
package app.prayer;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import welverix.namazawqaat.R;
import welverix.namazawqaat.TimePreference;

/**
 * Dialog shown by TimePreference to let the user pick a time.
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {
    private TimePicker timePicker;

    private TimePreference getTimePreference() {
        return (TimePreference) getPreference();
    }

    public static TimePreferenceDialog newInstance(String key) {
        final TimePreferenceDialog fragment = new TimePreferenceDialog();
        final Bundle b = new Bundle(1);
        // PreferenceDialogFragmentCompat reads the "key" argument to find its preference.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The dialog layout must contain a TimePicker with id time_picker.
        if( (timePicker = view.findViewById(R.id.time_picker)) == null) throw new IllegalStateException
                ("Dialog view must contain a TimePicker with id 'time_picker'");

        TimePreference pref = getTimePreference();

        timePicker.setIs24HourView(true);
        timePicker.setHour( pref.getHour() );
        timePicker.setMinute( pref.getMinute() );
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // timePicker stays null if the view was never bound, so nothing is saved then.
        if (positiveResult && timePicker != null) {
            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();

            TimePreference pref = getTimePreference();
            // For 7:05 this gives "07:05".
            String time = String.format("%02d:%02d", hour, minute);

            if (pref.callChangeListener(time)) {
                pref.setTime(hour, minute);
            }
        }
    }
}
