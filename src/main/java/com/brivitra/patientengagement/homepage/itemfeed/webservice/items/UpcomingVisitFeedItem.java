/*
 * Maps an upcoming appointment feed entry from JSON through Gson. The nested VisitDetails object
 * is parsed into a VisitDisplayDetails that holds the visit's date, provider and location text.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that has information about an upcoming appointment
 */
public class UpcomingVisitFeedItem extends FeedItem {

    @SerializedName("Csn")
    private String _csn;

    @SerializedName("ECheckInStatusDisplayText")
    private String _eCheckInStatusDisplayText;

    @SerializedName("VisitBeingMonitoredDisplayText")
    private String _visitBeingMonitoredDisplayText;

    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;

    @SerializedName("VisitTypeDisplayText")
    private String _visitTypeDisplayText;

    /**
     * Returns the raw Csn string from the payload, or null if the key was absent.
     */
    public String getCsn() {
        return _csn;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_upcoming_appointment;
    }

    public String getVisitBeingMonitoredDisplayText() {
        return _visitBeingMonitoredDisplayText;
    }

    /**
     * May be null when the payload has no VisitDetails object; the date and year logic lives in
     * the returned object.
     */
    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }

    public String getVisitTypeDisplayText() {
        return _visitTypeDisplayText;
    }
}
