/*
 * Computes a day's prayer times from sunrise and sunset at the stored latitude, longitude and time
 * zone, dividing daylight and the rest of the day each into twelve equal parts. Each time and name
 * is stored under the indexed "namaz-time:" and "namaz-name:" keys that NotificationHelper reads
 * when an alarm fires. When asked, the first alert-enabled upcoming prayer is also saved as the
 * next alert. The rest are name tables, Hijri month data, and small formatting, parsing and
 * rounding helpers.
 */
package welverix.namazawqaat;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;
import app.prayer.CalendarUtils;
import app.prayer.SunTimesCalculator;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public abstract class PrayerTimeUtils {

	public static final String[] MONTH_NAMES = {
		"January",
		"February",
		"March",
		"April",
        "May",
		"June",
        "July",
		"August",
        "September",
		"October",
		"November",
		"December"
	};

    public static final String[] MONTH_NAMES_SHORT = {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sept",
        "Oct",
        "Nov",
        "Dec"
    };
	public static final String[] ISLAMIC_MONTH_NAMES = {
		"Moharram-ul Haraam",
		"Safar-ul Muzaffar",
		"Rabi-ul Awwal",
		"Rabi-ul Akhar",
		"Jumadal Ula",
		"Jumadal Ukhra",
		"Rajab-ul Asab",
		"Shabaan-ul Kareem",
		"Shehrullah-il Moazzam",
		"Shawwal-ul Mukarram",
		"Zilqada-til Haraam",
		"Zilhijja-til Haraam"};
	
    public static final int[] LEAP_CYCLE_DAYS = {
        2, 5, 8, 10, 13, 16, 19, 21, 24, 27, 29
    };

    // Number of days in each Islamic month
    public static final int[] ISLAMIC_MONTH_DAYS = {
        30, 29, 30, 29, 30, 29, 30, 29, 30, 29, 30, 29
    };

    /**
     * These prayer indices get no ringtone. NotificationHelper also moves them to the general
     * channel unless vibration-only applies.
     */
    public static final Set<Integer> NO_RINGTONE_INDICES = new HashSet<>(Arrays.asList(2, 4, 5, 8));

    /**
     * Parses the string as an int, which throws NumberFormatException for non-integer text, then
     * formats it with the Arabic locale's number format.
     */
    static String toArabicNumerals(String num) {
        int n= Integer.parseInt(num);
        return NumberFormat.getNumberInstance(new Locale("ar")).format(n);
    }

    public static ArrayList<NamazAlarm> getNamazTimes(Context context, Calendar c, boolean setNextAlert) {
        /*
        Calculate namaz times for this calendar

        Return a list of NamazAlarm holding the name and timing of each namaz,
        also stored in the preferences as
        namaz-name:index -> name
        namaz-time:index -> time
        */
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
            "welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        ArrayList<NamazAlarm> returnArray = new ArrayList<>();

        // Old next-alert keys are cleared first, so a run that finds no alert-enabled next prayer
        // leaves none behind.
        if (setNextAlert) {
            // reset the next preferences
            editor.remove("welverix.namazawqaat.NEXT_ALERT_NAME")
                .remove("welverix.namazawqaat.NEXT_ALERT_TIME")
                .remove("welverix.namazawqaat.NEXT_ALERT_INDEX")
                .apply();
        }
        
        boolean roundOff = sharedPref.getBoolean("welverix.namazawqaat.KEY_ROUND_OFF_MINUTE", false);
        // The stored strings must parse as doubles below, or parseDouble throws.
        String lat = sharedPref.getString("welverix.namazawqaat.KEY_LATITUDE", context.getString(R.string.karachi_latitude));
        String lon = sharedPref.getString("welverix.namazawqaat.KEY_LONGITUDE", context.getString(R.string.karachi_longitude));
        String tz = sharedPref.getString("welverix.namazawqaat.KEY_TIMEZONE", context.getString(R.string.karachi_timezone));

        // Set timezone and calculate sunrise/sunset in user selected timezone
        TimeZone targetTz = TimeZone.getTimeZone(tz);
        // This changes the time zone of the caller's own Calendar object.
        c.setTimeZone(targetTz);

        double userLat = Double.parseDouble(lat);
        double userLong = Double.parseDouble(lon);
        
        Calendar[] sunTimes = SunTimesCalculator.calculateSunTimes(c, userLat, userLong, c.getTimeZone());
        Calendar sunrise = sunTimes[0];
        Calendar sunset = sunTimes[1];

        // Returns an empty list with nothing stored if either sun time is null, although the
        // next-alert keys have already been cleared.
        if (sunrise == null || sunset == null) return returnArray;

        // Adjust for tomorrow
        if (setNextAlert && c.getTimeInMillis() > sunset.getTimeInMillis()) {
            Calendar tomorrow = (Calendar)c.clone();
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            sunTimes = SunTimesCalculator.calculateSunTimes(tomorrow, userLat, userLong, tomorrow.getTimeZone());
            sunrise = sunTimes[0];
            sunset = sunTimes[1];
        }

        // One twelfth of sunrise-to-sunset, and one twelfth of what getRemainingDayMillis returns.
        // With sunrise 06:00 and sunset 18:00, dayLength is 1 h, so zawwal runs 12:00 to 14:00 and
        // index 5 falls at 16:00.
        long dayLength = SunTimesCalculator.getTimeDifferenceMillis(sunrise, sunset) / 12;
        long nightLength = SunTimesCalculator.getRemainingDayMillis(sunrise, sunset) / 12;

        // 20 gives a ratio of 1,200,000 / 3,600,000 = 1/3, so nightDiff is a third of one night
        // part. With 1 h parts and sunrise 06:00, fajr is 06:00 − 60 − 20 min = 04:40.
        long nightDiff = angleToMillis(20L, nightLength);
        
        long sunriseMillis = sunrise.getTimeInMillis();
        long sunsetMillis = sunset.getTimeInMillis();

        // Namaz times
        long fajrMillis = sunriseMillis - nightLength - nightDiff;
        long ishrakMillis = sunriseMillis - nightLength;
        long ishrakEndMillis = sunriseMillis;
        long zawwalStartMillis = sunriseMillis + 6*dayLength;
        long zawwalEndMillis = sunriseMillis + 6*dayLength + 2*dayLength;
        long asarEndMillis = sunsetMillis;
        // Six night parts before sunrise, ending one part later. With 1 h parts and sunrise 06:00,
        // this is 00:00 to 01:00 of the same calendar day.
        long ishaStartMillis = sunriseMillis - 6*nightLength;
        long ishaEndMillis = sunriseMillis - 6*nightLength + nightLength;

        // Array order fixes each prayer's index, used in the preference keys, the ringtone choice
        // and NO_RINGTONE_INDICES.
        long[] namazTimes = {
            roundToMinute(fajrMillis, roundOff),
            roundToMinute(ishrakMillis, roundOff),
            roundToMinute(ishrakEndMillis, roundOff),
            roundToMinute(zawwalStartMillis, roundOff),
            roundToMinute(zawwalEndMillis, roundOff),
            roundToMinute(zawwalEndMillis + 2*dayLength, roundOff),
            roundToMinute(asarEndMillis, roundOff),
            roundToMinute(ishaStartMillis, roundOff),
            roundToMinute(ishaEndMillis, roundOff)
        };

        String[] namazDefaults = context.getResources()
            .getStringArray(R.array.namaz_names_default);
        int index = 0;
        // The names resource may hold at most nine entries, or namazTimes[index] throws.
        for (String namaz: namazDefaults) {
            long nTime = namazTimes[index];
            // By default only indices 1, 3 and 6 alert; a stored namaz-alert value overrides this.
            boolean nAlert = (
                index == 1
                || index == 3
                || index == 6
            );

            // Times and names are written on every call, even when setNextAlert is false.
            editor.putLong("namaz-time:" + index, nTime)
                .putString("namaz-name:" + index, namaz).apply();

            nAlert = sharedPref.getBoolean("namaz-alert:" + index, nAlert);
            returnArray.add(new NamazAlarm(index, namaz, nTime, nAlert));
            ++index;
        }
        
        if (setNextAlert) {
            // Check next alert
            NamazAlarm nextAlert = AlertScheduler.findNextAlarm(returnArray, c);
            if (null != nextAlert) {
                // The found prayer is saved only if its alert is on; otherwise the next-alert keys
                // stay cleared.
                if (nextAlert.isAlert()) {
                    // save it as new next event
                    editor.putString("welverix.namazawqaat.NEXT_ALERT_NAME", nextAlert.getTitle())
                        .putLong("welverix.namazawqaat.NEXT_ALERT_TIME", nextAlert.getTime())
                        .putInt("welverix.namazawqaat.NEXT_ALERT_INDEX", nextAlert.getIndex())
                        .apply();
                }
            }
        }

        return returnArray;
    }


    static int[] getHijriDate(Calendar c) {
        return CalendarUtils.gregorianToHijri(c);
    }

    // Format:  January 1990
    static String formatMonthYear(Calendar c) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(c.getTimeInMillis()));
    }

    static String formatDate(Calendar c, boolean abbreviate) {
        // Formats as two-digit day, short month name and four-digit year in the default locale.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(c.getTimeInMillis()));
    }

    public static String formatTime(long timeMillis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(timeMillis).toLowerCase();
    }

    public static String formatTimeChoice(long timeMillis, boolean abbreviate) {
        // SHORT omits seconds and MEDIUM usually shows them; both are lower-cased, for example
        // "PM" becomes "pm".
        return abbreviate ? DateFormat.getTimeInstance(DateFormat.SHORT).format(timeMillis).toLowerCase()
            : DateFormat.getTimeInstance(DateFormat.MEDIUM).format(timeMillis).toLowerCase();
    }
    
    public static String formatTwoDigits(int num) {
        /* Format 2 digit integer: 0 -> 00 */
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());
        // Pads to at least two digits: 7 gives "07", while 123 stays "123".
        formatter.applyPattern("00");
        return formatter.format(num);
    }
    
    // Parses input in format: "19:13"
    static int parseHour(String time) {
        // "19:13" gives 19 here and 13 from parseMinute; input with no colon makes parseMinute
        // throw ArrayIndexOutOfBoundsException.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]);
    }
    
    static int parseMinute(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[1]);
    }

    static long angleToMillis(long nightDegree, double nightLength) {
        long oneHourMillis = 60 * 60 * 1000;
        // Works out to nightDegree / 60, a fraction of one night part. For example, 20 gives a
        // third of nightLength, rounded to the nearest millisecond.
        double offsetRatio = (double)(nightDegree * 60 * 1000L) / oneHourMillis;
        return Math.round(offsetRatio * nightLength);
    }

    private static long roundToMinute(long timeMillis, boolean roundOff) {
        if (!roundOff) return timeMillis;

        // Round off the time
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(timeMillis);

        // If seconds >= 30, round up
        if (temp.get(Calendar.SECOND) * 1000 + temp.get(Calendar.MILLISECOND) >= 30 * 1000) {
            temp.add(Calendar.MINUTE, 1);
        }

        temp.set(Calendar.SECOND, 0);
        temp.set(Calendar.MILLISECOND, 0);
        
        return temp.getTimeInMillis();
    }

}
