package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapter$4 implements Runnable {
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
