/*
 * Binds one medication-administration row: the medication name with a hidden-from-proxies marker,
 * the dose summary, the ordering provider, the administration status and who documented it. The
 * row is filled through the MedAdminListener callback onMedAdminEvent, while bindEducation
 * attaches inline education to the info button separately. Taps on the ordering-provider container
 * and on the administration container are forwarded to the EventActionListener with the matching
 * provider. Most parts have both a shown and a hidden branch, so a recycled row is rewritten on
 * each bind.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.MedAdminListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

/**
 * Receives medication data through the MedAdminListener callback rather than through a bind method
 * of its own.
 */
public class MedAdminViewHolder extends RecyclerView.ViewHolder implements MedAdminListener
{
    private TextView medNameView;
    private TextView doseRouteView;
    private View dividerView;
    private ConstraintLayout infoContainer;
    private InlineEducationView infoButton;
    private ConstraintLayout orderingProviderContainer;
    private TextView orderingProviderNameView;
    private ProviderImageView orderingProviderImageView;
    private ImageView orderingProviderChevron;
    private ConstraintLayout providerDivider;
    private ConstraintLayout medAdminContainer;
    private ImageView statusIconView;
    private TextView statusTextView;
    private TextView statusProviderView;
    private ImageView statusProviderChevron;
    /**
     * Shown only for medications hidden from proxies; the same fact is also added to the name's
     * spoken label.
     */
    private ImageView hiddenMedsIcon;
    /**
     * The itemView, kept for view lookups and for the context used to resolve resources and
     * strings.
     */
    private View rootView;

    public MedAdminViewHolder(View v)
    {
        super(v);

        this.rootView = v;
        this.findViews();
    }

    /**
     * Every ID must exist in the row layout, since each field is used without a null check in
     * onMedAdminEvent or bindEducation.
     */
    private void findViews()
    {
        this.medNameView = this.rootView.findViewById(R.id.event_details_med_admin_med_name);
        this.doseRouteView = this.rootView.findViewById(R.id.event_details_med_admin_dose_route_frequency);
        this.dividerView = this.rootView.findViewById(R.id.event_details_med_admin_divider_line);
        this.infoButton = this.rootView.findViewById(R.id.event_details_med_admin_info_button);
        this.infoContainer = this.rootView.findViewById(R.id.event_details_med_info_container);
        this.hiddenMedsIcon = this.rootView.findViewById(R.id.event_details_hidden_medications_icon);
        this.orderingProviderContainer = this.rootView.findViewById(R.id.event_details_med_admin_ordering_provider_container);
        this.orderingProviderNameView = this.rootView.findViewById(R.id.event_details_med_admin_ordering_provider_name);
        this.orderingProviderImageView = this.rootView.findViewById(R.id.event_details_med_admin_ordering_provider_image);
        this.orderingProviderChevron = this.rootView.findViewById(R.id.event_details_med_admin_ordering_provider_chevron);
        this.providerDivider = this.rootView.findViewById(R.id.event_details_med_provider_divider);
        this.medAdminContainer = this.rootView.findViewById(R.id.event_details_med_admin_container);
        this.statusIconView = this.rootView.findViewById(R.id.event_details_med_admin_status_icon);
        this.statusTextView = this.rootView.findViewById(R.id.event_details_med_admin_status_text);
        this.statusProviderView = this.rootView.findViewById(R.id.event_details_med_admin_status_provider);
        this.statusProviderChevron = this.rootView.findViewById(R.id.event_details_med_admin_status_provider_chevron);
    }

    /**
     * The encounter context is passed twice to bindToFragment, so two of its parameters get the
     * same value.
     */
    public void bindEducation(IInlineEducationSource educationSource,
                              IComponentHost componentHost,
                              EncounterContext encounterContext,
                              Fragment parentFragment) {
        boolean educationLoaded = this.infoButton.bindToFragment(
                educationSource,
                componentHost,
                encounterContext,
                encounterContext,
                parentFragment
        );

        // When education binds, tapping anywhere in the info container opens it, which makes the
        // tap target wider than the button itself.
        if (educationLoaded) {
            this.infoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoButton.loadEducation();
                }
            });

            this.infoButton.setVisibility(View.VISIBLE);
        } else {
            this.infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * details and showDivider must be non-null. details is read throughout, and the Boolean
     * showDivider is unboxed in the first check, so a null there throws NullPointerException.
     */
    @Override
    public void onMedAdminEvent(final InpatientMedAdminEventDetails.Medication2 details, final EncounterContext context, Boolean showTopDivider, IPETheme ipeTheme, final EventActionListener listener, final Boolean showDivider)
    {
        // The divider is set in both directions on every bind, so a recycled row follows the
        // current flag.
        if(showDivider)
        {
            this.dividerView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.dividerView.setVisibility(View.GONE);
        }

        this.medNameView.setText(details.getName());
        // The name color is fixed black on every bind and is not taken from the theme.
        this.medNameView.setTextColor(this.rootView.getContext().getResources().getColor(R.color.wp_Black));
        if (details.isHiddenFromProxies()) {
            this.hiddenMedsIcon.setVisibility(View.VISIBLE);
            // The spoken label adds a "hidden" note, because the icon alone is not read aloud. The
            // non-hidden branch clears it, so a recycled view does not keep the old
            // description.
            this.medNameView.setContentDescription(
                    this.medNameView.getText().toString() + ", " +
                    this.rootView.getContext().getString(R.string.wp_happening_soon_medications_hidden_accessibility_label)
            );
        } else {
            this.hiddenMedsIcon.setVisibility(View.GONE);
            this.medNameView.setContentDescription(null);
        }

        // A blank or null summary hides the line rather than showing empty text.
        String dosageSummary = details.getDosageSummary();
        if (!StringUtils.isBlank(dosageSummary)) {
            this.doseRouteView.setText(dosageSummary);
            this.doseRouteView.setVisibility(View.VISIBLE);
            this.doseRouteView.setTextColor(this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        } else {
            this.doseRouteView.setVisibility(View.GONE);
        }

        // The listener is attached whether or not a provider exists. With none, the container is
        // hidden below, so it can't be tapped. The provider is read from details at tap time.
        final View.OnClickListener orderingProviderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEventAction(details.getOrderingProvider());
            }
        };
        this.orderingProviderContainer.setOnClickListener(orderingProviderClickListener);
        // The chevron tint matches the subtle color used for the provider name text.
        InpatientTaskStatusViewHolder.tintImageView(this.orderingProviderChevron, this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));

        Provider2 orderingProvider = details.getOrderingProvider();
        if (orderingProvider != null) {
            this.orderingProviderContainer.setVisibility(View.VISIBLE);
            this.orderingProviderImageView.showDefaultImage(orderingProvider, orderingProvider.getName(), context);
            // The name text is set only when a context is available, while the image above is
            // bound either way with the encounter context.
            if(this.rootView.getContext() != null ) {
                this.orderingProviderNameView.setText(this.rootView.getContext().getString(R.string.wp_happening_soon_medications_ordered_by, orderingProvider.getName()));
                this.orderingProviderNameView.setTextColor(this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            }
        } else {
            this.orderingProviderContainer.setVisibility(View.GONE);
        }

        // The status chevron is tinted on every bind, even when it is hidden further down.
        InpatientTaskStatusViewHolder.tintImageView(this.statusProviderChevron, this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        // The status icon, status text and provider divider appear only for administered
        // medications, and the spoken description wraps the status text in its own template.
        if(details.isAdministered())
        {
            this.statusIconView.setVisibility(View.VISIBLE);
            this.statusTextView.setVisibility(View.VISIBLE);
            this.providerDivider.setVisibility(View.VISIBLE);
            // getStatusIconId supplies a drawable resource ID, and getStatusText resolves the
            // label against the row's context.
            this.statusIconView.setImageResource(details.getStatusIconId());
            String statusText = details.getStatusText(this.rootView.getContext());
            this.statusTextView.setText(statusText);
            String description = this.rootView.getContext().getString(R.string.wp_happening_soon_acc_medication_status, statusText);
            this.statusTextView.setContentDescription(description);
            // Status colors need both a theme and a status. COMPLETED gets the positive button
            // color on both the text and the icon, and every other status value gets the negative
            // button color.
            if (ipeTheme != null && details.getAdminStatus() != null) {
                switch (details.getAdminStatus()) {
                    case COMPLETED:
                        this.statusTextView.setTextColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                        InpatientTaskStatusViewHolder.tintImageView(this.statusIconView, ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                        break;
                    default:
                        this.statusTextView.setTextColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                        InpatientTaskStatusViewHolder.tintImageView(this.statusIconView, ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                        break;
                }
            }
        }
        else
        {
            this.statusIconView.setVisibility(View.GONE);
            this.statusTextView.setVisibility(View.GONE);
        }

        this.statusProviderView.setTextColor(this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        // With no administering provider, the container's old click listener is cleared, so a
        // recycled row does not report the previous provider.
        if(details.getAdministeringProvider() != null)
        {
            // The visible text and the spoken description use separate string templates, each
            // filled with the same provider name.
            this.statusProviderView.setText(this.rootView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by,details.getAdministeringProvider().getName()));
            this.statusProviderView.setContentDescription(this.rootView.getContext().getString(R.string.wp_happening_soon_medication_status_set_by,details.getAdministeringProvider().getName()));
            this.statusProviderView.setVisibility(View.VISIBLE);
            this.statusProviderChevron.setVisibility(View.VISIBLE);

            //Set the click listener for the section
            final View.OnClickListener statusProviderClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the administering provider again at tap time rather than keeping the
                    // value shown.
                    listener.onEventAction(details.getAdministeringProvider());
                }
            };
            // The whole administration container, not just the provider text, becomes the tap
            // target for the documenting provider.
            this.medAdminContainer.setOnClickListener(statusProviderClickListener);
        }
        else
        {
            this.statusProviderView.setVisibility(View.GONE);
            this.statusProviderChevron.setVisibility(View.GONE);
            this.medAdminContainer.setOnClickListener(null);
        }
    }
}
