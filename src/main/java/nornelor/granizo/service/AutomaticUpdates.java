/*
 * Switches periodic background work on and off. enable stores the next update time one minute
 * ahead and starts a repeating AlarmManager broadcast. That broadcast asks LocationPoller for a
 * network-provider fix, which is delivered to LocationReceiver. enable also has
 * WakefulIntentService schedule LightService runs through a ServiceListener. disable clears the
 * stored date and cancels both schedules. areRunning detects a running schedule only by whether
 * the location PendingIntent still exists.
 */
package nornelor.granizo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.location.LocationReceiver;
import nornelor.granizo.preferences.PrefsHelper;

import java.util.Calendar;
import java.util.Date;

public class AutomaticUpdates {

	private AutomaticUpdates() {
	}
	
	/**
	 * The interval preference is a string of minutes, and a non-numeric value makes parseInt
	 * throw. The default of 480 means one run every 8 hours.
	 */
	public static void enable(Context context) {
		// Fetch user's interval pref
		int intervalInMins = Integer.parseInt(GranizoApp.getPrefs().getString("automaticUpdatesInterval", "480"));
		
		// Force the first update to happen one minute from now
		Calendar c = Calendar.getInstance();
		// The delay matches the first LightService alarm in ServiceListener, so the stored date is
		// when that run fires.
		c.add(Calendar.MINUTE, ServiceListener.initialDelayInMins);
		Date nextUpdateDate = c.getTime();
		// The location alarm set next fires at once, with no offset, and then repeats every
		// interval: 480 minutes gives 28,800,000 ms.
		PrefsHelper.setNextUpdateDate(nextUpdateDate);
		
		// Low power location updates
		getAlarmManager(context).setRepeating(
			AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			SystemClock.elapsedRealtime(), 
			60000 * intervalInMins, 
			locationUpdatesPendingIntent(context)
		);
		
		// Scheduler
		WakefulIntentService.scheduleAlarms(new ServiceListener(), context, true);
    }
	
	public static void disable(Context context) {
		PrefsHelper.setNextUpdateDate(null);
		
		PendingIntent locationUpdates = locationUpdatesPendingIntent(context);
		getAlarmManager(context).cancel(locationUpdates);
		// Cancelling the PendingIntent too lets areRunning see that the updates stopped.
		locationUpdates.cancel();
		// This removes the LightService schedule that scheduleAlarms created in enable.
		WakefulIntentService.cancelAlarms(context);
    }

	/**
	 * setRepeating with an equal PendingIntent replaces the earlier alarm, so calling enable again
	 * does not stack duplicate schedules.
	 */
	public static void restart(Context context) {
		// It should suffice to just enable everything again
		enable(context);
	}
	
	public static boolean areRunning(Context context) {
		// FLAG_NO_CREATE returns null instead of creating, so this only finds a PendingIntent
		// built from an equal intent with request code 0.
		return PendingIntent.getBroadcast(
			context, 
			0, 
			locationUpdatesIntent(context), 
			PendingIntent.FLAG_NO_CREATE
		) != null;
	}
	
	// - - -
	
	private static PendingIntent locationUpdatesPendingIntent(Context context) {
		return PendingIntent.getBroadcast(
			context, 
			0, 
			locationUpdatesIntent(context), 
			0
		);
	}
	
    /**
     * The intent is built the same way on every call, so enable, disable and areRunning all refer
     * to the same PendingIntent.
     */
    private static Intent locationUpdatesIntent(Context context) {
    	Intent i = new Intent(context, LocationPoller.class);
    	i.putExtra(LocationPoller.EXTRA_INTENT, new Intent(context, LocationReceiver.class));
    	i.putExtra(LocationPoller.EXTRA_PROVIDER, LocationManager.NETWORK_PROVIDER);
    	
    	return i;
    }
    
    private static AlarmManager getAlarmManager(Context context) {
    	return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
	
}
