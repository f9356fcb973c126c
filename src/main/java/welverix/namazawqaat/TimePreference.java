/*
 * A dialog preference that keeps a time as an HH:mm string and mirrors it in hour and minute
 * fields. Each setTime persists the string and rewrites the summary as the original summary text
 * followed by the time.
 */
package welverix.namazawqaat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference {
    private int hour = 0;
    private int minute = 0;
    private CharSequence summaryText;

    public TimePreference(Context context) { this(context, null); }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        // The XML summary is captured once, so it stays a fixed prefix while updateSummary
        // replaces the text that is shown.
        summaryText = getSummary();
        updateSummary();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.preference_time_dialog;
    }

    public int getHour() { return hour; }

    public int getMinute() { return minute; }

    public void setTime(final int hour, final int minute) {
        this.hour = hour;
        this.minute = minute;
        // Values are padded to two digits, so setTime(5, 7) stores 05:07; they are stored as
        // given, with no range checks.
        persistString(String.format("%02d:%02d", hour, minute));
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The persisted value wins; otherwise the XML default is used, or 00:00 when there is
        // none.
        String value = getPersistedString(defaultValue == null ? "00:00" : defaultValue.toString());
        setTimeFromString(value);
    }

    public void setTimeFromString(String str) {
        // split runs outside the try, so str must not be null. 7:3 gives 07:03, while abc or 12
        // throw inside the try and reset the time to 00:00.
        String[] parts = str.split(":");
        try {
            setTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (Exception e) {
            setTime(0, 0);
        }
    }

    private void updateSummary() {
        String current = String.format("%02d:%02d", hour, minute);
        setSummary(summaryText != null ? String.format("%s: %s", summaryText, current) : current);
    }
}
