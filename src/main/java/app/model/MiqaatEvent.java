/*
 * Holds one miqaat as read by the calendar sync: a day and month in either calendar, a name, an
 * optional note and a flag. Fields are set once in the constructor and only read afterwards.
 */
package app.model;

public class MiqaatEvent {
    private long id;
    private int day; // Hijri or Gregorian day, depending on calendarType
    private int month; // 1-12
    private String name;
    private String note;
    /**
     * 1 means Hijri. CalendarSyncHelper treats every other value as Gregorian.
     */
    private int calendarType;
    /**
     * CalendarSyncHelper adds an off-day line to the event description only when this is 1.
     */
    private int flag;

    public MiqaatEvent(long id, int day, int month, String name, String note, int calendarType, int flag) {
        this.id = id;
        this.day = day;
        this.month = month;
        this.name = name;
        this.note = note;
        this.calendarType = calendarType;
        this.flag = flag;
    }

    public int getDay() {
        return day;
    }

    public long getId() {
        return id;
    }
    public String getNote() {
        return note;
    }
    public int getMonth() {
        return month;
    }
    public String getName() {
        return name;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        // Omits note, calendarType and flag, so two events that differ only in those fields print
        // the same.
        return "MiqaatEvent{" +
                "id=" + id +
                ", day=" + day +
                ", month=" + month +
                ", name='" + name + '\'' +
                '}';
    }
}
