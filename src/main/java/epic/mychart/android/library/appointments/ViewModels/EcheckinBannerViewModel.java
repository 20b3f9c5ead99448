/*
 * Builds the banner for a telemedicine appointment that tells the patient whether and when they
 * can join the video visit, or prompts them to finish e-check-in first. setAppointment screens the
 * appointment, stores it through the base class, then runs configureVideoVisitBanner, which
 * chooses text by the reason the visit cannot be joined and hands off to configureEcheckinBanner
 * when e-check-in is incomplete. The banner fields (header, subtitle, action, purpose, visible)
 * are inherited state that these methods overwrite before updateObservables publishes them.
 * loadContent later routes a tap to the listener while e-check-in can still be acted on.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;

public class EcheckinBannerViewModel extends BannerViewModel implements AppointmentHolderViewModel
{
    @Override
    public void setAppointment(final Appointment appointment)
    {
        // The applicability test runs before anything is stored, so an admission, upcoming ED or
        // non-telemedicine appointment leaves the previously configured banner untouched.
        if(!isBannerApplicable(appointment))
        {
            return;
        }

        super.setAppointment(appointment);

        // Checks the field rather than the argument, so the banner is configured only if the base
        // class actually kept an appointment.
        if(this.appointment == null)
        {
            return;
        }

        // Configuration must finish before updateObservables so observers see one consistent
        // banner rather than a partial one.
        configureVideoVisitBanner();
        updateObservables();
    }

    /**
     * Admission and upcoming ED appointments are excluded even if they are telemedicine; the
     * argument must be non-null because it is dereferenced at once.
     */
    public static boolean isBannerApplicable(Appointment appointment)
    {
       if(appointment.isAdmissionCategory()){
            return false;
        }

       if(appointment.isUpcomingED()){
           return false;
       }

        return appointment.isTelemedicine();
    }

    public static boolean isBannerApplicableFor(AppointmentHolder holder){
        return isBannerApplicable(holder.appointment);
    }

    @Override
    public void loadContent() {
        // Only NotStarted and InProgress request details; Completed and any other status do
        // nothing, as does a missing listener or appointment.
        if (listener != null && appointment != null)
            switch (appointment.getECheckInStatus())
            {
                case NotStarted:
                case InProgress:
                    listener.onDetailsRequested(appointment);
                    break;
            }
    }

    /**
     * Both the appointment and the theme are required because the default colours come from the
     * theme; without either, no banner field changes.
     */
    public void configureEcheckinBanner(){
        if(appointment == null)
        {
            return;
        }

        if(theme == null)
        {
            return;
        }

        //Set default values of the banner
        Context applicationContext = MyChartManager.applicationContext;
        // topPaddingValue receives the positive-button colour and bottomPaddingValue its text
        // colour, resolved against the library's application context.
        topPaddingValue = theme.getBrandedColor(applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
        bottomPaddingValue = theme.getBrandedColor(applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
        // WARNING is the default purpose; only the Completed branch changes it. A status not
        // listed below keeps the old header, subtitle and visibility with purpose WARNING.
        purpose = BannerPurpose.WARNING;

        switch(appointment.getECheckInStatus()){
            case NotStarted:
                // Each text model pairs a string resource with the custom e-check-in term, which
                // is passed for the resource's formatting.
                headerModel = new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_title, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_message_alert, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                visible = true;
                actionModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_not_started_button_text, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                break;
            case InProgress:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_futureappointment_echeckin_title, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_started_content);
                visible = true;
                actionModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_started_button_text, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                break;
            // A completed e-check-in yields success text but the banner stays hidden, and no new
            // action model is set here.
            case Completed:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_completed_title, CustomStrings.lookupString(applicationContext, CustomStrings.StringType.ECHECKIN));
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_completed_content);
                visible = false;
                purpose = BannerPurpose.SUCCESS;
                break;
        }
    }

    @Override
    public void setListener(final Object listener)
    {
        super.setListener(listener);
    }

    /**
     * Resetting purpose to INFORMATIONAL and visible to false first means that only the
     * ECHECK_IN_INCOMPLETE path, through configureEcheckinBanner with status NotStarted or
     * InProgress, can make the banner visible. Every other reason sets text but leaves it hidden.
     */
    public void configureVideoVisitBanner()
    {
        if(appointment == null)
        {
            return;
        }

        purpose = BannerPurpose.INFORMATIONAL;
        visible = false;

        switch(appointment.getCannotJoinReason())
        {
            case ECHECK_IN_INCOMPLETE:
                configureEcheckinBanner();
                break;
            case OUTSIDE_WINDOW:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_not_time_title);
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_not_time_content);
                break;
            case CONFERENCE_FULL:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_title);
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_future_appointments_video_visit_conference_full_message);
                break;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_title);
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_appointment_not_allowed_to_join_video_message);
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_title);
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_appointment_cannot_join_video_visit_message);
                break;
            case UNDEFINED:
                headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_title);
                subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_undefined_cannot_join_reason_content);
                break;
            case NONE:
                // With no blocking reason, an on-demand visit the patient has not yet joined still
                // shows the waiting text. Any other visit, for example a scheduled one, gets the
                // ready text with purpose SUCCESS.
                if (appointment.isOnDemand() && !appointment.hasJoinedVisit()) {
                    headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_title);
                    subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_waiting_for_notification_content);
                } else {
                    headerModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_ready_title);
                    subtitleModel = new DisplayText.ExternalBanner(R.string.wp_video_visit_banner_ready_content);
                    purpose = BannerPurpose.SUCCESS;
                }
                break;
            // A reason not listed keeps the previous header and subtitle, with the reset purpose
            // and visibility.
            default:
                break;
        }
    }
}
