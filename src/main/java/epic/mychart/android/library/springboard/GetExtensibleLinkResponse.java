/*
 * Holds the result of the get extensible link call: the link URL, how it should be launched, the
 * domains it may open internally and an app store URL. The fields are filled either by
 * readFromXml, which walks the response XML tag by tag, or by the Parcel constructor, which reads
 * back what writeToParcel wrote. The two Parcel methods must keep the same field order: url,
 * launch mode as an int, domain list, then app store URL.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * A response from the get extensible link service call.
 *
 */
public class GetExtensibleLinkResponse implements IParcelable
{
    /**
     * The available launch modes.
     */
    enum LaunchMode
    {
        /**
         * These numbers are the values read from the launchmode tag and the ints written to and
         * read from a Parcel.
         */
        Internal (1),
        External (2),
        Popup    (3);

        int mValue;
        LaunchMode(int value)
        {
            mValue = value;
        }

        /**
         * Searches the constants in order; any value with no match, such as 0 or 7, falls back to
         * External.
         */
        static LaunchMode getEnum(int value)
        {
            for (LaunchMode lm : values())
            {
                if (lm.getValue() == value)
                {
                    return lm;
                }
            }
            return External;
        }

        int getValue()
        {
            return mValue;
        }
    }

    /**
     * Stays null until a whitelisteddomains or allowedhosts tag is read.
     */
    private List<String> whitelistedDomains;
    private LaunchMode launchMode;
    private String url;
    private String appStoreUrl;

    /**
     * Returns the domains which can be opened internally.
     *
     * @return {@link List}
     */
    public List<String> getWhitelistedDomains()
    {
        // A copy is returned so callers cannot change the stored list. An empty list is returned
        // if neither domain list tag appeared in the XML.
        return whitelistedDomains == null ? new ArrayList<String>() : new ArrayList<>(whitelistedDomains);
    }

    /**
     * Returns the AppStoreURL.
     *
     * @return URL
     */
    public String getAppStoreUrl()
    {
        return appStoreUrl;
    }

    /**
     * Returns the launch mode.
     *
     * @return {@link LaunchMode}
     */
    public LaunchMode getLaunchMode()
    {
        return launchMode;
    }

    /**
     * Returns the url for the extensible link.
     *
     * @return URL
     */
    public String getUrl()
    {
        return url;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String namespace) throws XmlPullParserException, IOException
    {
        // Starts from the parser's current event and advances with next() until
        // XmlUtils.continueParsing returns false; only start tags are acted on, and unknown tag
        // names are skipped.
        for (int currentEvent = xpp.getEventType(); XmlUtils.continueParsing(xpp, currentEvent, namespace); currentEvent = xpp.next())
        {
            if (currentEvent == XmlPullParser.START_TAG)
            {
                // Lowercasing makes the tag match case-insensitive, so "LaunchMode" and
                // "launchmode" both hit the same branch.
                String name = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                if (name.equals("url"))
                {
                    url = xpp.nextText().trim();
                }
                else if (name.equals("launchmode"))
                {
                    String launchModeString = xpp.nextText().trim();
                    // Empty text leaves launchMode as it was, null if no earlier tag set it;
                    // otherwise the text must parse as an int, for example "3" gives Popup and "9"
                    // gives External.
                    if (!launchModeString.isEmpty())
                    {
                        launchMode = LaunchMode.getEnum(Integer.valueOf(launchModeString));
                    }
                }
                else if (name.equals("whitelisteddomains"))
                {
                    // A new list is made on each tag, so if both domain tags appear, whichever
                    // comes last replaces the other.
                    whitelistedDomains = new ArrayList<>();
                    XmlUtils.readStringList(xpp, currentEvent, whitelistedDomains, "whitelistedDomains");
                }
                else if (name.equals("allowedhosts"))
                {
                    whitelistedDomains = new ArrayList<>();
                    XmlUtils.readStringList(xpp, currentEvent, whitelistedDomains, "allowedhosts");
                }
                else if (name.equals("appstoreurl"))
                {
                    appStoreUrl = xpp.nextText().trim();
                }
            }
        }
    }

    /**
     * The write order here must match the read order in the Parcel constructor below, or fields
     * are read into the wrong places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        // A null launchMode, for example when the XML had no launchmode value, is written as 0,
        // which reads back as External.
        dest.writeInt(launchMode == null ? 0 : launchMode.getValue());
        dest.writeStringList(whitelistedDomains);
        dest.writeString(appStoreUrl);
    }

    public GetExtensibleLinkResponse(Parcel source)
    {
        url = source.readString();
        // A null launch mode, written as 0, comes back as External, so null does not survive a
        // round trip through a Parcel.
        launchMode = LaunchMode.getEnum(source.readInt());
        // After unparceling, whitelistedDomains is never null.
        whitelistedDomains = new ArrayList<>();
        source.readStringList(whitelistedDomains);
        appStoreUrl = source.readString();
    }

    /**
     * Used on the XML path; all fields stay null until readFromXml sets them.
     */
    public GetExtensibleLinkResponse()
    {
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor and to size arrays of
     * them.
     */
    public final static Parcelable.Creator<GetExtensibleLinkResponse> CREATOR =
            new Parcelable.Creator<GetExtensibleLinkResponse>() {
                @Override
                public GetExtensibleLinkResponse createFromParcel(Parcel source)
                {
                    return new GetExtensibleLinkResponse(source);
                }

                @Override
                public GetExtensibleLinkResponse[] newArray(int size)
                {
                    return new GetExtensibleLinkResponse[size];
                }
            };
}
