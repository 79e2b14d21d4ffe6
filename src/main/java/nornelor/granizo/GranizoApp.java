package nornelor.granizo;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nornelor.granizo.preferences.Preferences;
import nornelor.granizo.utils.SdCard;

import java.util.Locale;

/**
 * A singleton-ish class for getting the Context in classes other than the
 * Application class.
 */
public class GranizoApp extends Application {
    private static GranizoApp instance;

    /**
     * The Application is created before any activity, so getContext returns this instance from
     * then on.
     */
    public GranizoApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Offers the bundled alarm as the notification sound, unless the user chose one
        SdCard.moveAlarmToSd();
    }

    public static GranizoApp getContext() {
        return instance;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static SharedPreferences getPrefs() {
        // Passing false writes the XML defaults only once, so values the user changed later are
        // kept.
        PreferenceManager.setDefaultValues(instance, R.xml.preferences, false);
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(instance);
        return new Preferences(def);
    }
}
