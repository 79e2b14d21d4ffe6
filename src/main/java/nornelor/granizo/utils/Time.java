/*
 * Formats dates as relative phrases. A single PrettyTime instance is created on first use, with
 * its locale taken from a string resource. The second overload inserts that phrase into a format
 * string.
 */
package nornelor.granizo.utils;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.pretty.time.PrettyTime;

public class Time {

    private static PrettyTime pt = null;

    private Time() {
    }

    private static void init() {
        if (pt == null) {
            pt = new PrettyTime(
                new Locale(GranizoApp.getContext().getResources().getString(R.string.pretty_time_lang)));
        }
    }

    public static String formatTime(Date d) {
        init();
        return pt.format(d);
    }

    public static String formatTime(Date d, String format) {
        // format should contain one placeholder for the phrase, for example "Updated %s".
        return String.format(format, formatTime(d));
    }

}
