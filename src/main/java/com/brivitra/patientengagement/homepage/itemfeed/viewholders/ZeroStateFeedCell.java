/*
 * Renders an empty-state item as an optional icon above a message. Both are tinted with the
 * person's colours when the containing view holder has a person.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;

public class ZeroStateFeedCell extends AbstractFeedCell {
    private ImageView icon;
    private TextView zeroStateText;

    public ZeroStateFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeroStateFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);

        if (item instanceof ZeroStateFeedItem) {
            ZeroStateFeedItem zeroStateItem = (ZeroStateFeedItem)item;

            Drawable drawable = null;
            // A drawable id of 0 means no icon: the icon view is hidden and the drawable stays
            // null.
            int drawableId = zeroStateItem.getDrawableId(icon.getContext());
            if (drawableId != 0) {
                drawable = icon.getResources().getDrawable(drawableId);
                icon.setVisibility(VISIBLE);
            } else {
                icon.setVisibility(GONE);
            }

            // The holder can be null or have no person; then the icon and text keep their layout
            // colours.
            FeedCellViewHolder vh = getContainerViewHolder();
            if (vh != null && vh.getPerson() != null) {
                UiUtil.tintDrawable(drawable,
                        vh.getPerson().getColor(icon.getContext()));
                zeroStateText.setTextColor(
                        vh.getPerson().getTextColor(zeroStateText.getContext()));
            }

            // Set after tinting so the tinted drawable is the one shown; a null drawable clears
            // the image.
            icon.setImageDrawable(drawable);
        }
    }

    @Override
    public void initViews() {
        // Only this cell's own two views are looked up here.
        icon = findViewById(R.id.wp_icon);
        zeroStateText = findViewById(R.id.wp_hmp_zero_state_text);
    }
}
