package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapter$2 implements Runnable {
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
