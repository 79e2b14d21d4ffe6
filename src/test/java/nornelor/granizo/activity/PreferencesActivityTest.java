/*
 * Checks the settings screen against stored preferences and the alarm schedule. Restoring defaults
 * rewrites both the stored values and the shown preferences. Toggling automatic updates or
 * changing their interval cancels or reschedules the two repeating alarms. Alarm state is read
 * from the shadow of the app's AlarmManager.
 */
package nornelor.granizo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.preferences.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * The shadow records every alarm the app schedules, so tests can count the alarms and read
     * their intervals.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) GranizoApp.getContext().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void restoreDefaultsResetsTheSettings() {
        // Non-default values, with automatic updates off, give the restore something to change.
        GranizoApp.getPrefs().edit().putString("automaticUpdatesInterval", "120")
                .putString("notificationThreshold", "80").putBoolean("automaticUpdatesEnabled", false).commit();
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        // The screen starts from the stored values, not the defaults.
        assertEquals("120", ((ListPreference) activity.findPreference("automaticUpdatesInterval")).getValue());

        shadowOf(activity).clickMenuItem(R.id.menu_restore_defaults);

        assertEquals("Default preferences restored", ShadowToast.getTextOfLatestToast());
        assertEquals("480", GranizoApp.getPrefs().getString("automaticUpdatesInterval", null));
        assertEquals("50", GranizoApp.getPrefs().getString("notificationThreshold", null));
        // The visible preference changes too, not just the stored string.
        assertEquals("480", ((ListPreference) activity.findPreference("automaticUpdatesInterval")).getValue());
        // Automatic updates are on again
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void automaticUpdatesFollowTheirSettings() {
        // The main screen starts them
        Robolectric.setupActivity(MainActivity.class);
        // Starting the main screen schedules both alarms, and the rest of the test starts from
        // that state.
        assertEquals(2, alarms().getScheduledAlarms().size());
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        CheckBoxPreference enabled = (CheckBoxPreference) activity.findPreference("automaticUpdatesEnabled");

        enabled.setChecked(false);
        // Unchecking cancels both alarms and clears the stored next update date.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(PrefsHelper.getNextUpdateDate());
        assertEquals(activity.getString(R.string.warning_disabling_service), ShadowToast.getTextOfLatestToast());

        enabled.setChecked(true);
        assertEquals(2, alarms().getScheduledAlarms().size());
        // The default interval is 480 minutes, which the alarm holds as 480 × 60000 = 28,800,000
        // ms.
        assertEquals(480 * 60000L, alarms().getScheduledAlarms().get(0).getIntervalMs());

        ((ListPreference) activity.findPreference("automaticUpdatesInterval")).setValue("240");
        // A new interval replaces the two alarms rather than adding more; both now repeat every
        // 240 × 60000 = 14,400,000 ms.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(240 * 60000L, alarms().getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(240 * 60000L, alarms().getScheduledAlarms().get(1).getIntervalMs());
    }
}
