/*
 * Carries the pregnancy progress fields that Gson reads from the feed JSON under the keys in each
 * @SerializedName, and hands them unchanged to the view holder through getters.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that has information related to the status of a pregnancy.
 */
public class PregnancyHubProgressFeedItem extends FeedItem {

    @SerializedName("DueDateFormattedDisplayText")
    private String _dueDateFormattedDisplayText;

    @SerializedName("GestationAgeDisplayText")
    private String _gestationAgeDisplayText;

    /**
     * A primitive boolean, so a payload without HasSelfEnrolledInCarePlan reads as false rather
     * than null.
     */
    @SerializedName("HasSelfEnrolledInCarePlan")
    private boolean _hasSelfEnrolledInCarePlan;

    @SerializedName("SizeComparisonDisplayText")
    private String _sizeComparisonDisplayText;

    /**
     * Key naming the size comparison icon; it is returned as a raw string and is not turned into a
     * drawable here.
     */
    @SerializedName("SizeComparisonIconKey")
    private String _sizeComparisonIconKey;

    public String getDueDateFormattedDisplayText() {
        return _dueDateFormattedDisplayText;
    }

    public String getGestationAgeDisplayText() {
        return _gestationAgeDisplayText;
    }

    public boolean getHasSelfEnrolledInCarePlan() {
        return _hasSelfEnrolledInCarePlan;
    }

    public String getSizeComparisonDisplayText() {
        return _sizeComparisonDisplayText;
    }

    public String getSizeComparisonIconKey() {
        return _sizeComparisonIconKey;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_pregnancy_hub_progress;
    }
}
