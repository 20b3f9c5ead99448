/*
 * Feed cell for the loading row. Everything it shows comes from its layout, so it only forwards
 * the constructors and leaves initViews empty.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Cell of a LoadingFeedItem: a progress indicator shown while the feed loads.
 */
public class LoadingFeedCell extends AbstractFeedCell {

    public LoadingFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * No child views are looked up or wired, because the layout alone defines what is shown.
     */
    @Override
    public void initViews() {
    }
}
