/*
 * Holds one immunization (name, id and dates), read from server XML and passed between components
 * as a Parcelable. readFromXml fills the fields from child tags. writeToParcel and the Parcel
 * constructor have to agree on the field order: name, id, date count, then the dates as
 * epoch-millisecond longs. getInlineEducationSource exposes the item to inline education,
 * identified by its id when present and by its name otherwise.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Immunization data object to be used in the HealthSummaryFragment to populate the Immunization tab
 */
public class Immunization extends HealthSummaryItem implements IParcelable {
    private String name;
    private String immunizationId;
    private List<Date> dates;

    public Immunization() {
        // Starting with an empty list lets writeToParcel call dates.size() on an item that was
        // never filled.
        dates = new ArrayList<>(0);
    }

    /// Getters
    public List<Date> getDates() {
        return dates;
    }

    public String getImmunizationId() {
        return immunizationId;
    }

    public IInlineEducationSource getInlineEducationSource() {
        return new IInlineEducationSource() {

            @Override
            public String getSourceName() {
                // The source name is the id, or "" when the id is null. The key is the name only
                // when the id is blank, so whichever identifier is present is the one offered.
                return getImmunizationId() != null ? getImmunizationId() : "";
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                return InlineEducationContextProvider.InlineEducationType.IMMUNIZATIONS;
            }

            @Override
            public String getSourceKey() {
                return StringUtils.isBlank(getImmunizationId()) ? Immunization.this.getName() : "";
            }

            @Override
            public boolean isAvailable() {
                // An item with neither a name nor an id has nothing to look up. Otherwise
                // availability depends only on whether immunization education is enabled.
                if (StringUtils.isBlank(Immunization.this.getName()) && StringUtils.isBlank(getImmunizationId())) return false;
                return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType());
            }
        };
    }

    /// Setters
    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public void setImmunizationId(String immId) {
        this.immunizationId = immId;
    }

    public void setName(String name) {this.name = name;}

    public String getName() { return name; }

    @Override
    public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException {
        int tag = p.next();
        while (XmlUtils.isBeforeEndTag(p, tag, endTag)) {
            if (tag == XmlPullParser.START_TAG) {
                // Tag names are lowercased before the switch, so "ImmId" and "immid" both match,
                // while unlisted tags are passed over.
                String tagName = StringUtils.toLowerInvariant(XmlUtils.getTagName(p));

                switch (tagName) {
                    case "name":
                        this.setName(p.nextText());
                        break;
                    case "immid":
                        this.setImmunizationId(p.nextText());
                        break;
                    case "dates":
                        List<Date> dates = new ArrayList<>();

                        // The inner loop starts on the Dates start tag itself and consumes events
                        // up to its end tag. It parses every dateTime child, matched
                        // case-insensitively, as a server date, and the outer loop's next() then
                        // moves past the block.
                        while (XmlUtils.isBeforeEndTag(p, tag, "Dates")) {
                            if (tag == XmlPullParser.START_TAG && XmlUtils.getTagName(p).equalsIgnoreCase("dateTime")) {
                                dates.add(DateUtil.parseServerDate(p.nextText()));
                            }
                            tag = p.next();
                        }
                        this.setDates(dates);
                        break;
                }
            }
            tag = p.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // A null id is written as "", so a parcelled copy reads back "" rather than null. The name
        // is written as-is.
        dest.writeString(immunizationId == null ? "" : immunizationId);
        // The count goes before the array so the constructor can size its buffer, which has to
        // match the written array's length. For example, two dates are written as the int 2
        // followed by two longs.
        dest.writeInt(dates.size());

        long [] longArray = new long[dates.size()];
        int i = 0;
        for(Date date : dates) {
            longArray[i++] = date.getTime();
        }
        dest.writeLongArray(longArray);
    }

    public Immunization(Parcel p) {
        name = p.readString();
        immunizationId = p.readString();

        int numDates = p.readInt();
        long [] dateLongArray = new long[numDates];
        p.readLongArray(dateLongArray);

        dates = new ArrayList<>(numDates);
        for(int i = 0; i < numDates; i++) {
            dates.add(new Date(dateLongArray[i]));
        }
    }

    /**
     * Parcelable needs this static creator to rebuild instances through the Parcel constructor,
     * which reads fields in the same order they were written.
     */
    public static final Parcelable.Creator<Immunization> CREATOR = new Parcelable.Creator<Immunization>() {
        @Override
        public Immunization createFromParcel(Parcel p) {
            return new Immunization(p);
        }
        @Override
        public Immunization[] newArray(int size) {
            return new Immunization[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
