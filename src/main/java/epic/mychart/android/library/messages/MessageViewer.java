package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageViewer implements IParcelable {
    /**
     * Creator of {@link MessageViewer} objects from {@link Parcel}s.
     */
    public static final Parcelable.Creator<MessageViewer> CREATOR = new Creator<MessageViewer>() {
        @Override
        public MessageViewer createFromParcel(Parcel source) {
            return new MessageViewer(source);
        }

        @Override
        public MessageViewer[] newArray(int size) {
            return new MessageViewer[size];
        }
    };

    //
    // FIELDS
    //

    private String name;
    private String objectId;
    private Date readDate;

    /**
     * Basically this is an empty constructor
     */
    public MessageViewer() {}

    /**
     * Constructor for {@link Parcelable}. Use {@link MessageViewer#writeToParcel(Parcel, int)} to
     * recreate this object later.
     * @param source The source parcel to take values from.
     */
    public MessageViewer(Parcel source) {
        name = source.readString();
        objectId = source.readString();
        // -1 marks a missing read date, because writeToParcel writes -1 when readDate is null. A
        // real date whose epoch value is exactly -1 would come back as null.
        long longDate = source.readLong();
        if (longDate != -1) {
            readDate = new Date(longDate);
        }
    }

    /**
     * Gets the message viewer object id.
     * @return The object id string.
     */
    public String getObjectId(){
        return objectId;
    }

    /**
     * Creates a new message viewer with specified name and object id.
     *
     * @param name The viewer name
     * @param objectId The viewer object id
     */
    public MessageViewer(String name, String objectId) {
        this.name = name;
        this.objectId = objectId;
    }

    /**
     * Sets the message viewer object id
     * @param objectId A string representation of the viewer's object id
     */
    public void setObjectId(String objectId){
        this.objectId = objectId;
    }

    /**
     * Sets the viewer name
     * @param name The viewer name
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     * Sets the read date.
     *
     * @param readDate The read date.
     */
    public void setReadDate(Date readDate)
    {
        this.readDate = readDate;
    }

    /**
     * Returns a value indicating if another object is equal to this object.
     *
     * @param o The other object.
     * @return True if they are equal, otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageViewer)) {
            return false;
        }

        MessageViewer other = (MessageViewer)o;
        // Equality depends only on objectId, and a null objectId here throws a
        // NullPointerException. hashCode is not overridden to match, so hash-based collections
        // will not treat equal viewers as equal.
        return objectId.equals(other.getObjectId());
    }

    /**
     * Gets the viewer name
     * @return The viewer name
     */
    public String getName(){return this.name;}

    /**
     * Reads in the data of a {@link MessageViewer} from XML.
     *
     * @param parser            The xml we will be parsing.
     * @param endTag             This is the name of the next tag that is not part of this object.
     */
    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isWithinTag(parser, eventType, endTag)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = XmlUtils.getTagName(parser);

                    if (name.equalsIgnoreCase("Name")) {
                        setName(parser.nextText());
                    }
                    else if (name.equalsIgnoreCase("ObjectID")) {
                        setObjectId(parser.nextText());
                    } else if (name.equalsIgnoreCase("ReadDate")) {
                        // ReadDate takes whatever the server date parser returns. A null result
                        // leaves the date unset, which is then written to the parcel as -1.
                        setReadDate(DateUtil.parseServerDate(parser.nextText()));
                    }
                    break;

                default:
                    break;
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
        // This order must match the Parcel constructor: name, objectId, then the date as epoch
        // milliseconds, or -1 when there is none.
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeLong(readDate == null ? -1 : readDate.getTime());
    }
}
