/*
 * Persists a dated score as a row through the score content provider, then records it in
 * preferences as the latest evidence, which getLatestScore reads back.
 */
package nornelor.granizo.score.evidence;

import android.content.ContentValues;
import android.content.Context;

import nornelor.granizo.contentprovider.ScoreContentProvider;
import nornelor.granizo.db.ScoreTable;
import nornelor.granizo.preferences.PrefsHelper;

public class ScoreSaver {

    private ScoreSaver() {
    }

    public static void storeScore(final Context context,
                                  final DatedEvidenceLeaves del, final boolean userNotified,
                                  final String from) {
        final ContentValues values = new ContentValues();
        values.put(ScoreTable.COLUMN_REQUESTER, from);
        values.put(ScoreTable.COLUMN_POINTS, del.getTotalScore());
        values.put(ScoreTable.COLUMN_LATITUDE, del.getWhere().getLat());
        values.put(ScoreTable.COLUMN_LONGITUDE, del.getWhere().getLng());
        // Without an address, the place column gets the coordinates to four decimals. For example,
        // lat 12.34567 and lng -1.23456 become "(12.3457, -1.2346)" under a locale that uses a
        // dot.
        if (del.getWhere().getAddress() != null) {
            values.put(ScoreTable.COLUMN_PLACE, del.getWhere().getAddress()
                    .toString());
        
        } else {
            values.put(ScoreTable.COLUMN_PLACE, String.format(
                    "(%.4f, %.4f)", del.getWhere().getLat(), del.getWhere().getLng()));
        }
        values.put(ScoreTable.COLUMN_USER_NOTIFIED, userNotified);

        context.getContentResolver().insert(ScoreContentProvider.CONTENT_URI,
                values);

        // Preferences are updated only after the insert call returns.
        PrefsHelper.setLatestEvidence(del);
    }

    public static DatedEvidenceLeaves getLatestScore() {

        return PrefsHelper.getLatestEvidence();

    }

}
