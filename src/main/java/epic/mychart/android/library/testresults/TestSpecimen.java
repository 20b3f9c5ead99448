/*
 * Holds one specimen of a test (ID, type, source and collection time), read from XML or restored
 * from a Parcel in the order writeToParcel writes it. The string fields start as empty strings, so
 * a specimen whose XML lacks Type or Source still returns "" from the getters.
 * TestResultHelper.formatSpecimen tests these values for emptiness when it builds its summary.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * TestSpecimen class describing the specimen associated with a test
 */
@SuppressWarnings("WeakerAccess")
public class TestSpecimen implements IParcelable {
    private String specimenId = "";
    private String type = "";
    private String source = "";
    private Date collectionInstant;

    public TestSpecimen() {
    }

    private TestSpecimen(Parcel in) {
        specimenId = in.readString();
        type = in.readString();
        source = in.readString();
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a missing collection time, so it maps back to
        // null.
        collectionInstant = time == -1 ? null : new Date(time);
    }

    public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator<TestSpecimen>() {
        @Override
        public TestSpecimen createFromParcel(Parcel in) {
            return new TestSpecimen(in);
        }

        @Override
        public TestSpecimen[] newArray(int size) {
            return new TestSpecimen[size];
        }
    };

    public Date getCollectionInstant() {
        return collectionInstant;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    @Override
    public void readFromXml(final XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();

        while (XmlUtils.isInsideTag(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(xpp);

                // Tag names match case-insensitively. Only CollectionInstantISO sets the date,
                // parsed by DateUtil.parseServerDate, and other tags are skipped.
                if (tagName.equalsIgnoreCase("ID")) {
                    specimenId = xpp.nextText();
                } else if (tagName.equalsIgnoreCase("Type")) {
                    type = xpp.nextText();
                } else if (tagName.equalsIgnoreCase("Source")) {
                    source = xpp.nextText();
                } else if (tagName.equalsIgnoreCase("CollectionInstantISO")) {
                    collectionInstant = DateUtil.parseServerDate(xpp.nextText());
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: ID, type, source, then the time, or -1 when
        // collectionInstant is null.
        dest.writeString(specimenId);
        dest.writeString(type);
        dest.writeString(source);
        dest.writeLong(collectionInstant == null ? -1 : collectionInstant.getTime());
    }
}
