package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Told when a PDF has been loaded into a view, or why it could not be.
 */
public interface IOnPdfLoadListener {

    enum PdfErrorCode {
        /**
         * The device cannot render PDFs (PdfRenderer needs a newer Android version).
         */
        VERSION_NOT_SUPPORTED,
        /**
         * The file is not a PDF that can be opened, or has no pages.
         */
        INVALID_FILE,
        /**
         * The PDF could not be downloaded.
         */
        DOWNLOAD_FAILED
    }

    void onLoaded();

    /**
     * PdfView reports only INVALID_FILE, in place of onLoaded when the first page cannot be
     * rendered.
     */
    void onError(PdfErrorCode errorCode);
}
