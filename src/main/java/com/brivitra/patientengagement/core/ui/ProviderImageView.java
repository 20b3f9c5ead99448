/*
 * Shows a provider image through the inherited ImageLoaderImageView loader. Each public show
 * method picks colors and calls loadImage, which passes a circular letter placeholder and an image
 * processor. The processor wraps each loaded bitmap in a CircularBitmapDrawable with the same
 * colors and ratio.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ProviderImageView extends ImageLoaderImageView {
    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses the first character of displayName, or a space when it is blank, and passes no bitmap.
     */
    public Drawable createPlaceholder(String displayName, int primaryColor, int secondaryColor, int secondaryRatio) {
        char firstCharacter = ' ';
        if (!StringUtils.isBlank(displayName)) {
            firstCharacter = displayName.charAt(0);
        }

        return new CircularBitmapDrawable(getContext(), null, firstCharacter, primaryColor, secondaryColor, secondaryRatio);
    }

    public void showDefaultImage(IProviderImageDataSource dataSource, String bsaId, PatientContext patientContext) {
        // Uses the default portrait background color as both colors, with a secondary ratio of 1.
        loadImage(dataSource, bsaId, patientContext, getContext().getResources().getColor(R.color.wp_portrait_default_background), getContext().getResources().getColor(R.color.wp_portrait_default_background), 1);
    }

    public void showImageWithColors(IProviderImageDataSource dataSource, String bsaId, PatientContext patientContext, final int color, final int secondaryRatio) {
        // The one color is passed as both the primary and the secondary color.
        loadImage(dataSource, bsaId, patientContext, color, color, secondaryRatio);
    }

    public void loadImage(IProviderImageDataSource dataSource, String bsaId, PatientContext patientContext, final int primaryColor, final int secondaryColor, final int secondaryRatio) {
        // The placeholder letter comes from bsaId, while loaded images are drawn with a space
        // character and the same colors and ratio.
        loadImage(dataSource, patientContext, createPlaceholder(bsaId, primaryColor, secondaryColor, secondaryRatio),  null, new IImageProcessor() {
            @Override
            public Drawable process(BitmapDrawable drawable) {
                return new CircularBitmapDrawable(getContext(), drawable.getBitmap(), ' ', primaryColor, secondaryColor, secondaryRatio);
            }
        });
    }
}
