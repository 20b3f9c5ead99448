/*
 * Callback through which feed code reports a triggered Action together with the FeedActionSource
 * it came from.
 */
package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;

public interface FeedActionListener {
    void onFeedAction(FeedActionButtonsControl.FeedActionSource source, Action action);
}
