package nornelor.granizo.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import nornelor.granizo.db.ScoreDatabaseHelper;
import nornelor.granizo.db.ScoreTable;

/**
 * The stored scores, in the table of ScoreTable.
 */
public class ScoreContentProvider extends ContentProvider {
    public static final String AUTHORITY = "nornelor.granizo.contentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ScoreTable.TABLE_SCORE);

    private ScoreDatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new ScoreDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(ScoreTable.TABLE_SCORE, ScoreTable.COLUMNS_PROJECTION,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(ScoreTable.TABLE_SCORE, null, values);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().update(ScoreTable.TABLE_SCORE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(ScoreTable.TABLE_SCORE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.nornelor.granizo.score";
    }
}
