/*
 * Feed cell that turns a SpacerFeedItem's height into the row's own height. It has no child views,
 * so only bindItem does any work.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;

/**
 * Cell of a {@link SpacerFeedItem}: an empty view as tall as the item says.
 */
public class SpacerFeedCell extends AbstractFeedCell {

    public SpacerFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpacerFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        // Any other item type gets only the base binding and leaves the cell's size unchanged.
        if (item instanceof SpacerFeedItem) {
            // Negative heights clamp to 0, so -12 becomes 0, and an item whose height was never
            // set also gives 0.
            int height = Math.max(0, ((SpacerFeedItem) item).getHeight());
            ViewGroup.LayoutParams params = getLayoutParams();
            // Layout params may be absent before the cell is attached, and the minimum height
            // still applies then. Setting the exact height as well lets a recycled cell shrink,
            // not only grow.
            if (params != null) {
                params.height = height;
                setLayoutParams(params);
            }
            setMinimumHeight(height);
        }
    }
}
