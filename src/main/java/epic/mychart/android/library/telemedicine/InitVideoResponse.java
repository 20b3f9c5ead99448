package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response of create or join video visit call.
 */
@SuppressWarnings("unused")
public class InitVideoResponse implements IParcelable {

    /**
     * Vendor and error always exist, so XML parsing can fill them in place.
     */
    public InitVideoResponse() {
        this.vendor = new VideoVendor();
        this.error = new VideoError();
    }

    private final VideoVendor vendor;

    private String videoVisitKey = "";

    /**
     * The key used to identify the video visit
     * @return The key used to identify the video visit
     */
    public String getVideoVisitKey() {
        return videoVisitKey;
    }

    /**
     * Set the video vist key
     * @param videoVisitKey the video visit key
     */
    public void setVideoVisitKey(String videoVisitKey) {
        this.videoVisitKey = videoVisitKey;
    }

    private Status status = Status.Undefined;

    private VideoStreamStatus streamingStatus = VideoStreamStatus.Undefined;
    private boolean canJoinVideoVisit = false;
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    private final VideoError error;

    private void setCanJoinVideoVisit(Boolean canJoinVideoVisit) {
        this.canJoinVideoVisit = canJoinVideoVisit;
    }

    private void setCannotJoinReason(TelemedicineCannotJoinReason cannotJoinReason) {
        this.cannotJoinReason = cannotJoinReason;
    }

    /**
     * Gets the reason why the user cannot join this visit, if applicable.
     * @return The reason why the user cannot join this visit
     */
    public TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    /**
     * Gets the error associated with this response, if applicable
     * @return The error associated with this response
     */
    public VideoError getError() {
        return error;
    }

    /**
     * Whether or not the user can join the visit.
     * @return True, if the user can join the visit; otherwise, false
     */
    public boolean isReadyToJoin() {
        // Joining needs all three: a successful status, a ready vendor, and a non-blank key.
        // canJoinVideoVisit is not consulted.
        return status == Status.Successful && vendor.isReady() && !StringUtils.isBlank(videoVisitKey);
    }

    /**
     * Sets the status of the response.
     * @param status The status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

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
        while (XmlUtils.isInsideTag(parser, eventType, selectedTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getCurrentTagName(parser);

                if (tag.equalsIgnoreCase("StreamingStatus")) {
                    setStreamingStatus(VideoStreamStatus.getEnum(parser.nextText()));
                } else if (tag.equalsIgnoreCase("vendor")) {
                    // Nested elements parse themselves up to their own closing tag and then the
                    // loop goes on.
                    vendor.readFromXml(parser, tag);
                } else if (tag.equalsIgnoreCase("VideoVisitKey")) {
                    setVideoVisitKey(parser.nextText());
                } else if (tag.equalsIgnoreCase("Status")) {
                    setStatus(Status.getEnum(parser.nextText()));
                } else if (tag.equalsIgnoreCase("error")) {
                    error.readFromXml(parser, tag);
                } else if (tag.equalsIgnoreCase("CanJoinVideoVisit")) {
                    setCanJoinVideoVisit(Boolean.parseBoolean(parser.nextText()));
                } else if (tag.equalsIgnoreCase("CannotJoinReason")) {
                    setCannotJoinReason(TelemedicineCannotJoinReason.getEnum(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(vendor, flags);
        dest.writeString(videoVisitKey);
        // status defaults to Undefined and is set only by a Status tag, so a response parsed without one
        // writes Undefined here.
        dest.writeInt(status.getValue());
        dest.writeInt(streamingStatus.getValue());
        dest.writeParcelable(error, flags);
        // The write order here must match the read order in the Parcel constructor field for
        // field.
        dest.writeBooleanArray(new boolean[] { canJoinVideoVisit });
        dest.writeInt(cannotJoinReason.getValue());
    }

    public InitVideoResponse(Parcel in) {
        vendor = in.readParcelable(VideoVendor.class.getClassLoader());
        videoVisitKey = in.readString();
        status = Status.getEnum(in.readInt());
        streamingStatus = VideoStreamStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());

        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        canJoinVideoVisit = boolArray[0];

        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(in.readInt());
    }

    public static final Parcelable.Creator<InitVideoResponse> CREATOR = new Parcelable.Creator<InitVideoResponse>() {
        @Override
        public InitVideoResponse createFromParcel(Parcel in) {
            return new InitVideoResponse(in);
        }

        @Override
        public InitVideoResponse[] newArray(int size) {
            return new InitVideoResponse[size];
        }
    };

    /**
     * The status of the call
     */
    public enum Status {
        Undefined(-1),
        Unsuccessful(0),
        Successful(1);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public static Status getEnum(String value) {
            try {
                // Non-numeric text, including an empty string, maps to Undefined, as does any
                // number other than 0 or 1.
                return getEnum(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                return Undefined;
            }
        }

        public int getValue() {
            return value;
        }

        public static Status getEnum(int value) {
            switch (value) {
                case 0:
                    return Unsuccessful;
                case 1:
                    return Successful;
                default:
                    return Undefined;
            }
        }
    }

    /**
     * The reason the user cannot join the visit
     */
    public enum TelemedicineCannotJoinReason {
        NONE(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        UNDEFINED(-1);

        private int value;

        TelemedicineCannotJoinReason(int value) {
            this.value = value;
        }

        /**
         * Get an Enum value from a String.
         * @param value The String value of the Enum.
         * @return The enum.
         */
        public static TelemedicineCannotJoinReason getEnum(String value) {
            try {
                // A non-numeric string gives UNDEFINED; an unknown number also gives UNDEFINED
                // through the int overload.
                return getEnum(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                return UNDEFINED;
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Get an Enum value from an int.
         * @param value The int value of the enum.
         * @return The enum.
         */
        public static TelemedicineCannotJoinReason getEnum(int value) {
            // This is a linear search over the values; the first match wins.
            for (TelemedicineCannotJoinReason reason : TelemedicineCannotJoinReason.values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return TelemedicineCannotJoinReason.UNDEFINED;
        }
    }
}
