/*
 * A LinearLayoutManager whose smooth scrolls align the target item's start with the list start,
 * shifted by a configurable offset. setScrollOffset stores the offset for later scrolls and also
 * updates the most recent scroller.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    private OffsetSmoothScroller smoothScroller;
    /**
     * Copied into each new scroller when smoothScrollToPosition starts one.
     */
    private int pendingOffset = 0;

    LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made for each request, and the field keeps the latest one so
        // setScrollOffset can reach it.
        smoothScroller = new OffsetSmoothScroller(recyclerView.getContext());
        smoothScroller.scrollOffset = pendingOffset;
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void setScrollOffset(int scrollOffset) {
        pendingOffset = scrollOffset;
        if (smoothScroller != null) {
            smoothScroller.scrollOffset = scrollOffset;
        }
    }

    private class OffsetSmoothScroller extends LinearSmoothScroller {

        private int scrollOffset = 0;

        private OffsetSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Moving viewStart back by the offset stops the item that many pixels past the box
            // start. With viewStart 100, boxStart 0 and an offset of 20, the start-snap distance
            // is -80 instead of -100, leaving the item at 20 px.
            return super.calculateDtToFit(viewStart - scrollOffset, viewEnd, boxStart, boxEnd, snapPreference);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // -1 is LinearSmoothScroller.SNAP_TO_START, so targets always align by their start
            // edge whichever way the scroll goes.
            return -1;
        }
    }
}
