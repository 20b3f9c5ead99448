/*
 * Renders an upcoming-visit item: the visit type as semibold text, the visit details, and the
 * watermark flag. When the item has monitoring text, an animated monitored icon is added at the
 * top right, tinted with the organization's branded colour. Tapping the icon shows that text in a
 * long toast.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;

public class UpcomingVisitFeedCell extends FeedCell {
    private FeedVisitDetailsControl visitDetails;
    private ImageView watermark;

    public UpcomingVisitFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public UpcomingVisitFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof UpcomingVisitFeedItem) {
            final UpcomingVisitFeedItem upcomingVisitFeedItem = (UpcomingVisitFeedItem)item;
            displayText.setSemiBoldText(upcomingVisitFeedItem.getVisitTypeDisplayText());

            // The icon is added only when there is non-blank monitoring text.
            if(!StringUtils.isBlank(upcomingVisitFeedItem.getVisitBeingMonitoredDisplayText())) {
                // Copied to a final local so the click listener can capture it.
                final String monitoredText = upcomingVisitFeedItem.getVisitBeingMonitoredDisplayText();
                displayText.setTopRightIcon(R.drawable.wp_icon_geo_monitored_active_animated, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ToastUtil.makeText(UpcomingVisitFeedCell.this.getContext(), monitoredText, Toast.LENGTH_LONG).show();
                    }
                });
                // This chain has no null checks, so it expects the organization and its theme to
                // be present whenever a monitored visit is bound.
                UiUtil.tintDrawable(displayText.getTopRightDrawable(), ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                // Only animated drawables are started; a static drawable is just shown.
                if (displayText.getTopRightDrawable() instanceof Animatable) {
                    ((Animatable) displayText.getTopRightDrawable()).start();
                }
            }

            visitDetails.setVisitDetails(upcomingVisitFeedItem.getVisitDetails());
            if(!upcomingVisitFeedItem.shouldShowWatermark()) {
                watermark.setVisibility(GONE);
            }
            else {
                watermark.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Calls the base class setup first, then looks up this cell's own views, which bindItem uses.
     */
    @Override
    public void initViews() {
        super.initViews();
        visitDetails = findViewById(R.id.wp_hmp_visit_display);
        watermark = findViewById(R.id.wp_watermark);
    }
}
