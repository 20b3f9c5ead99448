/*
 * Builds the detail panel for one outpatient provider. The constructor inflates the layout once
 * and fills in the photo, badges, name, role, specialty, external organization names, an
 * explanation about hiding and three action buttons. Each of these is gated on caller flags,
 * provider capabilities and organization features. Only buttons left visible get this object as
 * their click listener, and onClick maps the clicked button's id to the matching Listener callback
 * with the stored provider. The host calls getView to place the panel and setListener to receive
 * clicks; clicks made while no listener is set are ignored.
 */
package com.brivitra.patientengagement.careteam.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.OrganizationInfo;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * View containing information for an outpatient provider.
 */
public class OutpatientProviderDetailView implements View.OnClickListener {

    /**
     * Listener for events passed from this view.
     */
    public interface Listener {
        void onMessageClick(OutpatientProvider provider);
        void onScheduleClick(OutpatientProvider provider);
        void onHideClick(OutpatientProvider provider);
    }

    private final OutpatientProvider provider;
    private Listener listener;
    private final View view;

    public OutpatientProviderDetailView(Context context, OutpatientProvider provider, PatientContext patientContext, boolean showMessageButton, boolean showScheduleButton, boolean showHideButton) {
        this.provider = provider;
        // Inflated with no parent, so the root's layout parameters are left for whichever
        // container the caller adds getView() to.
        this.view = LayoutInflater.from(context).inflate(R.layout.wp_careteam_outpatient_providerdetail_fragment, null);

        ProviderImageView imageView = view.findViewById(R.id.wp_fragment_pt_providers_photo);
        // When ImageLoader.canLoad rejects this provider for the patient, the photo slot is
        // removed rather than left empty.
        if (ImageLoader.canLoad(provider, patientContext)) {
            imageView.showDefaultImage(provider, provider.getName(), patientContext);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The external-data badge is made visible only when the organization is present, supports
        // HAPPY_TOGETHER and the provider is external; otherwise it keeps the visibility the
        // layout gives it.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER)) {
            ImageView externalDataBadge = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge);
            if (provider.isExternalOrganization()) {
                RelativeLayout photoGroup = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_photo_group);
                // Converts 8 dp to pixels with rounding: at density 2.0, 8 * 2.0 + 0.5 = 16.5,
                // which is cast to 16 px; at density 1.5 it gives 12 px. Relative end padding puts
                // this space on the trailing side in both left-to-right and right-to-left layouts.
                photoGroup.setPaddingRelative(0, 0, (int)((float)8 * context.getResources().getDisplayMetrics().density + 0.5f), 0);
                externalDataBadge.setVisibility(View.VISIBLE);
            }
        }

        ImageView hiddenIcon = view.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);
        // Set in both branches so the icon always matches the provider's current hidden state.
        if (provider.isHiddenFromCareTeam()) {
            hiddenIcon.setVisibility(View.VISIBLE);
        } else {
            hiddenIcon.setVisibility(View.GONE);
        }

        TextView nameView = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        nameView.setText(this.provider.getName());


        TextView roleView = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_role);
        // The role and specialty lines each collapse with GONE when their text is null or empty,
        // so no blank row remains.
        String role = this.provider.getRolesText(roleView.getContext());
        if (!StringUtils.isNullOrEmpty(role)) {
            roleView.setText(role);
        } else {
            roleView.setVisibility(View.GONE);
        }

        TextView specialtyView = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_specialty);
        String specialty = this.provider.getSpecialty();
        if (!StringUtils.isNullOrEmpty(specialty)) {
            specialtyView.setText(specialty);
        } else {
            specialtyView.setVisibility(View.GONE);
        }


        // External providers get a list of organization names and, when the hide button is
        // requested, an explanation in its place; internal providers skip this whole block.
        if (this.provider.isExternalOrganization()) {
            TextView cantHideView;

            LinearLayout orgListView = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_org_list);
            if(this.provider.getOrganizations() != null) {
                for( OrganizationInfo organization : this.provider.getOrganizations() ) {
                    // Each name gets its own inflated text view; passing orgListView with
                    // attachToRoot false applies that container's layout parameters, and addView
                    // then attaches the view.
                    TextView orgNameView = (TextView)LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, orgListView, false);
                    orgNameView.setText(organization.getOrganizationName());
                    orgNameView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                    orgNameView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    orgListView.addView(orgNameView);
                }
            }

            if (showHideButton) {
                cantHideView = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_cant_hide_provider);
                // Starts from the organization-does-not-support-hiding message. When the provider
                // can be hidden, it is replaced by a can't-unhide or can't-hide message chosen by
                // the current hidden state. With more than one organization, each variant includes
                // the name from getOrganization().
                String cantHideText = "";
                if (provider.getOrganizations().length > 1) {
                    cantHideText = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider_with_org_name, this.provider.getOrganization().getOrganizationName());
                } else {
                    cantHideText = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider);
                }

                if (provider.canHideProvider()) {
                    if (provider.isHiddenFromCareTeam()) {
                        if (provider.getOrganizations().length > 1) {
                            cantHideText = context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider_with_org_name, this.provider.getOrganization().getOrganizationName());
                        } else {
                            cantHideText = context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider);
                        }
                    } else {
                        if (provider.getOrganizations().length > 1) {
                            cantHideText = context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider_with_org_name, this.provider.getOrganization().getOrganizationName());
                        } else {
                            cantHideText = context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider);
                        }
                    }
                }

                // The explanation view is only touched when showHideButton is true; an empty
                // message collapses it.
                if (!StringUtils.isNullOrEmpty(cantHideText)) {
                    cantHideView.setText(cantHideText);
                } else {
                    cantHideView.setVisibility(View.GONE);
                }
            }
        }

        Button messageButton = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        // Messaging needs both the caller's flag and provider.canMessageProvider(); external
        // providers also need the organization's H2G_ACTIONS feature. The listener is attached
        // only in the branch that keeps the button visible.
        if (showMessageButton && this.provider.canMessageProvider()) {
            if (this.provider.isExternalOrganization() && !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS)) {
                messageButton.setVisibility(View.GONE);
            } else {
                messageButton.setOnClickListener(this);
            }
        } else {
            messageButton.setVisibility(View.GONE);
        }

        Button scheduleButton = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        // Scheduling is offered only when the caller asks for it, the provider supports direct
        // scheduling or appointment requests, the organization exists with CARETEAM_SCHEDULING,
        // and isNewSchedulingEnabled() is true.
        if (showScheduleButton && (this.provider.hasDirectScheduling() || this.provider.canRequestAppointmentProvider()) && (patientContext.getOrganization() != null) && (patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARETEAM_SCHEDULING)) && this.provider.isNewSchedulingEnabled()) {
            // Direct scheduling takes the label first: a provider with both capabilities reads as
            // schedule, not request.
            if(this.provider.hasDirectScheduling()) {
                scheduleButton.setText(R.string.wp_care_team_popup_schedule_appointment);
            } else if(this.provider.canRequestAppointmentProvider()) {
                scheduleButton.setText(R.string.wp_care_team_popup_request_appointment);
            }

            // Same external-provider gate as the message button.
            if (this.provider.isExternalOrganization() && !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS)) {
                scheduleButton.setVisibility(View.GONE);
            } else {
                scheduleButton.setOnClickListener(this);
            }
        } else {
            scheduleButton.setVisibility(View.GONE);
        }

        Button hideButton = view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton);
        // Only internal providers that support hiding get the hide or unhide button, when the
        // caller allows it. External providers get the explanatory text above instead.
        if (showHideButton && !provider.isExternalOrganization() && provider.canHideProvider()) {
            hideButton.setOnClickListener(this);
            // The label toggles with the hidden state, so one button serves both hide and unhide;
            // onClick reports either one as onHideClick.
            if (provider.isHiddenFromCareTeam()) {
                hideButton.setText(R.string.wp_care_team_popup_unhide_provider);
            } else {
                hideButton.setText(R.string.wp_care_team_popup_hide_provider);
            }
        } else {
            hideButton.setVisibility(View.GONE);
        }
    }

    public View getView() { return view; }

    /**
     * Sets the listener an object that will receive information about events that occur in this view.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (this.listener != null) {
            // The clicked view's id picks the callback; a view with any other id falls through
            // with no call.
            if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton) {
                this.listener.onMessageClick(this.provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton) {
                this.listener.onScheduleClick(this.provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton) {
                this.listener.onHideClick(this.provider);
            }
        }
    }

}
