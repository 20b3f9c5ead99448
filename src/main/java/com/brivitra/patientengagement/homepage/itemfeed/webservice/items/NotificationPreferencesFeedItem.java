package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item contains information about a user's notification preferences
 */
public class NotificationPreferencesFeedItem extends FeedItem {

    /**
     * Contact values come from the server as display strings and may be null when absent.
     */
    @SerializedName("Email")
    private String _email;

    @SerializedName("Phone")
    private String _phone;

    public String getEmail() {
        return _email;
    }

    public String getPhone() {
        return _phone;
    }

    /**
     * Rendered with the notification preferences layout.
     */
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_notification_preferences;
    }
}
