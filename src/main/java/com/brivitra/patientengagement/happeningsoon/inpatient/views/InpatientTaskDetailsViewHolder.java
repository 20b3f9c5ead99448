/*
 * Binds the detail row for an inpatient task. The constructor builds an EventDetailsHeaderView in
 * code and appends it to the layout's header container. bind then fills that header from the event
 * and sets the frequency label from the task details. The header looks up its own theme from the
 * organization context, while the frequency label uses the theme passed to bind.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

public class InpatientTaskDetailsViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private TextView frequencyLabel;
    private EventDetailsHeaderView headerView;

    public InpatientTaskDetailsViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;

        LinearLayout headerViewContainer = rootView.findViewById(R.id.event_details_header_view_container);
        headerView = new EventDetailsHeaderView(rootView.getContext());
        headerViewContainer.addView(headerView);
        // Runs after the header is added and only looks up the frequency label, which belongs to
        // the inflated row rather than to the header.
        initViews();
    }

    private void initViews() {
        frequencyLabel = rootView.findViewById(R.id.event_details_task_frequency);
    }

    public void bind(InpatientEvent eventItem, InpatientTaskEventDetails details, IPETheme theme) {
        headerView.bindEvent(eventItem);

        // With a null theme the row and label colors stay as they are, but the frequency text
        // below is still set; details must not be null.
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            frequencyLabel.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            frequencyLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }

        frequencyLabel.setText(details.getFrequencyText(itemView.getContext()));
    }
}
