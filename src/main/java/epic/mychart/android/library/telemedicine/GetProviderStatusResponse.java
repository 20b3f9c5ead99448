/*
 * Holds one flag, whether the provider is connected, filled from an XML response and passed
 * between components as a Parcelable. readFromXml steps through parser events until XmlUtils
 * reports the selected tag has closed, and sets the flag from an IsProviderConnected element. The
 * Parcel constructor reads back exactly what writeToParcel writes.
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
 * A response for a get provider status API call
 */
@SuppressWarnings("unused")
public class GetProviderStatusResponse implements IParcelable {
    /**
     * Stays false unless an IsProviderConnected tag is read.
     */
    private boolean connected;

    /**
     * Whether the provider is connected to streaming video
     * @return True if their provider is online; otherwise, false
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets whether the provider is connected
     * @param connected The current connection state
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String selectedTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideTag(parser, eventType, selectedTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getCurrentTagName(parser);

                if (tag.equalsIgnoreCase("IsProviderConnected")) {
                    // Boolean.parseBoolean gives true only for "true", ignoring case; any other
                    // text, including empty text, gives false.
                    setConnected(Boolean.parseBoolean(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as a one-element boolean array, so the Parcel constructor must read
        // it the same way.
        dest.writeBooleanArray(new boolean[] { connected });
    }

    public GetProviderStatusResponse() {}

    public GetProviderStatusResponse(Parcel in) {
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);

        connected = boolArray[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GetProviderStatusResponse> CREATOR = new Parcelable.Creator<GetProviderStatusResponse>() {
        @Override
        public GetProviderStatusResponse createFromParcel(Parcel in) {
            return new GetProviderStatusResponse(in);
        }

        @Override
        public GetProviderStatusResponse[] newArray(int size) {
            return new GetProviderStatusResponse[size];
        }
    };
}
