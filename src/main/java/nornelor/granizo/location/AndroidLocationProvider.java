package nornelor.granizo.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.LocationException.LocationExceptionKind;
import nornelor.granizo.score.progress.ProgressListener;
import nornelor.granizo.service.AutomaticUpdates;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Class that provides location information using Android APIs. The last location is kept in memory
 * and refreshed once it is older than the configured threshold.
 */
public class AndroidLocationProvider implements LocationProvider {

	/**
	 * Cached result. It is refreshed only when locLastUpdate is older than
	 * locationAgeThresholdInMins.
	 */
	private Location loc = null;
	private Date locLastUpdate = null;
	private int locationAgeThresholdInMins;
	
	private final static String TAG = "AndroidLocationProvider";
	
    private LocationManager locationManager;
	
	/**
	 * Written by the handler callback and read after the latch is released.
	 */
	private Double lat = null, lng = null;
	/**
	 * Recreated for each network request. Either the fetched or the failed message counts it down
	 * exactly once.
	 */
	private CountDownLatch latch;
	private Handler mUserLocationHandler = null;
	private static final int MSG_LOCATION_FETCHED = 1;
	private static final int MSG_LOCATION_FAILED = 2;
	
	/**
	 * Handler(Callback) binds to the looper of the thread constructing this provider, so messages
	 * are handled there.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			switch (msg.what) {
				case MSG_LOCATION_FETCHED: {
					// Unbundle location data
					lat = msg.getData().getDouble("lat");
					lng = msg.getData().getDouble("lng");
					// Setting the timestamp marks success for the waiting caller and starts the
					// cache age.
					locLastUpdate = new Date();
					latch.countDown();
				}
				break;
				case MSG_LOCATION_FAILED: {
					// A null timestamp makes the caller throw after the wait and forces a refresh
					// on the next call.
					lat = lng = null;
					locLastUpdate = null;
					latch.countDown();
				}
				break;
				default:
					ret = false;
					break;
			}
			
			return ret;
		}
	});
	/**
	 * Retrieves the user location.
	 * Location calculation takes a certain amount of time; the result is reported
	 * through the handler, which releases the latch.
	 *
	 */
	private class UserLocationThread extends Thread implements android.location.LocationListener {
		
		@Override
		public void run () {
			try {
				// The listener is called on this thread's looper, so a looper must exist before
				// requesting updates. loop() blocks until cleanup quits it.
				Looper.prepare();
				mUserLocationHandler = new Handler();
		
				// Zero time and distance ask for the first fix as soon as possible. Only that
				// first fix is used.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				Looper.loop();
			} catch (Exception e) {
				// Any failure, e.g. a SecurityException from the request, releases the waiting
				// caller instead of letting it time out.
				handler.sendMessage(Message.obtain(null, MSG_LOCATION_FAILED));
				cleanup();
			}
		}

		@Override
		/**
		 * Interface method from location manager. We should unregister as soon as possible (i.e. once we have got a fix) 
		 */
		public void onLocationChanged(android.location.Location location) {
			// Unregistering first ensures at most one fix is reported per request.
			locationManager.removeUpdates(this);
			
			Bundle bundle = new Bundle();
			bundle.putDouble("lat",  location.getLatitude());
			bundle.putDouble("lng",  location.getLongitude());
			
			Message msg = Message.obtain(null, MSG_LOCATION_FETCHED);
			msg.setData(bundle);
			handler.sendMessage(msg);

			cleanup();
		}
		
		private void cleanup() {
			if (mUserLocationHandler != null) {
				// Quitting the looper lets Looper.loop() return, which ends run() and the thread.
				mUserLocationHandler.getLooper().quit();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "Provider disabled " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "Provider enabled " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "Provider " + provider + " status changed to " + status);
		}
	}
	
	/**
	 * ctor
	 * @param aLocationAgeThresholdInMins location is updated if older than this param
	 */
	public AndroidLocationProvider(int aLocationAgeThresholdInMins) {
		locationAgeThresholdInMins = aLocationAgeThresholdInMins;
	}
	
	/**
	 * ctor with default value(60 minutes)
	 */
	public AndroidLocationProvider() {
		this(60);
	}
	
	/**
	 * Updates and returns user location, without reporting progress
	 * @return user location
	 * @throws LocationException
	 */
	public Location updateLocation() throws LocationException {
		// A no-op listener, so progress messages are discarded.
		return updateLocation(new ProgressListener() {
			@Override
			public void progress(String... stage) {}
		});
	}
	
	/**
	 * @see updateLocation(). Here progress is reported through a callback
	 */
	@Override
	public synchronized Location updateLocation(ProgressListener pl) throws LocationException {
		// Update location if it is too old (or unknown)
		if (locationNeedsRefresh()) {
			try {
				// On failure loc keeps its old value, but that value is not returned: the call
				// either rethrows or uses the saved provider.
				loc = getCurrentLocationFromNetwork ();
			} catch (LocationException e) {
			    Log.w(TAG, "Could not get location directly, I will now fallback to stored location (if available)", e);
			    // The location saved in preferences is used only while automatic updates are
			    // running. Otherwise the network failure reaches the caller. The saved result is
			    // not cached in loc.
			    if (!AutomaticUpdates.areRunning(GranizoApp.getContext())) throw e;
			    else 
			        return new SavedAndroidLocationProvider().updateLocation(pl);
			}
		}
		
		// Return the location kept in memory. If there is none, exception is thrown
		if (loc != null) 
			publishProgress(pl);
		else
			throw new LocationException (null);
		
		return loc;
	}
	
	/**
	 * Is the current location stored in memory (the field loc) too old, so it needs to be refreshed?
	 * @return true iff location is too old
	 */
	private boolean locationNeedsRefresh() {
		boolean needUpdate;
		// No record of last updates? Bail out
		if (locLastUpdate == null)
			needUpdate = true; 
		// Latest update in the past time window?
		else {
			// With a 60-minute threshold and a last update at 10:00, the cutoff at 11:00 is 10:00,
			// which is not after 10:00, so there is no refresh. At 11:01 there is one.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, -locationAgeThresholdInMins);
			needUpdate = calendar.getTime().after(locLastUpdate);
		}
		return needUpdate;
	}
	
	/**
	 * Requests the current location from the network provider and geocodes it.
	 * Blocks until a fix is received or the wait times out.
	 * 
	 * @throws LocationException
	 */	
	private Location getCurrentLocationFromNetwork () throws LocationException {
		// The latch must exist before the thread starts so the first message counts down this
		// request's latch.
		latch = new CountDownLatch (1);
		if (locationManager == null)
			locationManager = (LocationManager)GranizoApp.getContext().getSystemService(Context.LOCATION_SERVICE);
		
		boolean providerEnabled;
		try {
			providerEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			throw new LocationException(LocationExceptionKind.NO_SERVICE, e);
		}
		
		// Do not try to locate, if location services are not enabled.
		if (!providerEnabled) {
			throw new LocationException(LocationExceptionKind.NO_SERVICE, null);
		}
		
		UserLocationThread locationThread = new UserLocationThread();
		locationThread.start();

		try {
			// This should be enough for most problems. If this is not enough, there is
			// most probably a problem with the connection, isn't it?
			boolean ok = latch.await(15, TimeUnit.SECONDS);
			if (!ok) {
				throw new LocationException(LocationExceptionKind.TIMEOUT, null);
			}
		} catch (InterruptedException e) {
			throw new LocationException(e);
		} finally {
			// Without a fix the listener is still registered: removing it and quitting the looper
			// ends the thread, and no late fix reaches a later request.
			locationManager.removeUpdates(locationThread);
			locationThread.cleanup();
		}
		
		// A null timestamp here means the failed message arrived. Otherwise lat and lng hold the
		// new fix.
		if (locLastUpdate == null) {
			throw new LocationException (null);
		}
			
		Address address = null;
		try {
			// Retrieve address with Geocoder API
			android.location.Address addr = Geocoding.geocode(lat, lng);
			// No geocoder result still yields a Location, with a null address. Only an IOException
			// fails the call.
			if (addr != null)
				address = new Address(addr);
		}
		catch (IOException e) {
			// The fix is not kept, so the next call asks for a new one.
			locLastUpdate = null;
			throw new LocationException (LocationExceptionKind.GEOCODE_FAILED, e);
		}
		
		return new Location (lat, lng, address);
	}
	
	/**
	 * Report location through a callback (as a progress)
	 * @param pl
	 */
	private void publishProgress(ProgressListener pl) {
		// With an address the formatted progress message is sent. Otherwise progress is reported
		// with no stage text.
		if (loc.getAddress() != null)
			pl.progress (String.format (GranizoApp.getContext().getResources().getString(R.string.progress_score_update_location_message), loc.getAddress().toString())); 
		else 
			pl.progress();
	}
}
