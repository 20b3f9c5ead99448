/*
 * A deferred task posted by LayoutWidthListener; it re-lays out that listener's cell for its group
 * at the width captured when it was posted.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

class WidthRunnable implements Runnable {
    final LayoutWidthListener listener;
    final int width;

    WidthRunnable(LayoutWidthListener listener, int width) {
        this.listener = listener;
        this.width = width;
    }

    @Override
    public void run() {
        listener.cell.layoutItems(listener.group, width);
    }
}
