package nornelor.granizo.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Utility class to store location data retrieved with geocoding.
 */
public class Address implements Parcelable {

    /**
     * Address as returned by Android. Address is passed around through Android framework
     */
    private final android.location.Address address;

    /**
     * ctor
     * 
     * @param addr
     *            response from Android
     */
    public Address(android.location.Address addr) {
        address = addr;
    }

    /**
     * @return locality for this address (i.e. city). Null if not available
     */
    public String getLocality() {
        // Falls back from locality to sub-admin area to sub-locality. Returns null when all three
        // are null or no Android address was given.
        return address == null ? null
                : address.getLocality() != null ? address.getLocality() : address
                        .getSubAdminArea() != null ? address.getSubAdminArea() : address.getSubLocality();
    }

    /**
     * @return administrative area (regional-level administration)
     */
    public String getAdminArea() {
        return address == null ? null : address.getAdminArea();
    }

    /**
     * @return country code according to ISO 3166-1
     */
    public String getCountryCode() {
        return address == null ? null : address.getCountryCode();
    }

    /**
     * To be used for visualization
     * 
     * @return country name
     */
    public String getCountryName() {
        return address == null ? null : address.getCountryName();
    }

    /**
     * definition overriden for usability/debugging
     */
    @Override
    public String toString() {
        // Joins only the non-null parts with ", ". For example, locality X, no admin area and
        // country Y gives "X, Y". Returns an empty string when nothing is known.
        String ret = "";
        if (getLocality() != null)
            ret += getLocality();
        if (getAdminArea() != null) {
            if (ret.length() > 0)
                ret += ", ";
            ret += getAdminArea();
        }
        if (getCountryName() != null) {
            if (ret.length() > 0)
                ret += ", ";
            ret += getCountryName();
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the wrapped Android address is written. The Parcel constructor must read back
        // exactly this one value.
        out.writeParcelable(address, 0);
    }

    /**
     * Parcelable creator, to be used for class as a parcelable.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Constructor for Parcelable
     */
    private Address(Parcel in) {
        // The class loader of android.location.Address is needed to unmarshal the wrapped object.
        address = in.readParcelable(android.location.Address.class.getClassLoader());
    }
}
