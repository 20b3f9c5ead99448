/*
 * Base cell for feed items. It binds the headline text control, the content description and the
 * action buttons from a FeedItem, and acts as the listener for those buttons. Action taps are sent
 * as topic audits through the item feed web services. Invisible posts go to the feed view, and
 * other menu features and links go to the host. Each subclass here calls super.initViews and
 * super.bindItem before adding its own views.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedWebServices;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.TopicAuditRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Implementation of {@link AbstractFeedCell} for feed items.
 */
public class FeedCell extends AbstractFeedCell implements HomePageMenuListener {

    /**
     * Set in initViews; bindItem relies on them, so initViews must run first.
     */
    protected FeedDisplayTextControl displayText;
    protected FeedActionButtonsControl actionButtons;

    public FeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Submit an audit for the given item and given action.
     */
    private void sendFeedAction(FeedItem feedItem, Action action) {
        IPEPerson person = getContainerViewHolder().getPerson();
        int topicId = feedItem.getTopicId();

        // Null when the item has no Care Everywhere information.
        String orgId = feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null;

        UserContext userContext = ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));

        if (person instanceof IPEPatient) {
            userContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }

        ItemFeedWebServices.getInstance().getAuditFeedItem(userContext, new TopicAuditRequest(topicId, orgId, action.getId(), feedItem.getIdentifier(), feedItem.getActionAuditId(), feedItem.getActionAuditExtras())).run();
    }

    @Override
    public void onFeedAction(FeedActionButtonsControl.FeedActionSource feedActionSource, Action action) {
        // Only sources that are FeedItems are audited; any other source is ignored.
        if (feedActionSource instanceof FeedItem) {
            FeedItem item = (FeedItem) feedActionSource;
            sendFeedAction(item, action);
        }
    }

    @Override
    public void onMenuItemClick(Context context, IPEPerson person, MenuFeature menuFeature) {
        if (menuFeature instanceof FeedActionButtonsControl.PostActionItem) {
            FeedActionButtonsControl.PostActionItem postActionItem = (FeedActionButtonsControl.PostActionItem) menuFeature;
            // INVISIBLE_POST is handed to the feed view only when both the view holder and the
            // feed view exist; any other post type is ignored here.
            if (postActionItem.getUriType() == Action.ActionUriType.INVISIBLE_POST && getContainerViewHolder() != null && getContainerViewHolder().getFeedView() != null) {
                getContainerViewHolder().getFeedView().respondToItem(postActionItem.getFeedItem(), postActionItem.getLaunchUri());
            }
        } else {
            // Non-post features go to the host, which assumes that a view holder is attached.
            getContainerViewHolder().getHost().onMenuItemClick(context, person, menuFeature);
        }
    }

    @Override
    public void onMenuLinkOpen(Context context, IPEPerson person, String link, String linkText) {
        getContainerViewHolder().getHost().onMenuLinkOpen(context, person, link, linkText);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) item;

            // ErrorFeedItems skip binding the display text control, but still get a description
            // and buttons.
            if (!(feedItem instanceof ErrorFeedItem)) {
                displayText.bind(feedItem);
            }

            if (feedItem.getCareEverywhereInformation() != null) {
                // With Care Everywhere information, the description combines the display text and
                // the organization name through a formatted string resource.
                setContentDescription(getResources().getString(R.string.wp_feed_organization_name_hint, feedItem.getDisplayText(), feedItem.getCareEverywhereInformation().getOrganizationName()));
            } else {
                setContentDescription(feedItem.getDisplayText());
            }
            //set focusable so that the cells contentDescription is read when swiping through with talk back.
            setFocusable(true);

            // The item is both the button source and the item argument; the organization id is
            // derived as in sendFeedAction.
            actionButtons.bind(feedItem, feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getPerson(), this, feedItem, false);
        }
    }

    @Override
    public void initViews() {
        actionButtons = findViewById(R.id.wp_feed_buttons_control);
        displayText = findViewById(R.id.wp_feed_display_text_control);
    }
}
