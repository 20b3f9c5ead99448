/*
 * Receives the result of a load: either the drawable and its source, or just the source that
 * failed.
 */
package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

public interface IImageLoaderListener {
    void onImageLoaded(BitmapDrawable image, IImageDataSource dataSource);
    void onLoadFailed(IImageDataSource dataSource);
}
