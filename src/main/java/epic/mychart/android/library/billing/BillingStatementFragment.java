/*
 * Shows one billing statement as a PDF. The Statement passed to newInstance supplies the account
 * ID, account type and bill number. fetchStatement posts an XML request built by
 * buildStatementRequest, and the success callback hands the returned bytes to writePdfAndShow,
 * which writes them to a temp file. onPdfReady then notifies the host listener and adds a child
 * PdfViewerFragment over that file, at most once per instance. As the viewer's load listener,
 * onLoaded deletes the temp file, and onError shows a snackbar and, for unsupported PDF versions,
 * offers to copy the file to Downloads after a storage permission check.
 */
package epic.mychart.android.library.billing;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class which displays a billing statement in a PDF.
 */
public class BillingStatementFragment extends MyChartFragment implements IOnPdfLoadListener {
    /**
     * Filled from the statement in onViewCreated and written into the request by
     * buildStatementRequest, together with the account type below.
     */
    private String billingAccountId;
    /**
     * Sent as its ordinal, so the request value depends on the enum's declaration order.
     */
    private BillSummary.BillingAccountType billingAccountType;
    private Statement statement;
    /**
     * Set as soon as response bytes arrive and saved under epic.mychart.loaded_pdf; on recreation
     * it avoids a refetch only when pdfFile is still held.
     */
    private boolean pdfLoaded;
    /**
     * Guards showPdfViewer so the child viewer is added or reloaded at most once per fragment
     * instance.
     */
    private boolean viewerShown;
    /**
     * Temp file holding the downloaded statement; created lazily in writePdfAndShow, reused by
     * later writes, and deleted in onLoaded and onDestroy.
     */
    private File pdfFile;
    /**
     * Set only when the host context implements PdfShownListener; otherwise it stays null and
     * onPdfReady skips the callback.
     */
    private PdfShownListener listener;
    private View loadingView;

    /**
     * Lets the hosting activity react when the statement is ready; onPdfReady calls it before
     * attaching the viewer.
     */
    public interface PdfShownListener {
        void onPdfShown();
    }

    /**
     * A null statement leaves the bundle empty, so onViewCreated finds no statement,
     * fetchStatement returns at once and the loading view stays up.
     */
    static BillingStatementFragment newInstance(Statement pStatement) {
        BillingStatementFragment pdfDisplayFragment = new BillingStatementFragment();
        Bundle bundle = new Bundle();
        if (pStatement != null) {
            // This key must match the one read back in onViewCreated.
            bundle.putParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement", pStatement);
        }
        pdfDisplayFragment.setArguments(bundle);
        return pdfDisplayFragment;
    }

    /**
     * Deletes the PDF if the file object is not null and the file exists.
     */
    private void deleteFile(File file) {
        // Both checks let this run from onDestroy and onLoaded even when no file was created or it
        // is already gone; the result of delete is ignored.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds statement request xml using the user and statement arguments.
     */
    private String buildStatementRequest(Statement pStatement) {
        // An IOException from the writer leaves xml at this initial value, which is then returned
        // as the request body.
        String xml = "";

        try {
            XmlWriter xmlWriter =
                    new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);

            xmlWriter.startDocument();
            xmlWriter.startDefaultTag("BillingStatementRequest");
            xmlWriter.writeElement("BillingAccountID", billingAccountId);
            xmlWriter.writeElement("BillingAccountType", Integer.toString(billingAccountType.ordinal()));
            // A proxy login sends this element with no value; otherwise the local user's index
            // goes as a decimal string, e.g. index 2 becomes "2".
            xmlWriter.writeElement("BillingPatientIndex",
                                   Session.isProxyLoggedIn() ? "" : Integer.toString(Session.getLocalUserIndex()));
            xmlWriter.writeElement("BillNumber", pStatement.getBillNumber());
            xmlWriter.endDefaultTag("BillingStatementRequest");
            xmlWriter.endDocument();

            xml = xmlWriter.toString();

        } catch (IOException err) {
        }

        return xml;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        if (pContext instanceof PdfShownListener) {
            listener = (PdfShownListener) pContext;
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSavedInstanceState) {
        return pInflater.inflate(epic.mychart.android.library.R.layout.wp_pdf_viewer, pContainer, false);
    }

    @Override
    public void onDestroy() {
        // Removes the temp PDF when the fragment is destroyed, which covers the case where the
        // viewer never reported onLoaded.
        deleteFile(pdfFile);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        // Hidden by writePdfAndShow once the response bytes arrive.
        loadingView = pView.findViewById(epic.mychart.android.library.R.id.wp_pdf_display_loading);
        Bundle args = getArguments();
        if (args != null) {
            statement = args.getParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement");
            if (statement != null) {
                billingAccountId = statement.getAccountId();
                billingAccountType = statement.getAccountType();
            }
        }

        // The activity title becomes the statement's formatted date.
        if (statement != null && getActivity() != null) {
            String stmtDate = DateUtil.formatDate(getActivity(), statement.getDate());
            getActivity().setTitle(stmtDate);
        }

        // Only the loaded flag is restored; pdfFile is not saved, so a fragment rebuilt from saved
        // state has no file.
        if (pSavedInstanceState != null) {
            pdfLoaded = pSavedInstanceState.getBoolean("epic.mychart.loaded_pdf", false);
        }

        // Not loaded leads to a fetch. Loaded with the file still held (same instance, view
        // rebuilt) reopens that file. Loaded but with no file, as after restoration, fetches again
        // because the bytes were never persisted.
        if (!pdfLoaded) {
            fetchStatement();
        } else if (pdfFile != null) {
            onPdfReady();
        } else {
            fetchStatement();
        }
    }

    private void showPdfViewer() {
        // The tag lookup on the child manager reuses a viewer the framework already restored
        // instead of adding a second one.
        FragmentManager fragmentManager = getChildFragmentManager();
        PdfViewerFragment pdfViewerFragment = (PdfViewerFragment)fragmentManager
                .findFragmentByTag("BillingStatementPdfFragment#PDFVIEWER");
        if (pdfViewerFragment == null) {
            pdfViewerFragment = PdfViewerFragment.newInstance(Uri.fromFile(pdfFile));
        }

        // A new or unattached viewer is added into the wp_pdf_viewer container; an attached one is
        // pointed at the current file through reloadPdfFile.
        if (!pdfViewerFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(epic.mychart.android.library.R.id.wp_pdf_viewer, pdfViewerFragment, "BillingStatementPdfFragment#PDFVIEWER");
            // Allowing state loss lets this commit run from the network callback even after the
            // host's state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            pdfViewerFragment.reloadPdfFile(Uri.fromFile(pdfFile));
        }
    }

    private void fetchStatement() {
        if (statement == null) {
            return;
        }

        MyChartActivity activity = null;
        // The request is sent only when the host is a MyChartActivity, which both the task and the
        // error handling use; any other host gets no fetch.
        if (getActivity() instanceof MyChartActivity) {
            activity = (MyChartActivity) getActivity();

            // Create the callback for when the async task finishes.
            Callback<String> callback =
                    new Callback<String>() {

                        @Override
                        public void onFailure(ServerResponse error) {
                            // The activity is read again at callback time because the fragment may
                            // have been detached while the request ran.
                            if (getActivity() instanceof MyChartActivity) {
                                MyChartActivity activity = (MyChartActivity) getActivity();
                                activity.handleErrorResult(error, true);
                            }
                        }

                        @Override
                        public void onSuccess(String pXml) {
                            // Parses the BillingStatementResponse element and passes its statement
                            // blob on as the PDF bytes.
                            BillingStatementResponse response = XmlUtils.parseXml(pXml,
                                                                                  "BillingStatementResponse",
                                                                                  BillingStatementResponse.class);
                            writePdfAndShow(response.getStatementBlob());
                        }
                    };

            CustomAsyncTask<String> task = new CustomAsyncTask<>(activity, callback);
            // The task uses the same 2012 service namespace as the request body built by
            // buildStatementRequest.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            task.postWithTimeout("billing/statement", buildStatementRequest(statement), -1);
        }
    }

    private void writePdfAndShow(byte[] pdfBytes) {
        pdfLoaded = true;
        // The loading view is hidden before the write, so it goes away whether or not the write
        // succeeds.
        loadingView.setVisibility(View.GONE);

        FileOutputStream fos = null;
        try {
            // Reusing an existing temp file means a repeated fetch overwrites it instead of
            // creating another.
            if (pdfFile == null) {
                pdfFile = PdfViewerActivity.createTempPdfFile();
            }
            fos = new FileOutputStream(pdfFile);
            fos.write(pdfBytes);
            fos.flush();
            // Runs only after the bytes are flushed, so the viewer opens a fully written file.
            onPdfReady();
        } catch (OutOfMemoryError pError) {
            displayOkAlertForFragment(epic.mychart.android.library.R.string.wp_billing_insufficientmemoryerror, 0, true);
        } catch (Exception pError) {
            displayOkAlertForFragment(epic.mychart.android.library.R.string.wp_billing_statementloadingerror, 0, true);
        } finally {
            // Closes the stream on every path, including both error paths.
            SessionUtil.closeQuietly(fos);
        }
    }

    private void onPdfReady() {
        // The listener is notified on every call, even when the viewer is already shown.
        if (listener != null) {
            listener.onPdfShown();
        }

        // Bind the pdf document to the view.
        if (!viewerShown) {
            showPdfViewer();
            viewerShown = true;
        }
    }

    @Override
    public void onError(PdfErrorCode errorCode) {
        View view = getView();
        if (view != null) {
            // Both branches show an indefinite snackbar and differ only in the message.
            if (errorCode == IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED) {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_version_error, Snackbar.LENGTH_INDEFINITE).show();
            } else {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_load_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }

        // If the PDF version isn't supported, allow the user to download the file so that they can view it in another app
        if (errorCode == IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED && pdfFile != null) {
            // The download dialog is built for the organization context, and its message names the
            // app.
            AlertUtil.AlertDialogFragment alertDialog = AlertUtil.createAlertForOrganization(getContext(),
                    ContextProvider.getInstance().getOrganizationContext(), getString(R.string.wp_pdf_download_title),
                    getString(R.string.wp_pdf_download_message, MyChartManager.getApplicationName(getContext())), true);
            alertDialog.setPositiveButton(getString(R.string.wp_pdf_yes_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request permission to write to external storage each time the user hits the "Yes" button until permission has been granted
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Code 100 is matched in onRequestPermissionsResult, which copies the file
                        // once the user grants the permission.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    } else {
                        // The permission is already held, so the file is copied straight away.
                        DeviceUtil.copyFileToDownloads(getContext(), pdfFile);
                    }
                }
            });

            alertDialog.setNegativeButton(getString(R.string.wp_generic_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onLoaded() {
        // Once the viewer has loaded the document the temp file is deleted; a later deleteFile in
        // onDestroy finds nothing and does nothing.
        deleteFile(pdfFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays
        if (requestCode == 100 && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Only the first result is checked, matching the single permission requested; a denial
            // shows a toast instead.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceUtil.copyFileToDownloads(getContext(), pdfFile);
            } else {
                ToastUtil.makeText(getContext(), R.string.wp_pdf_no_permission, 0).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist whether or not the pdf has been loaded.
        outState.putBoolean("epic.mychart.loaded_pdf", pdfLoaded);
    }
}
