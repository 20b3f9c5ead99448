package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A container class for details relating to updates that can be performed on a health advisory.
 */
public class HealthAdvisoryUpdateInfo implements IParcelable {

    /**
     * Fields are parcelled as a boolean array of [canMarkAsComplete, isUpdatePending], then
     * earliestCompletionDate, then enteredDate. Read and write must keep this order.
     */
    private boolean canMarkAsComplete;
    private Date earliestCompletionDate;
    private Date enteredDate;
    private boolean isUpdatePending;

    HealthAdvisoryUpdateInfo() {
    }

    HealthAdvisoryUpdateInfo(Parcel parcel) {
        // The array length of 2 must match the array written in writeToParcel.
        boolean[] boolArray = new boolean[2];
        parcel.readBooleanArray(boolArray);
        canMarkAsComplete = boolArray[0];
        earliestCompletionDate = readDate(parcel);
        enteredDate = readDate(parcel);
        isUpdatePending = boolArray[1];
    }

    // A value of -1 marks a missing date.
    private Date readDate(Parcel parcel) {
        long tempLong = parcel.readLong();
        // For example, 0 gives the epoch date, while -1 gives null.
        if (tempLong != -1) {
            return new Date(tempLong);
        }

        return null;
    }

    /**
     * Gets whether this advisory can be marked as complete or not.
     *
     * @return True if the advisory can be marked as complete, false otherwise.
     */
    public boolean getCanMarkAsComplete() {
        return canMarkAsComplete;
    }

    /**
     * Gets the date this advisory was entered or null if the date was not returned.
     *
     * @return The date this advisory was entered, or null if no date was returned.
     */
    public Date getEnteredDate() {
        return enteredDate;
    }

    /**
     * Gets whether or not an update is pending.
     *
     * @return True if an update is pending, false otherwise.
     */
    public boolean isUpdatePending() {
        return isUpdatePending;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String outerTag) throws XmlPullParserException, IOException {
        // Reads child elements until the outer tag closes. Unknown tags are skipped, and missing
        // tags leave their defaults: false, or a null date.
        int event = parser.next();
        while (XmlParserUtil.isWithinTag(parser, event, outerTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (XmlParserUtil.getTagName(parser)) {
                    case "IsUpdatePending":
                        // Boolean.valueOf is true only for "true", ignoring case. Any other text,
                        // including an empty one, gives false.
                        isUpdatePending = Boolean.valueOf(parser.nextText());
                        break;
                    case "CanMarkAsComplete":
                        canMarkAsComplete = Boolean.valueOf(parser.nextText());
                        break;
                    case "EarliestCompletionDateISO":
                        // Dates are expected in the SERVER_DATE format. What a bad value gives
                        // depends on DateUtil.parseDate.
                        earliestCompletionDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "EnteredDateISO":
                        enteredDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                }
            }
            event = parser.next();
        }
    }

    public static final Parcelable.Creator<HealthAdvisoryUpdateInfo> CREATOR = new Parcelable.Creator<HealthAdvisoryUpdateInfo>() {
        public HealthAdvisoryUpdateInfo createFromParcel(Parcel parcel) {
            return new HealthAdvisoryUpdateInfo(parcel);
        }

        public HealthAdvisoryUpdateInfo[] newArray(int size) {
            return new HealthAdvisoryUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[]{canMarkAsComplete, isUpdatePending});
        // A null date is written as -1, which readDate turns back into null.
        out.writeLong(earliestCompletionDate == null ? -1 : earliestCompletionDate.getTime());
        out.writeLong(enteredDate == null ? -1 : enteredDate.getTime());
    }
}
