package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object to hold the video vendor information for the telemedicine call.
 */
public class VideoVendor implements IParcelable {
    private String vendorId = "";
    /**
     * Final and created in each constructor, so readFromXml fills the same instances in place.
     */
    private final VideoRoom room;
    private final VideoUser member;

    /**
     * Blank video vendor object
     */
    public VideoVendor(){
        room = new VideoRoom();
        member = new VideoUser();
    }

    /**
     * Returns true if the room has a portal address and the member has credentials
     */
    public boolean isReady(){
        // Ready needs both a room portal address and member credentials.
        return room.hasPortalAddress() && member.hasCredentials();
    }

    /**
     * Sets vendor id
     * @param vendorId Vendor id
     */
    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    /**
     * Reads the vendor, its member and its room from the XML element nodeName.
     */
    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, nodeName)){
            if (eventType == XmlPullParser.START_TAG){
                String elementName = XmlUtils.getElementName(parser);
                if(elementName.equalsIgnoreCase("id")){
                    setVendorId(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("member")){
                    // The nested reader consumes up to the closing member tag before the outer
                    // loop calls next.
                    member.readFromXml(parser, elementName);
                }
                else if(elementName.equalsIgnoreCase("room")){
                    room.readFromXml(parser, elementName);
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns true if status code is unknown.
     */
    public static boolean isUnknownStatus(int statusCode){
        // Negative codes and 5 count as unknown.
        return statusCode < 0 || statusCode == 5;
    }

    //Parcelable pattern
    public static final Parcelable.Creator<VideoVendor> CREATOR = new Parcelable.Creator<VideoVendor>() {
        public VideoVendor createFromParcel(Parcel p) { return new VideoVendor(p); }
        public VideoVendor[] newArray(int size) { return new VideoVendor[size]; }
    };
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vendorId);
        // Room is written before member; the constructor must read them in this order.
        dest.writeParcelable(room, flags);
        dest.writeParcelable(member, flags);
    }
    public VideoVendor(Parcel in) {
        vendorId = in.readString();
        // readParcelable can return null, and the null checks in isReady do not cover that.
        room = in.readParcelable(VideoRoom.class.getClassLoader());
        member = in.readParcelable(VideoUser.class.getClassLoader());
    }
}
