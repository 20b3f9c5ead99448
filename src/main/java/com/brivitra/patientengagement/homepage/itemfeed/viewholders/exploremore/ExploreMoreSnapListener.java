/*
 * Snaps a horizontal list to the item nearest the middle of the view and reports which item is at
 * that middle. Both callbacks find that index the same way: they add half the view width to the
 * horizontal scroll offset, divide by the item width plus one margin, and mirror the result for
 * right-to-left layouts. onScrolled only reports the index. onScrollStateChanged waits until
 * scrolling goes idle, then also sets the scroll offset on a LinearLayoutManagerWithSmoothScroller
 * and smooth-scrolls to that item. The view width is read once and reused by both callbacks.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.homepage.R;

/**
 * A {@link RecyclerView.OnScrollListener} that scrolls to the view nearest to the center upon scroll stop.
 */
public class ExploreMoreSnapListener extends RecyclerView.OnScrollListener {

    private RecyclerView recyclerView;
    private PageSelectionListener pageListener;
    private int marginPx;
    private int itemWidth;
    /**
     * -1 means the width has not been read yet. The first callback stores the recycler's width
     * here, and later callbacks keep using that stored value.
     */
    private int cachedWidth = -1;

    /**
     * An {@link RecyclerView.OnScrollListener} that scrolls to the view nearest to the center upon scroll stop.
     * @param recyclerView the recycler view to which coordinates are referenced.
     */
    public ExploreMoreSnapListener(RecyclerView recyclerView, PageSelectionListener pageListener, int itemWidth) {
        super();
        this.recyclerView = recyclerView;
        this.pageListener = pageListener;
        this.itemWidth = itemWidth;
        this.marginPx = this.recyclerView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (cachedWidth < 0)
                cachedWidth = this.recyclerView.getWidth();
            int scrollCenterX = this.recyclerView.computeHorizontalScrollOffset() + (cachedWidth / 2);
            // The half margin moves each boundary to the middle of the gap between items. With
            // itemWidth 300, margin 20, width 400 and offset 500, the center is 700 and (700 + 10)
            // / 320 = 2. The switch from item 1 to item 2 happens at center 630.
            int itemPosition = (scrollCenterX + (marginPx/2)) / (itemWidth + marginPx);

            //If right to left language, offset the adapter position
            if (recyclerView.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)
                    && recyclerView.getAdapter()!=null) {
                // Mirrors the index. With 5 items, index 1 becomes 5 - 1 - 1 = 3.
                itemPosition = recyclerView.getAdapter().getItemCount() - 1 - itemPosition;
            }

            // Passes half of the width left after one item and its margin. For example, (400 - 300
            // - 20) / 2 = 40.
            if (layoutManager instanceof LinearLayoutManagerWithSmoothScroller) {
                ((LinearLayoutManagerWithSmoothScroller)layoutManager).setScrollOffset((cachedWidth-itemWidth-marginPx)/2);
            }
            // The scroll starts before the listener is told, and both use the same mirrored index.
            recyclerView.smoothScrollToPosition(itemPosition);
            pageListener.onPageSelected(itemPosition);
        }
    }

    /**
     * Runs on every scroll step without snapping, so the listener can get the same index many
     * times in a row.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager != null) {
            if (cachedWidth < 0)
                cachedWidth = this.recyclerView.getWidth();
            int scrollCenterX = this.recyclerView.computeHorizontalScrollOffset() + (cachedWidth / 2);
            int itemPosition = (scrollCenterX + (marginPx/2)) / (itemWidth + marginPx);

            //If right to left language, offset the adapter position
            if (recyclerView.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)
                    && recyclerView.getAdapter()!=null) {
                itemPosition = recyclerView.getAdapter().getItemCount() - 1 - itemPosition;
            }

            pageListener.onPageSelected(itemPosition);
        }
    }
}
