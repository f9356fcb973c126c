/*
 * Checks CalendarUtils against fixed date pairs, the leap-day rule for month 12, a day-by-day
 * round trip over 1900-2100, and the small Gregorian helpers. Gregorian months are passed
 * zero-based as in Calendar, and Hijri results are compared as {day, month, year}.
 */
package app.prayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;

public class CalendarUtilsTest {

    /**
     * Asserts both directions, so hijriToGregorian must return {day, month0, year} in the same
     * zero-based form.
     */
    private static void assertAnchor(int year, int month0, int day, int hDay, int hMonth, int hYear) {
        assertArrayEquals(new int[]{hDay, hMonth, hYear}, CalendarUtils.gregorianToHijri(year, month0, day));
        assertArrayEquals(new int[]{day, month0, year}, CalendarUtils.hijriToGregorian(hYear, hMonth, hDay));
    }

    @Test
    public void anchorsConvertBothWays() {
        assertAnchor(2025, 5, 26, 1, 1, 1447);
        assertAnchor(2026, 5, 15, 1, 1, 1448);
        assertAnchor(2026, 11, 15, 7, 7, 1448);
        assertAnchor(2000, 0, 1, 25, 9, 1420);
        // This anchor and the next sit at the ends of the range that the round-trip test walks,
        // which is Hijri years 1317 to 1524.
        assertAnchor(1900, 0, 1, 1, 9, 1317);
        assertAnchor(2100, 11, 31, 1, 11, 1524);
    }

    @Test
    public void onlyALeapYearHasThirtiethZilhijja() {
        assertEquals(30, CalendarUtils.getDaysInMonth(1445, 12));
        assertEquals(29, CalendarUtils.getDaysInMonth(1446, 12));
        assertEquals(LocalDate.of(2024, 7, 6), CalendarUtils.toLocalDate(1445, 12, 30));
        assertArrayEquals(new int[]{30, 12, 1445}, CalendarUtils.gregorianToHijri(2024, 6, 6));
        assertArrayEquals(new int[]{1, 1, 1446}, CalendarUtils.gregorianToHijri(2024, 6, 7));
    }

    @Test
    public void roundTripsHoldAcrossTheSupportedRange() {
        // Walks about 73,000 days, so any off-by-one at a cycle, year or month boundary shows up
        // as a date that fails to map back.
        for (LocalDate date = LocalDate.of(1900, 1, 1); !date.isAfter(LocalDate.of(2100, 12, 31)); date = date.plusDays(1)) {
            int[] hijri = CalendarUtils.gregorianToHijri(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            assertEquals(date, CalendarUtils.toLocalDate(hijri[2], hijri[1], hijri[0]));
        }
    }

    @Test
    public void monthTimingsDatePartsAndOffset() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2026, java.util.Calendar.FEBRUARY, 28);
        assertArrayEquals(new int[]{2026, 2, 28}, CalendarUtils.getDateParts(c));
        assertEquals(27, CalendarUtils.getMonthOffset(28, 2));
        assertEquals(0, CalendarUtils.getMonthOffset(1, 2));
    }
}
