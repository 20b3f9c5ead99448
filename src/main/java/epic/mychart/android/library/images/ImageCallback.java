package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Either method may be called synchronously from the calling thread when the result is cached or
 * the request is rejected.
 */
public interface ImageCallback {
    /**
     * Called when the image request successfully completes.
     * @param bitmap the returned image
     * @param request the request that had been made
     */
    void onSuccess(BitmapDrawable bitmap, ImageRequest request);

    /**
     * Called when the image request was not able to complete successfully.
     * @param request the request that had been made
     */
    void onFailure(ImageRequest request);
}
