/*
 * Holds the server's reply to adding a device: an authentication token and a numeric status code
 * mapped to the Status enum. readFromXml fills both fields from child elements of the parent
 * element. writeToParcel and the Parcel constructor carry the same two values between Android
 * components, token first and status code second.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddDeviceResponse implements IParcelable
{
    ///
    /// Public Enums
    ///

    public enum Status
    {
        /**
         * The codes are not contiguous: values such as 10 to 13 or 17 to 59 have no member, so
         * toStatus maps them to UNKNOWN.
         */
        UNKNOWN(0),
        AUTHENTICATION_SUCCEEDED(1),
        AUTHENTICATION_FAILED(2),
        PASSWORD_EXPIRED(3),
        ACCOUNT_DEACTIVATED(4),
        ACCOUNT_DOES_NOT_EXIST(5),
        ACCOUNT_EXPIRED(6),
        UNAUTHORIZED_WEBSITE(7),
        NON_HOME_ACCESS(8),
        RE_HOME_OR_MERGE_IN_PROGRESS(9),
        POINTER_MISMATCH(14),
        proxy_ONLY(15),
        MAX_ATTEMPTS_EXCEEDED(16),
        APP_VERSION_TOO_LOW(60),
        ADD_DEVICE_SUCCEEDED(300),
        ADD_DEVICE_FAILED (301),
        INVALID_INPUT(302),
        USER_MISMATCH(303);

        private final int status;
        Status(final int status)
        {
            this.status = status;
        }

        /**
         * Searches values() in order and returns the first member whose code matches; any
         * unmatched code, for example 12, gives UNKNOWN rather than throwing.
         */
        public static Status toStatus (int status)
        {
            for (Status s : Status.values())
            {
                if (s.getStatus() == status)
                {
                    return s;
                }
            }
            return UNKNOWN;
        }

        public int getStatus()
        {
            return status;
        }
    }

    ///
    /// Fields
    ///

    private String authenticationToken;
    private Status status;

    ///
    /// Getters
    ///

    public String getAuthenticationToken()
    {
        return authenticationToken;
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * The key the server gave the added device: the authentication token it signs in with.
     */
    public String getDeviceKey()
    {
        return getAuthenticationToken();
    }

    ///
    /// Setters
    ///

    public void setAuthenticationToken(String authenticationToken)
    {
        this.authenticationToken = authenticationToken;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    ///
    /// Overrides
    ///

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        int event = parser.next();

        // Loops until the parser leaves the parent element. Tag names are lower-cased with
        // Locale.US so matching ignores case without locale-specific rules: AuthenticationToken
        // and authenticationtoken both match.
        while (XmlUtils.isInsideElement(parser, event, parent))
        {
            String tag = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
            if (tag.equals("authenticationtoken"))
            {
                String text = parser.nextText();
                // An element with no text stores an empty string as the token.
                if(StringUtilities.isEmpty(text))
                    text = "";
                setAuthenticationToken(text);
            }
            else if (tag.equals("status"))
            {
                // The text must parse as an integer, or NumberFormatException propagates out of
                // readFromXml; a numeric code with no matching member becomes UNKNOWN.
                setStatus(Status.toStatus(Integer.parseInt(parser.nextText())));
            }
            // Advancing after every event, matched or not, moves the loop past unrecognised
            // elements.
            event = parser.next();
        }
    }

    ///
    /// IParcelable
    ///

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the Parcel constructor: token string first, then the status
        // code as an int.
        dest.writeString(authenticationToken);
        dest.writeInt(status.getStatus());
    }

    public AddDeviceResponse(Parcel in)
    {
        authenticationToken = in.readString();
        // The stored code goes back through toStatus, so a value with no member is restored as
        // UNKNOWN.
        status = AddDeviceResponse.Status.toStatus(in.readInt());
    }

    ///
    /// Constructor
    ///

    public AddDeviceResponse()
    {

    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<AddDeviceResponse> CREATOR = new Creator<AddDeviceResponse>()
    {

        @Override
        public AddDeviceResponse createFromParcel(Parcel in)
        {
            return new AddDeviceResponse(in);
        }

        @Override
        public AddDeviceResponse[] newArray(int size)
        {
            return new AddDeviceResponse[size];
        }
    };
}
