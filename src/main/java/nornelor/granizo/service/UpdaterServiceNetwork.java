/*
 * On each broadcast, starts updates only if they are enabled and not already scheduled, and
 * disables everything when the setting is off.
 */
package nornelor.granizo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nornelor.granizo.GranizoApp;

public class UpdaterServiceNetwork extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (GranizoApp.getPrefs().getBoolean("automaticUpdatesEnabled", true)) {
	    	// Skipping enable when the schedule exists keeps the stored next date and the alarm
	    	// phase from resetting on every broadcast.
	    	if (!AutomaticUpdates.areRunning(context)) {
	    		AutomaticUpdates.enable(context);
	    	}
	    }
	    else {
	    	AutomaticUpdates.disable(context);
	    }
	}

}
