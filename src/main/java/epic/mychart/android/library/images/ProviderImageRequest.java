package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * A request for a provider image that may be loaded from an image endpoint or a blob premium feature.
 */
public interface ProviderImageRequest extends CacheableImageRequest {
    /**
     * @return The SerId for an image, needed if {@link ProviderPhotoFeature#isProviderPhotoEnabled} is true
     */
    String getSerId();

    /**
     * The organization for the image, needed if {@link ProviderPhotoFeature#isProviderPhotoEnabled} is true
     */
    OrganizationInfo getOrganization();

    /**
     * @return true if the request will be using serId and organization rather than a URL
     */
    boolean usesSerId();
}
