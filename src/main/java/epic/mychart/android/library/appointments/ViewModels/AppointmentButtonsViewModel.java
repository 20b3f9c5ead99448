package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.general.CustomStrings;

/**
 * Viewmodel for the buttons below the appointment details
 */
public class AppointmentButtonsViewModel {
    /**
     * Listener for the user actions associated with the buttons
     */
    public interface CancelRescheduleListener {
        /**
         * Called when the cancel/reschedule button is pressed
         * @param appointment The selected appointment
         */
        public void onCancelReschedule(Appointment appointment);

        /**
         * Called when the cancel button is pressed, but instead of direct canceling, a request must be made.
         * @param appointment The selected appointment
         */
        public void onRequestCancel(Appointment appointment);

        /**
         * Called when the reschedule button is pressed, but does not include appointments that can be cancel/reschedule'd
         * @param appointment The selected appointment
         */
        public void onReschedule(Appointment appointment);

        /**
         * Called when the cancel button is pressed for appointments that must be canceled by calling
         * and have an office phone number
         * @param appointment The selected appointment
         */
        public void onCallOffice(Appointment appointment);

        /**
         * Called when a cancel request is made for the appointment
         * @param appointment The selected appointment
         */
        public void onCancel(Appointment appointment);

        /**
         * Notifies the listener that a message should be sent about this appointment
         * @param mrn The MRN associated with the appointment
         * @param prefilledText The body of the message
         */
        public void onSendMessage(String mrn, String prefilledText);

        /**
         * Called when the cancel button is pressed for appointments that can be directly canceled
         * @param appointment The selected appointment
         */
        void onDirectCancel(Appointment appointment);

        /**
         * Called when the cancel button is pressed for appointments that can't be canceled directly,
         * by request, or by calling a known office number
         * @param appointment The selected appointment
         */
        void onContactRequested(Appointment appointment);

    }


    private AppointmentService.CancelRescheduleAvailability availability;  // Specifies whether cancel and/or reschedule should be active
    private CancelRescheduleListener listener;  // Listener to relay signals from user action

    private Appointment appointment;

    // DisplayText providers for the button's title, subtitle, accessibility label, and message
    private DisplayText titleProvider;
    private DisplayText subtitleProvider;
    private DisplayText accessibilityLabelProvider;
    private DisplayText messageProvider;

    private ListItemIcon actionButton;
    private ListItemIcon calendarButton;

    /**
     * Returns the stringified title of this appointment's buttons
     * @param context Android context used for retrieving strings
     * @return The stringified title
     */
    public String getTitle(final Context context) {
        if (titleProvider == null) return null;
        return titleProvider.getString(context);
    }
    /**
     * Returns the stringified subtitle of this appointment's buttons
     * @param context Android context used for retrieving strings
     * @return The stringified subtitle
     */
    public String getSubtitle(final Context context) {
        if (subtitleProvider == null) return null;
        return subtitleProvider.getString(context);
    }

    /**
     * Returns the accessibility label for the appointment buttons
     * @param context Android context used for retrieving strings
     * @return The accessibility label, or null if there is none
     */
    public String getAccessibilityLabel(final Context context) {
        if (accessibilityLabelProvider == null) return null;
        return accessibilityLabelProvider.getString(context);
    }

    /**
     * @return The current cancel/reschedule availability status associated with the viewmodel
     */
    public AppointmentService.CancelRescheduleAvailability getAvailability() {
        return availability;
    }

    /**
     * @return The button for cancelling and/or rescheduling this appointment, if available
     */
    public ListItemIcon getActionButton() { return actionButton; }

    /**
     * @return The button for adding this appointment to the calendar, if available
     */
    public ListItemIcon getCalendarButton() { return calendarButton; }


    /**
     * Constructs the viewmodel based on the appointment and cancel/reschedule availability.
     *
     * @param appointment The appointment to display
     */
    public AppointmentButtonsViewModel(final Appointment appointment, CancelRescheduleListener listener) {
        // Setup backing appointment and listeners
        this.appointment = appointment;
        // Availability starts as NONE and is overwritten below once the service has computed the
        // real value.
        this.availability = AppointmentService.CancelRescheduleAvailability.NONE;
        this.listener = listener;

        // The title and message are computed lazily from a Context each time they are read, so
        // they follow the appointment's current times.
        setTitleProvider(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
            }
        }));

        setMessageProvider(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtil.getArrivalTimeText(context, appointment);
            }
        }));

        setSubtitleProvider(AppointmentDisplayUtil.getDurationDisplay(appointment));

        // Figure out the availability of the selected appointment
        AppointmentService.CancelRescheduleAvailability availability = AppointmentService.getCancelRescheduleAvailability(appointment);
        setAvailability(availability);

        // Set up the action button for the available actions
        switch (availability) {
            case CANCEL_RESCHEDULE: {
                DisplayText title =new DisplayText.ExternalBanner(R.string.wp_future_appointment_change_appointment_button_title_cancel_reschedule);
                setActionButton(new ListItemIcon(title, R.drawable.wp_icon_change_appointment));
                accessibilityLabelProvider = new DisplayText.ExternalBanner(R.string.wp_appointment_acc_cancel_reschedule_appointment_button);
                break;
            }
            case CANCEL: {
                // Linked appointments are cancelled together, so the plural title counts them; for
                // example, three linked appointments pick the plural form for 3, otherwise 1.
                final int count = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;

                DisplayText title =new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        // ED visits and e-visits get their own cancel wording; only the remaining
                        // appointments use the count-based plural string.
                        if (appointment!= null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_future_visit_change_visit_button_title_cancel);
                        } else if (appointment != null && appointment.isEVisit()) {
                            return context.getResources().getString(R.string.wp_future_appointment_change_appointment_button_title_cancel_evisit,
                                    CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE));
                        } else {
                            return context.getResources().getQuantityString(R.plurals.wp_future_appointment_change_appointment_button_title_cancel, count);
                        }
                    }
                });

                setActionButton(new ListItemIcon(title, R.drawable.wp_icon_cancel));
                accessibilityLabelProvider = new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_visit_acc_cancel_visit_button);
                        } else {
                            return context.getResources().getQuantityString(R.plurals.wp_appointment_acc_cancel_appointment_button, count);
                        }
                    }
                });
                break;
            }
            case RESCHEDULE: {
                DisplayText title =new DisplayText.ExternalBanner(R.string.wp_future_appointment_change_appointment_button_title_reschedule);
                setActionButton(new ListItemIcon(title, R.drawable.wp_icon_change_appointment));
                accessibilityLabelProvider = new DisplayText.ExternalBanner(R.string.wp_appointment_acc_reschedule_appointment_button);
                break;
            }
            // With NONE no action button or accessibility label is set, so both stay null.
            case NONE: {
                break;
            }
        }


        // The calendar button is tied to the reschedule check, not to the availability switch
        // above.
        if (AppointmentDisplayUtil.canReschedule(appointment)) {
            DisplayText title = new DisplayText.ExternalBanner(R.string.wp_appointments_add_to_calendar_alert_action_title);
            setCalendarButton(new ListItemIcon(title, R.drawable.wp_icon_add_to_cal));
        }
    }

    /**
     * Notifies the listener according to the appointment's cancellation type
     */
    private void dispatchCancellation() {
        if (listener == null) return;
        AppointmentService.AppointmentCancellationType cancellationType =
                AppointmentService.getCancellationType(appointment);
        // A CALL type with no office phone falls back to a contact request, as does NONE, so the
        // user always gets some route to cancel.
        switch (cancellationType) {
            case DIRECT:
                listener.onDirectCancel(appointment);
                break;
            case REQUEST:
                listener.onRequestCancel(appointment);
                break;
            case CALL:
                if (StringUtils.isBlank(appointment.getOfficePhone())) {
                    listener.onContactRequested(appointment);
                } else {
                    listener.onCallOffice(appointment);
                }
                break;
            case NONE:
                listener.onContactRequested(appointment);
                break;
            default:
                break;
        }
    }

    /**
     * Messaging needs both an MRN and arrival time text; if either is blank, the option should not
     * be offered.
     */
    public boolean canSendMessage(final Context context) {
        final String mrnText = appointment.getMrn();
        final String message = AppointmentDisplayUtil.getArrivalTimeText(context, appointment);

        return (!StringUtils.isBlank(mrnText) && !StringUtils.isBlank(message));
    }


    /**
     * Notifies the delegate that a cancel request has been made.
     */
    public void notifyCancel() {
        if (listener == null) return;
        listener.onCancel(appointment);
    }

    /**
     * Notifies the listener of the primary action according to the appointment's availability
     */
    public void performPrimaryAction() {
        // Availability is looked up again here rather than read from the stored field, so the
        // action follows the service's current answer.
        AppointmentService.CancelRescheduleAvailability availability = AppointmentService.getCancelRescheduleAvailability(appointment);
        // Perform the appropriate action depending on the cancel/reschedule availability
        switch (availability) {
            case CANCEL_RESCHEDULE:
                if (listener != null) listener.onCancelReschedule(appointment);
                break;
            case CANCEL:
                dispatchCancellation();
                break;
            case RESCHEDULE:
                if (listener != null) listener.onReschedule(appointment);
                break;
            default:
                break;
        }
    }

    public void sendMessage(Context context) {
        if (listener == null) return;

        String mrn = appointment.getMrn();
        String prefilledText = getMessageText(context);
        // The send is skipped quietly when the MRN or the prefilled text is blank, mirroring
        // canSendMessage.
        if (!StringUtils.isBlank(mrn) && !StringUtils.isBlank(prefilledText)) {
            listener.onSendMessage(mrn, prefilledText);
        }
    }

    public String getMessageText(Context context) {
        return messageProvider == null ? null : messageProvider.getString(context);
    }

    public void setTitleProvider(DisplayText titleProvider) {
        this.titleProvider = titleProvider;
    }
    public void setSubtitleProvider(DisplayText subtitleProvider) {
        this.subtitleProvider = subtitleProvider;
    }
    public void setActionButton(ListItemIcon actionButton) {
        this.actionButton = actionButton;
    }
    public void setAvailability(AppointmentService.CancelRescheduleAvailability availability) {
        this.availability = availability;
    }
    public void setCalendarButton(ListItemIcon calendarButton) { this.calendarButton = calendarButton; }
    public void setMessageProvider(DisplayText messageProvider) {
        this.messageProvider = messageProvider;
    }

}
