package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of the explore-more action audit: whether the audit was recorded.
 */
public class ExploreMoreActionResponse {
    /**
     * If "Success" is missing from the reply, the field stays false.
     */
    @SerializedName("Success")
    private boolean success;

    public ExploreMoreActionResponse() {
    }

    public boolean isSuccess() {
        return success;
    }
}
