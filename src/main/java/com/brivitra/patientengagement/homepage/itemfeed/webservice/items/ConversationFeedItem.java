/*
 * Carries a conversation message card for the home feed and also serves as the image source for
 * the sender's photo. Gson fills the message fields from JSON. The IProviderImageDataSource
 * methods then expose the sender's id, photo URL and organization, and whether the photo sits on a
 * blob, reading the same fields the getters use. Every string field starts empty and the tab color
 * starts at -1, so a key absent from the JSON leaves those defaults instead of null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class ConversationFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("HthId")
    private String _hthId = "";
    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText = "";
    @SerializedName("SenderDisplayText")
    private String _senderDisplayText = "";
    @SerializedName("IsSenderMyChartUser")
    private boolean _isSenderMyChartUser;
    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText = "";
    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;
    @SerializedName("SenderSerId")
    private String _senderSerId = "";
    @SerializedName("SenderWprId")
    private String _senderWprId = "";
    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl = "";
    @SerializedName("DateSentDisplayText")
    private String _dateSentDisplayText = "";
    @SerializedName("TabColor")
    private int _tabColor = -1;
    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey = "";

    public ConversationFeedItem() {
        super();
    }

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    /**
     * True whenever a non-blank blob key is present; hasImageOnBlob also needs a sender id.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isBlank(_senderPhotoBlobKey);
    }

    public boolean getIsSenderMyChartUser() {
        return _isSenderMyChartUser;
    }

    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    public String getSenderWprId() {
        return _senderWprId;
    }

    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public String getDateSentDisplayText() {
        return _dateSentDisplayText;
    }

    public int getTabColor() {
        return _tabColor;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_conversation;
    }

    /**
     * The sender id returned by getProviderID is always flagged as encrypted.
     */
    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    /**
     * Returns the CareEverywhereInformation inherited from FeedItem, which is null when the JSON
     * carried no such object.
     */
    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public String getProviderID() {
        return getSenderSerId();
    }

    /**
     * Both the blob key and the sender id must be non-blank; for example, a blob key with an empty
     * sender id gives false.
     */
    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto() && !StringUtils.isBlank(_senderSerId);
    }

    @Override
    public String getImageURL() {
        return getSenderPhotoUrl();
    }
}
