package nornelor.granizo.score.evidence;

import android.content.ContentValues;
import android.content.Context;

import nornelor.granizo.contentprovider.ScoreContentProvider;
import nornelor.granizo.preferences.PrefsHelper;

public class ScoreSaver {

    private ScoreSaver() {
    }

    public static void storeScore(final Context context,
                                  final DatedEvidenceLeaves del, final boolean userNotified,
                                  final String from) {
        final ContentValues values = new ContentValues();
        values.put("requester", from);
        values.put("points", del.getTotalScore());
        values.put("lat", del.getWhere().getLat());
        values.put("lng", del.getWhere().getLng());
        if (del.getWhere().getAddress() != null) {
            values.put("place", del.getWhere().getAddress()
                    .toString());
        
        } else {
            values.put("place", String.format(
                    "(%.4f, %.4f)", del.getWhere().getLat(), del.getWhere().getLng()));
        }
        values.put("userNotified", userNotified);

        context.getContentResolver().insert(ScoreContentProvider.CONTENT_URI,
                values);

        PrefsHelper.setLatestEvidence(del);
    }

    public static DatedEvidenceLeaves getLatestScore() {

        return PrefsHelper.getLatestEvidence();

    }

}
