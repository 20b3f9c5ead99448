/*
 * Holds one health advisory, filled either from XML by readFromXml or from a Parcel by the Parcel
 * constructor. The server's status string is stored as is and mapped to the Status enum lazily in
 * getStatus. getStatus also reports Pending when the update info reports a pending update, and
 * both isActionable and the activity's grouping depend on that result. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and null dates travel as -1.
 * compareTo orders advisories by ascending priority.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A data model class representing a specific health advisory item
 */
public class HealthAdvisory implements IParcelable, Comparable<HealthAdvisory> {
    public enum Status {
        /**
         * No server key maps to Pending in getStatus; an advisory gets that status only from its
         * update info.
         */
        Unknown, Overdue, Due, DueSoon, Postponed, NotDue, Addressed, Completed, AgedOut, Excluded, Pending
    }

    private String topicId;

    private String name;

    private Date lastDoneDate;

    private Date postponedDate;

    private Date dueDate;

    /**
     * This is the raw server key. status is derived from it, and only statusKey is written to a
     * Parcel.
     */
    private String statusKey;

    /**
     * This cached value is not parcelled, so after unparcelling it is null and getStatus derives
     * it again on the first call.
     */
    private Status status;

    private String statusText;

    private String dueDateOverride;

    /**
     * Lower values sort first. A value of zero left after parsing is replaced before readFromXml
     * returns.
     */
    private int priority;

    private HealthAdvisoryUpdateInfo updateInfo;

    public int compareTo(HealthAdvisory hr) {
        // The result is negative when this advisory has the smaller priority. For example,
        // priorities 3 and 7 give -4, so this advisory sorts first.
        return this.priority - hr.priority;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }

    public Date getLastDoneDate() { return lastDoneDate; }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        // This check runs on every call, before the cached value is used, so a pending update
        // takes precedence. For example, statusKey "200_DUE" with a pending update gives Pending.
        if (updateInfo != null && updateInfo.isUpdatePending()) {
            status = Status.Pending;
        }

        // The key is mapped only once; later calls return the stored status. Any unrecognized key
        // maps to Unknown.
        if (status == null) {
            switch (statusKey) {
                case "100_OVERDUE":
                    status = Status.Overdue;
                    break;
                case "200_DUE":
                    status = Status.Due;
                    break;
                case "300_DUESOON":
                    status = Status.DueSoon;
                    break;
                case "400_POSTPONED":
                    status = Status.Postponed;
                    break;
                case "500_NOTDUE":
                    status = Status.NotDue;
                    break;
                case "600_ADDRESSED":
                    status = Status.Addressed;
                    break;
                case "700_SATISFIED":
                    status = Status.Completed;
                    break;
                case "800_AGED_OUT":
                    status = Status.AgedOut;
                    break;
                case "900_EXCLUDED":
                    status = Status.Excluded;
                    break;
                default:
                    status = Status.Unknown;
                    break;
            }
        }

        return status;
    }

    public HealthAdvisory() {}

    private Date readDate(Parcel parcel) {
        long ticks = parcel.readLong();
        // This reverses the -1 marker that writeToParcel writes for a null date.
        return ticks != -1 ? new Date(ticks) : null;
    }

    /**
     * Stores data from the XML passed in into itself
     * @param parser An XmlPullParser object that is set to the next open tag of the element to be read
     */
    @Override
    public void readFromXml(XmlPullParser parser, String rootTag) throws XmlPullParserException, IOException {
        // Events are read until the END_TAG named by rootTag. elementName is refreshed after every
        // next() call so that the loop test and the switch see the current event. Elements not
        // listed in the switch are skipped.
        int eventType = parser.next();
        String elementName = XmlUtils.getElementName(parser);

        while (eventType != XmlPullParser.END_TAG || !elementName.equalsIgnoreCase(rootTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (elementName) {
                    case "Name":
                        name = parser.nextText();
                        break;
                    case "LastDoneDate":
                        lastDoneDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "PostponedDate":
                        postponedDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "DueDate":
                        dueDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "Status":
                        statusKey = parser.nextText();
                        break;
                    case "StatusText":
                        statusText = parser.nextText();
                        break;
                    case "DueDateOverride":
                        dueDateOverride = parser.nextText();
                        break;
                    case "PriorityKey":
                        try {
                            // A non-numeric value is swallowed by the empty catch, so priority
                            // stays as it was (zero unless set earlier). The check after the loop
                            // then turns zero into Integer.MAX_VALUE.
                            priority = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException ignored) {}
                        break;
                    case "TopicId":
                        topicId = parser.nextText();
                        break;
                    case "UpdateInformation":
                        // This local variable shadows the field of the same name. The field is
                        // assigned through setUpdateInfo.
                        HealthAdvisoryUpdateInfo updateInfo = new HealthAdvisoryUpdateInfo();
                        updateInfo.readFromXml(parser, "UpdateInformation");
                        setUpdateInfo(updateInfo);
                        break;
                }
            }

            eventType = parser.next();
            elementName = XmlUtils.getElementName(parser);
        }

        // A missing or invalid priority sorts to the end of the list
        if (priority == 0) priority = Integer.MAX_VALUE;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTopicId() {
        return topicId;
    }

    public HealthAdvisoryUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean isActionable() {
        // Only Overdue, Due, DueSoon and Postponed count as actionable. An advisory whose status
        // key is due but which has a pending update reports Pending, so it is not actionable.
        switch(getStatus()) {
            case Overdue:
            case Due:
            case DueSoon:
            case Postponed:
                return true;
            default:
                return false;
        }
    }

    public void setUpdateInfo(HealthAdvisoryUpdateInfo value) {
        updateInfo = value;
    }

    /**
     * Converts this property into a Parcelable object to be passed along Android's IPC pipeline.
     *
     * @param out  The destination where this Parcelable object will be stored
     * @param flags Flags to indicate any special handling instructions for the serializer
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A value of -1 marks a null date, and readDate turns it back into null.
        long lastDoneTime = -1;
        long postponedTime = -1;
        long dueTime = -1;

        if (lastDoneDate != null) lastDoneTime = lastDoneDate.getTime();
        if (postponedDate != null) postponedTime = postponedDate.getTime();
        if (dueDate != null) dueTime = dueDate.getTime();

        // The write order must match the reads in the Parcel constructor exactly: the strings, the
        // three dates, the key and text fields, the priority, and then the update info.
        out.writeString(topicId);
        out.writeString(name);
        out.writeLong(lastDoneTime);
        out.writeLong(postponedTime);
        out.writeLong(dueTime);
        out.writeString(statusKey);
        out.writeString(statusText);
        out.writeString(dueDateOverride);
        out.writeInt(priority);
        // Parcel.writeParcelable accepts a null value, so a null updateInfo comes back as null
        // from readParcelable.
        out.writeParcelable(updateInfo, flags);
    }

    public static final Parcelable.Creator<HealthAdvisory> CREATOR
            = new Parcelable.Creator<HealthAdvisory>() {
        public HealthAdvisory createFromParcel(Parcel in) {
            return new HealthAdvisory(in);
        }

        public HealthAdvisory[] newArray(int size) {
            return new HealthAdvisory[size];
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates a HealthAdvisory instance via the Parcelable protocol
     */
    public HealthAdvisory(Parcel in) {
        topicId = in.readString();
        name = in.readString();
        lastDoneDate = readDate(in);
        postponedDate = readDate(in);
        dueDate = readDate(in);
        statusKey = in.readString();
        statusText = in.readString();
        dueDateOverride = in.readString();
        priority = in.readInt();
        // The class loader of HealthAdvisoryUpdateInfo is passed so readParcelable can find that
        // class when rebuilding the object.
        updateInfo = (HealthAdvisoryUpdateInfo) in.readParcelable(HealthAdvisoryUpdateInfo.class.getClassLoader());
    }
}
