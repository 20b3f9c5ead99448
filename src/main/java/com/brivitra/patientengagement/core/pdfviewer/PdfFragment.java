/*
 * Displays a PDF inside a child PdfViewerFragment. Fragment arguments carry the source Uri, an
 * optional title and a delete-after-display flag. onCreate hands the Uri to a PdfViewModel and
 * observes its File LiveData: each non-null file is loaded into the child viewer, and a null file
 * is handled as a failed download. A loading view stays visible until the viewer reports onLoaded
 * or onError. On errors the user is offered either a copy to Downloads (unsupported PDF version)
 * or the original URL in a browser (failed download), and scroll events are passed on to the host.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class PdfFragment extends Fragment implements IComponentFragment, IOnPdfLoadListener, IOnPdfScrollChangeListener, Observer<File> {
    /**
     * These argument keys are written by createFromUri and read in onCreate, onViewCreated and
     * onLoaded.
     */
    private static final String KEY_PDF_URI = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_URI";
    private static final String KEY_TITLE = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_TITLE";
    private static final String KEY_DELETE_AFTER_DISPLAY = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_DELETE_AFTER_DISPLAY";
    /**
     * Set only by loadPdf to the local file Uri last shown; it is the source for the copy to
     * Downloads.
     */
    private Uri pdfUri;
    /**
     * The original argument Uri as text, possibly a web address; used in the download-failed
     * dialog and opened in the browser.
     */
    private String pdfUrl;
    private View loadingView;
    /**
     * Tags the child viewer so later loads reuse it rather than adding a second viewer.
     */
    private static final String TAG_PDF_VIEWER = "com.brivitra.patientengagement.core.pdf.PdfFragment#TAG_PDF_VIEWER";
    /**
     * Matched in onRequestPermissionsResult to resume the copy to Downloads after the permission
     * prompt.
     */
    private static final int REQUEST_DOWNLOAD_PERMISSIONS = 100;

    private void addPdfViewerFragment(Uri pdfUri) {
        PdfViewerFragment pdfFragment = PdfViewerFragment.newInstance(pdfUri);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.wp_pdf_viewer, pdfFragment, TAG_PDF_VIEWER);
        transaction.commit();
    }

    /**
     * A parent fragment that is a host wins over the activity; null means neither is one.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        } else {
            return null;
        }
    }

    private PdfViewModel getViewModel() {
        // Scoped to this fragment, so the same view model, and its downloaded file, survives
        // configuration changes.
        return ViewModelProviders.of(this).get(PdfViewModel.class);
    }

    private PdfViewerFragment findPdfViewerFragment()
    {
        return (PdfViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_PDF_VIEWER);
    }

    /**
     * Writes the bytes to a temp file in the cache directory and wraps its file Uri.
     * copyToTempFile returns null on any failure, in which case the fragment gets a null Uri.
     */
    public static PdfFragment createFromBytes(Context context, byte[] bytes, String title, boolean shouldDeleteAfterLoading) {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        Uri pdfUri = PdfViewModel.copyToTempFile(new ByteArrayInputStream(bytes), context.getCacheDir());
        try {
            byteInputStream.close();
        } catch (IOException ignored) {
            // Doing nothing here.
        }
        return createFromUri(pdfUri, title, shouldDeleteAfterLoading);
    }

    /**
     * The Uri may use the file, http or https scheme; the view model reports any other scheme as a
     * null file, which ends in the download-failed path.
     */
    public static PdfFragment createFromUri(Uri uri, String title, boolean shouldDeleteAfterLoading) {
        PdfFragment pdfFragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PDF_URI, uri);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_DELETE_AFTER_DISPLAY, shouldDeleteAfterLoading);
        pdfFragment.setArguments(args);
        return pdfFragment;
    }

    private void loadPdf(Uri pdfUri) {
        // Returns early before the view exists; onViewCreated later loads whatever file the view
        // model already holds.
        if (getView() == null)
        {
            return;
        }
        this.pdfUri = pdfUri;
        PdfViewerFragment fragment = findPdfViewerFragment();
        // The first load adds the viewer, and later files go to the existing viewer through
        // reloadPdfFile.
        if (fragment == null) {
            addPdfViewerFragment(pdfUri);
        } else {
            fragment.reloadPdfFile(pdfUri);
        }
    }

    @Override
    public void refreshContent() {
        // Does nothing until the child viewer has been added.
        PdfViewerFragment fragment = findPdfViewerFragment();

        if (fragment != null) {
            fragment.refreshView();
        }
    }

    // lifecycle events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the view model will notify us when it has downloaded the PDF
        getViewModel().getPdfFile().observe(this, this);

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = args.getParcelable(KEY_PDF_URI);
            // setSource ignores a Uri equal to its current one, so recreating the fragment with a
            // retained view model does not start a second download.
            getViewModel().setSource(uri, getContext());
            pdfUrl = uri != null ? uri.toString() : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_fragment, container, false);
    }

    @Override
    public boolean handleBackPressed() {
        // Never consumes back, leaving it to the host.
        return false;
    }

    @Override
    public void onError(IOnPdfLoadListener.PdfErrorCode error) {
        if (this.isAdded()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        // Offers to save only when a file was actually loaded, since pdfUri comes from loadPdf.
        if (error == IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED) {
            if (pdfUri != null) {
                final Context context = this.getContext();
                if (context == null)
                {
                    return;
                }
                IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

                String mychartRefName = myChartRefAPI.getMyChartRefDisplayName(context);

                AlertUtil.AlertDialogFragment fragment = AlertUtil.createAlertForOrganization(context, ContextProvider.getInstance().getOrganizationContext(),
                        getString(R.string.wp_pdf_download_title),
                        getString(R.string.wp_pdf_download_message, mychartRefName), true);

                fragment.setPositiveButton(getString(R.string.wp_pdf_yes_download), (DialogInterface dialog, int which) -> {
                    // Checked on every tap. Without the permission the request is made, and the
                    // copy continues in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_DOWNLOAD_PERMISSIONS);
                    } else {
                        DeviceUtil.copyUriToDownloads(getContext(), pdfUri);
                    }
                });

                fragment.setNegativeButton(getString(R.string.wp_generic_cancel), (DialogInterface dialog, int which) -> {
                });
                fragment.show(getFragmentManager(), null);
            }
        } else if (error == IOnPdfLoadListener.PdfErrorCode.DOWNLOAD_FAILED) {
            // Needs the original address, since it is shown in the message and opened in the
            // browser.
            if (pdfUrl != null) {
                final Context context = getContext();

                if (context == null) {
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.wp_pdf_download_error));
                alert.setMessage(context.getString(R.string.wp_core_mychartweb_opennewapp, pdfUrl));
                // "Yes" opens the address in a browser and then finishes the activity.
                alert.setPositiveButton(context.getString(R.string.wp_core_mychartweb_opennewapp_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        WebUtil.openInBrowser(getActivity(), pdfUrl);
                        if (getActivity() != null)
                        {
                            getActivity().finish();
                        }
                    }
                });
                // "No" finishes the activity without opening anything.
                alert.setNegativeButton(context.getString(R.string.wp_core_mychartweb_opennewapp_no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (getActivity() != null)
                        {
                            getActivity().finish();
                        }
                    }
                });
                // Dismissing by any route also finishes the activity, so the user never stays on
                // an empty viewer.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null)
                        {
                            getActivity().finish();
                        }
                    }
                });

                alert.create().show();
            }
        }
    }

    /**
     * Ignored once detached. When the delete flag was set, the cached file is removed as soon as
     * the viewer has it, so a later view recreation finds no file and shows the loading view.
     */
    @Override
    public void onLoaded() {
        if (this.isAdded()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            Bundle bundle = getArguments();
            if (bundle != null && bundle.getBoolean(KEY_DELETE_AFTER_DISPLAY)) {
                getViewModel().deleteCachedFile();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and its result are checked, and only for this fragment's
        // request code.
        if (requestCode == REQUEST_DOWNLOAD_PERMISSIONS && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceUtil.copyUriToDownloads(getContext(), pdfUri);
            } else {
                ToastUtil.makeText(getContext(), R.string.wp_pdf_no_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollPosition) {
        // Without a host, scrolls are forwarded to the activity when it listens for them. With a
        // host, its progress indicator is hidden once the content is scrolled past the top.
        if (getComponentHost() == null) {
            if (getActivity() instanceof IOnPdfScrollChangeListener) {
                ((IOnPdfScrollChangeListener) getActivity()).onScrollChanged(scrollPosition);
            }
            return;
        }

        if (scrollPosition > 0) {
            getComponentHost().setProgressVisible(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_pdf_display_loading);

        // The title goes to the host only when one exists and the title is not blank.
        if (getArguments() != null && getComponentHost() != null) {
            String title = getArguments().getString(KEY_TITLE);
            if (!StringUtils.isBlank(title)) {
                getComponentHost().setHostTitle(title);
            }
        }

        // Covers view recreation, when the view model already holds a file; the exists check skips
        // a file deleted by the delete-after-display flag.
        File pdfFile = getViewModel().getPdfFile().getValue();
        if (pdfFile != null && pdfFile.exists()) {
            loadPdf(Uri.fromFile(pdfFile));
        } else if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChanged(File file) {
        // Null means the download or temp copy failed, the URL was malformed, or the scheme was
        // unsupported.
        if (file == null) {
            onError(PdfErrorCode.DOWNLOAD_FAILED);
            return;
        }

        Uri uri = Uri.fromFile(file);
        if (uri != null) {
            loadPdf(uri);
        }
    }
}
