/*
 * Gives WakefulIntentService the LightService schedule: a wakeup alarm that first fires
 * initialDelayInMins from now and then repeats at the preference interval, with a maximum age of
 * twice that interval.
 */
package nornelor.granizo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import nornelor.granizo.GranizoApp;

public class ServiceListener implements WakefulIntentService.AlarmListener {
	
	// Interval preference, read when the listener is created
	private final int intervalInMins = Integer.parseInt(GranizoApp.getPrefs().getString("automaticUpdatesInterval", "480"));
	
	// Delay before the first scheduled run
	public static final int initialDelayInMins = 1;
	
	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt) {
		// With the default 480 minutes, the first alarm fires 60,000 ms from now and repeats every
		// 28,800,000 ms.
		mgr.setRepeating(
			AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			SystemClock.elapsedRealtime() + 1000 * 60 * initialDelayInMins, 
			1000 * 60 * intervalInMins, 
			pi
		);
	}
	
	@Override
	public void sendWakefulWork(Context ctxt) {
		WakefulIntentService.sendWakefulWork(ctxt, LightService.class);
	}
	
	/**
	 * For 480 minutes this returns 57,600,000 ms.
	 */
	@Override
	public long getMaxAge() {
		// Twice the interval
		return 1000 * 60 * intervalInMins * 2;
	}
	
}
