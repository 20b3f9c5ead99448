/*
 * Lets the user either download or preview a document-center document named by query parameters in
 * the launching intent. After reading dcsId and org, onCreate shows a dialog. Download fetches the
 * document and hands its bytes to DeviceUtil.downloadFile. Preview builds a previewtiff deep-link
 * URL and opens it in a generic component screen, and cancelling the dialog ends the activity. The
 * fetched attachment is kept in a field so onAppResult can write it to a location the user picks,
 * and downloadFinished, set by the download callback, decides whether that write also closes the
 * activity.
 */
package epic.mychart.android.library.attachments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.documentcenter.DocumentFetcher;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class TiffLauncherActivity extends TitledMyChartActivity {
    //Store attachment to be used after user selects the location for download.
    private Attachment attachment;
    private String documentId = "";
    private String documentExtension = "";
    private String organization = "";
    private View loadingContainer;
    /**
     * Set by the download callback's onSuccess; onAppResult closes the activity only once this is
     * true.
     */
    private boolean downloadFinished;
    /**
     * Holds this activity so the anonymous callbacks can use it as a Context and as the activity
     * passed to downloadFile.
     */
    private Context hostContext;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void showSignIn() { }
    @Override
    protected boolean hasSession() { return false; }
    @Override
    protected boolean handleRestoredData(Object data) { return false; }
    @Override
    protected boolean isSessionRequired() { return false; }
    @Override
    protected Object getActivityData() { return null; }
    @Override
    protected void saveState(Bundle outState) { }
    @Override
    protected void onRestoreState(Bundle savedState) { }
    @Override
    protected void prepareContent() { }
    @Override
    protected void loadContent() { }

    @Override
    public void finish() {
        super.finish();
        // Hiding the container matters beyond looks, because the fetch error callback shows its
        // dialog only while the container is VISIBLE.
        loadingContainer.setVisibility(View.GONE);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the loading-dialog layout, so the loading views looked up next come from it.
        setContentView(R.layout.wp_loading_dialog);

        loadingContainer = findViewById(R.id.Loading_Container);
        TextView loadingMessage = findViewById(R.id.wp_loading_message);
        loadingMessage.setText(R.string.wp_document_loading_title);

        if (getIntent() != null) {
            hostContext = this;
            ArrayList<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");
            // Without the parameter list there is no id to look up, so the activity ends before
            // any dialog is shown.
            if (queryParams == null) {
                finish();
                return;
            }
            for (Parameter param : queryParams) {
                // Only dcsId and org are read here; names match case-insensitively, and a later
                // duplicate overwrites an earlier one.
                if ("dcsId".equalsIgnoreCase(param.getName())) {
                    documentId = param.getValue();
                    // Spaces in the id are turned back into '+'
                    documentId = documentId.replaceAll(" ", "+");
                } else if ("org".equalsIgnoreCase(param.getName())) {
                    organization = param.getValue();
                }
            }

            // A missing or empty dcsId ends the activity before the choice dialog appears.
            if (StringUtils.isNullOrEmpty(documentId)) {
                finish();
                return;
            }

            loadingContainer.setVisibility(View.VISIBLE);
            // The download label is lowercased and placed inside the prompt, so the message and
            // the button use the same string resource.
            String message = getString(R.string.wp_generic_preview_or_download_document, getString(R.string.wp_generic_download).toLowerCase());

            //Ask whether to download or preview the document
            AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.createAlert(this, Session.getTheme(), "", message, Boolean.TRUE);
            // Download runs the fetch and keeps the activity open for the save result, while
            // Preview opens the deep link and ends this activity.
            alertDialogFragment.setPositiveButton(getString(R.string.wp_generic_download), (dialog, which) -> downloadDocument());
            alertDialogFragment.setNeutralButton(getString(R.string.wp_generic_preview), (dialog, which) -> openPreview());

            //When the dialog is cancelled, finish the activity
            alertDialogFragment.setOnCancelListener(dialog -> finish());

            //Show the dialog
            alertDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    //Called when download option selected in alert dialog
    private void downloadDocument() {
        // Shown again so that the error callback, which checks for VISIBLE, is allowed to show its
        // dialog.
        loadingContainer.setVisibility(View.VISIBLE);
        // Download the document
        DocumentFetcher documentFetcher = new DocumentFetcher();
        documentFetcher.fetchDocument(documentId, organization, new DocumentFetcher.DocumentCallback() {
            @Override
            public void onSuccess(final Attachment attachment) {
                TiffLauncherActivity.this.attachment = attachment;

                // Use the stored extension when the attachment has none
                if (StringUtilities.isNullOrEmpty(attachment.getFileExtension()) && !StringUtilities.isNullOrEmpty(documentExtension)) {
                    attachment.setFileExtension(documentExtension);
                }

                // The file is saved before the user is asked where to download it.
                attachment.saveToImageDir(getApplicationContext());

                // Success does not depend on this check; the download below starts whether or not
                // the container was still visible.
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    loadingContainer.setVisibility(View.GONE);
                }

                DeviceUtil.DownloadCallback callback = new DeviceUtil.DownloadCallback() {
                    @Override
                    public void onDeclined() {
                        // Declining the save ends the activity, while a failure only shows a toast
                        // and leaves the activity open.
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        ToastUtil.makeText(hostContext, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        //Download was successful
                        SessionUtil.onDocumentDownloaded(attachment.getDcsId());
                        downloadFinished = true;
                    }
                };

                // The label, extension and bytes passed here come from the fetched attachment,
                // after the extension fallback above.
                DeviceUtil.downloadFile((MyChartActivity) hostContext, attachment.getLabel(), attachment.getFileExtension(), attachment.getData(), callback);
            }

            @Override
            public void onError(WebServiceFailedException ex) {
                // The error dialog appears only while the screen is still loading, and either OK
                // or dismissal ends the activity.
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    DialogHelper.buildMessageDialog(
                            hostContext,
                            null,
                            getString(R.string.wp_document_center_load_Failed, Session.getBrandName()),
                            getString(R.string.wp_generic_ok),
                            new DialogHelper.OkListener() {
                                @Override
                                public void onOkClick(DialogInterface dialog, int which) {
                                    finish();
                                }

                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    //Called when preview option selected in alert dialog
    private void openPreview() {
        //Open a preview of the TIFF
        PatientContext patientContext = Session.getPatientContext();
        // For documentId a+b and organization X, the map holds dcsId=a+b and org=X; an empty
        // organization leaves org out.
        HashMap<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("dcsId", documentId);
        if (!StringUtils.isNullOrEmpty(organization)) {
            queryParams.put("org", organization);
        }
        // The URL is placed under KEY_GENERIC_LINK as a fragment argument on the intent for the
        // generic jump feature.
        String url = DeepLinkManager.buildEpicHttpUrl("previewtiff", queryParams);
        Intent intent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(hostContext, patientContext);
        ComponentActivity.putFragmentArgument(intent, "KEY_GENERIC_LINK", url);

        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }

        // The preview screen is started before this activity finishes, so leaving the preview does
        // not return to the chooser.
        startActivity(intent);
        finish();
    }

    //When the user selects the download location, write the document to it
    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data) {
        super.onAppResult(requestCode, resultCode, data);

        // Only a successful result for this request code is handled; any other result leaves the
        // activity as it is.
        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            // The URI, the stored attachment and its bytes must all be present, or the result is
            // ignored without any message.
            if (uri != null && attachment != null && attachment.getData() != null) {
                try {
                    // The picked document is opened in write mode, and a FileNotFoundException
                    // from here goes to the catch, which only shows an error toast.
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                    DeviceUtil.writeToFileDescriptor(pfd, attachment.getData());
                    ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();
                    // Show notification
                    NotificationUtil.showNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message), 50001, new Intent("android.intent.action.VIEW_DOWNLOADS"), PendingIntent.FLAG_UPDATE_CURRENT);
                    // The activity closes only when the download callback has already reported
                    // success and the bytes were written here.
                    if (downloadFinished) {
                        finish();
                    }
                } catch (final FileNotFoundException ex) {
                    ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
