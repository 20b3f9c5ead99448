package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A task associated with a message.
 */
public class MessageTask implements XmlReadable, Parcelable {
    /**
     * Creator for {@link MessageTask} objects
     */
    public static final Parcelable.Creator<MessageTask> CREATOR = new Creator<MessageTask>() {
        @Override
        public MessageTask createFromParcel(Parcel source) {
            return new MessageTask(source);
        }

        @Override
        public MessageTask[] newArray(int size) {
            return new MessageTask[size];
        }
    };

    //
    // FIELDS
    //

    private String objectId;
    private String name;
    private boolean completed;
    private int type;
    private String ticketId;

    private void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Constructor for {@link Parcelable}. Use {@link MessageTask#writeToParcel(Parcel, int)} to
     * create a Parcel from this object.
     * @param source The parcel representation of this object.
     */
    public MessageTask(Parcel source) {
        // Parcel has no single-boolean read, so a one-element array is used. The fields must be
        // read in exactly the order writeToParcel writes them: name, objectId, type, completed,
        // ticketId.
        boolean[] completedValue = new boolean[1];
        name = source.readString();
        objectId = source.readString();
        type = source.readInt();
        source.readBooleanArray(completedValue);
        completed = completedValue[0];
        ticketId = source.readString();
    }

    public MessageTask() {}

    /**
     * Gets the task's object id
     * @return The task's object id.
     */
    public String getObjectId(){
        return objectId;
    }

    /**
     * Gets the task's ticket id
     * @return A string value representing the ticketId of the message task
     */
    public String getTicketId(){
        return ticketId;
    }

    /**
     * Returns an integer value representating the type of task this is
     * @return An integer representation of the type of task
     */
    public int getType() {
        return type;
    }

    /**
     * Returns if a task is complete
     * @return true if task is complete, else false
     */
    public boolean isCompleted(){
        return completed;
    }

    /**
     * Sets the task's object id.
     * @param objectId The task's object id.
     */
    public void setObjectId(String objectId){
        this.objectId = objectId;
    }

    /**
     * Sets if the task is complete.
     * @param completed True if the task is complete otherwise false.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Sets the task's name.
     * @param name The task name.
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     * Returns the task name
     * @return The task name.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads each tag from xml into this object.
     * @param xmlPullParser The xml reader.
     * @param parentNode The name of the parent node or null.
     * @throws XmlPullParserException Unexpected XML.
     * @throws IOException Generic I/O exception.
     */
    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String parentNode) throws
            XmlPullParserException, IOException {
        int eventType = xmlPullParser.next();
        while (XmlUtils.isWithinTag(xmlPullParser, eventType, parentNode)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = XmlUtils.getTagName(xmlPullParser);

                    if (name.equalsIgnoreCase("Name")) {
                        setName(xmlPullParser.nextText());
                    }
                    else if (name.equalsIgnoreCase("ObjectID")) {
                        setObjectId(xmlPullParser.nextText());
                    }
                    else if (name.equalsIgnoreCase("IsCompleted")) {
                        // Any text other than "true", in any letter case, parses as false.
                        setCompleted(Boolean.valueOf(xmlPullParser.nextText()));
                    }
                    else if (name.equalsIgnoreCase("Type")) {
                        try {
                            // A non-numeric Type is ignored, and the previous type stays, which is
                            // 0 by default.
                            setType(Integer.parseInt(xmlPullParser.nextText()));
                        }
                        catch (NumberFormatException ex) {
                            // An int wasn't returned.
                        }
                    }
                    else if (name.equalsIgnoreCase("TicketId")) {
                        setTicketId(xmlPullParser.nextText());
                    }
                    break;

                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Sets the type of task.
     * @param type An int representing the type of task.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeInt(type);
        dest.writeBooleanArray(new boolean[]{completed});
        dest.writeString(ticketId);
    }
}
