/*
 * Re-lays out an explore-more cell's carousel when the cell's width changes. The work is deferred
 * through a WidthRunnable posted 10 ms later. cell.lastWidth is updated before posting, so
 * repeated layout passes at the same width post only once.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import android.view.View;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;

class LayoutWidthListener implements  View.OnLayoutChangeListener {
    final ExploreMoreGroupFeedCell cell;
    final ExploreMoreGroup group;
    LayoutWidthListener(ExploreMoreGroupFeedCell cell, ExploreMoreGroup group) {
        this.cell = cell;
        this.group = group;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // If width changes, we need to re-layout the page related to the new width
        int width = v.getWidth();
        // For example, with lastWidth 0 and a new width of 1080, one layout is posted; a later
        // pass still at 1080 does nothing.
        if (width != cell.lastWidth) {
            cell.lastWidth = width;
            // Posting moves the re-layout, which changes the list's layout params, out of the
            // layout pass that is running now.
            cell.postDelayed(new WidthRunnable(this, width), 10);
        }
    }
}
