/*
 * Shows or hides a notification-preferences card and adds the bound email and phone to any link it
 * opens. bindItem stores the item and its contact values. Both onMenuLinkOpen and onMenuItemClick
 * go through the same query-building step before the link is handed to the host.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.NotificationPreferencesFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * View holder which displays a NotificationPreferencesFeedItem to users
 */

public class NotificationPreferencesFeedCell extends FeedCell implements HomePageMenuListener {

    /**
     * Empty until a NotificationPreferencesFeedItem is bound, so a link opened before that carries
     * empty email and phone values.
     */
    private String email = "";
    private String phone = "";
    private NotificationPreferencesFeedItem feedItem;

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(AbstractFeedItem feedItem) {
        super.bindItem(feedItem);

        if (feedItem instanceof NotificationPreferencesFeedItem) {
            this.feedItem = (NotificationPreferencesFeedItem) feedItem;
            // The item decides visibility. Both branches set it, so a reused cell shows again when
            // the next item is not hidden.
            if (this.feedItem.isHidden()) {
                setVisibility(GONE);
            }
            else {
                setVisibility(VISIBLE);
            }
            email = this.feedItem.getEmail();
            phone = this.feedItem.getPhone();
        }
    }

    @Override
    public void onMenuLinkOpen(Context context, IPEPerson person, String menuLink, String itemId) {
        // Appends email first and phone second, then passes the result straight to the host rather
        // than through the superclass. The container view holder must be set by this point.
        String updatedMenuLink = WebUtil.appendEncodedQueryParam(menuLink,"email", email, true);
        updatedMenuLink = WebUtil.appendEncodedQueryParam(updatedMenuLink, "phone", phone, true);
        getContainerViewHolder().getHost().onMenuLinkOpen(context, person, updatedMenuLink, itemId);
    }

    @Override
    public void onMenuItemClick(Context context, IPEPerson person, MenuFeature menuFeature) {
        // Menu items have no item id here. Their launch URI goes through onMenuLinkOpen so that it
        // gains the same query parameters.
        String itemId = null;
        onMenuLinkOpen(context, person, menuFeature.getLaunchUri(), itemId);
    }
}
