package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * Base of every row of the home page feed. Each concrete class names the layout of its cell (an
 * AbstractFeedCell); the feed adapter gives each class its own view type and builds cells through
 * the class's public no-argument constructor.
 */
public abstract class AbstractFeedItem {

    public AbstractFeedItem() {
    }

    /**
     * @return The layout of the cell that shows this item, or 0 when the item has no view
     */
    public abstract int getViewHolderLayoutId();

    /**
     * @return Whether the row shows the person's colored side bar (when the feed has several
     * persons)
     */
    public boolean shouldShowSideBar() {
        // Rows with no person (loading, spacer and error rows) override this to false.
        return true;
    }
}
