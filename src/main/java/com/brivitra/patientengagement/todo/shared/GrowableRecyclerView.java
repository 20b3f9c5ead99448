/*
 * Extends RecyclerView with a vertical list that reports reaching or leaving the top and asks for
 * more data near the end. Both constructors install their own LinearLayoutManager and a scroll
 * listener. The listener keeps a loading flag and the last item count across scrolls so that each
 * growth in the adapter allows exactly one more onLoadMore.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GrowableRecyclerView extends RecyclerView {
    private PagingListener listener;
    private Context context;
    /**
     * Item count when the last load finished; a larger count means new data has arrived.
     */
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private LinearLayoutManager layoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    public GrowableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initScrollListener();
    }

    public GrowableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScrollListener();
    }

    private void initScrollListener() {
        // The constructor installs this manager, so a layout manager set from XML or set later
        // would break the position queries below.
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (listener == null) {
                    return;
                }

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Top notifications fire on every scroll event in either direction, not only when
                // the state changes.
                if (firstVisibleItem == 0) {
                    listener.onScrolledToTop();
                } else {
                    listener.onScrolledAwayFromTop();
                }

                // Paging is checked only while scrolling down.
                if (dy <= 0) {
                    return;
                }

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                // Finishing a load is detected only by the count growing; if a load adds nothing,
                // loading stays true and no further onLoadMore is sent.
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                int visibleThreshold = 5;
                // Example: 20 items, first visible 12, 4 visible: 12 + 4 + 5 = 21 ≥ 20, so more is
                // requested and loading blocks repeats.
                if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount)) {
                    listener.onLoadMore();
                    loading = true;
                }
            }
        });
    }

    interface PagingListener {
        void onLoadMore();

        void onScrolledAwayFromTop();

        void onScrolledToTop();
    }
}
