/*
 * Shows a PDF, given as a local file Uri argument, in a PdfView with a fading page counter.
 * onCreate wraps the file in a PdfFile, and onViewCreated binds it to the view once the layout is
 * inflated. The fragment registers itself as the view's load, page and scroll listener. It keeps
 * the current page index across recreation and jumps back to it once loading finishes. Load, error
 * and scroll events are passed on to a parent fragment or host context found in onAttach, and
 * onDestroy deletes the PdfFile's copy.
 */
package com.brivitra.patientengagement.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;
import com.brivitra.patientengagement.pdfviewer.view.PdfView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PdfViewerFragment extends Fragment implements IOnPdfLoadListener, IOnPdfPageChangeListener, IOnPdfScrollChangeListener {

    /**
     * Bundle keys: the first holds the argument Uri, the second the zero-based page index saved
     * across recreation.
     */
    private final static String KEY_PDF_FILE = "com.brivitra.patientengagement.pdfviewer.PdfViewerFragment#KEY_PDF_FILE";
    private final static String KEY_PDF_PAGE_NUMBER = "com.brivitra.patientengagement.pdfviewer.PdfViewerFragment#KEY_PDF_PAGE_NUMBER";

    private PdfView pdfView;
    private TextView pageNumberView;
    private AlphaAnimation pageAnimation;

    /**
     * Zero-based current page: set by atPage, saved in onSaveInstanceState, restored in onCreate
     * and applied in onLoaded.
     */
    private int pageIndex;
    /**
     * Stays null when the arguments lack a usable path or the file does not exist, in which case
     * bindPdfFile shows nothing and reports no error.
     */
    private PdfFile pdfFile;

    /**
     * Both listeners are resolved in onAttach and may stay null, so every forward checks them
     * first.
     */
    private IOnPdfLoadListener loadListener;
    private IOnPdfScrollChangeListener scrollListener;

    /**
     * True on API level 26 (O) and above; below that, bindPdfFile hides the view and reports
     * VERSION_NOT_SUPPORTED.
     */
    public static boolean hasPDFSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Uses pdfView, so it may only run after onViewCreated has looked the view up.
     */
    private void bindPdfFile() {
        if (!hasPDFSupport()) {
            pdfView.setVisibility(View.GONE);
            onError(PdfErrorCode.VERSION_NOT_SUPPORTED);
        } else if (pdfFile != null) {
            // A file with zero pages, including one whose page count could not be read, is
            // reported as INVALID_FILE.
            if (pdfFile.isValid()) {
                pdfView.setOnPdfPageChangeListener(this);
                pdfView.setOnPdfLoadListener(this);
                pdfView.setonPdfScrollChangeListener(this);
                pdfView.setPdfFile(pdfFile);
            } else {
                onError(PdfErrorCode.INVALID_FILE);
            }
        }
    }

    /**
     * Only the Uri is stored; onCreate later turns its path into a File, so it must name a local
     * file.
     */
    public static PdfViewerFragment newInstance(Uri pdfFileUri) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PDF_FILE, pdfFileUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void atPage(int pageIndex, int pages) {
        // Cancelling the running fade restarts the three-second fade on every page change instead
        // of letting an old one finish.
        if (pageAnimation != null) {
            // Reset the animation
            pageAnimation.cancel();
            pageAnimation = null;
        }
        // Stored before the context check, so the index is kept even while detached.
        this.pageIndex = pageIndex;

        Context context = getContext();
        if (context == null) {
            return;
        }

        // The label is one-based: index 4 of 10 pages fills the string resource with "5" and "10".
        String page = context.getString(
                R.string.wp_pdf_viewer_page_number,
                String.valueOf(this.pageIndex + 1),
                String.valueOf(pages));
        pageNumberView.setText(page);
        pageNumberView.setVisibility(View.VISIBLE);

        // Fades from opaque to transparent over 3000 ms; fill-after keeps the label invisible once
        // the fade ends.
        pageAnimation = new AlphaAnimation(1.0f, 0.0f);
        pageAnimation.setDuration(TimeUnit.SECONDS.toMillis(3));
        pageAnimation.setFillAfter(true);
        pageNumberView.startAnimation(pageAnimation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that implements the interface wins; the host context is used only
        // otherwise.
        if (getParentFragment() instanceof IOnPdfLoadListener) {
            loadListener = (IOnPdfLoadListener) getParentFragment();
        } else if (context instanceof IOnPdfLoadListener) {
            loadListener = (IOnPdfLoadListener) context;
        }

        if (getParentFragment() instanceof IOnPdfScrollChangeListener) {
            scrollListener = (IOnPdfScrollChangeListener) getParentFragment();
        } else if (context instanceof IOnPdfScrollChangeListener) {
            scrollListener = (IOnPdfScrollChangeListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            Uri pdfFileUri = arguments.getParcelable(KEY_PDF_FILE);
            // Only the Uri's path is used, so the file must exist at that path or pdfFile stays
            // null.
            if (pdfFileUri != null && pdfFileUri.getPath() != null) {
                File pdfFile = new File(pdfFileUri.getPath());
                if (pdfFile.exists()) {
                    this.pdfFile = new PdfFile(pdfFile);
                }
            }
        }

        if (savedInstanceState != null) {
            // Falls back to page 0 when no index was saved.
            pageIndex = savedInstanceState.getInt(KEY_PDF_PAGE_NUMBER, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_viewer_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the PdfFile's temporary copy; no pages can be loaded from it afterwards.
        if (pdfFile != null) {
            pdfFile.delete();
        }
    }

    @Override
    public void onError(PdfErrorCode errorCode) {
        View view = getView();
        // Without a view no Snackbar is shown, but the listener is still told; the indefinite
        // Snackbar stays until dismissed.
        if (view != null) {
            if (errorCode == PdfErrorCode.VERSION_NOT_SUPPORTED) {
                Snackbar.make(view, R.string.wp_pdf_viewer_version_error, Snackbar.LENGTH_INDEFINITE).show();
            } else {
                Snackbar.make(view, R.string.wp_pdf_viewer_load_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }

        if (loadListener != null) {
            loadListener.onError(errorCode);
        }
    }

    @Override
    public void onLoaded() {
        // Restores the page saved before recreation; index 0 needs no jump.
        if (pageIndex != 0) {
            pdfView.jumpToPage(pageIndex);
        }

        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PDF_PAGE_NUMBER, pageIndex);
    }

    @Override
    public void onScrollChanged(int scrollPosition) {
        if (scrollListener != null) {
            scrollListener.onScrollChanged(scrollPosition);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views must be found before bindPdfFile uses pdfView.
        pdfView = view.findViewById(R.id.pdf_view);
        pageNumberView = view.findViewById(R.id.pdf_page_number);
        bindPdfFile();
    }

    public void refreshView() {
        // Valid only after onViewCreated has set pdfView.
        pdfView.refresh();
    }

    public void reloadPdfFile(Uri pdfFileUri) {
        // Replaces the current file and rebinds it; if the path no longer exists, the hosting
        // activity is finished.
        File pdfFile = new File(pdfFileUri.getPath());
        if (pdfFile.exists()) {
            this.pdfFile = new PdfFile(pdfFile);
            bindPdfFile();
        } else if (getActivity() != null) {
            // Fatal error
            getActivity().finish();
        }
    }
}
