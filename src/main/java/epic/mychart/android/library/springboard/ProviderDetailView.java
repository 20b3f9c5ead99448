/*
 * Inflates the provider detail layout and fills it once, in the constructor, from a Provider plus
 * session feature flags; nothing is updated afterwards. The photo, external-data badge, message
 * button, organization list and schedule button are each shown or hidden by their own checks. The
 * class is itself the click handler for both buttons and forwards taps to a
 * ProviderActionListener. That listener is given later through setListener, so the host must set
 * it before the user can act.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * View for displaying a provider detail.
 */
public class ProviderDetailView implements View.OnClickListener {

    /**
     * The host implements this to act on the two buttons; each callback receives the provider this
     * view was built with.
     */
    public interface ProviderActionListener {
        void onScheduleClicked(Provider provider);
        void onMessageClicked(Provider provider);
    }

    private View view;
    private Provider provider;
    private ProviderActionListener listener;

    public ProviderDetailView(Context context, Provider provider, boolean isMessageable, boolean isSchedulable) {
        this.provider = provider;
        // The view is inflated with no parent, so the caller must attach what getView returns, for
        // example as a dialog's content.
        view = LayoutInflater.from(context).inflate(R.layout.wp_spr_patient_providers_detail_fragment, null);

        //Display Doctor's Photo
        ProviderImageView photoImageView = view.findViewById(R.id.wp_fragment_pt_providers_photo);
        // With no loadable image, the photo view is removed from layout rather than left empty.
        if (ImageLoader2.canLoad(this.provider)) {
            photoImageView.loadImage(this.provider, this.provider.getName());
        } else {
            photoImageView.setVisibility(View.GONE);
        }

        //Display the external data badge if the feature is enabled
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            ImageView externalDataBadge = view.findViewById(R.id.wp_fragment_provider_external_data_badge);
            if (this.provider.isOrganizationEnabled()) {
                RelativeLayout providerImageLayout = view.findViewById(R.id.wp_fragment_pt_providers_detail_photo_group);
                // Converts 8 dp to pixels, rounding to nearest. At density 2.0, 8*2.0+0.5=16.5
                // truncates to 16; at 1.5, 12.5 gives 12. The end padding leaves room for the
                // badge beside the photo.
                int padding = (int) (8.0f * context.getResources().getDisplayMetrics().density + 0.5f);
                providerImageLayout.setPaddingRelative(0,0, padding, 0);
                externalDataBadge.setVisibility(View.VISIBLE);
            }
        }

        TextView providerName = view.findViewById(R.id.wp_fragment_pt_providers_title);
        providerName.setText(this.provider.getName());

        //Display Doctor's Type
        TextView providerType = view.findViewById(R.id.wp_fragment_pt_providers_type);
        SessionUtil.setText(providerType, this.provider.getRoleName(context));

        //Display Doctor's Specialty
        TextView providerSpecialty = view.findViewById(R.id.wp_fragment_pt_providers_specialty);
        SessionUtil.setText(providerSpecialty, this.provider.getDisplayRole());

        Button sendMessageButton = view.findViewById(R.id.wp_fragment_pt_providers_detail_message);
        // The message button is wired only when the provider allows messaging, the caller passed
        // isMessageable, and the provider is either not organization-enabled or the session has
        // H2G actions. Every other case hides it, so a hidden button never reaches onClick.
        if(this.provider.isMessageAvailable() && isMessageable) {
            if (!this.provider.isOrganizationEnabled() || Session.hasH2GActions()) {
                sendMessageButton.setOnClickListener(this);
            } else {
                sendMessageButton.setVisibility(View.GONE);
            }
        }else{
            sendMessageButton.setVisibility(View.GONE);
        }

        if (this.provider.isOrganizationEnabled()) {
            LinearLayout organizationList = view.findViewById(R.id.wp_fragment_pt_providers_external_org_list);
            // One styled, start-aligned text view is added per organization, in list order.
            for (OrganizationInfo organizationInfo : this.provider.getOrganizations()) {
                TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, null);
                textView.setText(organizationInfo.getOrganizationName());
                textView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                organizationList.addView(textView);
            }
        }

        Button scheduleButton = view.findViewById(R.id.wp_fragment_pt_providers_detail_schedule);
        // All five conditions must hold for the schedule button to appear; otherwise it is hidden.
        if(isSchedulable
                && (this.provider.isDirectScheduleAvailable() || this.provider.isRequestAppointmentAvailable())
                && AppointmentService.isWebSchedulingEnabled()
                && Session.hasFeature2017(
                        AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING)
                && this.provider.isNewSchedulingEnabled()) {
            // Direct scheduling takes the label when both kinds are available. The outer check
            // guarantees at least one is, so one of the two texts is always set.
            if (this.provider.isDirectScheduleAvailable()) {
                scheduleButton.setText(R.string.wp_fragment_pt_providers_detail_schedule);
            } else if (this.provider.isRequestAppointmentAvailable()) {
                scheduleButton.setText(R.string.wp_fragment_pt_providers_detail_request);
            }
            // Uses the same organization rule as the message button: it is wired only for
            // non-organization providers or for sessions with H2G actions.
            if (!this.provider.isOrganizationEnabled() || Session.hasH2GActions()) {
                scheduleButton.setOnClickListener(this);
            } else {
                scheduleButton.setVisibility(View.GONE);
            }
        } else {
            scheduleButton.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return view;
    }

    public void setListener (ProviderActionListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps are matched by view id and are ignored while no listener is set.
        if (listener != null) {
            if (v.getId() == R.id.wp_fragment_pt_providers_detail_message) {
                listener.onMessageClicked(provider);
            } else if (v.getId() == R.id.wp_fragment_pt_providers_detail_schedule) {
                listener.onScheduleClicked(provider);
            }
        }
    }
}
