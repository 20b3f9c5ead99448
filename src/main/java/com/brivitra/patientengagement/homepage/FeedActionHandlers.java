/*
 * Static hook for dispatching a feed action; the method ignores its listener, source and action
 * arguments and returns at once.
 */
package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;

public final class FeedActionHandlers {
    public static void handleFeedAction(FeedActionListener listener, FeedActionButtonsControl.FeedActionSource source, Action action) {
        // Intentionally does nothing.
    }
}
