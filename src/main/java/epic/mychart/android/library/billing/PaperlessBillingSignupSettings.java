/*
 * Holds the paperless-billing signup state for a user: the current status, the patient's email and
 * phone, a tickler-signup-required flag, and flags saying whether email or phone are allowed.
 * readFromXml fills the fields from a server XML element, matching tag names case-insensitively.
 * The parcel methods carry the same fields in a fixed order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that holds the paperless billing signup settings for a User.
 *
 */
public class PaperlessBillingSignupSettings implements IParcelable{

    /**
     * Null when no PaperlessStatus element was read, or when a parcel carried no valid enum name.
     */
    private PaperlessStatus paperlessStatus;
    private String patientEmail;
    private String patientPhone;
    private boolean ticklerSignupRequired;
    private boolean emailAllowed;
    private boolean phoneAllowed;

    public PaperlessBillingSignupSettings() {
    }

    public PaperlessStatus getPaperlessStatus() {
        return paperlessStatus;
    }

    public String getPatientEmail() {
        return patientEmail;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public boolean isEmailAllowed() {
        return emailAllowed;
    }

    public boolean isPhoneAllowed() {
        return phoneAllowed;
    }

    public boolean isTicklerSignupRequired() {
        return ticklerSignupRequired;
    }

    public void setEmailAllowed(boolean emailAllowed) {
        this.emailAllowed = emailAllowed;
    }

    public void setPaperlessStatus(PaperlessStatus paperlessStatus) {
        this.paperlessStatus = paperlessStatus;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String lastTagName) throws XmlPullParserException, IOException {
        // Moves past the tag the parser is on, so each loop turn sees a child event until
        // XmlUtils.isInTag says the parser has left lastTagName.
        int eventType = parser.next();

        while (XmlUtils.isInTag(parser, eventType, lastTagName)) {
            if (eventType == XmlPullParser.START_TAG) {

                String currentTagName = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                // <PaperlessStatus>
                if( currentTagName.equals("paperlessstatus")) {
                    // The text is mapped by PaperlessStatus.getEnum; the parcel path instead uses
                    // the enum's own valueOf on the constant name.
                    this.setPaperlessStatus(PaperlessStatus.getEnum(parser.nextText()));
                }

                // <PatientEmail>
                else if(currentTagName.equals("patientemail")) {
                    this.setPatientEmail(parser.nextText());
                }

                // <PatientPhone>
                else if(currentTagName.equals("patientphone")) {
                    this.setPatientPhone(parser.nextText());
                }

                // <TicklerSignupRequired>
                else if(currentTagName.equals("ticklersignuprequired")) {
                    // Boolean.valueOf gives true only for "true" in any case; any other text,
                    // including an empty element, leaves the flag false.
                    this.setTicklerSignupRequired(Boolean.valueOf(parser.nextText()));
                }

                // <IsEmailAllowed>
                else if(currentTagName.equals("isemailallowed")) {
                    this.setEmailAllowed(Boolean.valueOf(parser.nextText()));
                }

                // <IsPhoneAllowed>
                else if(currentTagName.equals("isphoneallowed")) {
                    this.setPhoneAllowed(Boolean.valueOf(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    public void setPatientEmail(String patientEmail) {
        this.patientEmail = patientEmail;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public void setPhoneAllowed(boolean phoneAllowed) {
        this.phoneAllowed = phoneAllowed;
    }

    public void setTicklerSignupRequired(boolean ticklerSignupRequired) {
        this.ticklerSignupRequired = ticklerSignupRequired;
    }

    //region Parcelable Implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null status is written as an empty string, so there is always a string to read back;
        // the constructor turns it into null again.
        dest.writeString(this.paperlessStatus == null ? "" : this.paperlessStatus.name());
        dest.writeString(this.patientEmail);
        dest.writeString(this.patientPhone);
        // The three flags share one array in the order tickler signup, email allowed, phone
        // allowed, and the constructor reads them by these indexes.
        dest.writeBooleanArray(new boolean[] {this.ticklerSignupRequired, this.emailAllowed, this.phoneAllowed});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PaperlessBillingSignupSettings> CREATOR = new Parcelable.Creator<PaperlessBillingSignupSettings>() {
        @Override
        public PaperlessBillingSignupSettings createFromParcel(Parcel source) {
            return new PaperlessBillingSignupSettings(source);
        }

        @Override
        public PaperlessBillingSignupSettings[] newArray(int size) {
            return new PaperlessBillingSignupSettings[size];
        }
    };

    public PaperlessBillingSignupSettings(Parcel in) {
        try {
            // Restores the status from its constant name. Any name not in PaperlessStatus,
            // including the empty string written for null, falls back to null, so null round-trips
            // as null to "" to null.
            this.paperlessStatus = PaperlessStatus.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            this.paperlessStatus = null;
        }
        this.setPatientEmail(in.readString());
        this.setPatientPhone(in.readString());

        // The length must be three, to match the array written by writeToParcel.
        boolean[] booleans = new boolean[3];
        in.readBooleanArray(booleans);

        this.setTicklerSignupRequired(booleans[0]);
        this.setEmailAllowed(booleans[1]);
        this.setPhoneAllowed(booleans[2]);
    }

    //endregion
}
