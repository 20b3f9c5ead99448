/*
 * Lays out every page at the view's width, with a height taken from the first page's aspect ratio
 * and a fixed gap between pages, so a page's top is simply its index times the page stride. One
 * vertical scroll offset, clamped to the content height, drives drawing, the page and scroll
 * listeners, and flings through FlingHandler. Loading a file renders page 0 first to learn the
 * ratio; after that, onDraw asks for any visible page that has no bitmap and draws a white
 * placeholder until the render callback triggers a redraw. Jumps requested before layout or before
 * the first page is ready are held in pendingPage and replayed later.
 */
package com.brivitra.patientengagement.pdfviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brivitra.patientengagement.pdfviewer.gesture.FlingDragListener;
import com.brivitra.patientengagement.pdfviewer.gesture.FlingHandler;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PagesLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the pages of a {@link PdfFile} one below the other, each scaled to the view's width, and
 * scrolls them vertically by drag and fling. Pages are rendered in the background as they come
 * into view.
 */
public class PdfView extends View implements FlingDragListener {

    /**
     * Converted to pixels once in the constructor.
     */
    private static final int PAGE_GAP_DP = 8;

    private final GestureDetector gestureDetector;
    private final FlingHandler flingHandler;
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint placeholderPaint = new Paint();
    /**
     * Pages with a render request in flight, so onDraw, which runs every frame, doesn't request
     * the same page again.
     */
    private final Set<Integer> loadingPages = new HashSet<>();
    private final int pageGap;

    private PdfFile pdfFile;
    private IOnPdfLoadListener loadListener;
    private IOnPdfPageChangeListener pageChangeListener;
    private IOnPdfScrollChangeListener scrollChangeListener;

    /**
     * Pixels from the top of the first page to the top of the view, kept between 0 and
     * getMaxScroll().
     */
    private int scrollPosition;
    /**
     * -1 makes the first updateCurrentPage always report a page, even page 0.
     */
    private int currentPage = -1;
    private int pendingPage = -1;
    /**
     * Height over width of the first page, used for every page's height.
     */
    private float pageAspectRatio = 1.414f;

    public PdfView(Context context) {
        this(context, null);
    }

    public PdfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flingHandler = new FlingHandler(context, this);
        gestureDetector = new GestureDetector(context, flingHandler);
        // For example, 8 dp at density 2.75 gives 22 px.
        pageGap = Math.round(PAGE_GAP_DP * context.getResources().getDisplayMetrics().density);
        placeholderPaint.setColor(Color.WHITE);
    }

    public void setOnPdfLoadListener(IOnPdfLoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnPdfPageChangeListener(IOnPdfPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setonPdfScrollChangeListener(IOnPdfScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    /**
     * Shows the given file from its first page. The load listener is told once the first page
     * has been rendered, or of an invalid file.
     */
    public void setPdfFile(PdfFile pdfFile) {
        this.pdfFile = pdfFile;
        // State is reset before the validity check, so a rejected file also leaves nothing of the
        // previous one.
        this.scrollPosition = 0;
        this.currentPage = -1;
        this.loadingPages.clear();
        if (pdfFile == null || !pdfFile.isValid()) {
            if (loadListener != null) {
                loadListener.onError(IOnPdfLoadListener.PdfErrorCode.INVALID_FILE);
            }
            invalidate();
            return;
        }
        // Only page 0 is rendered here, because every page height and scroll position depends on
        // the ratio it gives.
        AsyncTask task = pdfFile.getPages(0, 1, new PagesLoadListener() {
            @Override
            public void onPagesLoaded(Bitmap[] pages) {
                if (pages != null && pages.length > 0 && pages[0] != null) {
                    // A 612 by 792 page gives 1.294; at a width of 1000 px each page is then 1294
                    // px high.
                    pageAspectRatio = pages[0].getHeight() / (float) pages[0].getWidth();
                    if (loadListener != null) {
                        loadListener.onLoaded();
                    }
                    // A jump asked for before the ratio was known would have used the default
                    // ratio, so it is replayed now.
                    if (pendingPage >= 0) {
                        jumpToPage(pendingPage);
                        pendingPage = -1;
                    }
                    updateCurrentPage();
                    invalidate();
                } else if (loadListener != null) {
                    loadListener.onError(IOnPdfLoadListener.PdfErrorCode.INVALID_FILE);
                }
            }
        });
        // A null task means no render was started, so the callback above will never report.
        if (task == null && loadListener != null) {
            loadListener.onError(IOnPdfLoadListener.PdfErrorCode.INVALID_FILE);
        }
    }

    /**
     * Scrolls so that the given zero-based page is at the top.
     */
    public void jumpToPage(int pageIndex) {
        // Out-of-range pages are ignored without telling any listener.
        if (pdfFile == null || pageIndex < 0 || pageIndex >= pdfFile.getPageCount()) {
            return;
        }
        // Page height is derived from the width, so with no width the offset can't be computed
        // yet.
        if (getWidth() == 0) {
            // Not laid out yet: jump once the size is known.
            pendingPage = pageIndex;
            return;
        }
        // With 1294 px pages and a 22 px gap the stride is 1316, so page 3 starts at 3948; the
        // clamp can stop short for the last pages.
        setScrollPosition(pageIndex * (getPageHeight() + pageGap));
    }

    /**
     * Redraws the pages, for example after the view was resized.
     */
    public void refresh() {
        setScrollPosition(scrollPosition);
        invalidate();
    }

    private int getPageHeight() {
        return Math.round(getWidth() * pageAspectRatio);
    }

    /**
     * n pages with n minus 1 gaps: 3 pages of 1294 px give 3926 px.
     */
    private int getContentHeight() {
        if (pdfFile == null) {
            return 0;
        }
        int pages = pdfFile.getPageCount();
        return pages * getPageHeight() + Math.max(pages - 1, 0) * pageGap;
    }

    private int getMaxScroll() {
        // Never negative, so a document shorter than the view doesn't scroll at all.
        return Math.max(getContentHeight() - getHeight(), 0);
    }

    private void setScrollPosition(int position) {
        int clamped = Math.max(0, Math.min(position, getMaxScroll()));
        // The scroll listener hears only real changes, but the page check and redraw run on every
        // call so a resize can still update them.
        if (clamped != scrollPosition) {
            scrollPosition = clamped;
            if (scrollChangeListener != null) {
                scrollChangeListener.onScrollChanged(scrollPosition);
            }
        }
        updateCurrentPage();
        invalidate();
    }

    private void updateCurrentPage() {
        if (pdfFile == null || getWidth() == 0) {
            return;
        }
        // The page whose slot holds the top edge; a top edge in a gap counts as the page above. At
        // 3948 with stride 1316 that is page 3, capped at the last page.
        int page = Math.min(scrollPosition / (getPageHeight() + pageGap), pdfFile.getPageCount() - 1);
        if (page != currentPage) {
            currentPage = page;
            if (pageChangeListener != null) {
                pageChangeListener.atPage(currentPage, pdfFile.getPageCount());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After this layout pass: the page listener shows the page label, which its parent lays
        // out unmeasured if shown while the parent lays out its children.
        post(() -> {
            // A pending jump is replayed only once the view has a width; otherwise the current
            // offset is clamped again for the new size.
            if (pendingPage >= 0 && w > 0) {
                int page = pendingPage;
                pendingPage = -1;
                jumpToPage(page);
            } else {
                setScrollPosition(scrollPosition);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pdfFile == null || !pdfFile.isValid() || getWidth() == 0) {
            return;
        }
        int pageHeight = getPageHeight();
        int stride = pageHeight + pageGap;
        // Visible range: at offset 1300, height 1800 and stride 1316, pages 0 to 2 are drawn.
        int first = Math.max(scrollPosition / stride, 0);
        int last = Math.min((scrollPosition + getHeight()) / stride, pdfFile.getPageCount() - 1);
        Rect destination = new Rect();
        for (int page = first; page <= last; page++) {
            // Negative for a page partly scrolled off the top.
            int top = page * stride - scrollPosition;
            destination.set(0, top, getWidth(), top + pageHeight);
            Bitmap bitmap = pdfFile.getPage(page, false);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, destination, pagePaint);
            } else {
                // Missing pages get a white placeholder and a render request, and are drawn on a
                // later frame.
                canvas.drawRect(destination, placeholderPaint);
                loadPage(page);
            }
        }
    }

    private void loadPage(final int page) {
        if (loadingPages.contains(page)) {
            return;
        }
        loadingPages.add(page);
        pdfFile.getPages(page, page + 1, new PagesLoadListener() {
            @Override
            public void onPagesLoaded(Bitmap[] pages) {
                // The rendered array isn't used here; the redraw fetches the page through getPage
                // again, and a failed render lets the next frame ask again.
                loadingPages.remove(page);
                invalidate();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first, and the default handling runs only for
        // events it doesn't consume.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Called as part of drawing, so each frame moves an active fling forward one step.
        flingHandler.continueFling();
    }

    // FlingDragListener

    @Override
    public void onDrag(float distanceX, float distanceY) {
        // Only the vertical distance matters, since pages always fill the width.
        setScrollPosition(scrollPosition + Math.round(distanceY));
    }

    @Override
    public void onFling(int currentX, int currentY, int finalX, int finalY) {
        // The fling gives an absolute position; frames keep being requested until it reaches its
        // final value.
        setScrollPosition(currentY);
        if (currentY != finalY) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onFlingPaused() {
        invalidate();
    }

    @Override
    public int getFlingStartX() {
        // The horizontal start and bounds are all 0, so flings move only vertically.
        return 0;
    }

    @Override
    public int getFlingStartY() {
        return scrollPosition;
    }

    @Override
    public int getFlingMinX() {
        return 0;
    }

    @Override
    public int getFlingMaxX() {
        return 0;
    }

    @Override
    public int getFlingMinY() {
        return 0;
    }

    @Override
    public int getFlingMaxY() {
        // Matches the clamp in setScrollPosition, so a fling stops where scrolling does.
        return getMaxScroll();
    }
}
