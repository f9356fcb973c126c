/*
 * Converts between Gregorian dates and the tabular Hijri calendar by way of Julian day numbers.
 * Both directions count days from EPOCH_JDN: whole 30-year cycles first, then single years through
 * isLeapYear, then months through getDaysInMonth. LocalDate supplies the Gregorian side, through
 * its epoch day plus EPOCH_DAY_JDN. The remaining methods wrap these in Calendar, LocalDate or
 * int[] forms, and build labels from string arrays indexed by month - 1.
 */
package app.prayer;

import android.content.Context;

import java.time.LocalDate;
import java.util.Calendar;

import welverix.namazawqaat.PrayerTimeUtils;
import welverix.namazawqaat.R;

/**
 * The Fatimid tabular Hijri calendar. Months alternate 30 and 29 days, month 12 gains a day in a
 * leap year, and the leap years hold the places PrayerTimeUtils.LEAP_CYCLE_DAYS in each 30-year
 * cycle. Hijri dates are int[]{day, month 1-12, year}.
 */
public abstract class CalendarUtils {
    /**
     * Julian day number of 1 Muharram 1 AH, Thursday 15 July 622 (Julian).
     */
    private static final long EPOCH_JDN = 1948439;
    /**
     * Julian day number of 1970-01-01, which is epoch day 0 of LocalDate.
     */
    private static final long EPOCH_DAY_JDN = 2440588;
    private static final int CYCLE_YEARS = 30;
    /**
     * Days in one 30-year cycle: 354 for each year plus one for each listed leap place, since only
     * month 12 of a leap year gains a day.
     */
    private static final long CYCLE_DAYS = CYCLE_YEARS * 354 + PrayerTimeUtils.LEAP_CYCLE_DAYS.length;

    private static boolean isLeapYear(int hYear) {
        // Maps the year to its place 1-30 in the cycle, so years 1, 31 and 1441 all have place 1.
        int place = ((hYear - 1) % CYCLE_YEARS) + 1;
        for (int leap : PrayerTimeUtils.LEAP_CYCLE_DAYS) {
            if (leap == place) return true;
        }
        return false;
    }

    private static int getDaysInYear(int hYear) {
        return isLeapYear(hYear) ? 355 : 354;
    }

    public static int getDaysInMonth(int hYear, int hMonth) {
        // hMonth must be 1-12, or the array index fails. The tests expect 30 days for month 12 of
        // 1445 and 29 for month 12 of 1446.
        return PrayerTimeUtils.ISLAMIC_MONTH_DAYS[hMonth - 1] + (hMonth == 12 && isLeapYear(hYear) ? 1 : 0);
    }

    private static long toJulianDay(int hYear, int hMonth, int hDay) {
        // Example for 1447: cycles = 1446 / 30 = 48, so 48 whole cycles are counted at once and
        // the loop below adds years 1441 to 1446 one by one. The hDay - 1 makes day 1 land on the
        // month's first day.
        int cycles = (hYear - 1) / CYCLE_YEARS;
        long days = cycles * CYCLE_DAYS;
        for (int y = cycles * CYCLE_YEARS + 1; y < hYear; y++) days += getDaysInYear(y);
        for (int m = 1; m < hMonth; m++) days += getDaysInMonth(hYear, m);
        return EPOCH_JDN + days + hDay - 1;
    }

    private static int[] fromJulianDay(long julianDay) {
        long days = julianDay - EPOCH_JDN;
        // The cast applies to the number of whole cycles, which becomes the first year of the
        // cycle holding the day. The remainder in days is then counted down through years and
        // months, and what is left plus 1 is the day.
        int year = (int) (days / CYCLE_DAYS) * CYCLE_YEARS + 1;
        days %= CYCLE_DAYS;
        while (days >= getDaysInYear(year)) days -= getDaysInYear(year++);
        int month = 1;
        while (days >= getDaysInMonth(year, month)) days -= getDaysInMonth(year, month++);
        return new int[]{(int) days + 1, month, year};
    }

    /**
     * month0 is zero-based, as Calendar.MONTH is.
     */
    public static int[] gregorianToHijri(int year, int month0, int day) {
        // LocalDate.of rejects an impossible date such as 30 February with a DateTimeException.
        // Example: 2000-01-01 has epoch day 10957 and so Julian day 2451545, which the tests
        // expect to be day 25 of month 9 of 1420.
        return fromJulianDay(LocalDate.of(year, month0 + 1, day).toEpochDay() + EPOCH_DAY_JDN);
    }

    public static int[] gregorianToHijri(Calendar c) {
        // Calendar.MONTH is already zero-based, so it passes straight to the overload above.
        return gregorianToHijri(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static LocalDate toLocalDate(int hYear, int hMonth, int hDay) {
        return LocalDate.ofEpochDay(toJulianDay(hYear, hMonth, hDay) - EPOCH_DAY_JDN);
    }

    /**
     * Gives {day, zero-based month, year} of the Gregorian date.
     */
    public static int[] hijriToGregorian(int hYear, int hMonth, int hDay) {
        LocalDate date = toLocalDate(hYear, hMonth, hDay);
        return new int[]{date.getDayOfMonth(), date.getMonthValue() - 1, date.getYear()};
    }

    /**
     * Midnight of that date in the default time zone.
     */
    public static Calendar toCalendar(LocalDate date) {
        Calendar c = Calendar.getInstance();
        // clear() drops the time of day that getInstance took from now, so the result sits at
        // midnight with zero milliseconds.
        c.clear();
        c.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        return c;
    }

    /**
     * Gives {year, month 1-12, day} of the Gregorian date.
     */
    public static int[] getDateParts(Calendar c) {
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * Zero-based position of the day in its month's list of days.
     */
    public static int getMonthOffset(int day, int month) {
        // Matches MonthTimingAdapter's zero-based positions, so day 28 gives 27, the row of the
        // 28th.
        return day - 1;
    }

    /**
     * Example: "7 Rajab-ul Asab 1448".
     */
    public static String formatHijriDate(Context context, Calendar c) {
        int[] hijri = gregorianToHijri(c);
        return formatHijriDay(context, hijri) + " " + hijri[2];
    }

    /**
     * Example: "7 Rajab-ul Asab".
     */
    public static String formatHijriDay(Context context, int[] hijri) {
        // Looks up the month name in R.array.hijri_month_names at index hijri[1] - 1, so that
        // array must list the 12 months in order.
        return hijri[0] + " " + context.getResources().getStringArray(R.array.hijri_month_names)[hijri[1] - 1];
    }

    /**
     * Short form for the widgets. Example: "7 Rajab 1448".
     */
    public static String getHeaderLabel(Context context, Calendar c) {
        int[] hijri = gregorianToHijri(c);
        // Uses R.array.islamic_months, the short names, with the same month - 1 index.
        return hijri[0] + " " + context.getResources().getStringArray(R.array.islamic_months)[hijri[1] - 1] + " " + hijri[2];
    }
}
