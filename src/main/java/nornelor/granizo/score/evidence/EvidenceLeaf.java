/*
 * Holds one displayable piece of evidence: text with highlighted terms, source, links, score and
 * an optional date. Its leaves() ends the recursion by returning the leaf itself. Leaves order by
 * descending score, then by descending date. They are parcelled by writeToParcel and the private
 * Parcel constructor, which read and write the same fields in the same order.
 */
package nornelor.granizo.score.evidence;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.utils.TextFormatting;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EvidenceLeaf implements Evidence, Comparable<EvidenceLeaf>, Parcelable {
    private static final String TAG = "EvidenceLeaf";

    private final CharSequence description;
    private final String originator;
    private final String imageUrl;
    private final String clickUrl;
    private final double scorePoints;
    private final Date date;

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "ddMMMyyyyHHmmssZ", Locale.US);

    public EvidenceLeaf(final CharSequence description,
                        final Iterable<String> highlights, final String originator,
                        final String clickUrl, final String imageUrl,
                        final double scorePoints, final Date date) {
        super();
        // Text matching the highlights patterns gets bold style and the ScoreColor color. The
        // provider creates new span objects on every call, so separate calls never share a span
        // instance. The color lookup goes through the application context when getFormat runs.
        this.description = TextFormatting.setSpanForRegexp(description,
                highlights, new TextFormatting.FormatProvider() {
                    public Iterable<ParcelableSpan> getFormat() {
                        return ImmutableList.<ParcelableSpan>of(new StyleSpan(
                                Typeface.BOLD), new ForegroundColorSpan(GranizoApp
                                .getContext().getResources()
                                .getColor(R.color.ScoreColor)));
                    }
                });
        this.originator = originator;
        this.clickUrl = clickUrl;
        this.imageUrl = imageUrl;
        this.scorePoints = scorePoints;
        this.date = date;
    }

    /**
     * Casts every element to EvidenceLeaf, so an array holding another Parcelable type fails with
     * ClassCastException. A null array yields an empty array, never null.
     */
    public static EvidenceLeaf[] fromParcelableArray(final Parcelable[] parcels) {
        if (parcels != null) {
            final List<EvidenceLeaf> l = Lists.newArrayList();
            for (final Parcelable par : parcels) {
                l.add((EvidenceLeaf) par);
            }
            return Iterables.toArray(l, EvidenceLeaf.class);
        } else {
            return new EvidenceLeaf[0];
        }
    }

    @Override
    public Iterable<EvidenceLeaf> leaves() {
        // A leaf is its own single leaf, which is where the flattening in AdditiveEvidence stops.
        return ImmutableList.of(this);
    }

    @Override
    public int compareTo(final EvidenceLeaf o) {
        // The arguments are reversed (o before this) to sort in descending order, so a leaf
        // scoring 5 comes before one scoring 3. On equal scores the newer date comes first.
        // Because nullsLast is applied to the reversed pair, a leaf with no date comes before any
        // dated one.
        return ComparisonChain.start()
                .compare(o.getScorePoints(), this.getScorePoints())
                .compare(o.getDate(), this.getDate(),
                        Ordering.natural().nullsLast())
                .result();
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getOriginator() {
        return originator;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
    
    public Date getDate() {
        return date;
    }

    @Override
    public double getScorePoints() {
        return scorePoints;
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
        out.writeDouble(this.scorePoints);
        // TextUtils writes the text together with its parcelable spans, so the highlight styling
        // survives the parcel.
        TextUtils.writeToParcel(this.description, out, 0);
        out.writeString(this.originator);
        out.writeString(this.imageUrl);
        out.writeString(this.clickUrl);
        // A missing date is written as a null string, which the Parcel constructor turns back into
        // a null date.
        if (this.date != null) {
            out.writeString(DATE_FORMAT.format(this.date));
        } else {
            out.writeString(null);
        }

    }

    public static final Parcelable.Creator<EvidenceLeaf> CREATOR =
            new Parcelable.Creator<EvidenceLeaf>() {
                public EvidenceLeaf createFromParcel(Parcel in) {
                    return new EvidenceLeaf(in);
                }

                public EvidenceLeaf[] newArray(int size) {
                    return new EvidenceLeaf[size];
                }
            };

    private EvidenceLeaf(Parcel in) {
        this.scorePoints = in.readDouble();
        // Reads the fields in exactly the order writeToParcel wrote them; the description is
        // restored with its spans without calling TextFormatting again.
        this.description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.originator = in.readString();
        this.imageUrl = in.readString();
        this.clickUrl = in.readString();
        final String dateStr = in.readString();
        Date tmp = null;
        if (dateStr != null) {
            try {
                tmp = DATE_FORMAT.parse(dateStr);
            } catch (final ParseException e) {
                Log.e(TAG, "Error reading date from parcel", e);
            }
            this.date = tmp;
        } else {
            this.date = null;
        }
    }
}
