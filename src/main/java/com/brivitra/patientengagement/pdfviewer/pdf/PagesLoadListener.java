package com.brivitra.patientengagement.pdfviewer.pdf;

import android.graphics.Bitmap;

/**
 * Receives the pages rendered by {@link PdfFile#getPages(int, int, PagesLoadListener)}; the array
 * is null when the pages could not be rendered.
 */
public interface PagesLoadListener {
    /**
     * PdfView's per-page loads ignore the array and redraw, then read the page back through
     * PdfFile.getPage.
     */
    void onPagesLoaded(Bitmap[] pages);
}
