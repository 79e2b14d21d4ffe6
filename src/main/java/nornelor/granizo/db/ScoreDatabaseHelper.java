package nornelor.granizo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Adapter for score recorded locally on the phone. Scores are for now points obtained by the user for
 * letting us know about hail. Points are geographic location-dependent though.
 */
public class ScoreDatabaseHelper extends SQLiteOpenHelper {
	static private final String DATABASE_NAME = "score.db";
	/**
	 * Raising this number runs onUpgrade, which drops the score table and recreates it, so every
	 * stored score is lost.
	 */
	static private final int DATABASE_VERSION = 4;
	
	/**
	 * ctor
	 * @param context
	 */
	public ScoreDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		ScoreTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		ScoreTable.onUpgrade(database, oldVersion, newVersion);
	}
	
	// Deletes scores older than the given date
	public void onPurge(SQLiteDatabase database, Date ageLimit) {
	    ScoreTable.onPurge(database, ageLimit);
	}
}
