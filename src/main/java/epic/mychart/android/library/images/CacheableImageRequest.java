package epic.mychart.android.library.images;

/**
 * A request for an image that can be cached by a key determined by the request object.
 */
public interface CacheableImageRequest extends ImageRequest {
    /**
     * @return A key for this request which will be used by the {@link BitmapCache}
     */
    String getCacheKey();
}
