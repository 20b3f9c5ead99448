/*
 * Binds the status row of an inpatient task: a status icon and completion text, plus an optional
 * provider line with a chevron. Colors come from the session theme read through ContextProvider,
 * with COMPLETED mapped to the positive button color and any other status to the negative one.
 * When the task names a completing provider, tapping the row reports that provider to the
 * EventActionListener. Otherwise the provider line is removed and the click handler cleared.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

public class InpatientTaskStatusViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView providerText;
    private ImageView providerChevron;

    public InpatientTaskStatusViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        initViews();
    }

    private void initViews() {
        statusIcon = rootView.findViewById(R.id.event_details_task_status_icon);
        statusText = rootView.findViewById(R.id.event_details_task_status_text);
        providerText = rootView.findViewById(R.id.event_details_task_status_provider);
        providerChevron = rootView.findViewById(R.id.event_details_task_status_provider_chevron);
    }

    /**
     * Recolors the image's current drawable with SRC_ATOP, so its shape and transparency stay
     * while its visible pixels take brandedColor; the image view must already hold a drawable, so
     * set the image first.
     */
    public static void tintImageView(ImageView imageView, int brandedColor) {
        imageView.getDrawable().setColorFilter(new PorterDuffColorFilter(brandedColor, PorterDuff.Mode.SRC_ATOP));
    }

    public void bind(final InpatientTaskEventDetails details, EncounterContext encounterContext, final EventActionListener eventActionListener) {
        IPETheme theme = ContextProvider.getTheme();
        // The text color changes only when both status and theme are known; otherwise the view
        // keeps whatever color it already has.
        if (details.getStatus() != null && theme != null) {
            if (details.getStatus() == InpatientTaskEventDetails.Status.COMPLETED) {
                statusText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
            } else {
                statusText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
            }
        }

        // The icon is set before any tinting below, since tintImageView works on the drawable
        // currently in the view.
        statusIcon.setImageResource(details.getStatusIconId());
        statusText.setText(details.getCompletionText(rootView.getContext()));

        if (details.getCompletedByProvider() != null) {
            providerText.setText(rootView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by, details.getCompletedByProvider().getName()));
            providerText.setVisibility(View.VISIBLE);
            providerChevron.setVisibility(View.VISIBLE);
            providerText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            tintImageView(providerChevron, itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            // The status icon is tinted only inside this provider branch, so with no provider it
            // keeps the resource's own colors.
            if (theme != null) {
                if (details.getStatus() == InpatientTaskEventDetails.Status.COMPLETED) {
                    tintImageView(statusIcon, theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                } else {
                    tintImageView(statusIcon, theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                }

            }
            // Each bind installs a new listener that captures these details, so a tap reports the
            // provider of the most recently bound task.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventActionListener.onEventAction(details.getCompletedByProvider());
                }
            });
        } else {
            providerText.setVisibility(View.GONE);
            providerChevron.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled row from reporting a provider left over from
            // an earlier bind.
            rootView.setOnClickListener(null);
        }
    }
}
