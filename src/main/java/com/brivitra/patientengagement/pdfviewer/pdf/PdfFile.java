/*
 * Renders pages of a PDF from a private temporary copy using PdfRenderer. The constructor makes
 * the copy and reads the page count, which is zero on failure and makes isValid false. Pages are
 * drawn at four times their size into ARGB_8888 bitmaps and cached under "PdfPage%04d" keys. They
 * can be loaded either by the synchronized getPages or by its AsyncTask wrapper, which hands the
 * result to a PagesLoadListener. Every load opens a fresh descriptor and renderer and closes both.
 * getPage reads the cache and can optionally render a missing page on the calling thread.
 */
package com.brivitra.patientengagement.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.brivitra.patientengagement.pdfviewer.utilities.BitmapCache;
import com.brivitra.patientengagement.pdfviewer.utilities.FileUtils;

import java.io.File;
import java.io.IOException;

public class PdfFile {

    /**
     * Every read goes through this copy rather than the source file.
     */
    private File tempFile;
    private BitmapCache bitmapCache;
    /**
     * Zero when the copy could not be opened or parsed; it bounds every page request.
     */
    private int pageCount;

    public PdfFile(File pdfFile) {
        try {
            // A null suffix makes File use ".tmp" in the default temporary directory.
            tempFile = File.createTempFile("PDF", null);
            FileUtils.copy(pdfFile, tempFile);
        } catch (IOException e) {
            // Do nothing
        }

        loadPageCount();
        bitmapCache = new BitmapCache();
    }

    private String pageName(int pageIndex) {
        // Pads to four digits: page 7 becomes "PdfPage0007", while page 12345 simply gets five.
        return String.format("PdfPage%04d", pageIndex);
    }

    private PdfRenderer createRenderer(ParcelFileDescriptor fileDescriptor) throws IOException {
        return new PdfRenderer(fileDescriptor);
    }

    private ParcelFileDescriptor openDescriptor() throws IOException {
        return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void loadPageCount() {
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;
        try {
            fileDescriptor = openDescriptor();
            renderer = createRenderer(fileDescriptor);
            // The renderer is opened only to read the count here.
            pageCount = renderer.getPageCount();
        } catch (IOException e) {
            pageCount = 0;
        } finally {
            // Runs even on failure; either value may still be null if opening failed.
            FileUtils.closeAutoCloseable(fileDescriptor);
            FileUtils.closeAutoCloseable(renderer);
        }
    }

    /**
     * Zero-based page. A cached bitmap is returned either way; on a miss, syncLoad renders the
     * range [n, n+1) on this thread, otherwise null is returned.
     */
    public Bitmap getPage(int pageNumber, boolean syncLoad) {
        String key = pageName(pageNumber);
        Bitmap bitmap = bitmapCache.getBitmap(key);

        if (syncLoad && bitmap == null) {
            Bitmap[] bitmaps = getPages(pageNumber, pageNumber + 1);
            return bitmaps == null ? null : bitmaps[0];
        } else {
            return bitmap;
        }
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Loads the half-open range [from, to) off the main thread and swaps reversed bounds, so (5,
     * 2) loads pages 2, 3 and 4. An empty or out-of-range request, or a deleted copy, returns null
     * and never calls the listener.
     */
    public AsyncTask getPages(int fromPageNumber, int toPageNumber, PagesLoadListener listener) {
        // Validate request
        if (fromPageNumber == toPageNumber) {
            return null;
        }

        if (fromPageNumber > toPageNumber) {
            return getPages(toPageNumber, fromPageNumber, listener);
        }

        if (fromPageNumber < 0 || fromPageNumber >= pageCount || toPageNumber > pageCount || !tempFile.exists()) {
            return null;
        }

        // Load resources
        return new AsyncTask<Integer, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Integer... integers) {
                // Runs on a background thread through the synchronized loader, so concurrent tasks
                // render one at a time.
                return PdfFile.this.getPages(integers[0], integers[1]);
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                if (listener != null) {
                    // Called on the main thread; entries after a rendering failure are null.
                    listener.onPagesLoaded(bitmaps);
                }
            }
        }.execute(fromPageNumber, toPageNumber);
    }

    public boolean isValid() {
        return pageCount > 0;
    }

    /**
     * Deletes the private copy once the file is no longer shown; no page loads after this.
     */
    public void delete() {
        // Afterwards, the asynchronous getPages returns null, and the synchronous one fails to
        // open the copy and returns an array of nulls.
        tempFile.delete();
    }

    /**
     * Synchronized so only one render runs per instance at a time, which also keeps a single
     * PdfRenderer page open at once.
     */
    public synchronized Bitmap[] getPages(int fromPageNumber, int toPageNumber) {
        // Validate request
        if (fromPageNumber == toPageNumber) {
            return null;
        }

        if (fromPageNumber > toPageNumber) {
            return getPages(toPageNumber, fromPageNumber);
        }

        // The end may equal pageCount because it is exclusive: with three pages, (0, 3) is valid
        // but (1, 4) returns null.
        if (fromPageNumber < 0 || fromPageNumber >= pageCount || toPageNumber > pageCount) {
            return null;
        }

        // Load resources
        Bitmap[] bitmaps = new Bitmap[toPageNumber - fromPageNumber];
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;

        try {
            fileDescriptor = openDescriptor();
            renderer = createRenderer(fileDescriptor);

            // Load bitmaps
            for (int i = 0; i < bitmaps.length; i++) {
                int pageNumber = i + fromPageNumber;
                String key = pageName(pageNumber);

                Bitmap bitmap = bitmapCache.getBitmap(key);
                if (bitmap == null) {
                    // Load from file
                    PdfRenderer.Page page = renderer.openPage(pageNumber);
                    // Four times the page size in points: a 612 by 792 page becomes a 2448 by 3168
                    // bitmap, about 31 MB at four bytes per pixel.
                    bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * 4.0f),
                            Math.round(page.getHeight() * 4.0f),
                            Bitmap.Config.ARGB_8888);
                    // Null clip and transform make the page fill the whole bitmap; the page is
                    // closed before the next one opens.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    // Attempt to cache
                    page.close();
                    bitmapCache.putBitmap(key, bitmap);
                }
                bitmaps[i] = bitmap;
            }
        } catch (Throwable e) {
            // Return the pages loaded so far
        } finally {
            FileUtils.closeAutoCloseable(fileDescriptor);
            FileUtils.closeAutoCloseable(renderer);
        }

        // Slots after a failure stay null, so callers must check each entry.
        return bitmaps;
    }
}
