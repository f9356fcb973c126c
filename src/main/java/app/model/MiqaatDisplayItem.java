/*
 * Carries the fields for showing one miqaat in a list: a title, an optional subtitle and a
 * day/month. calendarType selects whether getMonthName reads Hijri or Gregorian month names.
 */
package app.model;

import welverix.namazawqaat.PrayerTimeUtils;

public class MiqaatDisplayItem {
    private long id;
    private int day;
    private int month;
    private String title;
    private String subtitle;
    private int calendarType;

    public int getDay() {
        return day;
    }

    public int getCalendarType() {
        return calendarType;
    }


    public String getSubtitle() {
        return subtitle;
    }

    /**
     * month is 1-based and is used as an array index after subtracting one. A value outside 1 to
     * the array length throws ArrayIndexOutOfBoundsException.
     */
    public String getMonthName() {
        // calendarType 1 is Hijri
        if (this.getCalendarType() == 1)
            return PrayerTimeUtils.ISLAMIC_MONTH_NAMES[this.getMonth() - 1];

        return PrayerTimeUtils.MONTH_NAMES[this.getMonth() - 1];
    }

    public int getMonth() {
        return month;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // subtitle must be set before this is called, since equals is invoked on it. An empty
        // subtitle leaves just the title.
        return title + (subtitle.equals("") ? "" : " - " + subtitle);
    }

}
