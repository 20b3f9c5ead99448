package epic.mychart.android.library.images;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

/**
 * Returns true if provider photo blobs are supported, false if the endpoint is preferable
 */
public final class ProviderPhotoFeature {
    /**
     * Same check loadProviderPhoto uses to choose the blob service over a URL download.
     */
    public static boolean isProviderPhotoEnabled() {
        return Session.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
    }
}
