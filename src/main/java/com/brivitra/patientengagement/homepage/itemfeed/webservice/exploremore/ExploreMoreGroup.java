/*
 * Feed item that groups explore-more entries under one header. Gson fills it from the
 * ExploreMoreItems, HeaderIconKey and HeaderDisplayText keys. It is drawn with its own group
 * layout and without the side bar.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExploreMoreGroup extends AbstractFeedItem {
    @SerializedName("ExploreMoreItems")
    private List<ExploreMoreItem> exploreMoreItems;

    @SerializedName("HeaderIconKey")
    private String headerIconKey;

    @SerializedName("HeaderDisplayText")
    private String headerDisplayText;

    /**
     * Never returns null: when the key was absent a new empty list is returned, but it is not
     * stored, so changes made to it do not reach this group.
     */
    public List<ExploreMoreItem> getExploreMoreItems() {
        if(exploreMoreItems == null) {
            return new ArrayList<ExploreMoreItem>();
        }
        return exploreMoreItems;
    }

    public String getHeaderIconKey() {
        return headerIconKey;
    }

    /**
     * HTML is stripped on each read, so the field itself keeps the text as the server sent it.
     */
    public String getHeaderDisplayText() {
        return StringUtils.stripHtml(headerDisplayText);
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_explore_more_group;
    }

}
