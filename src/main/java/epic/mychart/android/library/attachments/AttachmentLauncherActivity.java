/*
 * Opens a document-center document named by query parameters in the launching intent. It reads the
 * id, extension and organization, fetches the document, saves it and hands it to
 * MessageViewerHelper to open. The loading container's visibility acts as a live flag: the fetch
 * callbacks act only while it is VISIBLE, and finish() hides it, so a fetch that completes after
 * the activity has finished opens nothing and shows no dialog. The fetched attachment is kept in a
 * field so onAppResult can later write its bytes to a location the user picked, and
 * downloadFinished decides whether that write also ends the activity.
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

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.documentcenter.DocumentFetcher;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.MessageViewerHelper;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Loads a document from the document center by the id given in the query parameters and opens it as an attachment.
 */
public class AttachmentLauncherActivity extends TitledMyChartActivity {
    //Store attachment to use after creating a document and user selected location has been selected
    private Attachment attachment;
    /**
     * Empty until a dcsId parameter is found; onCreate finishes the activity if it is still empty
     * after the parameter loop.
     */
    private String documentId = "";
    /**
     * Used only as a fallback when the fetched attachment carries no file extension of its own.
     */
    private String documentExtension = "";
    /**
     * Passed to fetchDocument as it is, and stays empty when no org parameter is present.
     */
    private String organization = "";
    private View loadingContainer;
    /**
     * Set once the attachment opener reports success; onAppResult finishes the activity only when
     * this is already true.
     */
    private boolean downloadFinished;
    /**
     * Holds this activity so the anonymous callbacks can pass it as the Context for the opener and
     * the dialog builder.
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
        // Hiding the container also tells the pending fetch callbacks that the activity is done,
        // because they check for VISIBLE before acting.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingContainer = findViewById(R.id.Loading_Container);
        TextView loadingMessage = findViewById(R.id.wp_loading_message);
        loadingMessage.setText(R.string.wp_document_loading_title);

        if (getIntent() != null) {
            hostContext = this;
            ArrayList<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");
            // Without the parameter list there is no id to look up, so the activity ends at once.
            if (queryParams == null) {
                finish();
                return;
            }
            for (Parameter param : queryParams) {
                // Names match case-insensitively, so DCSID also counts; if a name appears twice,
                // the later value overwrites the earlier one.
                if ("dcsId".equalsIgnoreCase(param.getName())) {
                    documentId = param.getValue();
                    // Spaces in the id are turned back into '+'
                    documentId = documentId.replaceAll(" ", "+");
                } else if ("dcsExt".equalsIgnoreCase(param.getName())) {
                    documentExtension = param.getValue();
                } else if ("org".equalsIgnoreCase(param.getName())) {
                    organization = param.getValue();
                }
            }

            // A missing or empty dcsId ends the activity before any network work starts.
            if (StringUtils.isNullOrEmpty(documentId)) {
                finish();
                return;
            }

            // Showing the container arms both callbacks below; if finish() hides it first, they do
            // nothing.
            loadingContainer.setVisibility(View.VISIBLE);

            // Download the document
            DocumentFetcher documentFetcher = new DocumentFetcher();
            documentFetcher.fetchDocument(documentId, organization, new DocumentFetcher.DocumentCallback() {
                @Override
                public void onSuccess(final Attachment attachment) {
                    // Kept for onAppResult, which writes these bytes once the user picks a save
                    // location.
                    AttachmentLauncherActivity.this.attachment = attachment;

                    // Use the extension from the query parameters when the attachment has none
                    if (StringUtilities.isNullOrEmpty(attachment.getFileExtension()) && !StringUtilities.isNullOrEmpty(documentExtension)) {
                        attachment.setFileExtension(documentExtension);
                    }

                    // The file is saved before the visibility check, so it is stored even when the
                    // activity has already finished.
                    attachment.saveToImageDir(getApplicationContext());

                    if (loadingContainer.getVisibility() == View.VISIBLE) {
                        SessionUtil.onDocumentOpened(attachment.getDcsId());
                        // A failed open ends the activity; a successful one leaves it running and
                        // sets downloadFinished so that a later save result can close it.
                        MessageViewerHelper.openAttachment(attachment, hostContext, success -> {
                            if (success) {
                                AttachmentLauncherActivity.this.downloadFinished = success;
                            } else {
                                finish();
                            }
                        });
                        // Hiding the container after starting the open means a later finish() or
                        // result check sees the loading phase as over.
                        loadingContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(WebServiceFailedException ex) {
                    // The error dialog appears only while the screen is still loading, and either
                    // OK or dismissal ends the activity.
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
    }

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
                    // The activity closes only when the open has already succeeded and the bytes
                    // were written; otherwise it stays up.
                    if (downloadFinished) {
                        finish();
                    }
                } catch (final FileNotFoundException ex) {
                    ToastUtil.makeToast(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
