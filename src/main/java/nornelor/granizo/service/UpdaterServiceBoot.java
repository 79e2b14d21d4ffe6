/*
 * Re-applies the automatic-update setting when the broadcast arrives. When updates are enabled,
 * which is the default if the key is unset, it enforces a two-hour minimum interval and calls
 * enable. Otherwise it calls disable.
 */
package nornelor.granizo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import nornelor.granizo.GranizoApp;

public class UpdaterServiceBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = GranizoApp.getPrefs();
		
	    if (prefs.getBoolean("automaticUpdatesEnabled", true)) {
	    	// Reset intervals shorter than two hours to the default
	    	if (Integer.parseInt(GranizoApp.getPrefs().getString("automaticUpdatesInterval", "480")) < 120) {
	    		// A stored 60 is replaced with 480, while 120 is kept. commit writes
	    		// synchronously, so enable then reads the corrected value.
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString("automaticUpdatesInterval", "480");
	    		editor.commit();
	    	}
	    		
	    	AutomaticUpdates.enable(context);
	    }
	    else {
	    	AutomaticUpdates.disable(context);
	    }
	}

}
