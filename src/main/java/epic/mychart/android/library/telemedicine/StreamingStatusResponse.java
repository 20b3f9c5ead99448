/*
 * Parses a streaming status and an optional error from XML and passes them between components as a
 * Parcelable. readFromXml loops over the events inside the selected tag. It converts a
 * StreamingStatus element through VideoStreamStatus.getEnum and passes an error element to the
 * VideoError created in the constructor. writeToParcel and the Parcel constructor use the same
 * order: status value, then error.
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
 * A response for a streaming status API call
 */
@SuppressWarnings("unused")
public class StreamingStatusResponse implements IParcelable {
    public StreamingStatusResponse() {
        // error is final and created up front so that readFromXml can fill it in place.
        this.error = new VideoError();
    }

    /**
     * Remains Undefined when no StreamingStatus tag appears in the response.
     */
    private VideoStreamStatus streamingStatus = VideoStreamStatus.Undefined;
    private final VideoError error;

    /**
     * Sets the streaming status of the visit
     * @param streamingStatus The streaming status
     */
    public void setStreamingStatus(VideoStreamStatus streamingStatus) {
        this.streamingStatus = streamingStatus;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String selectedTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        // Loops until XmlUtils.isInsideTag reports that the selected tag has ended; tags other
        // than the two named here are skipped.
        while (XmlUtils.isInsideTag(parser, eventType, selectedTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getCurrentTagName(parser);

                if (tag.equalsIgnoreCase("StreamingStatus")) {
                    setStreamingStatus(VideoStreamStatus.getEnum(parser.nextText()));
                } else if (tag.equalsIgnoreCase("error")) {
                    error.readFromXml(parser, tag);
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(streamingStatus.getValue());
        dest.writeParcelable(error, flags);
    }

    public StreamingStatusResponse(Parcel in) {
        // Reads in writeToParcel's order, so the two must change together or unparceling reads the
        // wrong values.
        streamingStatus = VideoStreamStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StreamingStatusResponse> CREATOR = new Parcelable.Creator<StreamingStatusResponse>() {
        @Override
        public StreamingStatusResponse createFromParcel(Parcel in) {
            return new StreamingStatusResponse(in);
        }

        @Override
        public StreamingStatusResponse[] newArray(int size) {
            return new StreamingStatusResponse[size];
        }
    };
}
