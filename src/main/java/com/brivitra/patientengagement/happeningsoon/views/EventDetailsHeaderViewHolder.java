/*
 * Wraps an EventDetailsHeaderView in a RecyclerView row. The constructor creates the header in
 * code and adds it to the row's container. bind paints the row background and binds the header
 * with the same session theme.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private EventDetailsHeaderView headerView;

    public EventDetailsHeaderViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        LinearLayout headerViewContainer = rootView.findViewById(R.id.event_details_header_view_holder);
        headerView = new EventDetailsHeaderView(rootView.getContext());
        headerViewContainer.addView(headerView);
    }

    public void bind(ITimelineEvent event) {
        // The theme is read once and shared with the header, so the row and the header use one
        // theme; when it is null the row background is left alone.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        headerView.bindEventWithTheme(event, theme);
    }
}
