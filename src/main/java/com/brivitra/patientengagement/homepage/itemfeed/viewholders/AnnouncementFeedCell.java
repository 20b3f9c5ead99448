/*
 * Shows an AnnouncementFeedItem: the title in the semibold header, the body in a separate view,
 * and a remote image as the feed icon when the item gives no local icon.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AnnouncementFeedItem;

/**
 * A custom implementation of AbstractFeedCell for the AnnouncementFeedItems
 */

public class AnnouncementFeedCell extends FeedCell {

    private TextView bodyView;

    public AnnouncementFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnouncementFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        super.initViews();
        bodyView = findViewById(R.id.wp_feed_announcement_body);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if(item instanceof AnnouncementFeedItem) {
            final AnnouncementFeedItem announcement = (AnnouncementFeedItem) item;
            String title = announcement.getTitleDisplayText();
            String body = announcement.getBodyDisplayText();

            // Four cases. With both, the title goes in the header and the body in bodyView. With
            // title only, the body view is hidden. With body only, the body is shown as the header
            // through setDisplayText rather than as semibold, and bodyView is hidden. With
            // neither, only bodyView is hidden and the header keeps its previous text.
            if(!StringUtils.isBlank(title) && !StringUtils.isBlank(body)) {
                displayText.setSemiBoldText(title);
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(body);
            } else if(!StringUtils.isBlank(title)) {
                displayText.setSemiBoldText(title);
                bodyView.setVisibility(View.GONE);
            } else if(!StringUtils.isBlank(body)) {
                displayText.setDisplayText(body);
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.GONE);
            }

            // The URL image is used only when getIcon returns null and the URL is not blank;
            // otherwise the icon is not touched here.
            if (announcement.getIcon(getContext()) == null && !StringUtils.isBlank(announcement.getImageUrl())) {
                displayText.setFeedIconImageView(new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return announcement.getImageUrl();
                    }
                });
            }
        }
    }
}
