/*
 * Turns a Throwable into text for display. Each ScoreException and LocationException kind maps to
 * a localized string resource read through the application context. Any other throwable yields its
 * own message, and null yields null. getStackTrace renders a throwable's printed trace into a
 * String through a StringWriter.
 */
package nornelor.granizo.utils;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.LocationException;
import nornelor.granizo.score.ScoreException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

    private Exceptions() {
    }

    public static String getMessage(Throwable e) {

        String string;

        if (e instanceof ScoreException) {
            ScoreException se = (ScoreException) e;

            // NO_PROVIDER and GENERAL share one generic message. A kind not listed here throws
            // AssertionError instead of returning text.
            switch (se.kind) {
                case NO_PROVIDER:
                    string = GranizoApp.getContext().getString(R.string.error_updating_score);
                    break;
                case LOCATION:
                    string = GranizoApp.getContext().getString(R.string.error_failed_location_update);
                    break;
                case API:
                    string = GranizoApp.getContext().getString(R.string.error_no_score_service);
                    break;
                case GENERAL:
                    string = GranizoApp.getContext().getString(R.string.error_updating_score);
                    break;
                default:
                    throw new AssertionError(String.format("Unexpected score exception kind %s", se.kind));
            }

        } else if (e instanceof LocationException) {
            LocationException le = (LocationException) e;

            // GEOCODE_FAILED, TIMEOUT and GENERAL fall through to one message. Only NO_SERVICE
            // gets the text about the location service being disabled.
            switch (le.kind) {
                case GEOCODE_FAILED:
                case TIMEOUT:
                case GENERAL:
                    string = GranizoApp.getContext().getString(R.string.error_failed_location_update);
                    break;
                case NO_SERVICE:
                    string = GranizoApp.getContext().getString(R.string.error_failed_location_update_service_disabled);
                    break;
                default:
                    throw new AssertionError(String.format("Unexpected location exception kind %s", le.kind));
            }

        } else {
            // getMessage may itself be null, so callers can receive null even for a non-null
            // throwable.
            string = (e != null) ? e.getMessage() : null;
        }


        return string;
    }

    /**
     * Returns the stack trace of the given throwable as a string.
     */
    public static String getStackTrace(Throwable e) {
        // e must be non-null, because printStackTrace is called on it directly.
        PrintWriter pw = null;
        StringWriter sw = null;
        String retValue = null;

        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            retValue = sw.toString();

            return retValue;
        } finally {
            // The result is fixed before the finally block runs. Closing only releases the
            // writers, and the IOException that StringWriter.close declares is ignored.
            try {
                if (pw != null) {
                    pw.close();
                }

                if (sw != null) {
                    sw.close();
                }
            } catch (IOException e1) {
            }
        }
    }
}
