/*
 * Holds a PDF as a file name plus a byte array decoded from the FileBlob XML text by
 * SessionUtil.decodeBytes. Only the file name is written to and read from a Parcel, so an object
 * recreated from a parcel has a null blob.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AvsPdf implements IParcelable {
    private String fileName;
    private byte[] fileBlob;

    /**
     * Initialize default constructor for AvsPdf.
     */
    public AvsPdf() {

    }
    public byte[] getFileBlob() { return fileBlob; }
    public String getFileName() { return fileName; }

    public void setFileBlob(byte[] blob) { this.fileBlob = blob; }
    public void setFileName(String name) { this.fileName = name; }

    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String endTag) throws XmlPullParserException, IOException {
        // Any exception thrown while parsing or decoding is caught and dropped. The method then
        // returns normally, keeping whichever fields were set before the failure.
        try {
            for(int i = xmlPullParser.next(); XmlUtils.shouldContinueParsing(xmlPullParser, i, endTag); i = xmlPullParser.next()) {
                // 2 is XmlPullParser.START_TAG, and tag names below are matched ignoring case.
                if(i == 2) {
                    String tag = XmlUtils.getElementName(xmlPullParser);
                    if(tag.equalsIgnoreCase("FileBlob")) {
                        this.setFileBlob(SessionUtil.decodeBytes(xmlPullParser.nextText()));
                    } else if(tag.equalsIgnoreCase("FileName")) {
                        this.setFileName(xmlPullParser.nextText());
                    }
                }
            }
        } catch(Exception e) {
        }

    }

    @Override
    public String toString() {
        // Returns the file name, which is null if no FileName tag was read.
        return this.getFileName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
    }

    public static final Parcelable.Creator<AvsPdf> CREATOR = new Parcelable.Creator<AvsPdf>() {
        public AvsPdf createFromParcel(Parcel in) {
            return new AvsPdf(in);
        }

        public AvsPdf[] newArray(int size) {
            return new AvsPdf[size];
        }
    };

    public AvsPdf(Parcel in) {
        fileName = in.readString();
    }
}
