package nornelor.granizo.location;

/**
 * User location: coordinates and, when geocoding found one, the address.
 */
public class Location {
    private final double lat;
    private final double lng;
    private final Address address;

    public Location(double lat, double lng, Address address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * @return address of the location, or null if it is not known
     */
    public Address getAddress() {
        return address;
    }
}
