package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * An empty row of a given height, used above the feed (under the header and the quick links) and
 * below it.
 */
public class SpacerFeedItem extends AbstractFeedItem {

    /**
     * Stays 0 until setHeight is called. The cell clamps negative values to 0 and uses this value
     * as the row height in pixels.
     */
    private int height;

    public SpacerFeedItem() {
        super();
    }

    /**
     * @return The height in pixels
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_spacer;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}
