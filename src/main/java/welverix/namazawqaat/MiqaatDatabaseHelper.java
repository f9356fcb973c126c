/*
 * Stores miqaat rows in one SQLite table, seeds it with a fixed list when the database is first
 * created, migrates those seeded rows between schema versions, and answers lookups by day, month,
 * calendar type or id. In getAllMiqaatForMonth, rows with TYPE 1 are matched against an Islamic
 * month and rows with TYPE 0 against Gregorian days and months, while the user column tells seeded
 * rows (0) from rows added through insertMiqaat (1). Callers obtain the single shared instance
 * through getInstance. Read methods open their own connection with getReadableDatabase, while
 * inserting, updating, deleting, clearing, resetting and importing go through the static
 * NamazAwqaat.database handle, which has to be set before those calls. Errors raised inside the
 * query methods' try blocks are logged and swallowed, so callers get an empty or partly filled
 * result rather than an exception.
 */
package welverix.namazawqaat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import app.model.MiqaatDisplayItem;
import app.model.MiqaatEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Kept as a process-wide singleton so that every caller shares one SQLiteOpenHelper and the
 * connection it caches; the constructor is private and getInstance is the only way to obtain it.
 */
class MiqaatDatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name under which the platform keeps the database in the app's database directory; with
     * no extension the file carries exactly this name.
     */
    private static final String DATABASE_NAME = "miqaats";
    /**
     * SQLiteOpenHelper calls onUpgrade with the stored version whenever this number is higher than
     * the one stored on the device. An upgrade from a version that has no case in onUpgrade drops
     * the table, user rows included, and reseeds it; upgrades that run through the switch end with
     * oldVersion set to this value.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String MIQAAT_TABLE = "miqaat";
    /**
     * Row key matched by deleteMiqaat, updateMiqaat and getSingleEventForID; the name follows the
     * platform convention that cursor adapters expect for the id column.
     */
    private static final String ID = "_id";
    private static final String DAY = "day";
    /**
     * Declared with NUMERIC affinity like DAY, so numeric text such as the strings written by
     * importFromStream is stored as a number and compares equal to bound day and month arguments.
     */
    private static final String MONTH = "month";
    private static final String NAME = "name";
    private static final String MADFAN = "madfan";
    /**
     * Every seeded row holds 0 or 1 here; getAllMiqaatForMonth treats 1 as a row keyed to an
     * Islamic month and 0 as a row keyed to a Gregorian day and month.
     */
    private static final String TYPE = "type";
    /**
     * The Java constant is LOCAL but the column is named user: 0 for rows seeded by onCreate or
     * inserted by onUpgrade (the column default), 1 for rows written by insertMiqaat, and whatever
     * value the file carries for rows loaded by importFromStream.
     */
    private static final String LOCAL = "user";

    /**
     * Created lazily on the first getInstance call and reused for the rest of the process.
     */
    private static MiqaatDatabaseHelper instance;

    /**
     * Private so that only getInstance builds the helper; a null cursor factory selects the
     * platform's default cursors.
     */
    private MiqaatDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Maps the current cursor row to a display item using only _id, name, madfan and type; day and
     * month are never set here, which is why getEventsForDate and getMiqaatForDate do not select
     * them. getColumnIndexOrThrow throws when a column is missing from the query, and the catch
     * then logs and returns the item with whichever setters had already run, so callers always get
     * a non-null object.
     */
    private MiqaatDisplayItem cursorToMiqaat(Cursor cursor) {
        MiqaatDisplayItem miqaat = new MiqaatDisplayItem();
        try {
            // The setters run in order; if a later column lookup throws, the values set before it
            // stay on the returned item.
            miqaat.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            miqaat.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
            miqaat.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow(MADFAN)));
            miqaat.setCalendarType(cursor.getInt(cursor.getColumnIndexOrThrow(TYPE)));
        } catch (Exception e) {
            Log.e("NamazDatabaseHelper", "Error in cursorToMiqaat: " + e.getMessage());
        }
        return miqaat;
    }

    /**
     * synchronized so that two threads calling at the same time cannot both see null and each
     * build a helper. The context passed on the first call is the one the helper keeps; contexts
     * passed later are ignored.
     */
    static synchronized MiqaatDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MiqaatDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Deletes every row, seeded and user-added alike, because a null where clause matches all
     * rows. The table and its AUTOINCREMENT counter remain, so later inserts keep numbering after
     * the highest id ever used. importFromStream calls this inside its own transaction so the
     * deletion can be rolled back.
     */
    void clearTable() {
        NamazAwqaat.database.delete(MIQAAT_TABLE, null, null);
    }

    /**
     * Binds id as a string argument and returns how many rows were removed: 1 when a row has that
     * id, 0 when none does.
     */
    int deleteMiqaat(long id) {
        return NamazAwqaat.database.delete(MIQAAT_TABLE, ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Collects everything to show for one displayed range: every TYPE 1 row of one Islamic month,
     * whatever its day, plus TYPE 0 rows whose day and month lie between the earliest and latest
     * Gregorian dates in gregDates, which maps day of month (key) to month number (value). No
     * ORDER BY is applied, so callers needing an order must sort. Any exception is logged and the
     * rows read so far are returned.
     */
    ArrayList<MiqaatDisplayItem> getAllMiqaatForMonth(SparseIntArray gregDates, SparseIntArray islamicDate) {
        ArrayList<MiqaatDisplayItem> miqaats = new ArrayList<>();
        Cursor c = null;
        try {
            // Opened before the empty-input check; SQLiteOpenHelper caches the connection, so the
            // early return leaves nothing to close.
            SQLiteDatabase db = this.getReadableDatabase();
            // Both arrays need at least one entry: valueAt(0) below would have nothing to read,
            // and the range search would leave its sentinels unchanged and pass them into the
            // query.
            if (gregDates.size() == 0 || islamicDate.size() == 0) {
                Log.e("NamazDatabaseHelper", "Empty date arrays provided");
                return miqaats;
            }
            // SparseIntArray keeps its keys in ascending order, so this is the value stored under
            // the smallest key of islamicDate; only this one Islamic month is queried, whatever
            // else the array holds.
            int currIslamicMonth = islamicDate.valueAt(0);
            // Sentinels chosen so that the first entry of gregDates always replaces both the
            // earliest and the latest pair.
            int earlyDate = Integer.MAX_VALUE;
            int earlyMonth = Integer.MAX_VALUE;
            int lateDate = Integer.MIN_VALUE;
            int lateMonth = Integer.MIN_VALUE;

            // Only column and table names are concatenated into the SQL; every value goes into
            // whereArgs and is bound as a parameter, so the order of whereArgs has to follow the
            // order of the ? placeholders as the clause grows.
            StringBuilder whereClause = new StringBuilder();
            ArrayList<String> whereArgs = new ArrayList<>();
            // First OR branch: TYPE 1 rows of the current Islamic month, with no day filter, so
            // every day of that month is returned.
            whereClause.append("SELECT ").append(ID).append(",")
                    .append(NAME).append(",").append(MADFAN).append(",")
                    .append(TYPE).append(",").append(DAY).append(",")
                    .append(MONTH).append(" FROM ").append(MIQAAT_TABLE)
                    .append(" WHERE ((").append(MONTH).append(" = ? AND ")
                    .append(TYPE).append(" = 1)");
            // Binds the first placeholder, the month of the TYPE 1 branch.
            whereArgs.add(String.valueOf(currIslamicMonth));

            // Find the earliest and latest Gregorian day/month in the given range
            for (int i = 0; i < gregDates.size(); i++) {
                // Keys are day numbers and values month numbers; 28 December is stored as key 28
                // with value 12.
                int date = gregDates.keyAt(i);
                int month = gregDates.valueAt(i);
                // In a range that crosses the new year January comes after December.
                if (month == 1 && gregDates.indexOfValue(12) >= 0) month = 13;
                // Compares (month, day) pairs: a later month always wins, and within the same
                // month the smaller day is earlier. For {28→12, 29→12, 30→12, 31→12, 1→1, 2→1,
                // 3→1} the January entries become month 13, so the earliest pair ends as 28/12 and
                // the latest as 3/13.
                if (month < earlyMonth || (month == earlyMonth && date < earlyDate)) {
                    earlyDate = date;
                    earlyMonth = month;
                }
                // Mirror of the test above, keeping the largest (month, day) pair seen so far.
                if (month > lateMonth || (month == lateMonth && date > lateDate)) {
                    lateDate = date;
                    lateMonth = month;
                }
            }

            // Undoes the month-13 shift so the bound argument matches the stored January value 1.
            // Only lateMonth can hold 13 here, because a month-13 entry only exists alongside a
            // December entry, which is always smaller.
            if (lateMonth == 13) lateMonth = 1;
            // Range inside a single month: one BETWEEN on day, which includes both ends. For {1→6
            // … 30→6} this binds day BETWEEN 1 AND 30 with month 6.
            if (earlyMonth == lateMonth) {
                whereClause.append(" OR (")
                        .append(DAY).append(" BETWEEN ? AND ? AND ")
                        .append(MONTH).append(" = ? AND ")
                        .append(TYPE).append(" = 0)");
                whereArgs.add(String.valueOf(earlyDate));
                whereArgs.add(String.valueOf(lateDate));
                whereArgs.add(String.valueOf(earlyMonth));
            } else {
                whereClause.append(" OR (")
                        .append(DAY).append(" >= ? AND ")
                        .append(MONTH).append(" = ? AND ")
                        .append(TYPE).append(" = 0)");
                whereArgs.add(String.valueOf(earlyDate));
                whereArgs.add(String.valueOf(earlyMonth));
                whereClause.append(" OR (")
                        .append(DAY).append(" <= ? AND ")
                        .append(MONTH).append(" = ? AND ")
                        .append(TYPE).append(" = 0)");
                whereArgs.add(String.valueOf(lateDate));
                whereArgs.add(String.valueOf(lateMonth));
            }
            // Closes the parenthesis opened after WHERE, so the clause reads WHERE ((TYPE 1
            // branch) OR (...)) or, across two months, WHERE ((TYPE 1 branch) OR (...) OR (...)).
            whereClause.append(")");
            // toArray(new String[0]) returns a correctly sized String[]: four arguments in the
            // single-month case, five in the two-month case.
            c = db.rawQuery(whereClause.toString(), whereArgs.toArray(new String[0]));
            // moveToFirst returns false for an empty result, so the do-while body never reads from
            // an empty cursor.
            if (c != null && c.moveToFirst()) {
                do {
                    // Built inline rather than through cursorToMiqaat because this query also
                    // selects day and month, which cursorToMiqaat does not read; unlike there, a
                    // missing column here ends the whole loop in the outer catch.
                    MiqaatDisplayItem miqaat = new MiqaatDisplayItem();
                    miqaat.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                    miqaat.setTitle(c.getString(c.getColumnIndexOrThrow(NAME)));
                    miqaat.setSubtitle(c.getString(c.getColumnIndexOrThrow(MADFAN)));
                    miqaat.setCalendarType(c.getInt(c.getColumnIndexOrThrow(TYPE)));
                    miqaat.setDay(c.getInt(c.getColumnIndexOrThrow(DAY)));
                    miqaat.setMonth(c.getInt(c.getColumnIndexOrThrow(MONTH)));
                    miqaats.add(miqaat);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("NamazDatabaseHelper", "Error in getAllMiqaatForMonth: " + e.getMessage());
        } finally {
            // Runs after success, the early return and an exception alike; the isClosed check
            // keeps a cursor from being closed a second time.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return miqaats;
    }

    /**
     * Reads every row with all seven columns, including the user flag, into MiqaatEvent objects.
     * The columns are selected in the same order importFromStream expects on each input line: _id,
     * day, month, name, madfan, type, user.
     */
    public List<MiqaatEvent> getAllMiqaats() {
        List<MiqaatEvent> miqaats = new ArrayList<>();
        // Opened outside the try block, so a failure to open the database propagates to the caller
        // instead of being logged like the query errors below.
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {ID, DAY, MONTH, NAME, MADFAN, TYPE, LOCAL};
        Cursor cursor = null;
        try {
            // No selection, grouping or ordering: all rows, in whatever order SQLite returns them.
            cursor = db.query(MIQAAT_TABLE, columns, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop, since they are the same for
                // every row of one cursor.
                int idIndex = cursor.getColumnIndexOrThrow(ID);
                int dayIndex = cursor.getColumnIndexOrThrow(DAY);
                int monthIndex = cursor.getColumnIndexOrThrow(MONTH);
                int nameIndex = cursor.getColumnIndexOrThrow(NAME);
                int madfanIndex = cursor.getColumnIndexOrThrow(MADFAN);
                int typeIndex = cursor.getColumnIndexOrThrow(TYPE);
                int localIndex = cursor.getColumnIndexOrThrow(LOCAL);
                do {
                    long id = cursor.getLong(idIndex);
                    int day = cursor.getInt(dayIndex);
                    int month = cursor.getInt(monthIndex);
                    String name = cursor.getString(nameIndex);
                    String madfan = cursor.getString(madfanIndex);
                    int calendarType = cursor.getInt(typeIndex);
                    int local = cursor.getInt(localIndex);
                    miqaats.add(new MiqaatEvent(id, day, month, name, madfan, calendarType, local));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The exception itself is passed to Log.e, so its stack trace is logged too, whereas
            // the other readers log only the message.
            Log.e("DatabaseHelper", "Error while trying to get miqaats from database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return miqaats;
    }

    /**
     * Returns the TYPE 0 rows stored for exactly this day and month. Items come from
     * cursorToMiqaat, so each carries id, title, subtitle and type but no day or month. An empty
     * list means either no match or a logged error.
     */
    ArrayList<MiqaatDisplayItem> getEventsForDate(int day, int month) {
        Cursor cursor = null;
        ArrayList<MiqaatDisplayItem> events = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Selects only the four columns cursorToMiqaat reads; day and month are bound as
            // strings, and SQLite converts them to numbers when comparing against the NUMERIC
            // columns.
            cursor = db.rawQuery("SELECT " + ID + "," + NAME + "," + MADFAN + "," + TYPE
                            + " FROM " + MIQAAT_TABLE + " WHERE " + DAY + " = ? AND " + MONTH
                            + " = ? AND " + TYPE + " = 0",
                    new String[]{String.valueOf(day),String.valueOf(month)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MiqaatDisplayItem event = cursorToMiqaat(cursor);
                    events.add(event);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("NamazDatabaseHelper", "Error in getEventsForDate: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Same lookup as getEventsForDate but restricted to TYPE 1 rows, so the same day and month
     * numbers select a different set of rows.
     */
    ArrayList<MiqaatDisplayItem> getMiqaatForDate(int day, int month) {
        Cursor cursor = null;
        ArrayList<MiqaatDisplayItem> miqaats = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT " + ID + "," + NAME + "," + MADFAN + "," + TYPE
                            + " FROM " + MIQAAT_TABLE + " WHERE " + DAY + " = ? AND " + MONTH
                            + " = ? AND " + TYPE + " = 1",
                    new String[]{String.valueOf(day),String.valueOf(month)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MiqaatDisplayItem miqaat = cursorToMiqaat(cursor);
                    miqaats.add(miqaat);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("NamazDatabaseHelper", "Error in getMiqaatForDate: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return miqaats;
    }

    /**
     * Fetches one row by primary key with all display fields, including day and month. When no row
     * matches, or the query fails, the freshly created item is still returned with no setter
     * called, so callers cannot detect a missing id by null and have to inspect the fields
     * instead.
     */
    MiqaatDisplayItem getSingleEventForID(long id) {
        Cursor cursor = null;
        MiqaatDisplayItem miqaat = new MiqaatDisplayItem();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT " + ID + "," + NAME + ","
                    + MADFAN + "," + TYPE + "," + DAY + "," + MONTH + " FROM " + MIQAAT_TABLE
                    + " WHERE " + ID + " = ?", new String[]{String.valueOf(id)});
            // _id is the primary key, so at most one row can match and only that first row is
            // read.
            if (cursor != null && cursor.moveToFirst()) {
                miqaat.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                miqaat.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
                miqaat.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow(MADFAN)));
                miqaat.setCalendarType(cursor.getInt(cursor.getColumnIndexOrThrow(TYPE)));
                miqaat.setDay(cursor.getInt(cursor.getColumnIndexOrThrow(DAY)));
                miqaat.setMonth(cursor.getInt(cursor.getColumnIndexOrThrow(MONTH)));
            }
        } catch (Exception e) {
            // Logs the message only; the stack trace is not kept.
            Log.e("NamazDatabaseHelper", "Error in getSingleEventForID: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return miqaat;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.beginTransaction();
            // DAY and MONTH use NUMERIC affinity, TYPE and user INTEGER; user defaults to 0, so
            // the seed INSERTs, which leave it out, mark their rows as not user-added.
            // AUTOINCREMENT keeps ids increasing and never hands out the id of a deleted row
            // again.
            sqLiteDatabase.execSQL("CREATE TABLE if not exists " + MIQAAT_TABLE + " (" + ID +
                    " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DAY + " NUMERIC," + MONTH
                    + " NUMERIC," + NAME + " TEXT," + MADFAN + " TEXT, " + TYPE + " INTEGER, " + LOCAL
                    + " INTEGER DEFAULT 0)");
            // Seeded rows follow in Islamic month order, 1 through 12, and by day within each
            // month. Each sets TYPE 1 and leaves _id and user to the table defaults. Several rows
            // may share a day, and getMiqaatForDate then returns all of them; rows with nothing to
            // show under the title store an empty string in madfan rather than NULL.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,1,'Nawo Waras Mubarak', '',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,1,'Urs Molaya Abdullah Saheb QR','Khambat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(2,1,'Urs Syedi Khanji Fir Saheb QR','Udaipur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(2,1,'Urs Molaya Raj bin Molaya Hasan QR','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(6,1,'Urs Syedi Mohammed ibne Qazikhan QR','Kapadvanj',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,1,'Urs Syedna Ismail Badruddin RA (38)','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,1,'Ashura Raat', 'Taasu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,1,'Ashura','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,1,'Urs Syedna Zoeb bin Moosa RA (1)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,1,'Urs Molaya Ahmed QR','Khambat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,1,'Urs Molaya Luqmanji Mulla Alibhai QR','Wankaner',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,1,'Salgira Shehzada Husain BS Burhanuddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,1,'Wafaat Shehzada Shabbir BS Nuruddin','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,1,'Urs Molaya Nooruddin QR (11 Jumadal Ula)','Dongam',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,1,'Urs Syedna Hatim bin Ibrahim RA (3)','Hutaib Mubarak',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(17,1,'Urs Syedna Ibrahim Vajihuddin RA (39)','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(17,1,'Urs Molaya Masood QR','Dhrangdhra',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,1,'Wafaat Imam Ali Zainulaabedeen AS','Medina',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,1,'Urs Shaheed Gani Pir ibne Dawoodji','Kalavad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,1,'Urs Syedi Hasan Fir Shaheed QR','Denmal',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,1,'Urs Noor Bibi umme Syedna Yusuf Najmuddin','Dandigam',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,1,'Urs Fatema Bibi ukhte Syedna Yusuf Najmuddin','Dandigam',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(24,1,'Urs Syedi Dada Sulemanji','Kota',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,1,'Urs Syedi Fakhruddin Shaheed AQ','Galiakot',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(28,1,'Urs Syedi Moosanji bin Taj QR','Baroda',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,1,'Urs Molaya Hasan bin Molaya Adam QR','Ahmedabad',1)");
            // Islamic month 2. Like every block here it relies on TYPE 1, so these rows are found
            // by month through the first branch of getAllMiqaatForMonth.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,2,'Urs Syedna Ali bin Syedna Hussain RA (10)','Sanaa',1)");
            // The day stored here is the same one case 9 of onUpgrade writes to this row on
            // existing installs, so new and upgraded databases agree.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(3,2,'Urs Syedna Ali Shamsuddin RA (18)','Shareqa',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,2,'Urs Syedna Abdultaiyeb Zakiyuddin RA (41)','Burhanpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(6,2,'Urs Syedi Abdeali Imaduddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,2,'Urs Syedna Khattab Hamdani RA','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,2,'Urs Syedi Taiyeb Bhaisaheb Zainuddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,2,'Urs Syedi Ahmed Hamiduddin Bin Syedna Abdullah QR','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,2,'Urs Molaya Adam ibne Sulaiman QR','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,2,'Urs Kaka Akela/Kaki Akeli','Khambat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,2,'Urs Molaya Nooh Saheb','Saylawi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,2,'Urs Syedi Hamza Bhaisaheb','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(17,2,'Urs Molaya Shk. Saheb bin Sulemanji','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,2,'Chehlum Imam Hussain AS','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,2,'Urs Syedna Husain bin Syedna Ali RA (8)','Sanaa',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,2,'Wafaat Shehzada Huzaifa BS Mohyuddin','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,2,'Urs Syedna Mohammed Izzuddin RA (23)','Zabeed',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(28,2,'Shahadat Imam Hasan AS','',1)");
            // Islamic month 3. Three rows share day 12, so a lookup for day 12 of month 3 returns
            // three items.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,3,'Urs Syedi Shaikh Adam Safiuddin QR','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(2,3,'Urs Syedna Abdutaiyeb Zakiyuddin RA (29)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,3,'Urs Syedi Habibullah bin M Adamjee','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,3,'Urs Syedi Shaikh Dawoodbhai','Udaipur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,3,'Urs Syedi Abdeali Bhaisaheb Mohyuddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,3,'Urs Syedna Abdullah Badruddin RA (50)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,3,'Milad un Nabi SAW','Makkah',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,3,'Urs Syedna Ali bin Hanzalah RA (6)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,3,'Wafaat Amatullah Aaisaheba Aqilate Syedna Mohammed Burhanuddin RA (52)','London',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,3,'Urs Syedi Miyajee Mulla Taj Saheb','Umreth',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,3,'Urs AlHayyul Muqaddas Syedna Mohammed Burhanuddin RA (52)','Raudat Tahera',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,3,'Salgira Shehzada Taha BS Najmuddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,3,'Urs Molaya Dawood bin Raj','Morbi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,3,'Urs Molaya Raj bin Molaya Dawood','Morbi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,3,'Urs Syedi Qazikhan bin Ameenshah','Halwad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(25,3,'Urs Syedna Ali Shamsuddin RA (30)','Hisne Afedat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(28,3,'Urs Molaya Mohammed bin Hasan QR','Dhinoj',1)");
            // Islamic month 4. This first row's madfan is '', so getString yields an empty string
            // for it, not null.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,4,'Milad Imam uz Zamaan AS','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(5,4,'Urs Miyasaheb Motabhai M. Noorbhai','Balasinor',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(5,4,'Urs Miyasaheb Taiyebji Shaikh Shamaskhan','Balasinor',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,4,'Urs Molaya Raj ibne Molaya Adam QR','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,4,'Salgira Shehzada Ammar BS Jamaluddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,4,'Urs Syedi AbdurRasool Shaheed','Banswara',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,4,'Urs Syedi Ismailjee Shaheed','Godhra',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,4,'Urs Syedna Jalal Shamsuddin RA (25)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,4,'Milad Syedna Mohammed Burhanuddin RA (52)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,4,'Urs Syedna Moosa Kalimuddin RA (36)','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,4,'Urs Syedi Mulla Habibullah bin Shaikh Sultanali','Bharooch',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(26,4,'Chehlum Syedna Mohammed Burhanuddin RA (52)','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,4,'Urs Syedna Dawood bin Ajabshah Burhanuddin RA (26)','Ahmedabad',1)");
            // Islamic month 5.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,5,'Urs Syedna Ahmed AlMukarram RA','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(3,5,'Urs Syedi Qazikhan bin Ali','Sidhpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,5,'Urs Syedi Mulla Wahedbhai Saheb','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,5,'Shahadat Moulatona Fatema AS','Jannatul Baqi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,5,'Urs Molaya Nooruddin Saheb QR (15 Moharram)','Dongam',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,5,'Wafaat Syedi Husain BS Husamuddin','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,5,'Salgira Shehzada Idris BS Badruddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,5,'Urs Molaya Dawood ibne Qazi Ahmed','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(17,5,'Wafaat Syedi Dawood Bhaisaheb Shehabuddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(21,5,'Wafaat Seth Chandabhai ibne Karimbhai','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,5,'Wafaat Mulla Jafferjee Jiwajee','Amreli',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,5,'Wafaat Syedi Abbas BS Fakhruddin','Mumbai',1)");
            // Islamic month 6; four rows share day 29 at the end of this block.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,6,'Urs Syedi Luqmanji bin Mulla Habibullah QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,6,'Urs Mulla Tayyeb Bawa','Ranala',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,6,'Urs Ganje Shohada','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,6,'Urs Syedna Dawood bin Qutubshah Burhanuddin RA (27)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,6,'Urs Molaya Ali Bhai Shaheed','Kamlapur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,6,'Urs Syedna Yusuf Najmuddin RA (42)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,6,'Urs Molaya Adam bin Molaya Dawood QR','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,6,'Urs Molaya Burhanuddin ibne Khoj','Pesawara',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,6,'Urs Syedna Ismail Badruddin RA (34)','Jamnagar',1)");
            // The name written here is the target of one rename in case 10 of onUpgrade, so a
            // fresh install starts with the value an upgraded one ends with.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,6,'Salgira Mukasir Saheb Syedi Malik ul Ashtar BS Shujauddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,6,'Urs Syedna Lamak bin Malik Al Hamidi RA','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,6,'Urs Syedna Qutubkhan Qutbuddin Shaheed RA (32)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(28,6,'Urs Syedna Ahmed bin Mubarak RA (7)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(28,6,'Urs Syedna Yahya bin Lamak RA','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,6,'Urs Syedna Qazi Nauman bin Mohammed RA','Misr',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,6,'Urs Syedna Mohammed Badruddin RA (46)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,6,'Wafaat Ajab Busaheba binte Syedna Qutbuddin Shaheed AQ','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,6,'Washek Raat','',1)");
            // Islamic month 7; four rows share day 14 in this block.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,7,'Pehli Tarikh','Rozu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(2,7,'Urs Bhaiji Bhai bin Qazibhai','Karachi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,7,'Urs Syedna Noor Mohammed Nuruddin RA (37)','Mandvi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,7,'Urs Syedi Hasanji Badshah QR','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,7,'Urs Syedna Shaikh Adam Safiuddin RA (28)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,7,'Urs Syedi Shaikh Adam Safiuddin QR','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,7,'Salgira Shehzada Qusai BS Wajihuddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,7,'Urs Molaya Raj bin Dawood Shaheed QR','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,7,'Urs Syedi Najamkhan bin Syedna Firkhan Shujauddin QR','Aurangabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,7,'Milad Moulana Ali Ameerul Mumineen SA','Makkah',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,7,'Ayyamul Beez','Rozu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,7,'Ayyamul Beez','Rozu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,7,'Shahadat Moulatona Zainab AS','Misr',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,7,'Urs Syedna Abdulmuttalib Najmuddin RA (14)','Zimarmar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,7,'Urs Molaya Yaqoob Saheb QR','Patan',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,7,'Ayyamul Beez / Salaat uz Zawaal','Rozu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,7,'Urs Syedna Ali Shamsuddin RA (13)','Zimarmar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,7,'Urs Syedna Taher Saifuddin RA (51)','Raudat Tahera',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,7,'Wafaat Syedi Qasim BS Hakimuddin','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(24,7,'Urs Syedi Qamruddin Bhaisaheb','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(26,7,'Lailatul Meraaj / Washek Raat','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(26,7,'Urs Syedna Abdulqadir Najmuddin RA (47)','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,7,'Yawmul Mabas','Rozu',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,7,'Urs Syedi Aminji Shaheed','Pardhari',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,7,'Urs Miyasaheb Alibhai bin Firjee','Radhanpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,7,'Urs Syedi Luqmanji bin Syedi Dawoodsaheb QR','Udaipur',1)");
            // Islamic month 8.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,8,'Urs Syedna Hebatullah bin Syedna Ibrahim RA (40)','Ujjain',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(14,8,'Lailatun Nisf Washek','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,8,'Urs Syedna Hasan Badruddin RA (20)','Masaar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,8,'Salgira Busaheba Joheratus Sharaf Aaisaheba Aqilate Syedna Mufaddal Saifuddin TUS (53)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,8,'Urs Syedna Ibrahim bin Hussain RA (2)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,8,'Urs Syedi Saleh Bhaisaheb Safiuddin QR','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,8,'Urs Maulatona Hurratul Maleka Arwa binte Ahmed AQ','Zijibla',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,8,'Wafaat Amirul-Jamea Syedi Yusuf Bhaisaheb Najmuddin AQ','Misr',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,8,'Urs Syedi Shk Valibhai (2 Ramadan)','Parda',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,8,'Urs Syedi Shk. Fir bin Dawood Shaheed','Ranpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(24,8,'Salgira Shehzada Jafer Us Sadiq BS Imaduddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(25,8,'Urs Syedi Shamaskhan bin Syedi Yusufji QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,8,'Urs Syedna Ali bin Moula Mohammed bin Waleed RA (5)','Haraaz',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,8,'Urs Syedi Jeevanji bin Shaikh Dawoodbhai','Burhanpur',1)");
            // Islamic month 9, the only block with a day 30 row, which getMiqaatForDate matches
            // only when the caller passes day 30.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(2,9,'Urs Syedi Shk Valibhai bin Syedi Habibullah','Parda',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(3,9,'Urs Syedi Taiyeb Bhaisaheb Zainuddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,9,'Urs Syedi Fazel Bhaisaheb Qutbuddin','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,9,'Urs Syedna Abdullah Fakhruddin RA (16)','Zimarmar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,9,'Urs Syedi Hebatullah Jamaluddin','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,9,'Washek Raat','17mi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,9,'Washek Raat','19mi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,9,'Shahadat Moulana Ali Ameerul Mumineen SA','Kufa',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,9,'Urs Syedna Mohammed Izzuddin RA (44)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,9,'Washek Raat','21mi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(21,9,'Wafaat Moulana Ali Ibne Abitalib SA','Najaf',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,9,'Lailatul Qadr','23mi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(23,9,'Milad Syedna Aaliqadr Mufaddal Saifuddin TUS (53)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,9,'Washek Raat 30mi','Nabi Na Naam',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(30,9,'Eidul Fitr Raat','Washek Raat',1)");
            // Islamic month 10.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,10,'Eidul Fitr','Takbira',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,10,'Wafaat Shehzadi Sakina BS binte Syedna Taher Saifuddin RA','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,10,'Urs Syedi Yusufji Shaheed','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,10,'Urs Syedi Taiyebji Shaheed','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(5,10,'Urs Syedi Abdulqader Hakimuddin QR (observed on 27mi)','Burhanpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(6,10,'Urs Syedna Hasan Badruddin RA (17)','Zimarmar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,10,'Urs Syedna Mohammed bin Taher RA','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,10,'Urs Syedna Abbas bin Syedna Mohammed RA (15)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,10,'Urs Syedna Qasimkhan Zainuddin RA (31)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,10,'Urs Syedna Hebatullah alMoayyed Shirazi AQ','Qahera',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,10,'Urs Syedna Hussain Husamuddin RA (21)','Masaar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,10,'Urs Syedna Ibrahim bin Syedna Hussain RA (11)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,10,'Urs Syedi Aminji bin Jalal QR','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(17,10,'Wafaat Syedi Aliasgar BS Kalimuddin','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(25,10,'Urs Syedi Abdemoosa bin Syedna Badruddin','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,10,'Urs Syedi Abdulqadir Hakimuddin QR','Burhanpur',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,10,'Urs Miyasaheb Abdulali Shk. Abdulqadir','Javrah',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,10,'Urs Syedi Bawa Mulla Khan Saheb QR','Rampura',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(29,10,'Urs Syedi Qasimkhan bin Syedi Hamzabhai QR','Surat',1)");
            // Islamic month 11.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(4,11,'Wafaat Amatullah Aaisaheba Aqilate Syedna Mohammed Burhanuddin AQ (49)','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(7,11,'Urs Syedi Abdulqadir Hakimuddin QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(8,11,'Urs Syedi Molaya Shaikh Adam QR','Mandvi',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,11,'Urs Syedna Feerkhan Shujauddin RA (33)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,11,'Urs Syedna Ali bin Mohammed Sulehi QR','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,11,'Urs Syedi Hasanji bin Nooh Bharuchi QR','Masaar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,11,'Urs Syedna Abduttaiyeb Zakiyuddin RA (35)','Jamnagar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,11,'Urs Syedna Abdeali Saifuddin RA (43)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,11,'Urs Syedna Ali bin Syedna Hussain RA (9)','Sanaa',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,11,'Urs Syedna Taiyeb Zainuddin RA (45)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(15,11,'Wafaat Rani Baisaheba binte Syedna Ismail RA','Mundra',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,11,'Urs Syedna Idris Imaduddin RA (19)','Shibaam',1)");
            // This name is the final target of the rename chain running through cases 8 and 10 of
            // onUpgrade.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(19,11,'Salgira Mazoon Saheb Syedi Quaidjohar BS Izzuddin DM','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,11,'Urs Syedi Mulla Valibhai Shaheed bin Syedi Jivanji','Aurangabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(21,11,'Urs Syedna Ali Shamsuddin RA (22)','Masaar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,11,'Urs Syedi Shaikh Sadiqali Saheb QR','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(25,11,'Urs Syedna Ali bin Syedna Hatim RA (4)','Sanaa',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,11,'Milad Syedna Taher Saifuddin RA (51)','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,11,'Urs Syedi Yusufkhan bin Syedi Shamaskhan QR','Shajapur',1)");
            // Islamic month 12.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(1,12,'Urs Syedna Mohammed bin Hatim RA (12)','Yemen',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(6,12,'Urs Syedi Khoj bin Malakshah QR','Kapadvanj',1)");
            // The madfan text here is the value case 9 of onUpgrade writes to this row on existing
            // installs.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(9,12,'Yaume Arafa / Washek Raat','Takbira from Fajar',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(10,12,'Eid ul Adha','Takbira',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(11,12, 'Takbira', '',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(12,12, 'Takbira', '',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,12, 'Takbira till Asar', '',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(13,12,'Urs Molaya Firoz bin Ismailjee','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,12,'Urs Syedna Yusuf Najmuddin bin Sulaiman RA (24)','Taiba',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(16,12,'Urs Syedi Ishaq Bhaisaheb Jamaluddin','Mumbai',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(18,12,'Eid Gadeer-e-Khum','Misaq',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(22,12,'Salgira Amirul Jamea Syedi Yusuf BS Najmuddin QR','',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,12,'Urs Syedna Abdulhusain Husamuddin RA (48)','Ahmedabad',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,12,'Urs Syedna Mohammed Burhanuddin RA (49)','Surat',1)");
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(27,12,'Ganj-e-Shohada','Ahmednagar',1)");
            // The only seeded TYPE 0 row: its day and month are Gregorian, so getEventsForDate and
            // the Gregorian branches of getAllMiqaatForMonth find it, while the Islamic month
            // branch does not.
            sqLiteDatabase.execSQL("INSERT INTO " + MIQAAT_TABLE + " (" + DAY + ", " + MONTH + ", " + NAME + ", " + MADFAN + ", " + TYPE + ") VALUES(20,8,'Birthday Syedna Aaliqadar Mufaddal Saifuddin TUS (53)','Surat',0)");

            // Marks the transaction for commit; reached only when every statement above succeeded,
            // since a throw jumps straight to the catch.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Commits if marked successful and rolls back otherwise; in finally so the transaction
            // is ended even after an exception.
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged at debug level so each upgrade shows its from and to versions in logcat.
        Log.d("DB", "onUpgrade() from " + oldVersion + " to " + newVersion);
        try {
            // Each case falls through so that all later migrations are applied too
            switch (oldVersion) {
                // Versions 4 and 6 share one set of steps; versions without a case, such as 5 or
                // 7, skip the whole switch and take the drop-and-recreate path below.
                case 4:
                case 6:
                    // Rows are located by their exact stored name, so a row whose name differs in
                    // any character is left alone; update and delete then simply affect zero rows.
                    ContentValues cv = new ContentValues();
                    cv.put(NAME, "Salgira Mukasir Saheb Syedi Aliasghar BS Kalimuddin DM");
                    db.update(
                            MIQAAT_TABLE,
                            cv,
                            NAME + "=?",
                            new String[]{"Salgira Shehzada Aliasghar BS Kalimuddin DM"});
                    // Removes by name a row that gets no replacement in this step; if the name is
                    // absent nothing happens.
                    db.delete(
                            MIQAAT_TABLE,
                            NAME + "=?",
                            new String[]{"Salgira Mukasir Saheb Syedi Qasim BS Hakimuddin DM"});
                    // Update-or-insert: all six columns overwrite the row with the old name, and
                    // when update reports 0 rows the same values are inserted as a new row, so the
                    // entry is present either way.
                    cv = new ContentValues();
                    cv.put(DAY, 20);
                    cv.put(MONTH, 7);
                    cv.put(NAME, "Wafaat Syedi Qasim BS Hakimuddin QR");
                    cv.put(MADFAN, "Surat");
                    cv.put(TYPE, 1);
                    cv.put(LOCAL, 0);
                    int updated = db.update(
                            MIQAAT_TABLE,
                            cv,
                            NAME + "=?",
                            new String[]{"Wafaat Mazoon Saheb Syedi Qasim BS Hakimuddin QR"});
                    if (updated == 0) {
                        db.insert(MIQAAT_TABLE, null, cv);
                    }
                // From version 8: two renames that move names one step further. A database coming
                // from 4 or 6 reaches here after the rename above, so the first match here finds
                // the name that step wrote.
                case 8:
                    cv = new ContentValues();
                    cv.put(NAME, "Salgira Mazoon Saheb Syedi Aliasghar BS Kalimuddin DM");
                    db.update(
                            MIQAAT_TABLE,
                            cv,
                            NAME + "=?",
                            new String[]{"Salgira Mukasir Saheb Syedi Aliasghar BS Kalimuddin DM"});
                    cv = new ContentValues();
                    cv.put(NAME, "Salgira Mukasir Saheb Syedi Quaidjohar BS Izzuddin DM");
                    // The old name matched here spells QuaidJohar with a capital J; SQLite's = on
                    // text is case-sensitive by default, so only that exact spelling is renamed.
                    db.update(
                            MIQAAT_TABLE,
                            cv,
                            NAME + "=?",
                            new String[]{"Salgira Shehzada QuaidJohar BS Izzuddin DM"});
                // From version 9: sets the day of one row and the madfan text of another, both
                // located by name; the seed in onCreate already carries these values.
                case 9:
                    cv = new ContentValues();
                    cv.put(DAY, 3);
                    // Only DAY is written, so month, name and the row's other columns keep their
                    // values.
                    db.update(MIQAAT_TABLE, cv, NAME + "=?",
                            new String[]{"Urs Syedna Ali Shamsuddin RA (18)"});
                    cv = new ContentValues();
                    cv.put(MADFAN, "Takbira from Fajar");
                    db.update(MIQAAT_TABLE, cv, NAME + "=?",
                            new String[]{"Yaume Arafa / Washek Raat"});
                // From version 10: two renames continue the chains from cases 4/6 and 8, then two
                // entries are replaced by inserting the new row before deleting the old one under
                // its different name.
                case 10:
                    cv = new ContentValues();
                    cv.put(NAME, "Salgira Mazoon Saheb Syedi Quaidjohar BS Izzuddin DM");
                    db.update(MIQAAT_TABLE, cv, NAME + "=?",
                            new String[]{"Salgira Mukasir Saheb Syedi Quaidjohar BS Izzuddin DM"});
                    cv = new ContentValues();
                    cv.put(NAME, "Salgira Mukasir Saheb Syedi Malik ul Ashtar BS Shujauddin DM");
                    db.update(MIQAAT_TABLE, cv, NAME + "=?",
                            new String[]{"Salgira Shehzada Malik ul Ashtar BS Shujauddin DM"});
                    cv = new ContentValues();
                    cv.put(DAY, 17);
                    cv.put(MONTH, 10);
                    cv.put(NAME, "Wafaat Syedi Aliasgar BS Kalimuddin QR");
                    cv.put(MADFAN, "Mumbai");
                    cv.put(TYPE, 1);
                    cv.put(LOCAL, 0);
                    db.insert(MIQAAT_TABLE, null, cv);
                    // Deletes the name that case 8 produced, so a database that came through 4/6
                    // and 8 loses that entry after its replacement has been added above.
                    db.delete(MIQAAT_TABLE, NAME + "=?",
                            new String[]{"Salgira Mazoon Saheb Syedi Aliasghar BS Kalimuddin DM"});
                    cv = new ContentValues();
                    cv.put(DAY, 14);
                    cv.put(MONTH, 1);
                    cv.put(NAME, "Wafaat Shehzada Shabbir BS Nuruddin QR");
                    cv.put(MADFAN, "Mumbai");
                    cv.put(TYPE, 1);
                    cv.put(LOCAL, 0);
                    db.insert(MIQAAT_TABLE, null, cv);
                    // Same insert-then-delete pair for a second entry; the deleted name differs
                    // from the inserted one, so the new row is never removed.
                    db.delete(MIQAAT_TABLE, NAME + "=?",
                            new String[]{"Salgira Shehzada Shabbir BS Nuruddin DM"});
                    // Every upgrade that entered the switch falls through to this line, and
                    // setting oldVersion here makes the drop-and-recreate check below skip.
                    oldVersion = DATABASE_VERSION;
            }
            // Still different only when the stored version had no case, for example 3 or 7: the
            // table is dropped and reseeded, which discards user rows (user = 1) together with
            // seeded ones.
            if (oldVersion != DATABASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS " + MIQAAT_TABLE);
                onCreate(db);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row made by the user and returns its new _id, or -1 when SQLite rejects the insert.
     * The parameters take month before date, while the values are written day first. user is set
     * to 1 so these rows can be told apart from seeded ones.
     */
    long insertMiqaat(int month, int date, String name, String madfan, int calendarType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DAY, date);
        contentValues.put(MONTH, month);
        contentValues.put(NAME, name);
        contentValues.put(MADFAN, madfan);
        contentValues.put(TYPE, calendarType);
        contentValues.put(LOCAL, 1);
        // Goes through NamazAwqaat.database rather than this helper's own getWritableDatabase, so
        // that field must be set before the call.
        return NamazAwqaat.database.insert(MIQAAT_TABLE, null, contentValues);
    }

    /**
     * Drops the table and rebuilds it from the seed, discarding every user row. onCreate is called
     * directly on the shared handle rather than through SQLiteOpenHelper, so the stored schema
     * version stays as it was.
     */
    void resetTable() {
        // IF EXISTS keeps the drop from failing when the table is already gone.
        NamazAwqaat.database.execSQL("DROP TABLE IF EXISTS " + MIQAAT_TABLE);
        onCreate(NamazAwqaat.database);
    }

    /**
     * Replaces the whole table with rows read from a text stream, one comma-separated line per row
     * in the order _id, day, month, name, madfan, type, user. The stored _id is not used; each
     * inserted row gets a new id from AUTOINCREMENT. IOExceptions from reading, and runtime errors
     * from a malformed line, reach the caller after the transaction has been rolled back and the
     * reader closed.
     */
    void importFromStream(InputStream inputStream) throws IOException {
        // InputStreamReader without a charset decodes with the platform default, which on Android
        // is UTF-8.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        NamazAwqaat.database.beginTransaction();
        try {
            // The old rows are deleted inside the same transaction as the inserts, so they come back
            // if the transaction ends without being marked successful, as it does when a line fails.
            clearTable();
            // One ContentValues object is reused for every line; each pass overwrites all six
            // keys, so no value carries over from the previous line.
            ContentValues contentValues = new ContentValues();
            String line;
            while ((line = br.readLine()) != null) {
                // A limit of 7 splits off at most seven pieces and leaves any further commas
                // inside the last one. Fewer than seven pieces make an index below throw and abort
                // the import; an empty line yields a single empty piece and throws at array[1].
                // Example: "5,3,9,Name,Place,1,0" stores day 3, month 9, type 1, user 0.
                String[] array = line.split(",", 7);
                // The header line that the backup writes before the rows is not a row.
                if (array[0].equals(ID)) continue;
                // Values go in as strings; the NUMERIC and INTEGER affinities of the columns turn
                // numeric text such as "3" into numbers on storage, so later lookups with bound
                // day and month arguments still match.
                contentValues.put(DAY, array[1]);
                contentValues.put(MONTH, array[2]);
                contentValues.put(NAME, array[3]);
                contentValues.put(MADFAN, array[4]);
                contentValues.put(TYPE, array[5]);
                contentValues.put(LOCAL, array[6]);
                // insert returns -1 instead of throwing when SQLite rejects a row, so a rejected
                // line is skipped and the import can still commit.
                NamazAwqaat.database.insert(MIQAAT_TABLE, null, contentValues);
            }
            // Reached only after the last line has been read, so the delete and all inserts commit
            // together.
            NamazAwqaat.database.setTransactionSuccessful();
        } finally {
            // endTransaction runs before the reader is closed, so the transaction is ended even if
            // closing throws; closing br also closes inputStream.
            NamazAwqaat.database.endTransaction();
            br.close();
        }
    }

    /**
     * Rewrites day, month, name, madfan and type of the row with this _id and returns how many
     * rows changed, 0 when the id is unknown. The user column is not written, so a seeded row
     * edited here keeps user = 0 and a user row keeps 1. The parameters take month before date, as
     * in insertMiqaat.
     */
    int updateMiqaat(long id, int month, int date, String name, String madfan, int calendarType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DAY, date);
        contentValues.put(MONTH, month);
        contentValues.put(NAME, name);
        contentValues.put(MADFAN, madfan);
        contentValues.put(TYPE, calendarType);
        return NamazAwqaat.database.update(MIQAAT_TABLE, contentValues, ID + "=?",
                new String[]{String.valueOf(id)});
    }
}
