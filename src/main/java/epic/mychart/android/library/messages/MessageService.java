package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for message calls to the server and for turning message bodies with links into
 * clickable text. Each server call reports back through one of the callback interfaces below, and
 * an IOException while building a request is passed to that callback's onError instead of being
 * thrown.
 */
public final class MessageService {
    /**
     * Determines whether the message folders are available: access to INBOX and OUTBOX and the sent messages feature.
     */
    static boolean hasMessageFoldersSupport()
    {
        // All three must hold. Having only one of the INBOX or OUTBOX access checks is not enough
        // to show folders, and the sent messages feature must also be on.
        return Session.hasAccessForCurrent("INBOX") && Session.hasAccessForCurrent("OUTBOX") &&
                Session.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES);
    }

    /**
     * Check to see if a message is a replyable.
     * This will check the result for a status of 1.
     *
     * @param messageId   The security string identifier of this message.
     * @param orgInfo     OrganizationInfo object containing the IDs for the selected org
     * @param checkReplyCallback   Callback indicating whether the message is replable or not
     */
    static void checkReply(String messageId, OrganizationInfo orgInfo, final CheckReplyCallback checkReplyCallback) {
        Callback<String> callback = new Callback<String>() {

            @Override
            public void onError(ServerResponse err) {
                if (checkReplyCallback != null) {
                    checkReplyCallback.onError(err);
                }
            }

            @Override
            public void onSuccess(String result) {
                // The check is a plain substring test on the lower-cased response, not an XML
                // parse. Any status element whose text is exactly "1" counts as replyable, and
                // every other response, including one with no status element, goes to onFailure.
                if (StringUtilities.toLowerCaseSafe(result).contains(">1</status>")) {
                    if (checkReplyCallback != null) {
                        checkReplyCallback.onSuccess(result);
                    }
                }
                else {
                    if (checkReplyCallback != null) {
                        checkReplyCallback.onFailure(result);
                    }
                }
            }
        };

        // This call posts to the 2015 service namespace, while viewers, attachments and detail use
        // the 2017 one. The request body built below uses the same 2015 namespace, so the two must
        // be changed together.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            String checkMessageReplyRequest = MessageService.buildCheckReplyRequest(messageId, orgInfo);
            task.postWithTimeout("message/checkReply", checkMessageReplyRequest, Session.getLocalUserIndex());
        } catch (IOException ex) {
            if (checkReplyCallback != null) {
                checkReplyCallback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Deletes message
     *
     * @param message Message to delete
     */
    private static void deleteMessage(final Message message, final DeleteCallback deleteCallback) {
        // Unlike the other calls, deleteCallback is not null-checked here. confirmDeleteMessage
        // also invokes it on every path, so callers must always pass one.
        Callback<String> callback = new Callback<String>() {

            @Override
            public void onError(ServerResponse err) {
                deleteCallback.onError(err);
            }

            @Override
            public void onSuccess(String result) {
                deleteCallback.onSuccess(result);
            }
        };
        // No namespace is set on this task, but buildDeleteRequest writes its body with the 2010
        // service namespace.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        try {
            String deleteMessageReq = buildDeleteRequest(message);
            task.postWithTimeout("deleteMessages", deleteMessageReq, Session.getLocalUserIndex());
        } catch (IOException ex) {
            deleteCallback.onError(new ServerResponse(ex));
        }
    }

    /**
     * Creates a regex that will match the following patterns
     * These are the two patterns we want to match for this regex: anchor tags and epichttp:// links
     * <a href="${m}">Test Link</a>
     * epichttp://${m}[Test Link]
     *
     * @return The http match pattern
     */
    private static Pattern getLinkPattern() {
        // GROUP 1 - target href
        // GROUP 2 - link text
        // GROUP 3 - target epic
        // GROUP 4 - link text
        String httpMatch = "(?:<a[^>]+href=(?:'|\")([\\Q$-_.+!*'()&,/:;=?@%[]{}|\\E\\w]+)(?:'|\").*?>(.*?)</a>|epichttp://(\\S+\\[(.+?)\\]|\\S+))";

        return Pattern.compile(httpMatch, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Request the array of viewers of a message from the server
     * @param messageId The message security id to get the viewer from server
     * @param messageViewersCallback Callback for retrieving viewers
     */
    static void getMessageViewers(String messageId, final ViewersCallback messageViewersCallback, OrganizationInfo orgInfo) {
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onError(ServerResponse err) {
                if (messageViewersCallback != null) {
                    messageViewersCallback.onError(err);
                }
            }

            @Override
            public void onSuccess(String result) {
                // The response is parsed even when no callback was passed. The parse result goes
                // to onSuccess without being checked.
                GetMessageViewersResponse response = XmlUtils.parseObject(result, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (messageViewersCallback != null) {
                    messageViewersCallback.onSuccess(response);
                }
            }
        };
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            String getMessageViewersRequest = buildViewersRequest(messageId, orgInfo);
            task.postWithTimeout("messages/getViewers", getMessageViewersRequest, Session.getLocalUserIndex());
        } catch (IOException ex) {
            if (messageViewersCallback != null) {
                messageViewersCallback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Records an anchor tag match as a browser link.
     *
     * @param linkMatcher The match string for the link
     * @param links       the list to append link elements to.
     * @return The link's text, or a broken link text if the link has no visible text.
     */
    private static String appendLinkText(Context context, Matcher linkMatcher, List<LinkSpec> links) {
        // The span starts where the whole anchor tag began, because replaceLinks swaps the tag for
        // this text at that same position. The end is start plus the display text length, so it
        // covers the visible text after replacement.
        String linkHref = linkMatcher.group(1);
        String linkName = linkMatcher.group(2);

        // Empty or whitespace-only anchor text is replaced with a localized broken-link label, so
        // that the link still has a clickable area.
        if (linkName.isEmpty() || linkName.matches("\\s+")) {
            linkName = context.getString(R.string.wp_messagebody_brokenlink);
        }
        links.add(new LinkSpec(linkMatcher.start(), linkMatcher.start() + linkName.length(), linkHref, false));

        return linkName;
    }

    /**
     * Records an epichttp link match as a link handled by the listener.
     *
     * @param mailtoMatcher The match string for the epichttp link
     * @return The link's bracketed text if present, otherwise the link target.
     */
    private static String appendAnchorText(Matcher mailtoMatcher, List<LinkSpec> links) {
        String wholeAnchorText = mailtoMatcher.group(0);
        String email = wholeAnchorText;
        int pos = wholeAnchorText.indexOf('[');
        if (pos != -1) {
            email = wholeAnchorText.substring(0, pos);
        }

        String linkName;
        if (mailtoMatcher.group(4) != null && !mailtoMatcher.group(4).isEmpty()) {
            linkName = mailtoMatcher.group(4);
        } else {
            linkName = mailtoMatcher.group(3);
        }
        links.add(new LinkSpec(mailtoMatcher.start(), mailtoMatcher.start() + linkName.length(), email, true));

        return linkName;
    }

    /**
     * Retrieves message attachments from server
     *
     * @param messageId          The security string identifier for this message
     * @param organizationId     The organization ID
     * @param isExternal         Boolean that determines it this is your org or other's
     * @param messageAttachmentsCallback callback for retrieving attachments
     */
    static void getMessageAttachments(String messageId, String organizationId, boolean isExternal, final AttachmentsCallback messageAttachmentsCallback){

        Callback<String> callback = new Callback<String>() {

            @Override
            public void onError(ServerResponse err) {
                if (messageAttachmentsCallback != null) {
                    messageAttachmentsCallback.onError(err);
                }
            }

            @Override
            public void onSuccess(String result) {
                if(messageAttachmentsCallback != null) {
                    ServerListResult<Attachment> attachmentResult = XmlUtils.parseServerList(result, "Attachment", Attachment.class);
                    List<Attachment> attachmentList = attachmentResult.getList();
                    // An empty attachment list is reported as an error with an empty
                    // ServerResponse, not as a success with an empty list.
                    if(attachmentList.size()>0) {
                        messageAttachmentsCallback.onSuccess(attachmentList);
                    } else {
                        messageAttachmentsCallback.onError(new ServerResponse());
                    }
                }
            }
        };
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        try {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            String getMessageAttachmentsReq = MessageService.buildAttachmentsRequest(messageId, organizationId, isExternal);
            task.postWithTimeout("messages/getMessageAttachments", getMessageAttachmentsReq, Session.getLocalUserIndex());
        } catch (IOException ex) {
            if (messageAttachmentsCallback != null) {
                messageAttachmentsCallback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Gets all details about a selected message.
     *
     * @param messageId The id of the selected message.
     * @param orgId The id of the organization associated with the selected message.
     * @param isExternal Whether the selected message belongs to an external organization.
     * @param isMessageSecurityEncrypted Whether the message ID is already encrypted.
     * @param messageFolder What message folder the selected message belongs to.
     * @param messageDetailCallback The callback containing the result of the call.
     */
    static void getMessageDetail(String messageId, String orgId, boolean isExternal, boolean isMessageSecurityEncrypted,
                                 MessageFolder messageFolder, final MessageDetailCallback messageDetailCallback){
        // When the H2G feature is on, this uses the 2017 XML endpoint, which carries the
        // organization and folder. Otherwise it uses the older GET, which sends only messageId,
        // and orgId, isExternal, the encryption flag and the folder are ignored.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            Callback<ClinicalInfoResponse> callback = new Callback<ClinicalInfoResponse>() {
                @Override
                public void onError(ServerResponse err) {
                    if (messageDetailCallback != null) {
                        messageDetailCallback.onError(err);
                    }
                }

                @Override
                public void onSuccess(ClinicalInfoResponse result) {
                    Message message = null;
                    // The MessageDetail element is parsed out of the wrapped XML of the
                    // ClinicalInfoResponse.
                    message = XmlUtils.parseObject(result.getXmlResponse(), "MessageDetail", Message.class);
                    if (messageDetailCallback != null) {
                        messageDetailCallback.onSuccess(message);
                    }
                }
            };
            CustomAsyncTask<ClinicalInfoResponse> task = new CustomAsyncTask<>(callback);
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setResponseClass(ClinicalInfoResponse.class);
                String getMessageDetailRequest = buildMessageDetailRequest(messageId, orgId, isExternal, isMessageSecurityEncrypted, messageFolder);
                task.postWithTimeout("messages/messageDetail", getMessageDetailRequest, Session.getLocalUserIndex());
            }
            catch (IOException ex) {
                if (messageDetailCallback != null) {
                    messageDetailCallback.onError(new ServerResponse(ex));
                }
            }
        }
        else {
            Callback<Message> callback = new Callback<Message>() {

                @Override
                public void onError(ServerResponse err) {
                    if (messageDetailCallback != null) {
                        messageDetailCallback.onError(err);
                    }
                }

                @Override
                public void onSuccess(Message result) {
                    if (messageDetailCallback != null) {
                        messageDetailCallback.onSuccess(result);
                    }
                }
            };

            CustomAsyncTask<Message> task = new CustomAsyncTask<Message>(callback);
            task.getObject("messageDetail", new String[]{messageId}, Message.class, "MessageDetail");
        }
    }

    /**
     * Gathers a list of messages from the server.
     *
     * @param lastMessageId      The last Message ID in the list, used by the older endpoint
     * @param trackers A list of incremental loading trackers to use for multi-org messages loading
     * @param activeFolder The folder the messages are being retrieved from
     * @param inboxCallback The callback after the data has been retrieved to execute on
     */
    static AsyncTask getInboxMessageList(String lastMessageId, List<IncrementalLoadingTracker> trackers, MessageFolder activeFolder, final MessageListCallback inboxCallback){
        // The returned AsyncTask lets the caller keep a handle on the request that was started. On
        // the H2G path it is returned even if building the request failed and onError has already
        // been called.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            Callback<ClinicalInfoResponse> callback = new Callback<ClinicalInfoResponse>() {
                @Override
                public void onError(ServerResponse err) {
                    if (inboxCallback != null) {
                        inboxCallback.onError(err);
                    }
                }

                @Override
                public void onSuccess(ClinicalInfoResponse result) {
                    MessageListResponse response = XmlUtils.parseObject(result.getXmlResponse(), "GetMessageListResponse", MessageListResponse.class);
                    if (inboxCallback != null) {
                        ServerListResult<Message> serverResult = new ServerListResult<>();

                        HashMap<String, String> params = new HashMap<>();
                        // This key passes the response's load-more-for-all-orgs flag to the caller
                        // as a string parameter. Code that reads the parameters must use exactly
                        // this key.
                        params.put(".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS", response.getLoadMore().toString());

                        serverResult.setExtraElements(params);
                        // The cast requires that getMessages() return an ArrayList at runtime.
                        serverResult.setObjectList((ArrayList<Message>) response.getMessages());

                        inboxCallback.onSuccess(serverResult, response.getNextMessagesMap(), result.getOrganizationList());
                    }
                }
            };
            CustomAsyncTask<ClinicalInfoResponse> task = new CustomAsyncTask<>(callback);
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

            //Request messages from external organizations as well
            boolean all_org_store = true;
            try {
                String messageListReq = buildMessageListRequest(trackers, all_org_store, activeFolder);
                task.setResponseClass(ClinicalInfoResponse.class);
                task.postWithTimeout("messages/getInboxMessageList", messageListReq, Session.getLocalUserIndex());

            } catch (IOException ex) {
                if (inboxCallback != null) {
                    inboxCallback.onError(new ServerResponse(ex));
                }
            }
            return task;
        } else {
            // The older endpoint takes "-1" as its last-message id when none is given.
            if (StringUtilities.isEmpty(lastMessageId))
                lastMessageId = "-1";

            Callback<ServerListResult<Message>> callback = new Callback<ServerListResult<Message>>() {

                @Override
                public void onError(ServerResponse err) {
                    if (inboxCallback != null) {
                        inboxCallback.onError(err);
                    }
                }

                @Override
                public void onSuccess(ServerListResult<Message> result) {
                    if (inboxCallback != null) {
                        inboxCallback.onSuccess(result, null, null);
                    }
                }
            };
            CustomAsyncTask<ServerListResult<Message>> task = new CustomAsyncTask<ServerListResult<Message>>(callback);
            task.getList("inboxList", new String[]{lastMessageId}, Message.class, "Message");
            return task;
        }
    }

    /**
     * Builds the XML request for the message list.
     *
     * @param trackers  A list of incremental loading trackers to use for multi-org messages loading
     * @param showExternal Boolean indicating if messages from external orgs should be shown
     * @param activeFolder  The folder the messages are being retrieved from

     * @return The message list request XML string
     */
    private static String buildMessageListRequest(List<IncrementalLoadingTracker> trackers, boolean showExternal, final MessageFolder activeFolder) throws IOException {
        // Null trackers are treated as empty, which gives an empty nextMessages element.
        if (trackers == null) trackers = new ArrayList<>();

        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startDocument();
        writer.startDefaultTag("GetMessageListRequest");
        writer.startDefaultTag("nextMessages");
        for (IncrementalLoadingTracker tracker : trackers) {
            writer.startDefaultTag("IncrementalLoadingTracker");

            writer.startDefaultTag("Organization");
            writer.writeElement("OrganizationID",tracker.getOrganization().getOrganizationId());
            writer.writeElement("OrganizationName",tracker.getOrganization().getOrganizationName());
            // getExternal() is unboxed through toString(), so each tracker's organization and its
            // external flag must be non-null.
            writer.writeElement("IsExternal",tracker.getOrganization().getExternal().toString());
            writer.endDefaultTag("Organization");

            writer.writeElement("NextItemID", tracker.getNextItemId());

            writer.endDefaultTag("IncrementalLoadingTracker");
        }
        writer.endDefaultTag("nextMessages");
        writer.writeElement("showExternal", Boolean.toString(showExternal));

        // The folder is sent as its numeric server value, for example "1" for INBOX and "2" for
        // SENT. A null activeFolder throws a NullPointerException here.
        writer.writeElement("MessageFolder", String.valueOf(activeFolder.getValue()));
        writer.writeElement("IsRTFSupported", "true");

        writer.endDefaultTag("GetMessageListRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Returns a markup request xml string.
     *
     * @param securityString The security string for the message.
     * @param orgInfo OrganizationInfo object containing the IDs for the selected org
     * @return request A markup request xml string.
     */
    private static String buildViewersRequest(String securityString, OrganizationInfo orgInfo) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startDocument();
        writer.startDefaultTag("GetMessageViewersRequest");
        writer.writeElement("SecurityString", securityString);
        writer.writeElement("IsExternal", Boolean.toString(orgInfo.getExternal()));
        writer.writeElement("OrgID", orgInfo.getOrganizationId());
        writer.endDefaultTag("GetMessageViewersRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Returns an attachment request xml string
     *
     * @param messageId The security string ID for this message.
     * @return A attachment request xml string.
     */
    private static String buildAttachmentsRequest(String messageId, String orgId, boolean isExternal) throws IOException{
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startDocument();
        writer.startDefaultTag("GetMessageAttachmentsRequest");

        writer.writeElement("MessageID", messageId);
        writer.writeElement("OrganizationID", orgId);
        writer.writeElement("IsExternal", String.valueOf(isExternal));

        writer.endDefaultTag("GetMessageAttachmentsRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Returns a message detail request xml string.
     *
     * @param messageId The security string identifier for this message.
     * @param orgId The id of the organization associated with the selected message.
     * @param isExternal Whether the selected message belongs to an external organization.
     * @param isMessageSecurityEncrypted Whether the message ID is already encrypted.
     * @param messageFolder What message folder the selected message belongs to.
     * @return  A message detail request xml string.
     */
    private static String buildMessageDetailRequest(String messageId, String orgId, boolean isExternal, boolean isMessageSecurityEncrypted, MessageFolder messageFolder) throws IOException{
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startDocument();
        writer.startDefaultTag("GetMessageDetailRequest");

        writer.writeElement("MessageID", messageId);
        writer.writeElement("OrganizationID", orgId);
        writer.writeElement("IsExternal", String.valueOf(isExternal));
        writer.writeElement("MessageFolder", String.valueOf(messageFolder.getValue()));
        writer.writeElement("IsMessageIDEncrypted", String.valueOf(isMessageSecurityEncrypted));
        writer.writeElement("IsRTFSupported", "true");

        writer.endDefaultTag("GetMessageDetailRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Removes carriage returns from the text, replaces anchor tags and epichttp links with their link text,
     * and creates a SpannableString object with clickable spans for the links.
     *
     * @param context         The context of the activity
     * @param origText        The text to search for links in
     * @param onLinkClickListener The listener to respond to non-http links when they are clicked
     * @return A SpannableString object containing the linked text
     */
    static SpannableString createLinkedText(Context context, String origText, final OnLinkClickListener onLinkClickListener) {
        // Null, empty and blank text all return an empty spannable, and no link matching is done.
        if (StringUtils.isBlank(origText)) {
            return new SpannableString("");
        }

        // Carriage returns are removed before matching, because the offsets recorded in the
        // LinkSpecs apply to the text that is finally shown.
        origText = StringUtilities.removeCarriageReturns(origText);
        return buildLinkedText(context, origText, onLinkClickListener);
    }

    /**
     * Builds a SpannableString with clickable spans for the links in the text.
     *
     * @param origText        The text to search for links in
     * @param onLinkClickListener The listener to respond to non-http links when they are clicked
     * @return A SpannableString object containing the linked text
     */
    private static SpannableString buildLinkedText(Context context, String origText, final OnLinkClickListener onLinkClickListener) {
        List<LinkSpec> links = new ArrayList<>();
        String replacedText = replaceLinks(context, links, origText);

        SpannableString spannableHref = new SpannableString(replacedText);

        //Iterate over all link replacement objects that were previously created.
        for (final LinkSpec spec : links) {
            ClickableSpan span;
            if (spec.isEpicLink()) {
                //Inject epic listener into our spannable objects
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (onLinkClickListener != null) {
                            onLinkClickListener.onLinkClicked(spec.getUrl());
                        }
                    }
                };
            } else {
                //Inject browser into our spannable objects
                span = new BrowserLinkSpan(spec.getUrl());
            }
            // These offsets are only valid because replaceLinks puts each replacement at its match
            // start, and later replacements happen only after it. Each replacement only changes
            // text after the spans that are already recorded.
            spannableHref.setSpan(span, spec.getStart(), spec.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableHref;
    }

    /**
     * Replaces all links in the text with their link text.
     *
     * @param text The text to search for links in
     * @param links      the links that were found and replaced
     */
    private static String replaceLinks(Context context, List<LinkSpec> links, String text) {
        Pattern p = getLinkPattern();
        Matcher m = p.matcher(text);
        String returnText = text;
        int offset = 0;
        //Check for links
        while (m.find(offset)) {
            // A match that starts with "<" can only have come from the anchor branch of the
            // pattern, so the epichttp groups are null in that case, and the reverse holds for
            // epichttp matches.
            String replace = m.group(0).startsWith("<")
                    ? appendLinkText(context, m, links)
                    : appendAnchorText(m, links);
            // The search resumes after the inserted display text, so that text is never scanned
            // again. This stops a display text that looks like a link from being replaced twice.
            offset = m.start() + replace.length();
            // replaceFirst replaces the first match in the whole text, not the match at the
            // current offset. This works because every earlier match has already been replaced.
            // The display text is quoted so that '$' or '\' in it is inserted literally.
            returnText = m.replaceFirst(Matcher.quoteReplacement(replace));
            // The matcher is reset onto the new text, because the old matcher still refers to the
            // text before the replacement.
            m.reset(returnText);
        }
        return returnText;
    }

    /**
     * Prompts the user with a confirmation dialog to make sure that they want to delete the message.
     *
     * @param message         Message to delete
     * @param deleteCallback Callback after the delete happens
     */
    static void confirmDeleteMessage(Context context, final Message message, final MessageFolder messageFolder, final DeleteCallback deleteCallback) {

        // When H2G actions are not available, messages from external organizations cannot be
        // deleted. The user is told why, and the callback gets onError(null) so the caller can
        // re-enable its UI.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)
                && message.getOrganization().getExternal() && !Session.hasH2GActions()) {

            // Get error text for the situation
            int errorResId = R.string.wp_messagesmenu_messageisfromexternal;
            String errorText = context.getString(errorResId, message.getOrganization().getOrganizationName());

            DialogHelper.showMessageDialogText(context, context.getString(R.string.wp_message_deleted_title_not_allowed), errorText);

            //The user had an action to interact with, so return back an error to re-enable the UI components underneath the menu blocking the user
            deleteCallback.onError(null);
            return;
        }

        int messageBodyDetailResId = R.string.wp_message_delete_text_details;

        // The unread-message block and the incomplete-task wording apply only in the INBOX folder.
        // In other folders the default details text is used.
        if (messageFolder == MessageFolder.INBOX) {
            //If the user tries to delete an unread message in their inbox do not let them.
            if (!message.isRead()) {
                DialogHelper.showMessageDialog(context, R.string.wp_message_deleted_title_not_allowed, R.string.wp_messagesmenu_messagenotread);

                //The user had an action to interact with, so return back an error to re-enable the UI components underneath the menu blocking the user
                deleteCallback.onError(null);
                return;
            }

            if (message.getHasIncompleteTask()) {
                messageBodyDetailResId = R.string.wp_messagesmenu_messagehastask;
            }
        }

        // Create the dialog.
        DialogHelper.createConfirmDialog(context, R.string.wp_message_delete_text, messageBodyDetailResId, R.string.wp_message_deleted_button, R.string.wp_message_deleted_button_negative, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int id) {
                MessageService.deleteMessage(message, deleteCallback);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int id) {
                // Cancelling is reported as onError(null), the same as a blocked delete. A null
                // error therefore means the user chose not to delete, not that the server failed.
                deleteCallback.onError(null);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                //Currently not used
            }
        });
    }

    /**
     * Builds the XML request to check whether a message can be replied to.
     *
     * @param messageId The security string identifier for this message
     * @param orgInfo OrganizationInfo object containing the IDs for the selected org
     *
     * @return The check reply request XML string
     */
    private static String buildCheckReplyRequest(String messageId, OrganizationInfo orgInfo) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        writer.startDocument();
        writer.startDefaultTag("CheckMessageReplyRequest");
        {
            writer.writeElement("MessageID", messageId);
            // This is always false, so the id is sent as given.
            writer.writeElement("IsMessageIDEncrypted", Boolean.toString(false));
            writer.writeElement("IsExternal", Boolean.toString(orgInfo.getExternal()));
            writer.writeElement("OrgID", orgInfo.getOrganizationId());
        }
        writer.endDefaultTag("CheckMessageReplyRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Builds the XML request to delete a message.
     *
     * @return The delete request XML string
     * @param message the message to delete
     */
    private static String buildDeleteRequest(Message message) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2010_Service);
        writer.startDocument();
        writer.startDefaultTag("DeleteMessages");
        {
            writer.startDefaultTag("Messages");
            {
                writer.startDefaultTag("MessageToDelete");
                {
                    writer.writeElement("MessageID", message.getObjectId());
                }
                writer.endDefaultTag("MessageToDelete");
            }
            writer.endDefaultTag("Messages");
            // The organization flags go after the Messages list, so they apply to the whole delete
            // request.
            writer.writeElement("IsExternal", Boolean.toString(message.getOrganization().getExternal()));
            writer.writeElement("OrgID", message.getOrganization().getOrganizationId());
        }
        writer.endDefaultTag("DeleteMessages");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Returns true if string contains links.
     *
     * @param desc The string.
     * @return true if string contains links, else false.
     */
    static boolean hasLinks(String desc) {
        // desc must be non-null, because Pattern.matcher throws on null.
        Pattern p = getLinkPattern();
        Matcher matcher = p.matcher(desc);
        return matcher.find();
    }

    /**
     * OnLinkClickListener is an interface which must be implemented and defines what message detail activity will do if link is clicked
     */
    public interface OnLinkClickListener {
        /**
         * The event handler when a link is clicked.
         *
         * @param link The link clicked
         */
        void onLinkClicked(String link);
    }

    /**
     * An enumeration of message folder types
     */
    public enum MessageFolder {
        /**
         * It is stored on the server as "-1"
         *
         */
        UNKNOWN(-1),
        /**
         * It is stored on the server as "1"
         */
        INBOX(1),
        /**
         * It is stored on the server as "2"
         */
        SENT(2),
        /**
         * It is stored on the server as "-2"
         */
        NO_LIST(-2);

        /**
         * The backing enum's int value. This is what gets sent back to the server.
         */
        private int _value;

        MessageFolder(int value) {
            this._value = value;
        }

        /**
         * Gets enum from integer value.
         * @param value Integer value
         * @return Message folder
         */
        public static MessageFolder getEnum(int value) {
            for (MessageFolder folder : MessageFolder.values()) {
                if (folder.getValue() == value) {
                    return folder;
                }
            }

            // Any value that is not a known folder maps to UNKNOWN, never to null.
            return MessageFolder.UNKNOWN;
        }

        /**
         * This represents the folder value that will be sent to the server in the message requests.
         * @return The value that the server is expecting
         */
        public int getValue() {
            return this._value;
        }
    }

    public interface MessageListCallback{

        /**
         * The callback to return control once the message list is created
         *
         * @param inboxMessageListResponse The ServerListResult of messages
         * @param incrementalLoadingTrackerList A list of incremental loading trackers corresponding to each org
         * @param organizationInfoList list of org info required for api call
         */
        void onSuccess(ServerListResult<Message> inboxMessageListResponse, List<IncrementalLoadingTracker> incrementalLoadingTrackerList, List<OrganizationInfo> organizationInfoList);

        /**
         * Method of the callback used when the message list could not be acquired
         *
         * @param err ServerResponse error to search for
         */
        void onError(ServerResponse err);
    }
    public interface MessageCallback{
        void onMessage(Message message, MessageFolder messageFolder, MessageViewHolder messageViewHolder);
    }
    /***** Message Viewers Callback Interface *****/
    public interface ViewersCallback {
        /**
         * Method of the callback used when the viewers list could not be acquired
         *
         * @param err The ServerResponse error
         */
        void onError(ServerResponse err);

        /**
         * Method of the callback used when the viewers list is acquired from server
         *
         * @param messageViewers The viewers response
         */
        void onSuccess(GetMessageViewersResponse messageViewers);
    }

    /***** Message Attachment Callback Interface *****/
    public interface AttachmentsCallback{
        /**
         * Method of the callback used when the attachments list is acquired from server
         *
         * @param messageAttachments The list of attachments objects
         */
        void onSuccess(List<Attachment> messageAttachments);

        /**
         * Method of the callback used when the attachments list could not be acquired
         * @param err The ServerResponse error
         */
        void onError(ServerResponse err);
    }

    /***** Delete Message Callback Interface *****/
    /**
     * DeleteCallback is an interface which should be implemented by the caller of the deleteMessage.
     * This gives the caller the freedom to do whatever they want with the response.
     */
    public interface DeleteCallback {
        /**
        * After a successful DELETE this gets called letting you know what happen.
        *
        * @param response The returned string response from deleting
         */
        void onSuccess(String response);

        /**
         * After a failed DELETE this gets called letting you know what happen.
         *
         * @param err The server response that has any problems pertaining to the delete
         */
        void onError(ServerResponse err);
    }

    /**
     * MessageDetailCallback is an interface which should be implemented by the caller of the getMessageDetail.
     * This gives the caller the freedom to do whatever they want with the response.
     */
    public interface MessageDetailCallback{
        /**
         * After a successful message detail call this gets called
         *
         * @param message The message with the requested ID.
         */
        void onSuccess(Message message);

        /**
         * After a failed message detail call this gets called
         *
         * @param err The server response that has any problems pertaining to the call.
         */
        void onError(ServerResponse err);
    }

    /**
     * MessageActionCallback is an interface for actions taken on a message.
     */
    public interface MessageActionCallback{
        /**
         * After user confirms or selects more action this gets called
         */
        void onConfirm(Message message, MessageViewHolder viewHolder);

        /**
         * After user views the alert this gets called
         */
        void onView(Message message, View messageWrapper);

    }

    /**
     * CheckReplyCallback is an interface which should be implemented by the caller of the checkReply.
     * This gives the caller the freedom to do whatever they want with the response.
     */
    public interface CheckReplyCallback {
        /**
         * After a successful CheckReply this gets called letting you know what happen.
         * @param response the returned string
         */
        void onSuccess(String response);

        /**
         * After a failed checkReply this gets called letting you know what happen.
         * @param response the returned string
         */
        void onFailure(String response);

        /**
         * The server response object that has any problems pertaining to checking the reply
         * @param err The object response from the server
         */
        void onError(ServerResponse err);
    }
}
