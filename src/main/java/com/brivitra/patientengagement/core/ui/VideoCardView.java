package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A card for a how-to video: its title; tapping the card plays the video in an
 * {@link EmbeddedVideoFragment} through the component host and records the view.
 */
public class VideoCardView extends LinearLayout {
    private final TextView titleView;
    private IComponentHost componentHost;
    private VideoResponse response;

    public VideoCardView(Context context) {
        this(context, null);
    }

    public VideoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });
    }

    public void setComponentHost(IComponentHost componentHost) {
        this.componentHost = componentHost;
    }

    /**
     * Colors the title with the organization's link color.
     */
    public void applyTheme(IPETheme theme) {
        if (theme != null) {
            titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }
    }

    /**
     * Shows the given video on the card.
     *
     * @return false, and the card shows nothing, when there is no video to play (no response or
     * no url); true otherwise.
     */
    public boolean bindResponse(VideoResponse response) {
        if (response == null || StringUtils.isBlank(response.getUrl())) {
            this.response = null;
            titleView.setText(null);
            return false;
        }
        this.response = response;
        titleView.setText(response.getName());
        return true;
    }

    private void playVideo() {
        if (response == null || componentHost == null || !componentHost.isHostActive()) {
            return;
        }
        VideoResponseViewModel.recordVideoEvent(response.getName());
        componentHost.navigateTo(EmbeddedVideoFragment.newInstance(response.getUrl()), NavigationType.DRILLDOWN);
    }
}
