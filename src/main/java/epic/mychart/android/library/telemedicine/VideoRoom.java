package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object to hold room information for the Telemedicine Vendor.
 */
public class VideoRoom implements IParcelable {
    private boolean occupied;
    private String portalAddress = "";
    private String roomId = "";
    private String roomPin = "";
    private String serviceEndpoint = "";
    /**
     * Kept unless a ServiceNamespace element or setter replaces it.
     */
    private String serviceNamespace = "http://portal.vidyo.com/user";//Default VidyoNamespace

    /**
     * Blank room object
     */
    public VideoRoom(){
    }

    /**
     * Returns true if there is a populated portalAddress field
     */
    public boolean hasPortalAddress(){
        return !StringUtilities.isEmpty(portalAddress);
    }

    /**
     * Set room occupied
     * @param occupied True if the room is occupied.
     */
    public void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    /**
     * Sets room portalAddress.  Also sets serviceEndpoint if not already set.
     * @param portalAddress Portal address -  the portal to which this vendor corresponds
     */
    public void setPortalAddress(String portalAddress) {
        // Lower-cases with Locale.US so the result does not depend on the device locale. A null
        // argument throws here before anything is stored.
        this.portalAddress = portalAddress.toLowerCase(Locale.US);
        // The default endpoint is derived only when none is set yet. If ServiceEndpoint is read
        // before PortalAddress, the explicit value is kept; otherwise this fills it first and a
        // later ServiceEndpoint element overwrites it.
        if (StringUtilities.isEmpty(serviceEndpoint)){
            this.serviceEndpoint = this.portalAddress + "/services/VidyoPortalUserService";
        }
    }

    /**
     * Set roomId
     * @param roomId Room ID
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Set roomPin
     * @param roomPin Room PIN
     */
    public void setRoomPin(String roomPin) {
        this.roomPin = roomPin;
    }

    /**
     * Set serviceEndpoint
     * @param serviceEndpoint Service Endpoint
     */
    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * Set serviceNamespace
     * @param serviceNamespace Service Namespace
     */
    public void setServiceNamespace(String serviceNamespace) {
        this.serviceNamespace = serviceNamespace;
    }


    /**
     * Reads the room fields from the XML element nodeName.
     */
    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        // Advances past the start tag of nodeName so the loop starts inside the element.
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, nodeName)){
            if (eventType == XmlPullParser.START_TAG){
                String elementName = XmlUtils.getElementName(parser);
                if(elementName.equalsIgnoreCase("RoomPin")){
                    setRoomPin(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("IsOccupied")){
                    // Boolean.valueOf is true only for "true" in any case; any other text,
                    // including empty, gives false.
                    setOccupied(Boolean.valueOf(parser.nextText()));
                }
                else if(elementName.equalsIgnoreCase("RoomID")){
                    setRoomId(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("PortalAddress")){
                    setPortalAddress(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("ServiceEndpoint")){
                    setServiceEndpoint(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("ServiceNamespace")){
                    setServiceNamespace(parser.nextText());
                }
            }
            // Must advance on every pass, including after nextText, or the loop never leaves the
            // element.
            eventType = parser.next();
        }
    }


    //Parcelable pattern
    public static final Parcelable.Creator<VideoRoom> CREATOR = new Parcelable.Creator<VideoRoom>() {
        public VideoRoom createFromParcel(Parcel p) { return new VideoRoom(p); }
        public VideoRoom[] newArray(int size) { return new VideoRoom[size]; }
    };
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; the byte carries the
        // boolean.
        dest.writeByte((byte) (occupied ? 1 : 0));
        dest.writeString(portalAddress);
        dest.writeString(roomId);
        dest.writeString(roomPin);
        dest.writeString(serviceEndpoint);
        dest.writeString(serviceNamespace);
    }
    /**
     * Reads in the same order writeToParcel writes. readString can give null, so fields may be
     * null after unparcelling even though they start as "".
     */
    public VideoRoom(Parcel in) {
        occupied = in.readByte() != 0;
        portalAddress = in.readString();
        roomId = in.readString();
        roomPin = in.readString();
        serviceEndpoint = in.readString();
        serviceNamespace = in.readString();
    }
}
