/*
 * Holds one MyChart Now feed entry, filled by Gson from the JSON keys named in each
 * @SerializedName, and gives its text to the view holder through getters. Nothing is computed or
 * checked here, so a key missing from the payload leaves its field null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class MyChartNowFeedItem extends FeedItem {

    @SerializedName("NowContextId")
    private String _nowContextId;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("EncounterReasonDisplayText")
    private String _encounterReasonDisplayText;

    @SerializedName("StartDateDisplayText")
    private String _startDateDisplayText;

    @SerializedName("WhatsNewDisplayText")
    private String _whatsNewDisplayText;

    @SerializedName("EndDateDisplayText")
    private String _endDateDisplayText;


    /**
     * Each getter returns the parsed text exactly as it arrived, null included, so callers must
     * handle text that is absent.
     */
    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getEncounterReasonDisplayText() {
        return _encounterReasonDisplayText;
    }

    public String getEndDateDisplayText() {
        return _endDateDisplayText;
    }

    public String getNowContextId() {
        return _nowContextId;
    }

    public String getStartDateDisplayText() {
        return _startDateDisplayText;
    }


    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_mychart_now;
    }


    public String getWhatsNewDisplayText() {
        return _whatsNewDisplayText;
    }

}
