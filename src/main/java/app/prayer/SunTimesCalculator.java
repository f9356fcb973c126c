/*
 * Computes sunrise and sunset for a date and position from a solar-position approximation. The
 * date is turned into a Julian day at UTC midnight, then into Julian centuries. From that come the
 * sun's declination and the equation of time, and the hour angle at which the sun's centre is
 * 0.833° below the horizon. Day fractions from UTC midnight become Calendars in the requested
 * zone, and both results are null when the sun never crosses that altitude. Two helpers measure
 * gaps between Calendars.
 */
package app.prayer;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public abstract class SunTimesCalculator {

    /**
     * Example: 2000-01-01 gives Y=1999, M=13, A=19, B=-13, and 2452653 + 428 + 1 - 13 - 1524.5 =
     * 2451544.5.
     */
    private static double julianDay(Calendar cal) {
        int Y, M, D;

        Y = cal.get(Calendar.YEAR);
        M = cal.get(Calendar.MONTH) + 1;
        D = cal.get(Calendar.DAY_OF_MONTH);

        // January and February are counted as months 13 and 14 of the previous year.
        if ( M <= 2 ){
            Y -= 1;
            M += 12;
        }

        int A = Y / 100;
        int B = 2 - A + (A / 4);

        return Math.floor( 365.25 * (Y + 4716) ) +
                Math.floor( 30.6001 * (M + 1) ) + D + B - 1524.5;
    }

    public static long getTimeDifferenceMillis(Calendar startCal, Calendar endCal) {
        // A null argument yields -1, which callers treat as a negative gap.
        if (startCal == null || endCal == null) return -1;

        return endCal.getTimeInMillis() - startCal.getTimeInMillis();
    }

    public static Calendar[] calculateSunTimes(Calendar cal, double latitude, double longitude, TimeZone tz) {
        // The clone keeps the caller's Calendar unchanged; switching it to UTC before zeroing the
        // time makes the date used the UTC date of cal's instant.
        Calendar c1 = (Calendar) cal.clone();

        c1.setTimeZone(TimeZone.getTimeZone("UTC"));
        c1.set( Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);

        double jday = julianDay(c1);
        // Julian centuries since the J2000 epoch; for 2000-01-01 this is -0.5 / 36525.
        double jc = (jday - 2451545) / 36525.0;

        double geomMeanLongSun = normalizeDegrees(280.46646 + jc * 36000.76983);
        double geomMeanAnomSun = normalizeDegrees(357.52911 + jc * 35999.05029);
        double eccentEarthOrbit = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc);
        double sunEqOfCtr = Math.sin(Math.toRadians(geomMeanAnomSun)) * (1.914602 - jc * (0.004817 + 0.000014 * jc)) + Math.sin(Math.toRadians(2 * geomMeanAnomSun)) * (0.019993 - 0.000101 * jc) + Math.sin(Math.toRadians(3 * geomMeanAnomSun)) * 0.000289;

        double sunTrueLong = geomMeanLongSun + sunEqOfCtr;
        double omega = 125.04 - 1934.136 * jc; // used for apparent longitude
        double sunAppLong = sunTrueLong - 0.00569 - (0.00478 * Math.sin( Math.toRadians(omega) ));

        double meanObliqEcliptic = 23 + ((26 + ((21.448 - jc * (46.815 + jc * (0.00059 - 0.001813 * jc))) / 60)) / 60);
        double obliqCorr = meanObliqEcliptic + 0.00256 * Math.cos( Math.toRadians(omega) );
        double sunDeclin = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(obliqCorr)) * Math.sin(Math.toRadians(sunAppLong))));

        double varY = Math.tan(Math.toRadians(obliqCorr / 2)) * Math.tan(Math.toRadians(obliqCorr / 2));
        double eqOfTime = 4 * Math.toDegrees(varY * Math.sin(2 * Math.toRadians(geomMeanLongSun)) - 2 * eccentEarthOrbit * Math.sin(Math.toRadians(geomMeanAnomSun)) + 4 * eccentEarthOrbit * varY * Math.sin(Math.toRadians(geomMeanAnomSun)) * Math.cos(2 * Math.toRadians(geomMeanLongSun)) - 0.5 * (varY * varY) * Math.sin(4 * Math.toRadians(geomMeanLongSun)) - 1.25 * (eccentEarthOrbit * eccentEarthOrbit) * Math.sin(2 * Math.toRadians(geomMeanAnomSun)));

        // The 90.833° zenith allows for refraction and the sun's radius; when its absolute value
        // exceeds 1, acos returns NaN.
        double haArg = Math.cos( Math.toRadians(90 + 0.833))
                / (Math.cos(Math.toRadians(latitude))*
                Math.cos( Math.toRadians(sunDeclin)))-
                Math.tan(Math.toRadians(latitude))*
                        Math.tan(Math.toRadians(sunDeclin));

        double hs =  Math.toDegrees(Math.acos(haArg));

        // 720 minutes is noon at Greenwich, shifted 4 minutes per degree of longitude and by the
        // equation of time; with longitude 0, eqOfTime 0 and hs 90, sunrise = (720 - 360) / 1440 =
        // 0.25, i.e. 06:00 UTC.
        double sunrise = (720 - 4 * longitude - eqOfTime - (hs * 4)) / 1440;
        double sunset  = (720 - 4 * longitude - eqOfTime + (hs * 4)) / 1440;

        Calendar sunriseCal = getCalendarAtOffset(sunrise, c1, tz);
        Calendar sunsetCal = getCalendarAtOffset(sunset, c1, tz);

        // Define sunrise sunset angle inline
        double sunriseSunsetAngle = -0.8333;

        // Polar day or night shows up as a value outside [-1, 1], and both times are then reported
        // as null.
        double haArgSunriseSunset =
                (Math.sin(Math.toRadians(sunriseSunsetAngle)) -
                        (Math.sin(Math.toRadians(latitude)) *
                                Math.sin(Math.toRadians(sunDeclin)))) /
                        (Math.cos(Math.toRadians(latitude)) *
                                Math.cos(Math.toRadians(sunDeclin)));

        if (haArgSunriseSunset > 1 || haArgSunriseSunset < -1) {
            sunriseCal = null;
            sunsetCal = null;
        }

        return new Calendar[]{sunriseCal, sunsetCal};
    }

    public static long getRemainingDayMillis(Calendar now, Calendar nextSunrise) {
        long diff = getTimeDifferenceMillis(now, nextSunrise);

        // Both "sunrise already passed" and a null argument give -1.
        if (diff < 0) return -1;

        // Example: sunrise 6 hours away gives 24 - 6 = 18 hours in milliseconds.
        return TimeUnit.DAYS.toMillis(1) - diff;
    }

    // return a Calendar object with time set to the day fraction passed in
    private static Calendar getCalendarAtOffset(double dayFraction, Calendar initCal, TimeZone tz) {
        // NaN arises when acos had no solution, and yields null.
        if (Double.isNaN(dayFraction)) return null;

        // A fraction below 0 or above 1 lands on the previous or next UTC day; 0.25 is 21,600,000
        // ms after UTC midnight.
        double millis = dayFraction * 24 * 60 * 60 * 1000;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis( initCal.getTimeInMillis() + Math.round(millis) );
        return calendar;
    }

    private static double normalizeDegrees(double degrees) {
        // Java's % keeps the sign, so -30 becomes -30 here and 330 after the correction.
        degrees = degrees % 360.0;

        if (degrees < 0) {
            degrees += 360.0;
        }

        return degrees;
    }
}
