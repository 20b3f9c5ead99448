/*
 * Holds a feed card with a feature name and one visit's details, both filled by Gson from JSON,
 * and selects its own layout; the visit details are read as a nested VisitDisplayDetails object.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AvsFeedItem extends FeedItem {
    @SerializedName("FeatureNameDisplayText")
    private String _featureNameDisplayText;
    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;

    public String getFeatureNameDisplayText() {
        return _featureNameDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_avs;
    }

    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }
}
