/*
 * Defines the SQLite schema for scores recorded on the phone, and the statements that create,
 * rebuild and prune that table. Column names are public so that queries elsewhere can use them.
 * COLUMNS_PROJECTION reads the date back as epoch milliseconds rather than as the stored timestamp
 * text. An upgrade drops and recreates the table, so every row is lost on a version change. A
 * purge compares the same millisecond expression with a cutoff.
 */
package nornelor.granizo.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class ScoreTable {

    static private final String TAG = "ScoreTable";
    static public final String TABLE_SCORE = "score";
    static public final String COLUMN_ID = "_id";
    static public final String COLUMN_DATE = "date";
    static public final String COLUMN_LATITUDE = "lat";
    static public final String COLUMN_LONGITUDE = "lng";
    static public final String COLUMN_USER_NOTIFIED = "userNotified";
    static public final String COLUMN_PLACE = "place";
    static public final String COLUMN_REQUESTER = "requester";
    static public final String COLUMN_POINTS = "points";
    static private final String DATABASE_CREATE = "create table "
            + TABLE_SCORE + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DATE + " timestamp not null default current_timestamp,"
            + COLUMN_LATITUDE +" real not null,"
            + COLUMN_LONGITUDE +" real not null,"
            + COLUMN_PLACE +" text,"
            + COLUMN_USER_NOTIFIED +" integer not null default 0,"
            + COLUMN_REQUESTER +" text not null,"
            + COLUMN_POINTS +" real not null"
            + ");";

    static public final String[] COLUMNS = { COLUMN_ID, COLUMN_DATE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_USER_NOTIFIED, COLUMN_PLACE, COLUMN_REQUESTER, COLUMN_POINTS };

    /**
     * strftime('%s') gives whole seconds since the epoch in UTC, and multiplying by 1000 matches
     * Java's Date.getTime() scale, so the milliseconds are always a multiple of 1000; for example,
     * '1970-01-01 00:01:40' becomes 100 and then 100000.
     */
    static private final String COLUMN_DATE_MILLIS = "(strftime('%s', " + COLUMN_DATE +") * 1000)";
    /**
     * The alias keeps the result column named "date", so code that reads a cursor by COLUMN_DATE
     * gets milliseconds instead of text.
     */
    static public final String[] COLUMNS_PROJECTION = { COLUMN_ID
        , COLUMN_DATE_MILLIS + " as " + COLUMN_DATE
        , COLUMN_LATITUDE, COLUMN_LONGITUDE
        , COLUMN_USER_NOTIFIED, COLUMN_PLACE
        , COLUMN_REQUESTER, COLUMN_POINTS};

    /**
     * ctor
     */
    private ScoreTable() {
    }

    static public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    static public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the rebuild succeed even when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SCORE);
        onCreate(database);
    }

    static public void onPurge(SQLiteDatabase database, Date ageLimit) {
        // ageLimit must not be null, because getTime() is called on it. The cutoff is written into
        // the SQL as a long literal. The comparison is strict, so a row dated exactly at the
        // cutoff is kept.
        String sql = "DELETE FROM " + TABLE_SCORE
                + " WHERE (strftime('%s', " + COLUMN_DATE + ") * 1000)"
                + " < " 
                + ageLimit.getTime()
                + ";";
        database.execSQL(sql);
    }
}
