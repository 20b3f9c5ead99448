package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * The row shown while the feed loads: a progress indicator.
 */
public class LoadingFeedItem extends AbstractFeedItem {

    public LoadingFeedItem() {
        super();
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_loading;
    }

    @Override
    public boolean shouldShowSideBar() {
        // Like spacers and the error row, the loading row never shows a person side bar.
        return false;
    }
}
