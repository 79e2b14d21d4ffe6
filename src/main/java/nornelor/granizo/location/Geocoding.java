package nornelor.granizo.location;

import android.location.Geocoder;

import nornelor.granizo.GranizoApp;

import java.io.IOException;
import java.util.List;

/**
 * Provides geocoding functionality
 * 
 */
public class Geocoding {
	
	/**
	 * Forbid creation
	 */
	private Geocoding(){}
	
	/**
	 * Performs geocoding
	 * @param lat
	 * @param lng
	 * @return Android address, or null if no results were found
	 * @throws IOException if there is no backend service available
	 */
	static public android.location.Address geocode(double lat, double lng) throws IOException {
		Geocoder geoCoder = new Geocoder(GranizoApp.getContext(), GranizoApp.getLocale());
		// Asks for at most one result. No list or an empty one becomes null.
		List<android.location.Address> addresses = geoCoder.getFromLocation(lat, lng, 1);
		return (addresses != null && addresses.size() > 0) ? addresses.get(0) : null;
	}
}
