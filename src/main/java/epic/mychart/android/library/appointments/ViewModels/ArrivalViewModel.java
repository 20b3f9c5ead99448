/*
 * Turns one appointment's arrival status into observable banner state (title, next-step text,
 * button text, background color, icon and an attention flag) and routes the banner's button to a
 * check-in listener. The two-argument constructor and populate both store the appointment and call
 * updateBanner. updateBanner sets the color, icon and flag at once, but wraps the three texts in
 * DynamicText providers that read the status again whenever they are resolved with a Context. The
 * listener comes from the constructor or from setCallback. performArrivalAction calls it with the
 * stored appointment, so both must be set before the button does anything.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

public class ArrivalViewModel implements AppointmentActionHandler {
    // Text for the banner that shows the current arrival status of the appointment.
    public final PEChangeObservable<DisplayText> title = new PEChangeObservable<>(null);

    // Text for the "Next Steps" text.
    public final PEChangeObservable<DisplayText> nextStepText = new PEChangeObservable<>(null);

    /**
     * True when the banner should show a notification dot: always for the default status, never
     * once checked in, and for signed-in only while eCheckIn is still open.
     */
    public final PEChangeObservable<Boolean> needsAttention = new PEChangeObservable<>(false);

    // Text for the button that appears on the banner to allow the user to perform an action.
    public final PEChangeObservable<DisplayText> buttonText = new PEChangeObservable<>(null);

    /**
     * Branded color int taken from the organization theme; it stays 0 until updateBanner finds a
     * theme.
     */
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<>(0);

    /**
     * Drawable resource id for the banner icon; 0 until updateBanner sets it.
     */
    public final PEChangeObservable<Integer> iconResId = new PEChangeObservable<>(0);

    /**
     * Receives check-in and check-out requests; while it is null, performArrivalAction does
     * nothing.
     */
    private CheckInListener listener;

    /**
     * Appointment the banner currently describes; populate replaces it.
     */
    private Appointment appointment;

    /**
     * Derives every banner observable from the appointment's arrival status. Colors, icon and flag
     * are chosen now, while the texts are computed each time the view resolves them, from the
     * appointment passed here.
     */
    private void updateBanner(final Appointment appointment) {
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        // Without an organization theme no branded color can be picked, so the method returns
        // before touching any observable. They keep whatever values they held, which on the first
        // call are the initial nulls, false and zeros.
        if (theme == null) {
            // No theme available, nothing to show.
            return;
        }

        Context context = MyChartManager.applicationContext;

        boolean hasNotificationDot;
        int background;
        int icon;
        // Any status other than CHECKEDIN or SIGNEDIN falls to the default case, which treats the
        // appointment as not yet arrived: warning color, alert icon and the dot.
        switch (appointment.getArrivalStatus()) {
            case CHECKEDIN:
                hasNotificationDot = false;
                background = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
                icon = R.drawable.wp_circle_check_icon;
                break;
            case SIGNEDIN:
                // For example, a signed-in appointment eligible for eCheckIn whose eCheckIn status
                // is not Completed gets the dot; once it is Completed, it does not.
                hasNotificationDot = AppointmentDisplayUtil.isEcheckInEligible(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                background = theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
                icon = R.drawable.wp_icon_blue_arrow;
                break;
            case DEFAULT:
            default:
                hasNotificationDot = true;
                background = theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
                icon = R.drawable.wp_announcements_alert;
                break;
        }
        needsAttention.setValue(hasNotificationDot);
        backgroundColor.setValue(background);
        iconResId.setValue(icon);
        title.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                switch (appointment.getArrivalStatus()) {
                    case CHECKEDIN:
                        return context.getString(R.string.wp_appointment_arrival_banner_title_checked_in);
                    case SIGNEDIN:
                        return context.getString(R.string.wp_appointment_arrival_next_step_extra_steps_title);
                    case DEFAULT:
                    default:
                        // For a proxy viewer the title names the patient by nickname; if no
                        // patient context is found it falls back to the plain title.
                        if (Session.isCurrentProxy()) {
                            PatientContext patientContext = Session.getPatientContext();
                            if (patientContext != null) {
                                return context.getString(R.string.wp_appointment_arrival_banner_title_proxy_subject, patientContext.getPatient().getNickname());
                            }
                        }
                        return context.getString(R.string.wp_appointment_arrival_banner_title);
                }
            }
        }));
        nextStepText.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String finalString = null;
                switch (appointment.getArrivalStatus()) {
                    case CHECKEDIN:
                        // In every status, the appointment's own next-step instructions, when
                        // non-empty, take precedence over any built-in message.
                        finalString = appointment.getPatientNextStepInstructions();
                        if (StringUtilities.isEmpty(finalString)) {
                            finalString = context.getString(R.string.wp_appointment_arrival_nextstep_checkedin_message);
                        }
                        break;
                    case SIGNEDIN:
                        finalString = appointment.getPatientNextStepInstructions();
                        if (StringUtilities.isEmpty(finalString)) {
                            boolean displayCheckin = AppointmentDisplayUtil.isEcheckInEligible(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                            // Nested choice while eCheckIn is still open: an upcoming ED visit
                            // already in progress names the ED self-registration string, and any
                            // other appointment names the eCheckIn string, both inside the same
                            // message. Otherwise the default next-step message is used.
                            finalString = displayCheckin ? appointment.isUpcomingED() && appointment.isInProgress() ?
                                    context.getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.lookupString(context, CustomStrings.StringType.ED_SELF_REGISTRATION)) :
                                    context.getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN)) :
                                    context.getString(R.string.wp_appointment_arrival_nextstep_default_message);

                        }
                        break;
                    case DEFAULT:
                    default:
                        finalString = appointment.getPatientNextStepInstructions();
                        if (StringUtilities.isEmpty(finalString)) {
                            // The non-proxy default case breaks out to the shared trim below,
                            // while the proxy branches return their message directly.
                            if (!Session.isCurrentProxy()) {
                                finalString = context.getString(R.string.wp_appointment_arrival_banner_body);
                                break;
                            }
                            PatientContext patientContext = Session.getPatientContext();
                            if (patientContext != null) {
                                return context.getString(R.string.wp_appointment_arrival_banner_body_proxy_subject, patientContext.getPatient().getNickname());
                            }
                            return context.getString(R.string.wp_appointment_arrival_banner_body);
                        }
                        break;
                }
                // Instructions and fallback messages that reach this line lose leading and
                // trailing whitespace before display.
                return finalString.trim();
            }
        }));
        buttonText.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                switch (appointment.getArrivalStatus()) {
                    case CHECKEDIN:
                        // A checked-in appointment has no button action, which is signaled by
                        // empty text.
                        return "";
                    case SIGNEDIN:
                        boolean displayCheckin = AppointmentDisplayUtil.isEcheckInEligible(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                        // Follows the same branching as the next-step message: the button carries
                        // the ED self-registration or eCheckIn label only while eCheckIn is open,
                        // and empty text otherwise.
                        return displayCheckin ?
                                appointment.isUpcomingED() && appointment.isInProgress() ?
                                        CustomStrings.lookupString(context, CustomStrings.StringType.ED_SELF_REGISTRATION) :
                                        CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN) :
                                "";
                    case DEFAULT:
                    default:
                        // In the default state the button invites arrival; proxies see the
                        // patient's nickname in the label when a patient context exists.
                        if (!Session.isCurrentProxy()) {
                            return context.getString(R.string.wp_appointment_arrival_banner_button);
                        }
                        PatientContext patientContext = Session.getPatientContext();
                        if (patientContext != null) {
                            return context.getString(R.string.wp_appointment_arrival_banner_button_proxy_subject, patientContext.getPatient().getNickname());
                        }
                        return context.getString(R.string.wp_appointment_arrival_banner_button);
                }
            }
        }));
    }

    /**
     * Leaves the appointment and listener null, so populate and setCallback must follow before the
     * banner has content or the button acts.
     */
    public ArrivalViewModel() {
        // Intentionally left empty.
    }

    public ArrivalViewModel(Appointment appointment, CheckInListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        // Banner observables are filled immediately, so a view bound after construction already
        // sees the values.
        updateBanner(appointment);
    }

    /**
     * Returns AppointmentDisplayUtil.isArrivalCheckedIn for the appointment, unchanged.
     */
    public static boolean canCheckIn(Appointment appointment) {
        return AppointmentDisplayUtil.isArrivalCheckedIn(appointment);
    }

    /**
     * Performs the action associated with the arrival status.  If we are in the default
     * state, then it checks in, and otherwise it checks out.
     */
    public void performArrivalAction() {
        // Requires a listener, an appointment and a non-empty visit name; if any of them is
        // missing, the tap is ignored.
        if (listener != null && appointment != null && !StringUtilities.isEmpty(appointment.getVisitName())) {
            // Only the DEFAULT status checks in; CHECKEDIN, SIGNEDIN and any other status check
            // out.
            if (appointment.getArrivalStatus() == Appointment.ArrivalStatus.DEFAULT) {
                listener.checkIn(appointment);
            } else {
                listener.checkOut(appointment);
            }
        }
    }

    @Override
    public void setCallback(Object delegate) {
        // Delegates of any other type are ignored, and the current listener is kept.
        if (delegate instanceof CheckInListener) {
            this.listener = (CheckInListener) delegate;
        }
    }

    @Override
    public void populate(AppointmentHolder appointment) {
        // Only the appointment changes; the listener stays as it was, and every banner observable
        // is recomputed.
        this.appointment = appointment.appointment;
        updateBanner(this.appointment);
    }

    /**
     * Implemented by the caller that carries out check-in and check-out for the appointment it is
     * given.
     */
    public interface CheckInListener {
        void checkIn(Appointment appointment);
        void checkOut(Appointment appointment);
    }
}
