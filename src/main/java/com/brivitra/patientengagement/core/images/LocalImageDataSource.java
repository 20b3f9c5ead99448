/*
 * Wraps a drawable already in memory, given directly or built from a resource id, so it can serve
 * as an image source without any download.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.utilities.UiUtil;

public class LocalImageDataSource implements IImageDataSource {
    private BitmapDrawable drawable;

    public LocalImageDataSource(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    public LocalImageDataSource(Context context, int drawableId) {
        this.drawable = UiUtil.resourceToBitmapDrawable(context, drawableId);
    }

    @Override
    public String getImageURL() {
        // There is no URL; the image is read through getDrawable instead.
        return null;
    }

    /**
     * @return The internal bitmap drawable representing the image to show
     */
    public BitmapDrawable getDrawable() {
        return drawable;
    }
}
