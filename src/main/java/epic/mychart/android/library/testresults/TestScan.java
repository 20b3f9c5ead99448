/*
 * Describes one scanned file attached to a test. readFromXml fills its fields from child elements,
 * and writeToParcel together with the private Parcel constructor carry it in one fixed order.
 * writeToParcel replaces null strings with "" and null data with an empty array, so after a round
 * trip those fields are empty rather than null. A null scan date is sent as -1 and restored as
 * null.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.SessionUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class which encapsulates information about a scan associated with a test.
 */
public final class TestScan implements IParcelable {
    private byte[] data;
    private String dcsId;
    private String encryptedDcsId;
    private String fileName;
    private String fileType;
    private Date scanDateTime;

    public TestScan() {
    }

    private TestScan(Parcel in) {
        dcsId = in.readString();
        encryptedDcsId = in.readString();
        fileName = in.readString();
        fileType = in.readString();
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a null scan date.
        scanDateTime = time == -1 ? null : new Date(time);
        // createByteArray returns the array writeByteArray wrote, so a scan with no data comes
        // back as a zero-length array, not null.
        data = in.createByteArray();
    }

    public static final Parcelable.Creator<TestScan> CREATOR = new Parcelable.Creator<TestScan>() {
        @Override
        public TestScan createFromParcel(Parcel in) {
            return new TestScan(in);
        }

        @Override
        public TestScan[] newArray(int size) {
            return new TestScan[size];
        }
    };

    public byte[] getData() {
        return data;
    }

    public String getDcsId() {
        return dcsId;
    }

    public String getEncryptedDcsId() {
        return encryptedDcsId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public Date getScanDateTime() {
        return scanDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromXml(final XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        String name;
        while (XmlUtils.isInsideTag(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased before the switch, so matching is case-insensitive:
                // DcsId and DCSID both hit "dcsid". Unmatched names fall through, since there is
                // no default.
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                switch (name) {
                    case "dcsid":
                        dcsId = xpp.nextText();
                        break;
                    case "encrypteddcsid":
                        encryptedDcsId = xpp.nextText();
                        break;
                    case "filename":
                        fileName = xpp.nextText();
                        break;
                    case "filetype":
                        fileType = xpp.nextText();
                        break;
                    case "scandatetime":
                        // Parsed by DateUtil.parseServerDate; the raw text is not kept.
                        scanDateTime = DateUtil.parseServerDate(xpp.nextText());
                        break;
                    case "data":
                        String dataString = xpp.nextText();
                        // The element's text is converted to bytes by SessionUtil.toBytes and
                        // stored as the scan's content.
                        data = SessionUtil.toBytes(dataString);
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: four strings, the time, then the
        // bytes.
        dest.writeString(dcsId == null ? "" : dcsId);
        dest.writeString(encryptedDcsId == null ? "" : encryptedDcsId);
        dest.writeString(fileName == null ? "" : fileName);
        dest.writeString(fileType == null ? "" : fileType);
        // A null date becomes -1, the marker the constructor maps back to null.
        dest.writeLong(scanDateTime == null ? -1 : scanDateTime.getTime());
        dest.writeByteArray(data == null ? new byte[0] : data);
    }
}
