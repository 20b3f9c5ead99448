package com.brivitra.patientengagement.pdfviewer.gesture;

/**
 * Receives the drags and fling positions computed by {@link FlingHandler}, and supplies the start
 * position and bounds of a fling.
 */
public interface FlingDragListener {
    void onDrag(float distanceX, float distanceY);

    /**
     * PdfView takes a current position that differs from the final one as a fling still running.
     */
    void onFling(int currentX, int currentY, int finalX, int finalY);

    void onFlingPaused();

    int getFlingStartX();

    int getFlingStartY();

    int getFlingMinX();

    int getFlingMaxX();

    int getFlingMinY();

    int getFlingMaxY();
}
