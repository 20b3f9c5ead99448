package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * The item shown in place of the feed when it could not be loaded (or its load was cancelled):
 * a plain feed cell with the generic error text and no actions.
 */
public class ErrorFeedItem extends FeedItem {

    public ErrorFeedItem() {
        super();
    }

    @Override
    public boolean shouldShowSideBar() {
        // Keeps FeedItem's cell layout and turns off only the side bar.
        return false;
    }
}
