package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that has information about
 * the to do list items that a user's PCP and clinic have notifications for.
 */
public class ToDoChangesFeedItem extends FeedItem {

    @SerializedName("AddedTasksText")
    private String _addedTasksText;

    @SerializedName("ContactedText")
    private String _contactedText;

    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;

    /**
     * A missing boolean key deserializes as false, i.e. not notified.
     */
    @SerializedName("HasClinicNotified")
    private boolean _hasClinicNotified;

    @SerializedName("HasPcpNotified")
    private boolean _hasPcpNotified;

    public String getAddedTasksText() {
        return _addedTasksText;
    }

    public String getContactedText() {
        return _contactedText;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    /**
     * Rendered with the to-do changes layout.
     */
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_changes;
    }

    public boolean isClinicNotified() {
        return _hasClinicNotified;
    }

    public boolean isPcpNotified() {
        return _hasPcpNotified;
    }

}
