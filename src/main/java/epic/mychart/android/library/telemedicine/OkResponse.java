/*
 * Parses a status-or-error reply from XML and passes it between components as a Parcelable.
 * readFromXml walks the events inside the selected tag. It turns a status element into the Status
 * enum and hands an error element to the VideoError this object owns. writeToParcel writes the
 * status and then the error, and the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A generic response with an OK status or error
 */
@SuppressWarnings("unused")
public class OkResponse implements IParcelable {

    /**
     * error is final and created here so that readFromXml can fill it in place.
     */
    public OkResponse() {
        this.error = new VideoError();
    }

    /**
     * The status of the response: OK if successful, not "OK" otherwise
     */
    private Status status = Status.Undefined;

    /**
     * Sets the status of the response.
     * @param status The status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The error returned by the response
     */
    private final VideoError error;

    @Override
    public void readFromXml(XmlPullParser parser, String selectedTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideTag(parser, eventType, selectedTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getCurrentTagName(parser);

                if (tag.equalsIgnoreCase("status")) {
                    // The status text is parsed as an integer: "1" gives OK. Other numbers,
                    // non-numeric text such as "OK", and empty text all give Undefined.
                    setStatus(Status.getEnum(parser.nextText()));
                } else if (tag.equalsIgnoreCase("error")) {
                    error.readFromXml(parser, tag);
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the numeric value, -1 or 1, which Status.getEnum(int) maps back to the enum.
        dest.writeInt(status.getValue());
        dest.writeParcelable(error, flags);
    }

    public OkResponse(Parcel in) {
        status = Status.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }

    public static final Parcelable.Creator<OkResponse> CREATOR = new Parcelable.Creator<OkResponse>() {
        @Override
        public OkResponse createFromParcel(Parcel in) {
            return new OkResponse(in);
        }

        @Override
        public OkResponse[] newArray(int size) {
            return new OkResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Status enum
     */
    public enum Status {
        Undefined(-1),
        OK(1);

        private int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text,
         * so both map to Undefined.
         */
        public static Status getEnum(String value) {
            try {
                return getEnum(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                return Undefined;
            }
        }

        public int getValue() {
            return value;
        }

        public static Status getEnum(int value) {
            // Only 1 maps to OK; every other value, including -1, is Undefined.
            switch (value) {
                case 1:
                    return OK;
                default:
                    return Undefined;
            }
        }
    }
}
