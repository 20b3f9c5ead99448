package com.brivitra.patientengagement.core.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebUrl implements Parcelable {

    @SerializedName("Url")
    private String url;

    /**
     * Accepts either JSON key so older payloads still deserialize.
     */
    @SerializedName(value = "allowedHosts", alternate = "whitelistedDomains")
    private List<String> allowedHosts;

    @SerializedName("LaunchMode")
    private String launchMode;

    public Uri getUri() { return Uri.parse(url); }

    public String getUrl() { return  url; }

    public boolean isValidUrl() {
        return (URLUtil.isValidUrl(url)) && hasValidPercentEncoding(url);
    }

    /**
     * Host comparison ignores case but needs an exact match, so subdomains of an allowed host are
     * rejected; a null host or null list gives false.
     */
    /**
     * @return true for an http or https url, which opens in a browser tab; other urls open an app.
     */
    public boolean isWebLink() {
        return URLUtil.isNetworkUrl(url);
    }

    public boolean isHostAllowed() {
        String host = Uri.parse(url).getHost();
        if (allowedHosts != null) {
            for (String allowedHost : allowedHosts) {
                if (allowedHost.equalsIgnoreCase(host))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks that every percent sign is followed by two hex digits, e.g. "a%2Fb" passes while
     * "a%2" or "a%G1" fails.
     */
    private static boolean hasValidPercentEncoding(String uri)
    {
        // An empty string is never valid.
        int segStart = 0;
        int n = uri.length();
        if (n == 0)
            return false;

        // Find the first percent sign
        int s = uri.indexOf('%', segStart);
        while ((s >= segStart) && (s < n)) {

            // Fail if there's not enough left in this string
            // to hold a percent-encoding.
            if (s >= n - 2)
                return false;

            // Fail if the percent-encoding contains illegal characters
            if (!isHexDigit((byte)uri.charAt(s + 1)))
                return false;
            if (!isHexDigit((byte)uri.charAt(s + 2)))
                return false;

            // Move to next percent-encoding, if there is one
            s = uri.indexOf('%', s + 1);
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the reading order in the Parcel constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(launchMode);
        dest.writeStringList(allowedHosts);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WebUrl createFromParcel(Parcel in) {
            return new WebUrl(in);
        }

        public WebUrl[] newArray(int size) {
            return new WebUrl[size];
        }
    };

    private WebUrl(Parcel in) {
        url = in.readString();
        launchMode = in.readString();
        allowedHosts = in.createStringArrayList();
    }

    private static boolean isHexDigit(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'A' && b <= 'F') || (b >= 'a' && b <= 'f');
    }
}
