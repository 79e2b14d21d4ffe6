package nornelor.granizo;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A geocoder that finds the same place for every point, as the app creates a new Geocoder each
 * time. Out at sea, at (0, 0), it finds none and answers null, as Android's may.
 */
@Implements(Geocoder.class)
public class FixedGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        if (lat == 0 && lng == 0) {
            return null;
        }
        Address address = new Address(Locale.US);
        address.setLocality("Zaragoza");
        address.setAdminArea("Aragon");
        address.setCountryName("Spain");
        return Collections.singletonList(address);
    }
}
