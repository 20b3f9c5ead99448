package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler view that tells a listener when more items should be loaded and whether it is scrolled to the top.
 *
 */
public class GrowableRecyclerView extends RecyclerView {

    private LoadMoreListener loadMoreListener;
    private LinearLayoutManager layoutManager;
    /**
     * Starts as loading, so the first growth in item count is taken as the end of the initial
     * load.
     */
    private boolean loading = true;
    private int previousTotal = 0;
    private int firstVisiblePosition;
    private int visibleItemCount;
    private int totalItemCount;
    private Context context;

    public interface LoadMoreListener {
        void onLoadMore();
        void onAtTop();
        void onNotAtTop();
    }

    public GrowableRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        setupScrollListener();
    }

    public GrowableRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setupScrollListener();
    }

    /**
     * Sets up the scroll listener so the view can know when to load more elements.
     */
    private void setupScrollListener() {
        layoutManager = new LinearLayoutManager(context);
        // The view always installs its own LinearLayoutManager; the load-more logic depends on it.
        setLayoutManager(layoutManager);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loadMoreListener == null) {
                    return;
                }
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // The top and not-top callbacks fire on every scroll event, in either direction.
                if (firstVisiblePosition == 0) {
                    loadMoreListener.onAtTop();
                } else {
                    loadMoreListener.onNotAtTop();
                }
                // Only downward scrolls (positive dy) can trigger loading more.
                if (dy <= 0) {
                    return; // Check for scroll up
                }

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                // A rise in the total above the last recorded count means the pending page
                // arrived, so loading is cleared.
                if (loading && (totalItemCount > previousTotal)) {
                    loading = false;
                    previousTotal = totalItemCount;
                }

                // Loads ahead by five items: with first visible 12 and 8 visible, a total of 25 or
                // less triggers a request.
                if (!loading && (firstVisiblePosition + visibleItemCount + 5 >= totalItemCount)) {
                    // Near the end, request the next page of items
                    loadMoreListener.onLoadMore();
                    // Prevents repeated requests until the total grows past previousTotal.
                    loading = true;
                }
            }
        });
    }

    /**
     * Sets the listener told when to load more items and when the top of the view is reached or left.
     * @param loadMoreListener the {@link LoadMoreListener}
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Resets the loading state so the next page of items can be loaded.
     */
    public void resetLoading() {
        // Call this when the list is replaced, so a shorter new list still counts as loaded.
        previousTotal = 0;
        loading = true;
    }

    /**
     * Simple view holder.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View holder for a placeholder view
     */
    public static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(final View placeholderView) {
            super(placeholderView);
        }
    }
}
