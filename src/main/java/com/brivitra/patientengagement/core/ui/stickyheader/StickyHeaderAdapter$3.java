package com.brivitra.patientengagement.core.ui.stickyheader;

import androidx.recyclerview.widget.RecyclerView;

class StickyHeaderAdapter$3 implements Runnable {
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
            // Read before F and E are called, so the check below sees the offset from before the
            // change. Each call runs only for a positive offset, and both use the same start
            // position.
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
