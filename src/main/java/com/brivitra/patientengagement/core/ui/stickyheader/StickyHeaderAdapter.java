package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView.Adapter that manages a variable number of sections.
 *
 * All sections are unrelated to each other and managed by subclassing the Section class. Sections
 * can be displayed with a header or displayed without a header.
 *
 * Together, this adapter and its sections will produce a single list of items which implements the
 * full RecyclerView.Adapter API.  This allows this adapter to smoothly be used by RecyclerViews. The
 * adapter will remap item positions to section items and cache the section state for performance.
 *
 * To create a new section, subclass StickyHeaderAdapter.Section and implement all the necessary
 * methods, then pass a list of all sections when calling setSections.
 *
 * The sticky header is not drawn below Android O when accessibility is enabled.
 *
 */
public abstract class StickyHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickyHeaderDelegate {
    /**
     * A section of items, optionally led by a header.
     */
    public static abstract class Section {

        // Used by the delegate to rebuild the cache
        public abstract boolean hasHeader();

        // Used by the delegate to render item data into the list
        public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index);

        /**
         * Unless this is overridden, rebuild stores -1 as the view type of header entries.
         */
        public int getHeaderType() {
            return -1;
        }

        /**
         * The single shared sticky header view is passed here on every draw to be bound for this
         * section.
         */
        public void bindStickyHeader(View header) {
        }

        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        }

        public abstract int getItemType(int index);

        // Defaults to false
        public boolean showsHeaderWhenEmpty() {
            return false;
        }

        // Returns the number of data items in the section.
        public abstract int getDataCount();

        // Called when the section is attached to an adapter; does nothing.
        final void attach(StickyHeaderAdapter ignored) {
        }

        // Number of list entries for this section, including the header. Returns 0 if there is
        //  no data and the header is not shown when empty.
        public final int getItemCount() {
            // Example: 3 items with a header give 4 entries. 0 items with showsHeaderWhenEmpty and
            // a header give 1. A negative count gives 0.
            int dataCount = getDataCount();
            if (dataCount < 0) {
                return 0;
            } else if (dataCount == 0 && !showsHeaderWhenEmpty()) {
                return 0;
            } else {
                return hasHeader() ? dataCount + 1 : dataCount;
            }
        }
    }

    /**
     * Positions index into itemCache, so the cache must be rebuilt after any change to these
     * sections.
     */
    private List<Section> sections = new ArrayList<>();
    /**
     * Package-visible so the Runnable classes in this package can rebuild it.
     */
    final ItemCacheManager itemCache = new ItemCacheManager();
    /**
     * One view is shared by all sections. It is null when the deprecated constructor is used.
     */
    private final View headerView;
    /**
     * Starts empty, so updateHeaderState and resetHeader do nothing until onAttachedToRecyclerView
     * stores a list.
     */
    private WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    private final OnItemTouchListener touchListener = new OnItemTouchListener();
    private StickyHeaderItemDecoration itemDecoration;

    public StickyHeaderAdapter(Context context) {
        // Called from this constructor, so a subclass override runs before the subclass's own
        // fields are initialised.
        this.headerView = createHeaderView(context);
    }

    /**
     * Create a view that is appropriate to be show as a sticky item.
     *
     * @param parent The parent context.
     * @return A generic placeholder view.
     */
    protected abstract View createHeaderView(Context parent);

    /**
     * Called when the user input is identified as a press in the sticky header area.  The user
     * presses down and let's go in the same area.  Use this as a hook to implement a click event.
     *
     * @param position This is the section index of the sticky header.
     * @param headerView This is the sticky header that was pressed.
     */
    protected abstract void onHeaderClicked(int position, View headerView);

    /**
     * Finds the RecyclerView item index of the first item of the given section.
     *
     * @param context actual section for which to get the item position
     * @return position of first item for the section or null if not found
     */
    final Integer getSectionItemPosition(Section context) {
        // indexOf compares with equals, which is identity unless a Section overrides it.
        int sectionIndex = sections.indexOf(context);
        if (sectionIndex == -1) {
            return null;
        }

        return getFirstItemForSection(sectionIndex);
    }

    /**
     * Finds the RecyclerView item index of the item at the top of the specified section.  If
     * sectionIndex is out of bounds, returns the length of the full item array.  This generally
     * indicates that the list is empty, or that the caller is referring to a section that is
     * positioned after the final section in the list.
     *
     * @param sectionIndex Which index within the adapter's data set to find.
     * @return The RecyclerView index of the first item of the specified section.
     */
    private int getFirstItemForSection(int sectionIndex) {
        Integer firstItem = null;

        // Find the first item whose section index is at or past the requested one.
        for (int i = 0; i < itemCache.size(); i++) {
            ItemCacheManager.ItemCache item = itemCache.getItem(i);
            // Matching "at or past" maps a section with no entries to the next section's first
            // entry. Example: sizes 2, 0, 3 give index 2 for section 1.
            if (item.sectionIndex >= sectionIndex) {
                firstItem = i;

                break;
            }
        }

        return firstItem == null ? itemCache.size() : firstItem;
    }

    /**
     * Handle when the adapter is attached to a RecyclerView.
     *
     * @param recyclerView RecyclerView that we are using this adapter with.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);

        // One decoration bound to this adapter is handed to the list; it is removed on detach.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new StickyHeaderItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        // Rebuilt before notifying so getItemCount matches the current sections.
        itemCache.rebuild();
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItem rebuilds the cache when the position is past its end.
        ItemCacheManager.ItemCache item = itemCache.getItem(position);

        // If the cache refers to a section that no longer exists, log and skip the item.
        if (item.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "WPStickyHeaderSectionAdapter - item cache out of date");

            return;
        }

        // Bind the item into the ViewHolder.
        Section section = sections.get(item.sectionIndex);
        if (item.isHeader) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, item.itemIndex);
        }
    }

    /**
     * Set sections that this adapter will use.
     * @param newSections Arraylist of objects that implement the StickyHeaderAdapter.Section
     *                    subclass, in order of display.
     */
    public void setSections( List<Section> newSections) {
        // A copy is taken, so later edits to the caller's list do not change positions until
        // setSections is called again.
        sections = new ArrayList<Section>(newSections);

        // Notify each section that it as been attached to this adapter
        for( Section section : newSections) {
            section.attach(this);
        }

        // Rebuild the cache to immediately reflect changes
        itemCache.rebuild();
        notifyDataSetChanged();
    }
    /*
        DELEGATE MANAGEMENT SECTION BEGINS
     */
    @Override
    public final boolean isStickyPosition(int position) {
        // The range check also covers NO_POSITION (-1).
        return (position >= 0 && position < sections.size()) &&
                sections.get(position).hasHeader();
    }

    /**
     * The same view is returned for every section; bindHeaderView adapts it.
     */
    @Override
    public final View getHeaderView(Context parent, int position) {
        // Return a view ready for binding.  bindHeaderView will take care of making the item
        //  appropriate for the section.
        return headerView;
    }

    @Override
    public final int getHeaderPosition(int position) {
        // A position still out of range after the rebuild in getItem throws.
        return itemCache.getItem(position).sectionIndex;
    }

    @Override
    public final void bindHeaderView(View view, int position) {
        if (position >= 0 && position < sections.size()) {
            sections.get(position).bindStickyHeader(view);
        }
    }

    @Override
    public final void updateHeaderState(int sectionIndex, int headerOffset,
                                            View headerView) {
        // The same listener instance is reset, removed from the list, given the new header, then
        // added to the list again on every draw. reset does not clear pressed, so a press that
        // started on the header survives redraws.
        touchListener.reset();
        RecyclerView rv = recyclerView.get();
        if (rv != null) {
            rv.removeOnItemTouchListener(touchListener);
            touchListener.setHeader(sectionIndex, headerOffset, headerView);
            rv.addOnItemTouchListener(touchListener);
        }
    }

    @Override
    public final void resetHeader() {
        touchListener.reset();
        RecyclerView rv = recyclerView.get();
        if (rv != null) {
            rv.removeOnItemTouchListener(touchListener);
        }
    }

    /*
        DELEGATE MANAGEMENT SECTION ENDS
     */

    /**
     * Accessor method to get the total number of view items available.
     * @return number of items
     */
    @Override
    public final int getItemCount() {
        return itemCache.size();
    }

    /**
     * Accessor method to get the type of the view at a specific position.
     * @param position position to look for view
     * @return type of view
     */
    @Override
    public final int getItemViewType(int position) {
        return itemCache.getItem(position).viewType;
    }

    class ItemCacheManager {
        /**
         * One entry per RecyclerView position.
         */
        private class ItemCache {
            // We need to keep a cache of item points to sections. Take a Section and some entries
            //  from the Section and append them to the arrays within the cache.  Whether or not there
            //  are additional entries appended depends on whether or not the section has a header.
            //  If it does, there will be one more entry in each collection for the first item.
            int sectionIndex = -1;
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }

        private List<ItemCache> items = new ArrayList<>();

        /**
         * Calculate and store a list of all items versus sections.  This is an expensive task and
         * cache should be called only when necessary.  This can be used if section header
         * visibility changes, current items change, or the underlying sections change.
         */
        final void rebuild() {
            // Rebuilt from scratch; old entries are not reused.
            items.clear();

            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                boolean createdSticky = section.hasHeader();

                // getItemCount, and through it getDataCount, is evaluated again on every
                // iteration.
                for (int j = 0; j < section.getItemCount(); j++) {
                    ItemCache cacheItem = new ItemCache();

                    cacheItem.sectionIndex = i;
                    // Example: a section with a header and 3 items gives j=0 as the header
                    // (itemIndex -1) and j=1..3 as items 0..2.
                    cacheItem.isHeader = createdSticky && j == 0;

                    // The header entry has no item index.
                    if (cacheItem.isHeader) {
                        cacheItem.viewType = section.getHeaderType();
                        cacheItem.itemIndex = -1;
                    } else {
                        cacheItem.itemIndex = createdSticky ? j - 1 : j;
                        cacheItem.viewType = section.getItemType(cacheItem.itemIndex);
                    }

                    items.add(cacheItem);
                }
            }
        }

        int size() {
            return items.size();
        }

        ItemCache getItem(int recyclerViewIndex) {
            // Only out-of-range positions trigger a rebuild. A stale cache with enough entries
            // returns its old entries.
            if (recyclerViewIndex >= items.size()) {
                rebuild();
            }
            return items.get(recyclerViewIndex);
        }
    }

    /**
     * Class that identifies the location of the touch event at the global level.  This way in case
     * the user touches the sticky header at all, but does not let go in the same place, no touch
     * event will be sent to sticky header itself because the view has been pushed out of the "nest"
     * of views that can receive touch events.
     *
     * Long story short, we need to manually decide if a touch event was just a press, and send a
     * click-like event if necessary.
     * */
    private class OnItemTouchListener implements RecyclerView.OnItemTouchListener {
        private View header;
        private boolean pressed = false;
        /**
         * Touches with a y above this many pixels from the list's top count as header touches. A
         * value of 0 disables this.
         */
        private int headerOffset = 0;
        private int headerPosition = RecyclerView.NO_POSITION;

        /**
         * When the user presses and lets off in the sticky header area, notify the parent of a click.
         * Only the release inside the header area is consumed; all other events pass through.
         *
         * @param recyclerView This rv.
         * @param event Screen tap event.
         * @return Whether or not the event was consumed.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            boolean consumed = false;

            // The action is not masked, so multi-pointer actions match neither case.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getY() < headerOffset) {
                        // Remember that the press started in the header
                        pressed = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getY() < headerOffset) {
                        // headerPosition is NO_POSITION after reset, which blocks clicks while no
                        // header is set.
                        if (pressed && header != null && headerPosition >= 0) {
                            onHeaderClicked(headerPosition, header);
                        }

                        // The press was consumed, regardless of whether or not it was a press event.
                        consumed = true;
                    } else {
                        consumed = false;
                    }

                    // The up could have been from a press so reset.
                    pressed = false;
                    break;
            }

            // Down and move are never consumed, so scrolling can still start in the header area.
            return consumed;
        }

        // Not needed; only intercepted events are handled.
        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }

        /**
         * Sets the currently visible sticky header so that it can be pseudo-clickable.
         *
         * @param sectionIndex      Section index of header.
         * @param offset            Vertical extent of the header's touch area in pixels.
         * @param header            View of the sticky header.
         */
        void setHeader(int sectionIndex, int offset, View header) {
            this.headerOffset = offset;
            this.headerPosition = sectionIndex;
            this.header = header;
        }

        /**
         * Reset the clickable state on the list item.
         */
        void reset() {
            this.header = null;
            this.headerPosition = RecyclerView.NO_POSITION;
            this.headerOffset = 0;
        }
    }

    /**
     * Creates an adapter without a sticky header view.
     */
    @Deprecated
    public StickyHeaderAdapter() {
        // With no header view the decoration gets null from getHeaderView and resets the header
        // state instead of drawing.
        this.headerView = null;
    }

    static class ItemsInsertedNotifier implements Runnable {
        StickyHeaderAdapter.Section section;
        int itemOffset;
        int offset;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // Rebuilt first so the section's current position is used. An unknown section falls back
            // to a full refresh.
            adapter.itemCache.rebuild();
            Integer sectionItemPosition = adapter.getSectionItemPosition(section);
            if (sectionItemPosition != null) {
                int startPosition = sectionItemPosition + itemOffset;
                adapter.notifyItemRangeInserted(startPosition, offset);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class ItemsRemovedNotifier implements Runnable {
        StickyHeaderAdapter.Section section;
        int itemOffset;
        int offset;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // Rebuilt first so the section's current position is used. An unknown section falls back
            // to a full refresh.
            adapter.itemCache.rebuild();
            Integer sectionItemPosition = adapter.getSectionItemPosition(section);
            if (sectionItemPosition != null) {
                int startPosition = sectionItemPosition + itemOffset;
                adapter.notifyItemRangeRemoved(startPosition, offset);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class ItemsReplacedNotifier implements Runnable {
        StickyHeaderAdapter.Section section;
        RecyclerView recyclerView;
        int topOffset;
        int itemOffset;
        int bottomOffset;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            adapter.itemCache.rebuild();
            Integer sectionItemPosition = adapter.getSectionItemPosition(section);
            if (sectionItemPosition != null) {
                // Read before the removal and insertion are notified, so the check below sees the
                // offset from before the change. Each call runs only for a positive offset, and
                // both use the same start position.
                int recyclerViewScrollOffset = recyclerView.computeVerticalScrollOffset();
                if (topOffset > 0) {
                    int startPosition = sectionItemPosition + itemOffset;
                    adapter.notifyItemRangeRemoved(startPosition, topOffset);
                }
                if (bottomOffset > 0) {
                    int startPosition = sectionItemPosition + itemOffset;
                    adapter.notifyItemRangeInserted(startPosition, bottomOffset);
                }
                if (recyclerViewScrollOffset == 0) {
                    // Called only when the list was at its very top before the change.
                    recyclerView.scrollToPosition(0);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class ItemsChangedNotifier implements Runnable {
        StickyHeaderAdapter.Section section;
        int itemOffset;
        int offset;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            adapter.itemCache.rebuild();
            Integer sectionItemPosition = adapter.getSectionItemPosition(section);
            if (sectionItemPosition != null) {
                // Rebuilt first so the section's current position is used. An unknown section falls
                // back to a full refresh.
                int startPosition = sectionItemPosition + itemOffset;
                adapter.notifyItemRangeChanged(startPosition, offset);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
