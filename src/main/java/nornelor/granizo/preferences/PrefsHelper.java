package nornelor.granizo.preferences;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;

import java.util.Date;

/**
 * Values the app keeps in its preferences besides the user's settings.
 */
public class PrefsHelper {
    private static final String WELCOME_SHOWN = "welcomeShown";
    private static final String NEXT_UPDATE_DATE = "nextUpdateDate";
    private static final String LAST_LAT = "lastLat";
    private static final String LAST_LNG = "lastLng";
    private static final String LATEST_EVIDENCE = "latestEvidence";

    private PrefsHelper() {
    }

    public static boolean getWelcomeShown() {
        return GranizoApp.getPrefs().getBoolean(WELCOME_SHOWN, false);
    }

    public static void setWelcomeShown(boolean shown) {
        GranizoApp.getPrefs().edit().putBoolean(WELCOME_SHOWN, shown).commit();
    }

    /**
     * @return date of the next automatic update, or null if none is scheduled
     */
    public static Date getNextUpdateDate() {
        SharedPreferences prefs = GranizoApp.getPrefs();
        return prefs.contains(NEXT_UPDATE_DATE) ? new Date(prefs.getLong(NEXT_UPDATE_DATE, 0)) : null;
    }

    /**
     * A null date clears it.
     */
    public static void setNextUpdateDate(Date date) {
        SharedPreferences.Editor editor = GranizoApp.getPrefs().edit();
        if (date == null) {
            editor.remove(NEXT_UPDATE_DATE);
        } else {
            editor.putLong(NEXT_UPDATE_DATE, date.getTime());
        }
        editor.commit();
    }

    public static void setLastLocation(double lat, double lng) {
        GranizoApp.getPrefs().edit()
                .putString(LAST_LAT, Double.toString(lat))
                .putString(LAST_LNG, Double.toString(lng))
                .commit();
    }

    /**
     * @return latitude and longitude saved last, NaN when unknown
     */
    public static double[] getLastLocation() {
        SharedPreferences prefs = GranizoApp.getPrefs();
        return new double[] { Double.parseDouble(prefs.getString(LAST_LAT, "NaN")),
                Double.parseDouble(prefs.getString(LAST_LNG, "NaN")) };
    }

    /**
     * Stores the evidence as its marshalled Parcel, Base64-encoded.
     */
    public static void setLatestEvidence(DatedEvidenceLeaves del) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(del, 0);
            String encoded = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
            GranizoApp.getPrefs().edit().putString(LATEST_EVIDENCE, encoded).commit();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * @return the evidence stored last, or null if there is none
     */
    public static DatedEvidenceLeaves getLatestEvidence() {
        String encoded = GranizoApp.getPrefs().getString(LATEST_EVIDENCE, null);
        if (encoded == null) {
            return null;
        }
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(DatedEvidenceLeaves.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
