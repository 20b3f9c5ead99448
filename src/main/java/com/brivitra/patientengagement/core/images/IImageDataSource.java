package com.brivitra.patientengagement.core.images;

/**
 * Anything {@link ImageLoader} can load an image from; the plain case is an image url.
 */
public interface IImageDataSource {
    /**
     * @return the url of the image, or null when the image does not come from a url.
     */
    String getImageURL();
}
