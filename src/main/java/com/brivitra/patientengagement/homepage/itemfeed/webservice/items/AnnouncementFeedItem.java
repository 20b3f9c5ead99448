/*
 * Holds an announcement card's title, body and image URL as Gson reads them from the JSON keys
 * named on each field, and selects the announcement layout for the feed; an absent key makes its
 * getter return null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AnnouncementFeedItem extends FeedItem {
    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;
    @SerializedName("BodyDisplayText")
    private String _bodyDisplayText;
    @SerializedName("ImageUrl")
    private String _imageUrl;

    public String getBodyDisplayText() {
        return _bodyDisplayText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_announcement;
    }
}
