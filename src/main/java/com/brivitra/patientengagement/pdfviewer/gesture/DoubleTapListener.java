/*
 * Callback that receives the x and y coordinates of a double tap.
 */
package com.brivitra.patientengagement.pdfviewer.gesture;

public interface DoubleTapListener {
    void onDoubleTap(float x, float y);
}
