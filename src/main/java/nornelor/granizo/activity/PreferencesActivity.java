package nornelor.granizo.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.service.AutomaticUpdates;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = GranizoApp.getPrefs();
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.preferences_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_restore_defaults) {
			// Only the keys of this screen are reset; the automatic updates then follow the
			// restored settings once.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			SharedPreferences.Editor editor = prefs.edit();
			removeKeys(getPreferenceScreen(), editor);
			editor.commit();
			PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, "automaticUpdatesEnabled");
			setPreferenceScreen(null);
			addPreferencesFromResource(R.xml.preferences);
			Toast.makeText(this, R.string.preferences_defaults_restored, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static void removeKeys(PreferenceGroup group, SharedPreferences.Editor editor) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				removeKeys((PreferenceGroup) preference, editor);
			} else {
				editor.remove(preference.getKey());
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("automaticUpdatesEnabled".equals(key) || "automaticUpdatesInterval".equals(key)) {
			if (prefs.getBoolean("automaticUpdatesEnabled", true)) {
				AutomaticUpdates.restart(this);
			} else if ("automaticUpdatesEnabled".equals(key)) {
				AutomaticUpdates.disable(this);
				Toast.makeText(this, R.string.warning_disabling_service, Toast.LENGTH_LONG).show();
			}
		}
	}
}
