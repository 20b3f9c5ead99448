/*
 * Holds an error reported for a video visit, made of a description and a VideoErrorID, filled from
 * XML or passed between components as a Parcelable. readFromXml walks child elements by
 * case-insensitive tag name until XmlUtils reports the enclosing element is done. writeToParcel
 * and the Parcel constructor write and read the description and numeric ID in the same order.
 * Numeric IDs with no matching constant become Undefined.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoError implements IParcelable {
   
    private String errorDescription = "";
    /**
     * Defaults to Undefined, so an error with no errorid element still has a non-null ID.
     */
    private VideoErrorID errorId = VideoErrorID.Undefined;
	
   	public VideoErrorID getErrorId() {
   		return errorId;
   	}
   	public void setErrorDescription(String errorDescription) {
   		this.errorDescription = errorDescription;
   	}
    public void setErrorIdValue(int errorId) {
        setErrorId(VideoErrorID.getEnum(errorId));
    }
    public void setErrorId(VideoErrorID errorId) {
        this.errorId = errorId;
    }
    
    @Override
    public void readFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        // Iterate through the document
        int rawEvent = parser.next();
        while (XmlUtils.isContinuing(parser, rawEvent, namespace)) {
            if (rawEvent == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(parser);
                // Tags other than errordescription and errorid are skipped.
                if (tagName.equalsIgnoreCase("errordescription")) {
                    setErrorDescription(parser.nextText());
                }
                else if (tagName.equalsIgnoreCase("errorid")) {
                    // The text must be an integer, since a non-numeric value throws
                    // NumberFormatException out of this method; numbers outside 0 to 9 become
                    // Undefined.
                    setErrorIdValue(Integer.valueOf(parser.nextText()));
                }
            }
            rawEvent = parser.next();
        }
    }
	
	/**
	 * Each constant carries its numeric code, and -1 stands for Undefined.
	 */
	public enum VideoErrorID {
		Undefined(-1),
		UnknownError(0),
		TelemedError(1),
		DeviceNotFound(2),
		SetConnectionStatusError(3),
		RoomError(4),
		MemberError(5),
		StreamStatusError(6),
		PatientAlreadyConnected(7),
		AppointmentNotAvailableToJoin(8),
        VideoHangupError(9);

        private int value;
		private VideoErrorID(int value) {
			this.value = value;
		}

        public int getValue() {
            return this.value;
        }

        /**
         * Non-numeric text or null yields Undefined.
         */
        public static VideoErrorID getEnum(String status) {
            try {
                return getEnum(Integer.valueOf(status));
            } catch (NumberFormatException ex) {
                return Undefined;
            }
        }
		
		/**
		 * Maps codes 0 to 9 to their constants; anything else, for example -1 or 10, returns
		 * Undefined.
		 */
		public static VideoErrorID getEnum(int errorID) {
			switch (errorID) {
				case 0:
				    return UnknownError;
				case 1:
				    return TelemedError;
				case 2:
				    return DeviceNotFound;
                case 3:
                    return SetConnectionStatusError;
                case 4:
                    return RoomError;
                case 5:
                    return MemberError;
                case 6:
                    return StreamStatusError;
                case 7:
                    return PatientAlreadyConnected;
                case 8:
                    return AppointmentNotAvailableToJoin;
                case 9:
                    return VideoHangupError;
                default:
                    return Undefined;
			}
		}
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    	// The description is written before the numeric ID, matching the read order in the Parcel
    	// constructor.
    	parcel.writeString(errorDescription);
    	parcel.writeInt(errorId.getValue());
    }
    
    public static final Parcelable.Creator<VideoError> CREATOR = new Parcelable.Creator<VideoError>() {
        public VideoError createFromParcel(Parcel in) {
            return new VideoError(in);
        }
        public VideoError[] newArray(int size) {
            return new VideoError[size];
        }        
    };
    
    /**
     * Handles unpacking a VideoError from a parcel
     * @param parcel The parcel to read from
     */
    public VideoError(Parcel parcel) {
    	errorDescription = parcel.readString();
    	// The ID travels as its int value and is mapped back with getEnum, so Undefined's -1 comes
    	// back as Undefined.
    	errorId = VideoErrorID.getEnum(parcel.readInt());
    }

    /**
     * Leaves the field defaults in place until readFromXml or the setters replace them.
     */
    public VideoError() {

    }
}
