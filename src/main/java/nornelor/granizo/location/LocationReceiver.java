/*
 * Receives the location poller's broadcasts and saves the reported coordinates to preferences,
 * where SavedAndroidLocationProvider later reads them back.
 */
package nornelor.granizo.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.commonsware.cwac.locpoll.LocationPoller;

import nornelor.granizo.preferences.PrefsHelper;

/**
 * Broadcast receiver that stores the locations delivered by the location poller
 */
public class LocationReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LocationReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// A fresh fix takes precedence and the last known location is the fallback; the code
    	// assumes the intent carries extras.
    	Bundle extras = intent.getExtras();
    	android.location.Location loc = (android.location.Location)extras.get(LocationPoller.EXTRA_LOCATION);
    	if (loc == null) {
    		loc = (android.location.Location)extras.get(LocationPoller.EXTRA_LASTKNOWN);
    		if (loc == null)
    			Log.w (TAG, "Unable to get location. " + intent.getStringExtra(LocationPoller.EXTRA_ERROR));
    		else
    			Log.w (TAG, "Timeout getting location, using previous one " + loc);
    	}
    	else
    		Log.i(TAG, "Got location " + loc);
    	
    	// Only latitude and longitude are stored; when both lookups fail, nothing is written and
    	// the earlier saved pair stays.
    	if (loc != null) {
    		PrefsHelper.setLastLocation(loc.getLatitude(), loc.getLongitude());
    	}
    }
}
