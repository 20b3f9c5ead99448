/*
 * Represents a test result feed entry read by Gson, and also acts as an IProviderImageDataSource
 * so the image code can load the provider's photo either from a URL or from a blob. The provider
 * id arrives URL-encoded and is decoded again on each call to getProviderID, while the blob check
 * looks at the raw, undecoded value. The organization comes from the Care Everywhere information
 * held by the base item.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Defines the view holder to use for a feed item that has information about a test result in MyChart
 */
public class TestResultFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("ResultDetailsDisplayText")
    private String _resultDetailsDisplayText;

    @SerializedName("CommentPreviewDisplayText")
    private String _commentPreviewDisplayText;

    @SerializedName("ProviderPhotoUrl")
    private String _providerPhotoUrl;

    @SerializedName("ProviderSerId")
    private String _providerSerId;

    @SerializedName("ProviderPhotoBlobKey")
    private String _providerPhotoBlobKey;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    private String getProviderPhotoUrl() {
        return _providerPhotoUrl;
    }

    /**
     * Decodes on every call rather than once. For example, an id of a%2Bb becomes a+b, and a plus
     * sign in the raw value becomes a space. A bad escape such as %G1 logs a stack trace and gives
     * null.
     */
    private String getProviderSerId() {
        String decodedProviderId;
        try {
            // The ID is passed straight to URLDecoder, so a null _providerSerId does not reach the
            // decoding catch below; a malformed percent sequence does.
            decodedProviderId = URLDecoder.decode(_providerSerId, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            decodedProviderId = null;
            e.printStackTrace();
        }
        return decodedProviderId;
    }

    /**
     * Needs both the blob key and the raw, undecoded provider id to be non-blank.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isBlank(_providerPhotoBlobKey) && !StringUtils.isBlank(_providerSerId);
    }

    public String getCommentPreviewDisplayText() {
        return _commentPreviewDisplayText;
    }

    @Override
    public String getImageURL() {
        return getProviderPhotoUrl();
    }

    @Override
    public String getProviderID() {
        return getProviderSerId();
    }

    @Override
    public boolean isProviderIdEncrypted() {
        // Reported as encrypted for every test result, whatever the id contains.
        return true;
    }

    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    public String getResultDetailsDisplayText() {
        return _resultDetailsDisplayText;
    }

    /**
     * Derived from the preview text alone; the payload has no separate flag for it.
     */
    public boolean hasComment () {
       return !StringUtils.isBlank(getCommentPreviewDisplayText());
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_test_result;
    }

    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }
}
