package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the view holder to use for a feed item that has information about a message in MyChart
 */
public class MessageFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText;

    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;

    @SerializedName("SenderDisplayText")
    private String _senderDisplayText;

    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText;

    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl;

    @SerializedName("SenderSerId")
    private String _senderSerId;

    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey;

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    /**
     * A blob photo needs both the blob key and the sender ID; either one blank means the URL path
     * is used.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isBlank(_senderPhotoBlobKey) && !StringUtils.isBlank(_senderSerId);
    }

    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    @Override
    public String getImageURL() {
        return getSenderPhotoUrl();
    }

    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }

    /**
     * The sender ID is passed on as received and reported as encrypted.
     */
    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    @Override
    public String getProviderID() {
        return getSenderSerId();
    }

    /**
     * Builds a fresh Action on every call and never changes _primaryAction. Returns null when
     * there is no primary action.
     */
    @Override
    public Action getPrimaryAction() {
        // The URI becomes empty when it is null or has neither route, so only message review or
        // detail links survive.
        Action oldAction = _primaryAction;
        String initialUrl = "";
        if (oldAction != null) {
            initialUrl = oldAction.getUri();
            //Rewrite message URLs so they point to the legacy message detail route
            if (initialUrl != null) {
                // Pattern.quote makes the slash literal, and the match ignores case, so
                // "messaging/review" is rewritten too.
                Pattern messageReviewsPattern = Pattern.compile(Pattern.quote("Messaging/Review"),Pattern.CASE_INSENSITIVE);
                Matcher messageReviewMatch = messageReviewsPattern.matcher(initialUrl);
                if (messageReviewMatch.find()) {
                    // Every occurrence is replaced, e.g. "x/Messaging/Review?id=1" becomes
                    // "x/legacymessagedetail?id=1".
                    initialUrl = initialUrl.replaceAll("(?i)" + Pattern.quote("Messaging/Review"), "legacymessagedetail");
                } else {
                    // Checked only when the review route is absent, so a URI already rewritten by
                    // the first branch is never rewritten twice.
                    Pattern messageDetailsPattern = Pattern.compile(Pattern.quote("messagedetail"), Pattern.CASE_INSENSITIVE);
                    Matcher messageDetailMatch = messageDetailsPattern.matcher(initialUrl);
                    if (messageDetailMatch.find()) {
                        // The match also hits "legacymessagedetail"; the replacement skips an
                        // occurrence already preceded by "legacy", so URIs the server already
                        // sends in that form stay as they are.
                        initialUrl = initialUrl.replaceAll("(?i)(?<!legacy)" + Pattern.quote("messagedetail"), "legacymessagedetail");
                    } else {
                        initialUrl = "";
                    }
                }
            } else {
                initialUrl = "";
            }
        }
        if (oldAction == null) {
            return null;
        }
        // Display text, type and icon key carry over unchanged; only the URI is replaced.
        return new Action(initialUrl, oldAction.getDisplayText(), oldAction.getType(), oldAction.getIconKey());
    }

    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_message;
    }

    /**
     * The organization shown is the Care Everywhere one, so the item can carry a source other than
     * the home organization.
     */
    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    /**
     * Returns a boolean value that the caller can use to determine how the body text should be displayed in the UI.
     *
     * @return true if the message has no body preview
     */
    public boolean hasNoPreview() {
        return _hasNoPreview;
    }
}
