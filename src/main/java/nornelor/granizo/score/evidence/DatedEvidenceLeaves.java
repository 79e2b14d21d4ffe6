/*
 * Snapshots an evidence tree at a location and at the moment of construction. The leaves become a
 * fixed array and the total score is read once, so later reads need not walk the tree. Instances
 * sort by timestamp and travel between Android components as a Parcelable, with writeToParcel and
 * the private Parcel constructor mirroring each other field for field.
 */
package nornelor.granizo.score.evidence;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import nornelor.granizo.location.Address;
import nornelor.granizo.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatedEvidenceLeaves implements Parcelable, Comparable<DatedEvidenceLeaves> {
    private static final String TAG = "DatedEvidenceLeaves";

    /**
     * Parcelled timestamps carry seconds and zone offset only, so milliseconds are not carried
     * across a round trip.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "ddMMMyyyyHHmmssZ", Locale.US);

    private final EvidenceLeaf[] leaves;
    private final Date when;
    private final double totalScore;
    private final Location where;

    public DatedEvidenceLeaves(final Evidence ev, final Location where) {
        Preconditions.checkNotNull(ev, "Evidence must be non-null");
        Preconditions.checkNotNull(where, "Location must be non-null");
        // Fixes the leaves at construction time instead of keeping a lazy view of the evidence.
        this.leaves = Iterables.toArray(ev.leaves(), EvidenceLeaf.class);
        this.totalScore = ev.getScorePoints();
        this.when = new Date();
        this.where = where;
    }

    public EvidenceLeaf[] getLeaves() {
        return leaves;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public Location getWhere() {
        return where;
    }

    public Date getWhen() {
        return when;
    }

    @Override
    public int compareTo(DatedEvidenceLeaves another) {
        // A null argument ranks below this instance; otherwise earlier timestamps sort first.
        if (another == null) {
            return 1;
        } else {
            return when.compareTo(another.when);
        }
    }

    /*
     * Parcelable methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (leaves, date text, score, lat, lng, address) must match the reads in
        // the Parcel constructor exactly, since a Parcel carries no field names.
        out.writeParcelableArray(this.leaves, 0);
        out.writeString(DATE_FORMAT.format(this.when));
        out.writeDouble(this.totalScore);
        out.writeDouble(this.where.getLat());
        out.writeDouble(this.where.getLng());
        // Only a null or an Address instance can be written; any other address type is rejected
        // with IllegalArgumentException instead of being parcelled.
        if (this.where.getAddress() == null) {
            out.writeParcelable(null, 0);
        } else if (this.where.getAddress() instanceof Address) {
            out.writeParcelable(this.where.getAddress(), 0);
        } else {
            throw new IllegalArgumentException("Only Address can be parcelled");
        }
    }

    public static final Parcelable.Creator<DatedEvidenceLeaves> CREATOR =
            new Parcelable.Creator<DatedEvidenceLeaves>() {
                public DatedEvidenceLeaves createFromParcel(Parcel in) {
                    return new DatedEvidenceLeaves(in);
                }

                public DatedEvidenceLeaves[] newArray(int size) {
                    return new DatedEvidenceLeaves[size];
                }
            };

    private DatedEvidenceLeaves(Parcel in) {
        this.leaves = EvidenceLeaf.fromParcelableArray(in
                .readParcelableArray(EvidenceLeaf.class.getClassLoader()));
        final String dateStr = in.readString();
        Date tmp = null;
        if (dateStr != null) {
            try {
                tmp = DATE_FORMAT.parse(dateStr);
            } catch (final ParseException e) {
                Log.e(TAG, "Error reading date from parcel", e);
            }
            // If parsing fails, the error is logged and the timestamp stays null.
            this.when = tmp;
        } else {
            this.when = null;
        }
        this.totalScore = in.readDouble();
        double lat = in.readDouble();
        double lng = in.readDouble();
        Address address = in.readParcelable(Address.class.getClassLoader());
        this.where = new Location(lat, lng, address);
    }
}
