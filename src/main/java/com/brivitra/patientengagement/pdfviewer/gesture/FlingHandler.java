/*
 * Turns GestureDetector callbacks into drag and fling events for a FlingDragListener. Scroll
 * distances go straight to onDrag. A fling asks the listener for its start position and bounds,
 * starts an OverScroller and reports the first step. Callers must keep calling continueFling to
 * advance the fling, since nothing here schedules further steps. A new touch down stops a running
 * fling and reports the pause.
 */
package com.brivitra.patientengagement.pdfviewer.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

public class FlingHandler implements GestureDetector.OnGestureListener {

    private OverScroller scroller;
    private FlingDragListener listener;

    public FlingHandler(Context context, FlingDragListener listener) {
        scroller = new OverScroller(context);
        this.listener = listener;
    }

    public void continueFling() {
        // computeScrollOffset advances the scroller to the current time and returns false once
        // done, so calls after the end report nothing.
        if (scroller.computeScrollOffset()) {
            listener.onFling(scroller.getCurrX(), scroller.getCurrY(), scroller.getFinalX(), scroller.getFinalY());
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            listener.onFlingPaused();
        }
        // Returning true from onDown is needed for GestureDetector to deliver the later scroll and
        // fling events.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Stops any earlier fling so the new one starts from the listener's current position.
        scroller.forceFinished(true);
        int startX = listener.getFlingStartX();
        int startY = listener.getFlingStartY();
        int minX = listener.getFlingMinX();
        int maxX = listener.getFlingMaxX();
        int minY = listener.getFlingMinY();
        int maxY = listener.getFlingMaxY();
        // Velocity is negated because finger motion and content offset run in opposite directions:
        // a rightward fling at 1200 px/s moves the offset at -1200 px/s.
        scroller.fling(startX, startY, (int) -velocityX, (int) -velocityY, minX, maxX, minY, maxY);
        continueFling();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // No-op
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector's distances are previous minus current position, so they are positive
        // when the finger moves left or up.
        listener.onDrag(distanceX, distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // No-op
    }
}
