/*
 * Stand-in for the device's calendar provider, a host program that is absent here. It keeps the
 * Calendars and Events tables of CalendarContract in SQLite and does real inserts, queries and
 * deletes. The start command and the tests register it under the "com.android.calendar" authority.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class StubCalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                + " account_name TEXT, calendar_access_level INTEGER)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT)");
        return true;
    }

    /**
     * "calendars" or "events", the first path segment of CalendarContract's content URIs.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0).equals("calendars") ? "Calendars" : "Events";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * A URI ending in an id deletes that row alone.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            return db.delete(table(uri), CalendarContract.Events._ID + " = ?", new String[]{uri.getLastPathSegment()});
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, while the device calendar provider updates the matching rows.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here, unlike the device calendar provider, which reports types for
        // calendar and event URIs.
        return null;
    }
}
