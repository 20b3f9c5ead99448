/*
 * Header block for an event details screen that shows an event's title, its day and a secondary
 * time line. The constructor inflates the layout into this view and then looks up the three
 * labels; that order matters because the lookups need the inflated children. bindEvent finds the
 * organization's theme through ContextProvider and hands off to bindEventWithTheme, which does all
 * the binding and can also be called directly with a theme.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

public class EventDetailsHeaderView extends ConstraintLayout {

    private TextView titleLabel;
    private TextView dayLabel;
    private TextView timeLabel;

    public EventDetailsHeaderView(Context context) {
        super(context);
        inflateLayout();
        getViews();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.event_details_header, this);
    }

    private void getViews(){
        titleLabel = findViewById(R.id.event_details_title_label);
        dayLabel = findViewById(R.id.event_details_day_label);
        timeLabel = findViewById(R.id.event_details_time_label);
    }

    public void bindEvent(ITimelineEvent eventItem) {
        // Any missing link in the organization context, organization and theme chain leaves theme
        // null, and bindEventWithTheme then skips all theme coloring.
        IPETheme theme = null;
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext != null) {
            IPEOrganization organization = organizationContext.getOrganization();
            if (organization != null) {
                theme = organization.getTheme();
            }
        }
        bindEventWithTheme(eventItem, theme);
    }

    public void bindEventWithTheme(ITimelineEvent eventItem, IPETheme theme) {
        if (theme != null) {
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            titleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        titleLabel.setText(eventItem.getTitle(getContext()));
        dayLabel.setText(eventItem.getDayLabel(getContext()));
        if (theme != null) {
            dayLabel.setTextColor(getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            timeLabel.setTextColor(getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }

        // The third label shows the event's detail text rather than getTimeLabel, and it is hidden
        // when that text is blank.
        String timeLabelString = eventItem.getDetailText(getContext());
        if (!StringUtils.isBlank(timeLabelString)) {
            timeLabel.setVisibility(VISIBLE);
            timeLabel.setText(timeLabelString);
        } else {
            timeLabel.setVisibility(GONE);
        }

        // If the contents of the day and time label are identical, hide the time label
        if (StringUtils.equalsNullSafe(dayLabel.getText().toString(), timeLabel.getText().toString())) {
            timeLabel.setVisibility(GONE);
        }
    }
}
