/*
 * Holds one video member's id, login name, password and online flag, filled either from XML or
 * from a Parcel. readFromXml walks the child elements of the given node and hands each recognized
 * element's text to the matching setter, skipping any other element. writeToParcel and the Parcel
 * constructor share one fixed field order: online byte, memberId, password, username.
 * hasCredentials looks at only two of these fields.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object to hold member information for the Telemedicine Vendor.
 */
public class VideoUser implements IParcelable {
    private boolean online;
    private String memberId = "";
    private String password = "";
    private String username = "";

    /**
     * Blank user object
     */
    public VideoUser(){
    }

    /**
     * Returns true if there are populated credentials
     */
    public boolean hasCredentials(){
        // Needs both username and password to be non-empty; memberId and the online flag play no
        // part in the answer.
        return !StringUtilities.isEmpty(username) && !StringUtilities.isEmpty(password);
    }

    /**
     * Sets user Online
     * @param online Are they logged-in?
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Set memberID
     * @param memberId Member ID
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Set password
     * @param password Password that vidyoPortal expects
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set username
     * @param username Username that vidyoPortal expects
     */
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * Reads the member fields from the XML element nodeName.
     */
    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        // Steps past the start tag of nodeName itself, so the loop starts on its first child
        // event.
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, nodeName)){
            // Only start tags are matched; text and end tags fall through to the next() below.
            if (eventType == XmlPullParser.START_TAG){
                String elementName = XmlUtils.getElementName(parser);
                // Matching ignores case, so "memberid" and "MemberID" are handled alike.
                if(elementName.equalsIgnoreCase("MemberID")){
                    // nextText leaves the parser on this element's end tag, so the next() at the
                    // bottom of the loop moves to the following sibling.
                    setMemberId(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("IsOnline")){
                    // Boolean.valueOf gives true only for "true" in any case; text such as "1" or
                    // "yes" sets online to false.
                    setOnline(Boolean.valueOf(parser.nextText()));
                }

                else if(elementName.equalsIgnoreCase("Password")){
                    setPassword(parser.nextText());
                }
                else if(elementName.equalsIgnoreCase("Username")){
                    setUsername(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }


    //Parcelable pattern
    public static final Parcelable.Creator<VideoUser> CREATOR = new Parcelable.Creator<VideoUser>() {
        public VideoUser createFromParcel(Parcel p) { return new VideoUser(p); }
        public VideoUser[] newArray(int size) { return new VideoUser[size]; }
    };
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as byte 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(memberId);
        dest.writeString(password);
        dest.writeString(username);

    }
    /**
     * Reads in exactly the order writeToParcel writes; changing the order in one without the other
     * shifts every field.
     */
    public VideoUser(Parcel in) {
        online = in.readByte() != 0;
        memberId = in.readString();
        password = in.readString();
        username = in.readString();

    }
}
