package epic.mychart.android.library.images;

/**
 * A request for an image.
 */
public interface ImageRequest {
    /**
     * Return an ID for the image being requested.  The ID is used as the URL to download.
     * @return an identifier for an image.
     */
    String getImageUrl();

}
