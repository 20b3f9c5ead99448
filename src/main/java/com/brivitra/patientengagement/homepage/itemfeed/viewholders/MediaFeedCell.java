/*
 * Adds an image beneath the base feed content. The image source is resolved from the item's media
 * icon key, falling back to its media URL, and loaded into a view capped at 200 dp wide and scaled
 * to fit inside its bounds.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MediaFeedItem;

/**
 * Display for {@link MediaFeedItem}s.
 */
public class MediaFeedCell extends FeedCell {
    ImageLoaderImageView mediaImage;

    public MediaFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tries the icon key first and the second key only if the first yields no source; returns null
     * when neither does.
     */
    private IImageDataSource resolveImageSource(String iconKey, String key) {
        IImageDataSource imageDataSource = HomeImageLoader.createImageDataSource(getContext(), iconKey);
        if (imageDataSource == null) {
            imageDataSource = HomeImageLoader.createImageDataSource(getContext(), key);
        }
        return imageDataSource;
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof MediaFeedItem) {
            MediaFeedItem mediaFeedItem = (MediaFeedItem) item;
            IImageDataSource imageDataSource = resolveImageSource(mediaFeedItem.getMediaIconKey(), mediaFeedItem.getMediaUrl());
            // Only the data source is given; the other four loader arguments are null.
            mediaImage.loadImage(imageDataSource, null, null, null, null);
            mediaImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The cap is converted from dp to pixels for the current density; for example, at
            // density 2.0, 200 dp becomes a 400 px maximum width.
            mediaImage.setMaxWidth((int) UiUtil.dpToPx(getContext(), 200.0F));
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        mediaImage = findViewById(R.id.wp_media_image);
    }
}
