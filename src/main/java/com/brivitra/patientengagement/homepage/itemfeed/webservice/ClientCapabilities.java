/*
 * Describes the device's abilities and display settings for the home feed request, serialized to
 * JSON under the server's capitalized key names. The constructor takes the caller-supplied values
 * and fixes the rest, and it also builds a TimeZoneInfo from the device clock. ItemFeedWebServices
 * attaches one instance as the "Request" parameter of the mixed item feed call.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class ClientCapabilities {

    @SerializedName("PasscodeAvailable")
    private boolean passcodeAvailable;
    @SerializedName("FingerprintAvailable")
    private boolean fingerprintAvailable;
    @SerializedName("TouchIdAvailable")
    private boolean touchIdAvailable;
    @SerializedName("FaceIdAvailable")
    private boolean faceIdAvailable;
    @SerializedName("AvailableMyChartNowContexts")
    private String availableMyChartNowContexts;
    @SerializedName("CareCompanionCompatible")
    private boolean careCompanionCompatible;
    @SerializedName("ClientTimeZoneInfo")
    private TimeZoneInfo clientTimeZoneInfo;
    @SerializedName("SupportWebOnlyVideoVisit")
    private boolean supportWebOnlyVideoVisit;
    @SerializedName("SupportMobileOnlyVideoVisit")
    private boolean supportMobileOnlyVideoVisit;
    @SerializedName("WebSiteName")
    private String webSiteName;
    @SerializedName("CanArriveWithoutLocation")
    private boolean canArriveWithoutLocation;
    @SerializedName("CurrentlyMonitoredAppointmentCsn")
    private String currentlyMonitoredAppointmentCsn;
    @SerializedName("ShouldDisplayAppleWatchCard")
    private boolean shouldDisplayAppleWatchCard;
    @SerializedName("ShortenHeaderStringsForMyChartNowContexts")
    private boolean shortenHeaderStringsForMyChartNowContexts;
    @SerializedName("ShouldDisplayAppReviewCard")
    private boolean shouldDisplayAppReviewCard;
    @SerializedName("ShouldReturnMessageFeedItem")
    private boolean shouldReturnMessageFeedItem;
    @SerializedName("AppDisplayName")
    private String appDisplayName;

    /**
     * Only passcode, fingerprint, contexts, website name, monitored appointment, review card,
     * message feed and display name come from the caller; every other flag is fixed below, so
     * changing one of them means editing this constructor rather than any call site. The context
     * is used only to read the time zone and 24-hour settings at construction time, so the
     * snapshot goes stale if the object is kept and the device zone changes.
     */
    public ClientCapabilities(Context context, boolean isPasscodeAvail, boolean isFingerprintAvail, String availMyChartNowContexts, String websiteName, String currentlyMonitoredCSN, boolean shouldDisplayReviewCard, boolean shouldReturnMessageFeed, String appDisplayName) {
        this.passcodeAvailable = isPasscodeAvail;
        this.fingerprintAvailable = isFingerprintAvail;
        this.touchIdAvailable = false; // Hardcoded.
        this.faceIdAvailable = false;
        this.availableMyChartNowContexts = availMyChartNowContexts;
        this.careCompanionCompatible = true; // Hardcoded to "true".
        // Captures offset, zone name and clock format at the moment of construction.
        this.clientTimeZoneInfo = new TimeZoneInfo(context);
        this.supportWebOnlyVideoVisit = false; // Hardcoded.
        this.supportMobileOnlyVideoVisit = true;
        this.webSiteName = websiteName;
        this.canArriveWithoutLocation = true;
        this.currentlyMonitoredAppointmentCsn = currentlyMonitoredCSN;
        this.shouldDisplayAppleWatchCard = false;
        this.shortenHeaderStringsForMyChartNowContexts = false;
        this.shouldDisplayAppReviewCard = shouldDisplayReviewCard;
        this.shouldReturnMessageFeedItem = shouldReturnMessageFeed;
        this.appDisplayName = appDisplayName;
    }
}
