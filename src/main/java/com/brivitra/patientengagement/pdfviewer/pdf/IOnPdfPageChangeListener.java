package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Told which page (zero-based) of how many is now at the top of a PDF view.
 */
public interface IOnPdfPageChangeListener {
    /**
     * pageIndex runs from 0 to pages - 1. PdfView calls this only when the page at the top
     * changes.
     */
    void atPage(int pageIndex, int pages);
}
