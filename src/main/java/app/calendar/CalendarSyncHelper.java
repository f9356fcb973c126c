/*
 * Copies the app's miqaat events into the device calendar through the Android CalendarContract
 * provider. Callers first check or request calendar read and write access, then list the calendars
 * the user may add events to, and pass one calendar's id to syncEvents. syncEvents first deletes
 * every event in that calendar whose description starts with a fixed marker string. It then
 * inserts one all-day UTC event for each date that an event falls on in the current Gregorian
 * year, converting Hijri dates through CalendarUtils. Because each inserted description starts
 * with that marker, the next clearSyncedEvents call can find and remove only these events.
 */
package app.calendar;

import app.model.MiqaatEvent;
import app.prayer.CalendarUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import welverix.namazawqaat.R;

/**
 * Declared abstract and holds only static members, so its helpers are called on the class itself.
 */
public abstract class CalendarSyncHelper {

    private static final String TAG = "CalendarSyncHelper";

    /**
     * Both permissions must be granted: listing calendars needs read access and syncing needs
     * write access. Every public calendar operation below checks this first.
     */
    public static boolean hasCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both permissions in one prompt. The request code 101 is handed back with the result
     * to the activity's permission-result callback.
     */
    public static void requestCalendarPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR},
                101);
    }

    /**
     * Returns an empty list when permission is missing, when the query returns a null cursor, or
     * when any exception is thrown. If an exception is thrown partway through the rows, the
     * calendars read before it are still returned.
     */
    public static ArrayList<WritableCalendar> getWritableCalendars(Context context) {
        ArrayList<WritableCalendar> calendars = new ArrayList<>();
        if (!hasCalendarPermission(context)) {
            Log.e(TAG, "getWritableCalendars: Calendar permissions not granted.");
            return calendars;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String[] projection = new String[] {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        };

        // Access levels in CalendarContract are ordered numbers, so "at least contributor" keeps
        // calendars that accept new events. It drops lower levels such as read-only and free/busy.
        String selection = "(" + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?)";
        String[] selectionArgs = new String[] {
                String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
        };

        Log.d(TAG, "Querying for writable calendars (Access >= " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR + ")");

        Cursor cur = null;
        try {
            cur = cr.query(uri, projection, selection, selectionArgs, null);
            if (cur != null) {
                // getColumnIndexOrThrow throws if the provider lacks a column. The catch below
                // turns that into an empty result.
                int idCol = cur.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
                int nameCol = cur.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                int accountCol = cur.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);
                int accessLevelCol = cur.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);

                while (cur.moveToNext()) {
                    long id = cur.getLong(idCol);
                    String displayName = cur.getString(nameCol);
                    String accountName = cur.getString(accountCol);
                    int accessLevel = cur.getInt(accessLevelCol); // Read CALENDAR_ACCESS_LEVEL

                    Log.d(TAG, "Found writable calendar - ID: " + id + ", Name: " + displayName + ", Account: " + accountName + ", Access: " + accessLevel);
                    calendars.add(new WritableCalendar(id, displayName, accountName));
                }
                Log.d(TAG, "Found " + calendars.size() + " writable calendars.");
            } else {
                Log.w(TAG, "Query for writable calendars returned null cursor.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying writable calendars", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null) {
                cur.close();
            }
        }
        return calendars;
    }


    /**
     * Returns the number of rows the provider actually inserted, or 0 without permission. An event
     * can add zero, one or several rows, depending on how many of its dates fall in the current
     * year.
     */
    public static int syncEvents(Context context, List<MiqaatEvent> events, long targetCalendarId) {
        if (!hasCalendarPermission(context)) {
            Toast.makeText(context, R.string.calendar_permission_not_granted, Toast.LENGTH_LONG).show();
            return 0;
        }

        // Clearing first keeps repeated syncs from piling up duplicates. Its return value is
        // ignored, so a failed clear still goes on to insert.
        clearSyncedEvents(context, targetCalendarId);

        ContentResolver cr = context.getContentResolver();
        int addedCount = 0;

        // All-day events are stored as UTC midnights, as CalendarContract expects for ALL_DAY
        // rows. The default zone is used only to anchor the Hijri lookup.
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        TimeZone defaultTimeZone = TimeZone.getDefault();

        // Only dates in the current Gregorian year are produced, including dates earlier in the
        // year that have already passed.
        int gregorianYearToUse = Calendar.getInstance().get(Calendar.YEAR); // Use current year based on device clock
        Log.d(TAG, "Starting sync process for target Gregorian year: " + gregorianYearToUse + " using CalendarUtility");

        for (MiqaatEvent event : events) {
            List<int[]> gregorianComponentsToAdd = new ArrayList<>();
            boolean isRecurring = false;
            String originalDateStr;

            try {
                // calendarType 1 is Hijri
                if (event.getCalendarType() == 1) {
                    // An empty list means this Hijri day/month does not land in the target year,
                    // or its conversion failed, so the event is skipped.
                    gregorianComponentsToAdd = findGregorianDatesForHijri(event.getDay(), event.getMonth(), gregorianYearToUse, defaultTimeZone);

                    if (gregorianComponentsToAdd.isEmpty()) {
                        continue;
                    }

                } else {
                    // Event months are 1 to 12 and Calendar months start at 0. For example, month
                    // 3 becomes 2, which is MARCH.
                    int gMonth = event.getMonth() - 1;
                    int gDay = event.getDay();
                    gregorianComponentsToAdd.add(new int[]{gDay, gMonth, gregorianYearToUse});
                    // isRecurring only chooses the reference label and the log wording. No
                    // recurrence rule is written into the event values.
                    isRecurring = true;
                }

                for (int[] gComps : gregorianComponentsToAdd) {
                    int gDay = gComps[0];
                    int gMonth = gComps[1];
                    int gYear = gComps[2];

                    Calendar startCal = Calendar.getInstance(utcTimeZone);
                    // clear() zeroes every field, so after set() the calendar holds exactly
                    // midnight UTC of that day.
                    startCal.clear();
                    startCal.set(gYear, gMonth, gDay);
                    // The Gregorian date is converted back to Hijri only to take its year (index
                    // 2) for the reference label.
                    int[] hijriDate = CalendarUtils.gregorianToHijri(startCal);
                    int hYear = hijriDate[2];
                    if (isRecurring) {
                        originalDateStr = "Gregorian (" + gDay + "/" + (gMonth + 1) + "/" + gYear + ")";
                        Log.d(TAG, "Processing " + originalDateStr + " event: " + event.getName());
                    } else {
                        // Original Hijri date with the Hijri year of the converted date
                        originalDateStr = "Hijri (" + event.getDay() + "/" + event.getMonth() + "/" + hYear + ")";
                    }

                    long startMillisUTC = startCal.getTimeInMillis();
                    // The end is the next UTC midnight. For day 15 of month index 2, the start is
                    // 15 March at 00:00 UTC and the end is 16 March at 00:00 UTC.
                    startCal.add(Calendar.DATE, 1);
                    long endMillisUTC = startCal.getTimeInMillis();
                    Log.d(TAG, "Calculated UTC startMillis: " + startMillisUTC + " for " + event.getName());

                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, startMillisUTC);
                    values.put(CalendarContract.Events.ALL_DAY, 1);
                    values.put(CalendarContract.Events.DTEND, endMillisUTC);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, utcTimeZone.getID());

                    values.put(CalendarContract.Events.TITLE, event.getName());
                    // The marker must stay first in the description and must match the identifier
                    // in clearSyncedEvents exactly, because deletion matches on that prefix.
                    StringBuilder descriptionBuilder = new StringBuilder();
                    // Marker used to find synced events when clearing
                    descriptionBuilder.append("-- NAMAZ-AWQAAT --");

                    // Add note if it exists and is not empty
                    String note = event.getNote();
                    if (note != null && !note.isEmpty()) {
                        if (descriptionBuilder.length() > 0) {
                            descriptionBuilder.append("\n"); // Add newline if not empty
                        }
                        descriptionBuilder.append(note);
                    }

                    // Add flag information
                    switch (event.getFlag()) {
                        // Only flag 1 adds a line, which is the off-day title in parentheses. Any
                        // other flag value adds nothing.
                        case 1 : {
                            if (descriptionBuilder.length() > 0) {
                                descriptionBuilder.append("\n");
                            }
                            descriptionBuilder.append("(")
                                    .append(context.getString(R.string.day_offdays_title))
                                    .append(")");
                            break;
                        }
                    }

                    if (descriptionBuilder.length() > 0) {
                        descriptionBuilder.append("\n");
                    }
                    // The reference date label is appended directly after the disclaimer text, on
                    // the same line.
                    descriptionBuilder.append(context.getString(R.string.event_manager_disclaimer_text));

                    // Add original date for reference
                    descriptionBuilder.append(originalDateStr);

                    // Set the final description
                    values.put(CalendarContract.Events.DESCRIPTION, descriptionBuilder.toString());

                    values.put(CalendarContract.Events.CALENDAR_ID, targetCalendarId);

                    // insert returns null when the provider rejects the row. Only non-null results
                    // are counted.
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    if (uri != null) {
                        addedCount++;
                        String recurrenceType = isRecurring ? "recurring" : "non-recurring";
                        Log.d(TAG, "Added " + recurrenceType + " all-day event: " + event.getName() + " (Orig: " + originalDateStr + ") to calendar ID: " + targetCalendarId);
                    } else {
                        Log.w(TAG, "Failed to add event: " + event.getName() + " (Orig: " + originalDateStr + ") to calendar ID: " + targetCalendarId);
                    }
                }
            } catch (Exception e) {
                // Each event has its own try block, so one failing event is logged and the
                // remaining events are still synced.
                String details = (event.getCalendarType() == 1) ?
                        "Hijri (" + event.getDay() + "/" + event.getMonth() + ")" :
                        "Gregorian (" + event.getDay() + "/" + event.getMonth() + ")";
                Log.e(TAG, "Error processing event: " + event.getName() + " (ID: " + event.getId() + ", Orig Date: " + details + ")", e);
            }
        }

        return addedCount;
    }


    /**
     * Returns the number of deleted events, or -1 when permission is missing or the query fails.
     * Rows are deleted one at a time by id, so a failed row is logged and skipped without stopping
     * the others.
     */
    public static int clearSyncedEvents(Context context, long calendarId) {
        if (!hasCalendarPermission(context)) {
            Log.e(TAG, "clearSyncedEventsFromCalendar: Calendar permissions not granted.");
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        int deletedCount = 0;
        String[] projection = new String[] { CalendarContract.Events._ID };

        String identifier = "-- NAMAZ-AWQAAT --"; // Our marker
        // Both conditions are bound as arguments. This limits deletion to the one calendar and to
        // descriptions beginning with the marker, leaving the user's own events alone.
        String selection = CalendarContract.Events.CALENDAR_ID + " = ? AND " +
                CalendarContract.Events.DESCRIPTION + " LIKE ?";
        // Use '%' wildcard for matching description starting with identifier
        String[] selectionArgs = new String[]{ String.valueOf(calendarId), identifier + "%" };

        Log.d(TAG, "Querying for events to delete on calendar ID: " + calendarId + " with description LIKE '" + identifier + "%'");

        Log.d(TAG, "CLEAR: Attempting to clear Calendar ID: [" + calendarId + "]");
        Log.d(TAG, "CLEAR: Using Identifier String: [" + identifier + "]");
        Log.d(TAG, "CLEAR: Using Selection LIKE pattern: [" + identifier + "%]");

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                Log.d(TAG, "Found " + cursor.getCount() + " events matching criteria for deletion.");
                int idColIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID);
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(idColIndex);
                    // Builds the single-event URI, for example Events.CONTENT_URI followed by the
                    // event id.
                    Uri deleteUri = ContentUris.withAppendedId(uri, eventId);

                    try {
                        int rows = cr.delete(deleteUri, null, null);
                        if (rows > 0) {
                            deletedCount++;
                            Log.d(TAG, "Deleted event with ID: " + eventId + " from calendar ID: " + calendarId);
                        } else {
                            Log.w(TAG, "Failed to delete event with ID: " + eventId + " (delete returned 0 rows).");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error deleting event ID: " + eventId, e);
                    }
                }
            } else {
                Log.w(TAG, "Query for events to delete returned null cursor.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying events for deletion", e);
            // Returning -1 from inside try still runs the finally block, so the cursor is closed.
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "Finished clearing events. Total deleted: " + deletedCount);
        return deletedCount;
    }
    /**
     * Collects every Gregorian date in the target year that this Hijri day/month falls on. Each
     * entry is {day, month, year} exactly as CalendarUtils returns it, and syncEvents passes the
     * month straight to Calendar.set. A Hijri year is about eleven days shorter than a Gregorian
     * one, so the list can be empty or hold more than one date.
     */
    private static List<int[]> findGregorianDatesForHijri(int hDay, int hMonth, int targetGregorianYear, TimeZone tz) {
        List<int[]> results = new ArrayList<>();
        try {
            // This anchor uses the device's default zone, while syncEvents builds its events in
            // UTC.
            Calendar startCal = Calendar.getInstance(tz);
            startCal.clear();
            startCal.set(targetGregorianYear, Calendar.JANUARY, 1);
            // Takes the Hijri year current on 1 January of the target year as the centre of the
            // search.
            int approxHijriYear = CalendarUtils.gregorianToHijri(startCal)[2];
            Log.d(TAG, "findAllGregorianComponentsForHijri: Target Greg Year=" + targetGregorianYear + ", Approx Hijri Year at start=" + approxHijriYear);

            // Check previous, current, and next Hijri years to catch conversions that fall within the target Gregorian year
            int[] hYearsToCheck = {approxHijriYear - 1, approxHijriYear, approxHijriYear + 1};

            // Each of the three candidate Hijri years is converted independently, and any that
            // land in the target year are kept.
            for (int hYear : hYearsToCheck) {
                Log.d(TAG, "findAllGregorianComponentsForHijri: Checking Hijri Year " + hYear);
                int[] gDateComps = CalendarUtils.hijriToGregorian(hYear, hMonth, hDay);
                // A result that is not exactly three elements is treated as a failed conversion
                // for that year.
                if (gDateComps.length == 3) {
                    int gDay = gDateComps[0];
                    int gMonth = gDateComps[1];
                    int gYear = gDateComps[2];
                    Log.d(TAG, "findAllGregorianComponentsForHijri: Hijri " + hYear + " -> Gregorian Date: " + gDay + "/" + gMonth + "/" + gYear);
                    if (gYear == targetGregorianYear) {
                        Log.d(TAG, "findAllGregorianComponentsForHijri: Match found for target year " + targetGregorianYear + ". Adding.");
                        results.add(gDateComps);
                    }
                } else {
                    Log.w(TAG, "findAllGregorianComponentsForHijri: Conversion failed for Hijri Year " + hYear);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in findAllGregorianComponentsForHijri for " + hDay + "/" + hMonth + " in Greg year " + targetGregorianYear, e);
            // Any exception discards matches already found and returns an empty list, so
            // syncEvents skips the event.
            return new ArrayList<>();
        }
        Log.d(TAG, "findAllGregorianComponentsForHijri: Found " + results.size() + " occurrences for " + hDay + "/" + hMonth + " in Greg year " + targetGregorianYear);
        return results;
    }

    // Simple data class to hold writable calendar info
    public static class WritableCalendar {
        /**
         * The provider's Calendars._ID, which callers pass to syncEvents as targetCalendarId.
         */
        public final long id;
        public final String displayName;
        public final String accountName;

        WritableCalendar(long id, String displayName, String accountName) {
            this.id = id;
            this.displayName = displayName;
            this.accountName = accountName;
        }

        @Override
        public String toString() {
            // Adding the account name distinguishes calendars that share a display name across
            // different accounts.
            return displayName + " (" + accountName + ")";
        }
    }

}
