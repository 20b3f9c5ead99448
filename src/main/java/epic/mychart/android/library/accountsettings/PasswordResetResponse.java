package epic.mychart.android.library.accountsettings;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response to a password change (SetPasswordResponse): whether the new password was accepted and,
 * when it was not, the server's message saying why. Read from XML, and carried through a Parcel.
 */
public class PasswordResetResponse implements IParcelable
{

    ///
    /// Fields
    ///

    private boolean success;
    private String errorMessage;

    ///
    /// Constructor
    ///

    public PasswordResetResponse()
    {
    }

    ///
    /// Getters
    ///

    public boolean isSuccess()
    {
        return success;
    }

    /**
     * The server's reason for a rejected password; null when the server gave none.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    ///
    /// Overrides
    ///

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        // Reads child elements until XmlUtils.isWithinTag reports the event is no longer inside
        // parent. Unknown tags are skipped, and fields whose tag is absent keep their defaults
        // (false, null).
        int event = parser.next();
        while (XmlUtils.isWithinTag(parser, event, parent))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Lower-casing with Locale.US lets "Success" and "SUCCESS" match too, whatever the
                // device locale.
                String tag = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                if (tag.equals("success"))
                {
                    // parseBoolean is true only for "true" in any case. Empty or other text gives
                    // false, and trim keeps padded "true" from reading false.
                    success = Boolean.parseBoolean(parser.nextText().trim());
                }
                else if (tag.equals("errormessage"))
                {
                    // Unlike success, the message is kept untrimmed.
                    errorMessage = parser.nextText();
                }
            }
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
        // The flag goes out as int 1 or 0, and the constructor reads only 1 as true. This order
        // must match the constructor.
        dest.writeInt(success ? 1 : 0);
        dest.writeString(errorMessage);
    }

    /**
     * Reads in the same order writeToParcel writes: the success flag, then the message.
     */
    public PasswordResetResponse(Parcel in)
    {
        success = in.readInt() == 1;
        errorMessage = in.readString();
    }

    public static final Creator<PasswordResetResponse> CREATOR = new Creator<PasswordResetResponse>()
    {
        @Override
        public PasswordResetResponse createFromParcel(Parcel in)
        {
            return new PasswordResetResponse(in);
        }

        @Override
        public PasswordResetResponse[] newArray(int size)
        {
            return new PasswordResetResponse[size];
        }
    };
}
