/*
 * Shows one message. onCreate takes a Message from the arguments and onCreateView finds the views.
 * onViewCreated then fills the header from that copy, and loadMessage asks MessageService for the
 * full detail. On success the result is marked read, stored in message and drawn by
 * displayMessage, which adds the header, the viewers line, an HTML or linked-text body and, when
 * the message has attachments, a row that calls loadAttachments when tapped. Tapping a fetched
 * attachment records it in selectedAttachment, so saveAttachment can later write its data to a
 * Uri. Subclasses supply deleteMessage and may fill in onMessageShown.
 */
package epic.mychart.android.library.messages;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NetworkUtil2;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public abstract class MessageBodyFragment extends MyChartFragment {

    /**
     * Current message: set from the arguments in onCreate and replaced by the fetched detail in
     * setMessage. It can be null until then, which updateHeader and onOptionsItemSelected check.
     */
    protected Message message;
    /**
     * Used as the id to fetch only while message is null; see loadMessage.
     */
    protected String messageId;
    /**
     * Fallback organization for loadMessage when message has none; any non-blank value is sent as
     * external.
     */
    protected String organizationId;
    /**
     * INBOX puts the sender in the header and any other folder puts the recipient there; it is
     * also passed to the detail request.
     */
    protected MessageService.MessageFolder folder;
    protected View rootView;
    protected View loadingView;
    /**
     * Looked up only when the session has INBOX access, so it stays null otherwise and every use
     * checks for that.
     */
    protected BottomButton replyButton;
    protected NestedScrollView scrollView;
    protected TextView senderView;
    protected ProviderImageView providerImageView;
    private TextView dateView;
    private TextView subjectView;
    private FrameLayout bodyContainer;
    /**
     * Attachment last tapped in the attachments strip; saveAttachment writes its data.
     */
    private Attachment selectedAttachment;
    /**
     * Passed to getMessageDetail on every load.
     */
    protected boolean forceRefresh = false;
    /**
     * Stops loadAttachments from starting a second request while one runs or after one has
     * succeeded; displayMessage and a failed load reset it.
     */
    private boolean attachmentsLoading = false;
    private ImageView externalDataIcon;
    private TextView externalDataText;
    /**
     * This view and the attachment views below are assigned only in displayMessage when the
     * message has attachments. loadAttachments is reached only from that row's click, so they are
     * set by the time it uses them.
     */
    private TextView attachmentsText;
    private ImageView attachmentsImageView;
    private ProgressBar attachmentProgressBar;

    /**
     * Callbacks for a message being opened, deleted or moved to another folder.
     */
    public interface MessageActionListener {
        void onMessageOpened(Message message);
        void onMessageDeleted(Message message);
        void onMessageMoved(Message message, MessageService.MessageFolder toFolder);
    }

        /**
         * Marks an already retrieved message as read and stores it.
         *
         * @param message - the message to mark as read
         */
        private void setMessage(Message message)
        {
            // Only the local object is flagged; this method sends nothing to the server.
            message.setRead(true);
            this.message = message;
        }

    /**
     * Fills the header from message and does nothing while message is null, so onViewCreated can
     * call it before the detail arrives.
     */
    private void updateHeader() {
        if (this.message != null) {
            // Update the header information
            if (folder == MessageService.MessageFolder.INBOX) {
                senderView.setText(this.message.getFromRecipient().formatName(getContext()));
            } else {
                senderView.setText(this.message.getToRecipient().formatName(getContext()));
            }

            // A missing date clears the field, so no text from an earlier call is left behind.
            if (this.message.getDate() != null)
                dateView.setText(DateUtil.formatDate(getContext(), this.message.getDate(), DateUtil.DateFormatType.DATETIME));
            else
                dateView.setText("");

            // The image view is only ever made visible here, never hidden, so it keeps its layout
            // visibility when there is no provider image.
            if (ProviderImageView.hasProviderImage(this.message))
            {
                providerImageView.setVisibility(View.VISIBLE);
                providerImageView.loadImage(this.message, "");
            }

            // Null and empty subjects both fall back to the no-subject string.
            if (this.message.getSubject() == null || this.message.getSubject().length() == 0)
                subjectView.setText(R.string.wp_messages_no_subject);
            else
                subjectView.setText(this.message.getSubject());

            // The organization logo and name appear only when the H2G feature is on and the
            // message comes from an external organization; otherwise both views are hidden.
            if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && this.message.getOrganization() != null && this.message.getOrganization().isExternal()) {
                CommunityUtil.loadOrganizationLogo(getContext(), this.message.getOrganization(), externalDataIcon);
                externalDataIcon.setVisibility(View.VISIBLE);
                externalDataText.setText(this.message.getOrganization().getOrganizationName());
                externalDataText.setVisibility(View.VISIBLE);
            } else {
                externalDataIcon.setVisibility(View.GONE);
                externalDataText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Shows the viewers line only when the MESSAGE_VIEWERS feature is on and the helper returns at
     * least one viewer; the names are joined into a single formatted string.
     */
    private void updateViewers(Message message) {
        LinearLayout viewersLayout = rootView.findViewById(R.id.wp_message_body_viewers);
        TextView viewersText = rootView.findViewById(R.id.wp_message_body_viewers_text);

        if (!Session.hasFeature2017(AuthenticateResponse.Available2017Features.MESSAGE_VIEWERS)) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }

        ArrayList<MessageViewer> viewerList = MessageViewerHelper.getViewerListDefault(getActivity(), message.getMessageViewers(), message.getViewerSetting(), message.getUserWpr(), message.getPatientWpr());
        // An empty list hides the section, the same as when the feature is off.
        if (viewerList.size() == 0) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }

        viewersLayout.setVisibility(View.VISIBLE);
        String formattedViewers = MessageViewerFormatter.joinViewerNames(getActivity(), viewerList);
        viewersText.setText(getString(R.string.wp_message_body_viewers_section, formattedViewers));
    }

    /**
     * Starts one attachment request at a time, showing a spinner and announcing the loading text.
     * On success it builds one thumbnail item per attachment in the horizontal strip; on failure
     * it shows an error and allows another try.
     */
    private void loadAttachments() {
        if (!attachmentsLoading) {
            attachmentsLoading = true;

            attachmentProgressBar.setVisibility(View.VISIBLE);
            attachmentsText.setText(R.string.wp_message_body_attachments_load);
            // Both the accessibility event and the announcement are sent so that screen readers
            // speak the loading text.
            attachmentsText.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            attachmentsText.announceForAccessibility(attachmentsText.getText());

            // With no organization, the request uses an empty org id and is marked internal.
            String orgId = "";
            boolean isExternal = false;
            if (this.message.getOrganization() != null) {
                orgId = this.message.getOrganization().getOrganizationId();
                isExternal = this.message.getOrganization().isExternal();
            }
            // Final copy for the callback. It is true only when the organization was non-null,
            // which onError relies on when it reads the organization name.
            final boolean externalOrganization = isExternal;

            MessageService.getMessageAttachments(this.message.getObjectId(), orgId, isExternal, new MessageService.AttachmentsCallback() {
                @Override
                public void onSuccess(List<Attachment> attachments) {
                    attachmentProgressBar.setVisibility(View.GONE);
                    attachmentsImageView.setVisibility(View.GONE);
                    attachmentsText.setVisibility(View.GONE);
                    // The flag stays true after success, so later taps on the row fetch nothing
                    // until displayMessage resets it.
                    attachmentsLoading = true;

                    // The attachments are stored on the message, then each one is written to the
                    // image directory before any thumbnail is read.
                    message.setAttachments(attachments);

                    for (Attachment attachment : message.getAttachments()) {
                        attachment.saveToImageDir(getContext());
                    }

                    HorizontalScrollView attachmentsScrollView =
                            rootView.findViewById(R.id.wp_message_body_attachments_scrollview);
                    LinearLayout linearLayout =
                            rootView.findViewById(R.id.wp_message_body_attachments_linearlayout);

                    // Compute and adjust item width for screen size
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    float referenceWidth =
                            getResources().getDimension(R.dimen.wp_message_view_attachment_width);
                    // One width is computed from the screen width, the reference item width and
                    // the attachment count, then applied to every item so all items in the strip
                    // have the same width.
                    int snapWidth = Math.round(ThemeUiUtil.computeSnapWidth(screenWidth, referenceWidth, attachments.size(), false));

                    for (final Attachment attachment : attachments) {
                        LinearLayout itemLayout = (LinearLayout) getActivity().getLayoutInflater()
                                .inflate(R.layout.wp_msg_view_attachments_list_item, attachmentsScrollView, false);
                        itemLayout.getLayoutParams().width = snapWidth;
                        TextView attachmentText = itemLayout.findViewById(R.id.wp_view_attachments_label);
                        attachmentText.setText(attachment.getFileName());

                        ImageView attachmentImage =
                            itemLayout.findViewById(R.id.wp_view_attachments_thumbnail);

                        // Images and videos try a thumbnail and fall back to a placeholder for
                        // their type when none comes back; PDFs and unknown types get fixed icons.
                        switch (attachment.getAttachmentType()) {
                            case IMAGE:
                            case VIDEO:
                                Bitmap imageThumbnail = attachment.getThumbnail(getContext());
                                if (imageThumbnail != null) {
                                    attachmentImage.setImageBitmap(imageThumbnail);
                                } else {
                                    if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO) {
                                        attachmentImage.setImageResource(R.drawable.wp_no_thumbnail_video);
                                    } else {
                                        attachmentImage.setImageResource(R.drawable.wp_no_thumbnail_image);
                                    }
                                }
                                break;
                            case PDF:
                                attachmentImage.setImageResource(R.drawable.wp_pdf_icon);
                                break;
                            case UNKNOWN:
                                attachmentImage.setImageResource(R.drawable.wp_unsupported_attachment);
                                break;
                        }

                        itemLayout.setOnClickListener(v -> {
                            //Store attachment currently launched, so that we can save if necessary
                            selectedAttachment = attachment;

                            MessageViewerHelper.openAttachment(attachment, getActivity(), null);
                        });

                        linearLayout.addView(itemLayout);
                    }

                    attachmentsScrollView.setVisibility(View.VISIBLE);
                    // Fades the strip in from fully transparent to opaque over 500 ms.
                    AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
                    fadein.setDuration(500);
                    linearLayout.startAnimation(fadein);
                }

                @Override
                public void onError(ServerResponse error) {
                    String errorText;
                    // The external-organization text is chosen before the out-of-memory check. For
                    // example, a failure for an external message whose organization has a name
                    // shows that organization's text even when the exception is an
                    // OutOfMemoryError.
                    if (externalOrganization && !StringUtils.isBlank(message.getOrganization().getOrganizationName())) {
                        errorText = getString(R.string.wp_message_body_attachments_failed_h2g, message.getOrganization().getOrganizationName());
                    } else if (error.getException() instanceof OutOfMemoryError) {
                        errorText = getString(R.string.wp_message_body_attachments_failed_out_of_memory, Session.getBrandName());
                    } else {
                        errorText = getString(R.string.wp_message_body_attachments_failed, Session.getBrandName());
                    }

                    attachmentsText.setText(errorText);
                    // INVISIBLE keeps the spinner's space in the row, and clearing the flag lets
                    // the next tap retry.
                    attachmentProgressBar.setVisibility(View.INVISIBLE);
                    attachmentsLoading = false;

                    // When a theme is set, the error text takes the header color, replacing the
                    // tint color that displayMessage applied.
                    IPETheme contextTheme = ContextProvider.getTheme();
                    if (contextTheme != null) {
                        attachmentsText.setTextColor(contextTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on onCreateOptionsMenu so the delete item is offered.
        setHasOptionsMenu(true);

        Bundle bundle = this.getArguments();
        if(bundle != null)
        {
            // Gives the header something to show before the detail request returns. With no
            // arguments, message stays null and loadMessage falls back to messageId.
            this.message = (Message)bundle.getParcelable(".messages.MessageService#KEY_MESSAGE");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Inflates only when the delete item is absent, so repeated calls add no duplicate items.
        if(menu.findItem(R.id.MessageBodyMenu_Delete) == null)
            inflater.inflate(R.menu.wp_message_body, menu);

        IPETheme theme = ContextProvider.getTheme();
        // Icons are tinted on every call, including calls where nothing was inflated.
        UiUtil.tintMenuIcons(getContext(), menu, theme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.wp_msg_body, container, false);

        loadingView = rootView.findViewById(R.id.wp_loading_dialog);
        scrollView = rootView.findViewById(R.id.MessageBody_MessageScroll);
        subjectView = rootView.findViewById(R.id.MessageBody_Subject);
        senderView = rootView.findViewById(R.id.MessageBody_Sender);
        dateView = rootView.findViewById(R.id.MessageBody_Date);
        providerImageView = rootView.findViewById(R.id.wp_provider_image);
        externalDataIcon = rootView.findViewById(R.id.wp_external_data_icon);
        externalDataText = rootView.findViewById(R.id.wp_external_data_text);
        bodyContainer = rootView.findViewById(R.id.MessageBody_BodyContainer);

        loadingView.setBackgroundColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_general_background));

        // Without INBOX access the reply button is never looked up and stays null.
        if(Session.hasAccessForCurrent("INBOX"))
        {
            replyButton = rootView.findViewById(R.id.wp_message_reply);
            replyButton.setScrollView(this.scrollView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Delete is handled here only while a message is loaded; otherwise the item falls through
        // to the superclass.
        if (id == R.id.MessageBodyMenu_Delete) {
            if(this.message != null)
            {
                this.deleteMessage(this.message);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header is drawn first from the argument copy, which does nothing when it is null,
        // and then the detail request redraws everything on success.
        updateHeader();
        loadMessage();
    }

    /**
     * Subclasses decide how a message is deleted; the delete menu item calls this only with a
     * non-null message.
     */
    protected abstract void deleteMessage(Message message);

    //region Save attachment
    public void saveAttachment(Uri attachmentUri) {
        // Does nothing unless there is a Uri, an attached activity, a tapped attachment and
        // attachment data.
        if (attachmentUri != null && getActivity() != null && selectedAttachment != null && selectedAttachment.getData() != null) {
            try {
                // Opens the target for writing. A FileNotFoundException from opening it skips the
                // success toast and notification and shows the error toast.
                ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(attachmentUri, "w");
                DeviceUtil.writeData(parcelFileDescriptor, selectedAttachment.getData());
                ToastUtil.makeToast(getActivity(), R.string.wp_file_download_success_message, 0).show();
                // The notification's intent opens the system downloads view.
                NotificationUtil.showNotification(
                        getActivity(),
                        getString(R.string.app_name),
                        getString(R.string.wp_file_download_success_message),
                        50001,
                        new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (FileNotFoundException e) {
                ToastUtil.makeToast(getActivity(), R.string.wp_file_download_error, 0).show();
            }
        }
    }
    //endregion

    protected void loadMessage()
    {
        // Chooses the id and organization for the request; a loaded message takes precedence over
        // the messageId and organizationId fields.
        OrganizationInfo finalOrganization = null;
        String finalMessageID = messageId;

        if (this.message != null) {
            finalOrganization = this.message.getOrganization();
            finalMessageID = this.message.getObjectId();
        }

        final String orgId;
        boolean isExternal;
        // Example: with no message, a set messageId and a non-blank organizationId, the request
        // uses that id with the organizationId and isExternal true. With a blank organizationId it
        // sends an empty org id and false.
        if (finalOrganization != null) {
            orgId = finalOrganization.getOrganizationId();
            isExternal = finalOrganization.isExternal();
        } else if (!StringUtils.isBlank(organizationId)) {
            orgId = organizationId;
            isExternal = true;
        } else {
            orgId = "";
            isExternal = false;
        }

        loadingView.setVisibility(View.VISIBLE);
        // Kept so the callback can set the same organization on the returned message.
        final OrganizationInfo messageOrganization = finalOrganization;
        MessageService.getMessageDetail(
            finalMessageID, orgId, isExternal, forceRefresh, folder, new MessageService.MessageDetailCallback() {
                        @Override
                        public void onSuccess(Message message) {
                            scrollView.setVisibility(View.VISIBLE);

                            // When an organization was known before the request, it is set on the
                            // returned message, so the display checks use the organization the
                            // request was made for.
                            if (messageOrganization != null) {
                                message.setOrganization(messageOrganization);
                            }

                            setMessage(message);
                            displayMessage();
                        }

                        @Override
                        public void onError(ServerResponse error) {
                            // The network alert appears only when the fragment is attached and the
                            // device has no network; any other failure just removes the loading
                            // view.
                            if (getActivity() != null && !NetworkUtil2.isNetworkAvailable(getActivity()))
                                displayOkAlertForFragment(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), true);

                            // Even on failure the loading overlay is removed and the content and
                            // reply button are shown, so the header from the argument copy stays
                            // on screen.
                            loadingView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);

                            if (replyButton != null) {
                                replyButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                );
    }

    /**
     * Draws the stored message and expects message to be non-null, as it is after setMessage in
     * loadMessage.
     */
    protected void displayMessage() {
        Message message = this.message;
        updateHeader();
        updateViewers(message);

        // Fill in the body
        if (StringUtils.isBlank(message.getBody()) && StringUtils.isBlank(message.getHtmlBody())) {
            bodyContainer.removeAllViews();
            bodyContainer.setVisibility(View.INVISIBLE);
        } else {
            if (!StringUtils.isBlank(message.getHtmlBody())) {
                InlineWebViewContainer inlineWebView;
                // For external messages the organization name is passed to the web view container.
                if (this.message.getOrganization() != null && this.message.getOrganization().isExternal()) {
                    inlineWebView = new InlineWebViewContainer(getContext(), true, this.message.getOrganization().getOrganizationName());
                } else {
                    inlineWebView = new InlineWebViewContainer(getContext(), true);
                }
                bodyContainer.addView(inlineWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                inlineWebView.loadHtml(message.getHtmlBody());
            } else {
                // Plain text becomes a spannable with clickable links. Tapping a link in an
                // external-organization message shows a dialog naming the brand and organization
                // instead of opening the URL.
                SpannableString messageText = MessageService.createLinkedText(getContext(), message.getBody(), new MessageService.OnLinkClickListener() {
                    @Override
                    public void onLinkClicked(String url) {
                        // Reads the field when the link is tapped, not the local variable captured
                        // while drawing.
                        if (MessageBodyFragment.this.message.getOrganization() != null && MessageBodyFragment.this.message.getOrganization().isExternal()) {
                            DialogHelper.createMessageDialogText(
                                    getContext(),
                                    getString(
                                            R.string.wp_shared_h2g_deeplink_error_message,
                                            Session.getBrandName(),
                                            MessageBodyFragment.this.message.getOrganization().getOrganizationName()
                                    )
                            );
                        } else {
                            DeepLinkManager.launchUrl(getContext(), url);
                        }
                    }
                });

                TextView bodyText = new TextView(getContext());
                bodyText.setTextAppearance(getContext(), R.style.WP_Text_Body);
                // Align text to view start
                bodyText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                // Allow spans to respond to touches.
                bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                bodyText.setText(messageText);

                // When the body has links, the content description is the accessibility prefix
                // followed by the full text, so screen readers say that links are present.
                if (MessageService.hasLinks(message.getBody())) {
                    bodyText.setContentDescription(getString(R.string.wp_message_body_has_links_accessibility_text) + messageText);
                }

                bodyContainer.addView(bodyText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            bodyContainer.setVisibility(View.VISIBLE);
        }
        if (replyButton != null) {
            replyButton.setVisibility(View.VISIBLE);
        }
        // The loading overlay is hidden before onMessageShown, so the hook runs after the content
        // is shown.
        this.loadingView.setVisibility(View.GONE);
        onMessageShown();

        // Display attachment option
        attachmentsLoading = false;
        // The row is set up only when the message reports attachments; otherwise loadAttachments
        // can't be reached.
        if (this.message.getHasAttachments()) {
            LinearLayout attachmentsLayout = rootView.findViewById(R.id.wp_message_body_attachments);
            attachmentsImageView = rootView.findViewById(R.id.wp_message_body_attachments_imageview);
            attachmentsText = rootView.findViewById(R.id.wp_message_body_attachments_text);

            // A count of zero shows the generic prompt; any other count is formatted in, so a
            // count of 3 gives the count string with "3".
            if (this.message.getAttachmentCount() == 0) {
                attachmentsText.setText(R.string.wp_message_body_load_attachments);
            } else {
                attachmentsText.setText(getString(R.string.wp_message_body_load_attachments_count, String.valueOf(this.message.getAttachmentCount())));
            }

            IPETheme contextTheme = ContextProvider.getTheme();
            if (contextTheme != null) {
                attachmentsText.setTextColor(contextTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }

            attachmentProgressBar = rootView.findViewById(R.id.wp_message_body_attachments_progress_bar);
            // The spinner is hidden but keeps its space until a load starts.
            attachmentProgressBar.setVisibility(View.INVISIBLE);

            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsImageView.setImageResource(R.drawable.wp_attachments_paperclip);
            UiUtil.tintDrawableWithTheme(getContext(), attachmentsImageView.getDrawable());

            // Each tap calls loadAttachments, whose flag ignores taps while a load is running or
            // after it has succeeded.
            attachmentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAttachments();
                }
            });
        }
    }

    protected void onMessageShown() {
        // placeholder for anything that needs to happen after a message is loaded and the UI is updated
    }
}
