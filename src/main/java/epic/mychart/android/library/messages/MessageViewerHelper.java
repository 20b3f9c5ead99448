package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/** Helper class for handling the logic of building the viewer list for messages. */
public final class MessageViewerHelper {

    /**
     * Callback to handle the result of opening or downloading an attachment.
     */
    public interface ResultCallback {
        /**
         * Callback to handle the result of opening or downloading an attachment.
         *
         * @param openedOrDownloaded True if the attachment has been successfully downloaded.
         */
        void onResult(boolean openedOrDownloaded);
    }

    /**
     * Opens an attachment.
     */
    public static void openAttachment(final Attachment attachment, final Context context, final ResultCallback callback) {
        Intent intent = MessageViewerHelper.createPreviewIntent(attachment, context);
        if (intent != null) {
            // We were able to create an intent to open the attachment
            context.startActivity(intent);

            // Reports false even after a successful launch; true is reserved for a completed
            // download.
            if (callback != null) {
                callback.onResult(false);
            }

        } else {
            // When no viewer handles the attachment type, the user is offered a download instead
            // of a preview.
            DialogHelper.createConfirmDialogWithCancel(context, 0, R.string.wp_generic_unable_to_preview_document_android, R.string.wp_generic_yes, R.string.wp_generic_no, false, new DialogHelper.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // The cast requires the context to be a MyChartActivity whenever the download
                    // path is reached.
                    DeviceUtil.downloadFile((MyChartActivity)context, attachment.getLabel(), attachment.getFileExtension(), attachment.getData(), new DeviceUtil.DownloadCallback() {
                        @Override
                        public void onDeclined() {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // A failed download shows a toast but never invokes the callback, so
                            // callers waiting on a result get none in this case.
                            ToastUtil.makeText(context, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess() {
                            // The document is registered with the session before the caller is
                            // notified of success.
                            SessionUtil.registerDownloadedDocument(attachment.getDcsId());
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }
                    });
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * Creates an intent to preview the specified attachment.
     */
    public static Intent createPreviewIntent(Attachment attachment, Context context) {
        Intent intent;
        // Only images, videos and PDFs have an in-app viewer; any other type returns null so
        // openAttachment falls back to a download prompt.
        switch (attachment.getAttachmentType()) {
            case IMAGE:
                intent = PhotoViewerActivity.createIntentWithTitle(context, attachment.getFilePath(), true, true, attachment.getDcsId(), attachment.getFileName(), attachment.getLabel());
                break;
            case VIDEO:
                intent = VideoPlayerActivity.createIntentWithDetails(context, attachment.getFilePath(), true, true, attachment.getDcsId());
                break;
            case PDF:
                // PDFs are opened from the attachment's in-memory data, while images and videos
                // are opened by file path.
                intent = PdfViewerActivity.createIntent(context, attachment.getData(), attachment.getLabel(), true, true, attachment.getDcsId());
                break;
            default:
                intent = null;
                break;
        }

        return intent;
    }

    /**
     * Generates the list of recipients to display on the message based on the configuration of the organization.
     *
     * @param context The current context.
     * @param viewerList The list of message viewers.
     * @param viewerSetting The message viewer setting for our organization.
     * @param confidentialitySetting The confidential setting for this message.
     * @param concreteAccountId The account ID to be displayed as the logged in user in the viewer list.
     * @param concreteProxyId The account ID to be displayed as the current proxy (if one exists).
     * @return The viewer display list
     */
    public static ArrayList<MessageViewer> getViewerList(Context context, List<MessageViewer> viewerList, GetMessageViewersResponse.MessageViewerSetting viewerSetting,
                                                         GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String concreteAccountId, String concreteProxyId) {
        return MessageViewerHelper.buildViewerList(context, viewerList, viewerSetting, confidentialitySetting, concreteAccountId, concreteProxyId);
    }

    /**
     * Generates the list of recipients to display on the message based on the configuration of the organization and the default settings.
     *
     * @param context The current context.
     * @param viewerList The list of message viewers.
     * @param viewerSetting The message viewer setting for our organization.
     * @param concreteAccountId The account ID to be displayed as the logged in user in the viewer list.
     * @param concreteProxyId The account ID to be displayed as the current proxy (if one exists).
     * @return The viewer display list
     */
    public static ArrayList<MessageViewer> getViewerListDefault(Context context, List<MessageViewer> viewerList, GetMessageViewersResponse.MessageViewerSetting viewerSetting,
                                                                String concreteAccountId, String concreteProxyId) {
        // Passing a null confidentiality setting means only ALL_VIEWERS yields specific names;
        // every other organization setting hides the list.
        return MessageViewerHelper.buildViewerList(context, viewerList, viewerSetting, null, concreteAccountId, concreteProxyId);
    }

    /**
     * Generates the list of recipients to display on the message based on the configuration of the organization and the message confidentiality.
     *
     * @param context The current context.
     * @param viewerList The list of message viewers.
     * @param viewerSetting The message viewer setting for our organization.
     * @param confidentialitySetting The confidential setting for this message.
     * @param concreteAccountId The account ID to be displayed as the logged in user in the viewer list.
     * @param concreteProxyId The account ID to be displayed as the current proxy (if one exists).
     * @return The viewer display list
     */
    private static ArrayList<MessageViewer> buildViewerList(Context context, List<MessageViewer> viewerList, GetMessageViewersResponse.MessageViewerSetting viewerSetting,
                                                            GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String concreteAccountId, String concreteProxyId) {
        String currentAccountId = concreteAccountId;
        // An empty or null caller-supplied account ID falls back to the session user.
        if (StringUtilities.isEmpty(currentAccountId)) {
            currentAccountId = Session.getUser().getAccountId();
        }

        GetMessageViewersResponse.MessageViewerDisplayMode mode = MessageViewerHelper.getDisplayMode(confidentialitySetting, viewerSetting);
        // HIDE and unknown modes return this list empty rather than null.
        ArrayList<MessageViewer> viewerDisplayList = new ArrayList<>();
        switch(mode) {
            case GENERIC:
                // Add viewerList with current user to viewerDisplayList
                viewerDisplayList.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), currentAccountId));

                // If we have a proxy that can view, add viewer with current proxy to viewerDisplayList
                if (Session.isCurrentProxy()) {
                    // Only filled in when a proxy is active; an explicit proxy ID from the caller
                    // takes precedence over the session's patient access.
                    if (StringUtilities.isEmpty(concreteProxyId)) {
                        concreteProxyId = Session.getCurrentPatientAccess().getAccountId();
                    }
                    // The proxy is added only if it appears in viewerList, and only once, using
                    // its name from that list.
                    for (MessageViewer viewer : viewerList) {
                        if (viewer.getObjectId().equals(concreteProxyId)) {
                            viewerDisplayList.add(new MessageViewer(viewer.getName(), concreteProxyId));
                            break;
                        }
                    }
                }
                // The "*" object ID is a wildcard entry; joinViewerNames expands it into every
                // definite viewer other than the current account and current proxy.
                viewerDisplayList.add(new MessageViewer(context.getString(R.string.wp_msgs_viewers_others_with_access), "*"));
                break;

            case SPECIFIC_NAMES:
                for (MessageViewer viewer : viewerList) {
                    // The logged-in account is relabeled as "myself" but keeps its position in the
                    // server's order; all other viewers are passed through unchanged.
                    if (viewer.getObjectId().equals(currentAccountId)) {
                        viewerDisplayList.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), currentAccountId));
                    } else {
                        viewerDisplayList.add(viewer);
                    }
                }
                break;

            case HIDE:
            default:
                break;
        }

        return viewerDisplayList;
    }

    /**
     * Gets the display mode for displaying the message viewers list.
     *
     * @param confidentialitySetting The confidential setting for this message.
     * @param viewerSetting The message viewer setting for our organization.
     * @return The display mode
     */
    public static GetMessageViewersResponse.MessageViewerDisplayMode getDisplayMode(GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, GetMessageViewersResponse.MessageViewerSetting viewerSetting) {
        // HIDE is the default so that any setting combination not matched below shows no viewers.
        GetMessageViewersResponse.MessageViewerDisplayMode displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.HIDE;

        // Specific name mode
        if (viewerSetting == GetMessageViewersResponse.MessageViewerSetting.ALL_VIEWERS ||
                (viewerSetting == GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED && confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED)) {
            displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.SPECIFIC_NAMES;
        }
        // Generic mode
        else if (confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.YES && viewerSetting == GetMessageViewersResponse.MessageViewerSetting.NO_VIEWERS) {
            displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.GENERIC;
        }

        return displayMode;
    }

    /**
     * Generates the list of recipients to display in the reply to message screen.
     *
     * @param availableViewerList The available list of message viewers.
     * @param definiteViewerList The definite list of message viewers.
     * @param concreteAccountId The account ID to be displayed as the logged in user in the viewer list.
     * @param concreteProxyId The account ID to be displayed as the current proxy (if one exists).
     * @return A pipe separated list of IDs
     */
    public static String joinViewerNames(ArrayList<MessageViewer> availableViewerList, ArrayList<MessageViewer> definiteViewerList, String concreteAccountId, String concreteProxyId) {
        String currentAccountId = concreteAccountId;
        if (StringUtilities.isEmpty(currentAccountId)) {
            currentAccountId = Session.getUser().getAccountId();
        }

        String currentProxyId = concreteProxyId;
        if (StringUtilities.isEmpty(currentProxyId)) {
            // Unlike buildViewerList, this tolerates no current patient access, leaving the proxy
            // ID null so no definite viewer is excluded on that basis.
            currentProxyId = Session.getCurrentPatientAccess() == null ? null : Session.getCurrentPatientAccess().getAccountId();
        }

        // If there's no reply viewer list then just add all the viewers.
        ArrayList<MessageViewer> viewerList = availableViewerList.size() == 0 ? definiteViewerList : availableViewerList;
        StringBuilder viewerBuilder = new StringBuilder();
        for (MessageViewer viewer : viewerList) {
            // A "*" entry is never emitted as an ID; it is replaced by the definite viewers,
            // skipping the current account and proxy, so the user never appears twice when also
            // listed explicitly.
            if (!viewer.getObjectId().equals("*")) {
                // Pipe separators go only between IDs, so "a", "b" and "c" join as "a|b|c" with no
                // leading or trailing pipe.
                if (viewerBuilder.length() != 0) {
                    viewerBuilder.append("|");
                }
                viewerBuilder.append(viewer.getObjectId());
            } else {
                for (MessageViewer viewerToAdd : definiteViewerList) {
                    if (!viewerToAdd.getObjectId().equals(currentAccountId) && !viewerToAdd.getObjectId().equals(currentProxyId)) {
                        if (viewerBuilder.length() != 0) {
                            viewerBuilder.append("|");
                        }
                        viewerBuilder.append(viewerToAdd.getObjectId());
                    }
                }
            }
        }

        return viewerBuilder.toString();
    }
}
