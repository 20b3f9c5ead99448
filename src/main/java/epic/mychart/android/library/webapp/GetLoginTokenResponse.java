/*
 * Holds the server's answer to a login token request: the page URL to open, the hosts it may
 * reach, and whether to POST form parameters to it. readFromXml fills the fields from the response
 * XML, and the LoginTokenResult getters pass them on, turning the parameter list into a
 * URL-encoded body through Parameter.toQueryString. The object can also travel in a Parcel, where
 * the parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetLoginTokenResponse implements IParcelable, WebLoginTokens.LoginTokenResult {
    /**
     * The final lists are refilled in place rather than replaced, so a list returned by a getter
     * stays the same object after later reads.
     */
    private final List<String> allowedHosts = new ArrayList<>();
    /**
     * Starts as an empty string, so getMyChartUrl yields an empty string rather than null before
     * any XML is read.
     */
    private String redirectUrl = "";
    private boolean ssoPost;
    private final List<Parameter> ssoParams = new ArrayList<>();
    private OrganizationInfo organizationInfo;

    public GetLoginTokenResponse() {
    }

    public GetLoginTokenResponse(final Parcel parcel) {
        parcel.readStringList(allowedHosts);
        // readBooleanArray needs an array of the written length, which is one, matching the
        // single-element array that writeToParcel writes.
        final boolean[] tempBooleanArray = new boolean[1];
        parcel.readBooleanArray(tempBooleanArray);
        ssoPost = tempBooleanArray[0];
        redirectUrl = parcel.readString();
        parcel.readList(ssoParams, Parameter.class.getClassLoader());
    }

    private void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    private void setSsoPost(final boolean ssoPost) {
        this.ssoPost = ssoPost;
    }

    private void setSsoParams(final List<Parameter> ssoParams) {
        this.ssoParams.clear();
        this.ssoParams.addAll(ssoParams);
    }

    @Override
    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    @Override
    public String getMyChartUrl() {
        return redirectUrl;
    }

    @Override
    public boolean isSsoPost() {
        return ssoPost;
    }

    @Override
    public String getUriEncodedSsoPostData() {
        // An empty list gives an empty string; for example, params a=1 and b="x y" give
        // "a=1&b=x%20y".
        return Parameter.toQueryString(getSsoParams());
    }

    public OrganizationInfo getOrganizationInfo() { return  organizationInfo;}

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<Parameter> getSsoParams() {
        return ssoParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // The order is allowedHosts, ssoPost, redirectUrl, ssoParams, and the parcel constructor
        // reads in that same order, so the two must change together.
        parcel.writeStringList(allowedHosts);
        boolean[] tempBooleanArray = {ssoPost};
        parcel.writeBooleanArray(tempBooleanArray);
        parcel.writeString(redirectUrl);
        parcel.writeList(ssoParams);
    }

    public static final Parcelable.Creator<GetLoginTokenResponse> CREATOR = new Parcelable.Creator<GetLoginTokenResponse>() {
        public GetLoginTokenResponse createFromParcel(final Parcel parcel) {
            return new GetLoginTokenResponse(parcel);
        }

        public GetLoginTokenResponse[] newArray(final int i) {
            return new GetLoginTokenResponse[i];
        }
    };

    @Override
    public void readFromXml(final XmlPullParser xpp, final String elementName) throws XmlPullParserException, IOException {
        // Reads events until the parser leaves the named element. Tag names are compared in lower
        // case, so their casing in the XML does not matter, and unknown tags are skipped.
        int event = xpp.next();
        while (XmlUtils.isWithinElement(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(xpp);
                switch (tagName.toLowerCase(Locale.US)) {
                    case "allowedhosts":
                        allowedHosts.clear();
                        XmlUtils.readStringList(xpp, event, allowedHosts, "AllowedHosts");
                        break;
                    case "isssopost":
                        String isSsoPost = xpp.nextText();
                        // Empty text means false. Otherwise Boolean.valueOf treats only "true", in
                        // any case, as true, so "yes" or "1" give false.
                        setSsoPost(StringUtilities.isEmpty(isSsoPost) ? false : Boolean.valueOf(isSsoPost));
                        break;
                    case "redirecturl":
                        String redirect = xpp.nextText();
                        setRedirectUrl(StringUtilities.isEmpty(redirect) ? "" : redirect);
                        break;
                    case "ssoparams":
                        // Reads every Parameter child of SSOParams and replaces the whole list
                        // with them.
                        setSsoParams(XmlUtils.readPropertyList(xpp, "Parameter", "SSOParams", Parameter.class).getList());
                        break;
                    case "organizationinfo":
                        OrganizationInfo info = new OrganizationInfo();
                        info.readFromXml(xpp, "OrganizationInfo");
                        organizationInfo = info;
                        break;
                }
            }
            event = xpp.next();
        }
    }
}
