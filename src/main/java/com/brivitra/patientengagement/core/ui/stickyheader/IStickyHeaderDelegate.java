package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.view.View;

/**
 * Interface that provides helper methods for StickyHeaderItemDecoration to acheive the behavior
 * of pushing the header when the next header arrives.  Implemented by StickyHeaderAdapter.
 */
interface IStickyHeaderDelegate
{
    /**
     * Determines if the section should have a sticky header.
     *
     * @param position The section index to test.
     * @return True if the section should have a sticky header.
     */
    boolean isStickyPosition(int position);

    /**
     * Provide a sticky header view for the section at the given index.
     *
     * @param context Context in which the view will be used.
     * @param position Section index.
     * @return The header view.
     */
    View getHeaderView(Context context, int position);

    /**
     * Determines the section index for the given item RecyclerView index.
     *
     * @param recyclerViewIndex RecyclerView item index.
     * @return Section index.
     */
    int getHeaderPosition(int recyclerViewIndex);

    /**
     * Bind a sticky header view appropriate for the section at the given index.
     *
     * @param headerView Sticky header view returned by getHeaderView.
     * @param position Section index.
     */
    void bindHeaderView(View headerView, int position);

    /**
     * Update the on touch listener with the visible sticky header and its offset.  For example,
     * if the subsequent section header or something else near the bottom has started to push the
     * sticky header out of view and it the user presses the screen below the remaining part of the
     * sticky header this will still register as a touch on the sticky header if this method is
     * called.
     *
     * @param sectionIndex Section index of the header.
     * @param headerOffset Vertical offset of the header in pixels.
     * @param header Visible sticky header.
     */
    void updateHeaderState(int sectionIndex, int headerOffset, View header);

    /**
     * The sticky header isn't visible so reset the state.
     */
    void resetHeader();

}
