/*
 * Models one prayer alarm: its position, title, time value and whether alerting is on. Implements
 * Parcelable, so instances can be written to a Parcel and rebuilt through CREATOR.
 */
package app.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class NamazAlarm implements Parcelable {

    /**
     * Android uses CREATOR to rebuild alarms from a Parcel, one at a time or as an array.
     */
    public static final Creator<NamazAlarm> CREATOR = new Creator<NamazAlarm>() {
        @Override
        public NamazAlarm createFromParcel(Parcel in) {
            return new NamazAlarm(in);
        }

        @Override
        public NamazAlarm[] newArray(int size) {
            return new NamazAlarm[size];
        }
    };
    private int index;
    private String title;
    private long time;
    private boolean alert;

    public NamazAlarm(int index, String title, long time, boolean alert) {
        this.index = index;
        this.title = title;
        this.time = time;
        this.alert = alert;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: int, string, long, then the alert
     * flag as a byte. Any nonzero byte counts as true.
     */
    protected NamazAlarm(Parcel in) {
        index = in.readInt();
        title = in.readString();
        time = in.readLong();
        alert = in.readByte() != 0;
    }

    public int getIndex() {
        return index;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "Namaz{" +
                "index=" + index +
                ", title='" + title + '\'' +
                ", time=" + time +
                ", isAlert=" + alert +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must stay in step with the Parcel constructor's reads, or fields
        // would be read back into the wrong members.
        parcel.writeInt(index);
        parcel.writeString(title);
        parcel.writeLong(time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            parcel.writeBoolean(alert);
        else
            parcel.writeByte((byte) (alert ? 1 : 0));
    }

}
