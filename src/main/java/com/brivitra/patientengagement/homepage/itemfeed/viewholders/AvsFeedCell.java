/*
 * Shows an AvsFeedItem: its feature name goes in the semibold header and its visit details in a
 * FeedVisitDetailsControl, which is looked up once in initViews.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AvsFeedItem;

/**
 * Display avs summary information
 */
public class AvsFeedCell extends FeedCell {

    private FeedVisitDetailsControl visitDetailsControl;

    public AvsFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvsFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        super.initViews();
        visitDetailsControl = findViewById(R.id.wp_hmp_visit_display);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        // Runs initViews on the first bind, so visitDetailsControl is set before it is used below.
        super.bindItem(item);

        // Items of any other type leave the cell unchanged.
        if (item instanceof AvsFeedItem) {
            AvsFeedItem avs = (AvsFeedItem) item;
            displayText.setSemiBoldText(avs.getFeatureNameDisplayText());
            visitDetailsControl.setVisitDetails(avs.getVisitDetails());
        }
    }
}
