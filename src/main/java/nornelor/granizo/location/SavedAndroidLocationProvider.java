/*
 * Builds a Location from the coordinates last saved in preferences and adds a geocoded address
 * when one is found. It reports progress the same way AndroidLocationProvider does, which uses it
 * as a fallback while automatic updates are running.
 */
package nornelor.granizo.location;

import android.util.Log;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.LocationException.LocationExceptionKind;
import nornelor.granizo.preferences.PrefsHelper;
import nornelor.granizo.score.progress.ProgressListener;

import java.io.IOException;

/**
 * Location provider that retrieves location data saved on the phone
 * 
 * @see nornelor.granizo.location.LocationReceiver
 * @see nornelor.granizo.preferences.PrefsHelper
 */
public class SavedAndroidLocationProvider implements LocationProvider {
    private final static String TAG = "SavedAndroidLocationProvider";

    public Location updateLocation(ProgressListener pl) throws LocationException {
        double[] lastLoc = PrefsHelper.getLastLocation();
        // NaN in either slot marks that no location has been saved, which is reported as a GENERAL
        // failure.
        if (Double.isNaN(lastLoc[0]) || Double.isNaN(lastLoc[1])) {
            Log.w(TAG, "Location is not known (from prefs), so bailing out...");
            throw new LocationException(LocationExceptionKind.GENERAL, null);
        } else {
            Address address = null;
            try {
                // A null result means no address was found; the location is still returned, just
                // without an address.
                android.location.Address a = Geocoding.geocode(lastLoc[0], lastLoc[1]);
                if (a != null)
                    address = new Address(a);
            } catch (IOException e) {
                // %.1f rounds each coordinate in the log to one decimal, so 41.3879 shows as 41.4.
                Log.w(TAG, String.format("Problem geocoding (%.1f, %.1f)", lastLoc[0], lastLoc[1]), e);
                throw new LocationException(LocationExceptionKind.GEOCODE_FAILED, e);
            }
            // Without an address, progress is reported with no message arguments.
            if (address != null) {
                pl.progress(String.format(GranizoApp.getContext().getResources()
                        .getString(R.string.progress_score_update_location_message), address.toString()));
            } else
                pl.progress();
            
            return new Location(lastLoc[0], lastLoc[1], address);
        }

    }
}
