package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Told the vertical scroll position (in pixels) of a PDF view whenever it changes.
 */
public interface IOnPdfScrollChangeListener {
    /**
     * PdfView calls this only when the clamped position changes. The position runs from 0 to the
     * content height less the view height.
     */
    void onScrollChanged(int scrollPosition);
}
