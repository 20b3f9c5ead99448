/*
 * Holds the five yes/no outcomes of saving contact preferences, filled either by scanning the
 * child elements of a parent XML element or by unpacking a Parcel. readFromXml walks parser events
 * until XmlUtils.isWithinTag reports the parent has ended, matches child tags without regard to
 * case, and parses each text as a boolean. Unknown tags are skipped, and a missing tag leaves its
 * field as it was, which is false on a new instance. writeToParcel and the Parcel constructor
 * share one fixed order of five booleans, so a new field must be added to the array, its size and
 * the index mapping together.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response to a preferences review (contact information) save: whether it was saved, whether the
 * phone number was valid, whether the email or phone differ from the verified ones, and whether
 * contact verification is turned off. Read from XML, and carried through a Parcel.
 */
public class SaveNotificationPreferencesResponse implements IParcelable
{

    ///////////////////////
    ///// Fields /////////
    ///////////////////////

    private boolean success;
    private boolean phoneValid;
    private boolean hasMismatchedEmail;
    private boolean hasMismatchedPhone;
    private boolean contactVerificationDisabled;

    ///////////////////////
    ///// Constructor /////
    ///////////////////////

    public SaveNotificationPreferencesResponse()
    {
    }

    ///////////////////////
    ///// Accessors ///////
    ///////////////////////

    public boolean getSuccess()
    {
        return success;
    }

    public boolean getPhoneValid()
    {
        return phoneValid;
    }

    public boolean getHasMismatchedEmail()
    {
        return hasMismatchedEmail;
    }

    public boolean getHasMismatchedPhone()
    {
        return hasMismatchedPhone;
    }

    public boolean getContactVerificationDisabled()
    {
        return contactVerificationDisabled;
    }

    ///////////////////////
    ///// Overrides ///////
    ///////////////////////

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        // The loop starts on the event after the parent's start tag and runs while isWithinTag
        // accepts the current event for the parent.
        int event = parser.next();
        while (XmlUtils.isWithinTag(parser, event, parent)) {
            if (event == XmlPullParser.START_TAG) {
                // Lower-casing with a fixed Locale.US lets "PhoneValid" match "phonevalid" without
                // locale-specific case rules, such as the Turkish dotless i.
                String tag = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                if (tag.equals("success")) {
                    // parseBoolean gives true only for "true" in any case, and false for anything
                    // else, including empty text. Trimming first makes text like " true\n" count
                    // as true.
                    this.success = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("phonevalid")) {
                    this.phoneValid = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("hasmismatchedemail")) {
                    this.hasMismatchedEmail = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("hasmismatchedphone")) {
                    this.hasMismatchedPhone = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("contactverificationdisabled")) {
                    this.contactVerificationDisabled = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            // nextText has already moved the parser to the child's end tag, so this call steps
            // past it to the next sibling or to the parent's end.
            event = parser.next();
        }
    }

    ///////////////////////
    ///// IParcelable /////
    ///////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order is the parcel contract: success, phoneValid, hasMismatchedEmail,
        // hasMismatchedPhone, contactVerificationDisabled.
        dest.writeBooleanArray(new boolean[]{success, phoneValid, hasMismatchedEmail, hasMismatchedPhone, contactVerificationDisabled});
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    public SaveNotificationPreferencesResponse(Parcel in) {
        // readBooleanArray needs an array of the same length that was written, which is 5 here. A
        // different length makes Parcel throw.
        boolean[] values = new boolean[5];
        in.readBooleanArray(values);
        // The indexes 0 to 4 follow the order of the array in writeToParcel.
        this.success = values[0];
        this.phoneValid = values[1];
        this.hasMismatchedEmail = values[2];
        this.hasMismatchedPhone = values[3];
        this.contactVerificationDisabled = values[4];
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<SaveNotificationPreferencesResponse> CREATOR = new Creator<SaveNotificationPreferencesResponse>() {
        @Override
        public SaveNotificationPreferencesResponse createFromParcel(Parcel source) {return new SaveNotificationPreferencesResponse(source);}
        @Override
        public SaveNotificationPreferencesResponse[] newArray(int size) {return new SaveNotificationPreferencesResponse[size];}
    };
}
