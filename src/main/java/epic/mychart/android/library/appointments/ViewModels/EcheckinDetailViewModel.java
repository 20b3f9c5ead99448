/*
 * Drives the check-in or EVisit section of a future appointment's detail screen. A bind method
 * chooses a title, a detail text and a button state for one appointment, and performPrimaryAction
 * later sends a tap to the listener. bindData picks the composite, EVisit or standard bind. Each
 * bind stores the appointment, clears the inherited observables with reset and then refreshState,
 * and stops early when check-in is unavailable. The stored appointment and listener are the only
 * state shared between binding and tapping, so a tap acts on whichever appointment was bound last.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

import java.util.List;

/**
 * Screen state lives in the inherited observables; this class only decides which values to push
 * into them.
 */
public class EcheckinDetailViewModel extends FutureDetailItemViewModel implements BaseAppointmentViewModel {

    /**
     * Button choices fed to applyButtonStatus. Each one maps to a label and icon pair, except
     * COMPLETE, which sets no button and marks the action complete.
     */
    private enum EcheckinButtonStatus {
        BEGIN,
        IN_PROGRESS,
        ADDITIONAL_STEPS,
        COMPLETE,
        NEW_EVISIT_MESSAGE,
        IN_PROGRESS_EVISIT
    }

    /**
     * Receives the navigation requests chosen by performPrimaryAction; each tap calls at most one
     * of these methods.
     */
    public interface EcheckinActionListener {
        void openCompositeDetails(Appointment appointment);
        void openCompletedCheckIn(Appointment appointment);
        void openCheckIn(Appointment appointment);
        void openEvisitResponse(Appointment appointment);
    }

    /**
     * Assigned only through setCallback; while it is null, performPrimaryAction does nothing.
     */
    private EcheckinActionListener listener;
    /**
     * Last appointment passed to a bind method. When a composite has exactly one eligible
     * component, this holds that component, not the composite.
     */
    private Appointment appointment;

    /**
     * showButton runs before setButton, so the state becomes DISPLAYING_BUTTON, or LOADING while a
     * load is pending, before the new label arrives. COMPLETE changes only the state, so the
     * button observable keeps whatever value it last had.
     */
    private void applyButtonStatus(EcheckinButtonStatus status) {
        switch (status) {
            case BEGIN:
                showButton();
                setButton(new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_start_echeckin_button_title),
                        R.drawable.wp_icon_check_in_online));
                break;
            case IN_PROGRESS:
                showButton();
                setButton(new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_continue_button_title),
                        R.drawable.wp_icon_check_in_online));
                break;
            case ADDITIONAL_STEPS:
                showButton();
                setButton(new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_additional_steps_required_button_title),
                        R.drawable.wp_icon_more_info));
                break;
            case COMPLETE:
                markActionComplete();
                break;
            case NEW_EVISIT_MESSAGE:
                showButton();
                setButton(new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_evisit_new_message_button_title),
                        R.drawable.wp_inbox_messages));
                break;
            // Reuses the continue label from IN_PROGRESS, paired with the questionnaire icon
            // instead of the check-in icon.
            case IN_PROGRESS_EVISIT:
                showButton();
                setButton(new ListItemIcon(
                    new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_continue_button_title),
                    R.drawable.wp_icon_questionnaire));
                break;
        }
    }

    /**
     * Single availability gate that every bind method checks first; it delegates entirely to
     * AppointmentDisplayUtil.
     */
    public static boolean isEcheckinAvailable(Appointment appointment) {
        return AppointmentDisplayUtil.isEcheckInAvailableForVisit(appointment);
    }

    public static boolean isEcheckinAvailableFor(AppointmentItemContext item) {
        return isEcheckinAvailable(item.appointment);
    }

    /**
     * Order matters. An appointment with components takes the composite path even if it is also an
     * EVisit, and EVisit is tested before the standard path. bindAppointment is never reached from
     * here.
     */
    @Override
    public void bindData(AppointmentItemContext item) {
        if (item.appointment.hasComponentAppointments()) {
            bindCompositeAppointment(item.appointment);
        } else if (item.appointment.isEVisit()) {
            bindEvisitAppointment(item.appointment);
        } else {
            bindStandardAppointment(item.appointment);
        }
    }

    /**
     * Any object that is not an EcheckinActionListener, including null, is ignored, and the
     * previous listener is kept.
     */
    @Override
    public void setCallback(Object listener) {
        if (listener instanceof EcheckinActionListener) {
            this.listener = (EcheckinActionListener)listener;
        }
    }

    /**
     * Does nothing until both a bind and a matching setCallback have happened. The tests follow
     * bindData's priority: composite first, then an EVisit that has a response, then a completed
     * check-in, and otherwise openCheckIn. An EVisit without any response falls through to the
     * check-in status tests.
     */
    public void performPrimaryAction() {
        if (appointment != null && listener != null) {
            if (appointment.hasComponentAppointments()) {
                listener.openCompositeDetails(appointment);
            } else if (appointment.isEVisit() && appointment.getEVisit().hasAnyResponse()) {
                listener.openEvisitResponse(appointment);
            } else if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                listener.openCompletedCheckIn(appointment);
            } else {
                listener.openCheckIn(appointment);
            }
        }
    }

    /**
     * Simpler binder that uses the appointment's own display title and sets no detail text. A
     * status that matches no case keeps the title but sets no button.
     */
    public void bindAppointment(Appointment appointment) {
        this.appointment = appointment;
        // reset clears the title and detail, forces LOADING and clears actionCompleted.
        // refreshState then settles the state to DISPLAYING_BUTTON and clears the loading flag, so
        // a later showButton also yields DISPLAYING_BUTTON.
        reset();
        refreshState();

        // When check-in is unavailable, the section is left with no title and no detail, in state
        // DISPLAYING_BUTTON, and the button observable is untouched.
        if (!isEcheckinAvailable(appointment)) {
            return;
        }

        setTitleText(appointment.getDisplayTitle());
        switch (appointment.getECheckInStatus()){
            case Completed:
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case InProgress:
                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                break;
            case NotStarted:
                applyButtonStatus(EcheckinButtonStatus.BEGIN);
                break;
        }
    }

    public void bindCompositeAppointment(Appointment appointment) {
        this.appointment = appointment;
        reset();
        refreshState();

        if (!isEcheckinAvailable(appointment)) {
            return;
        }

        // Only eligible components take part below; ineligible ones affect neither the counts nor
        // the flags.
        List<Appointment> components = ListUtil.filter(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean test(Appointment component) {
                return AppointmentDisplayUtil.isEcheckInEligible(component);
            }
        });

        // A null or empty filter result ends the method with the section cleared, the same as the
        // unavailable case.
        if (components != null && components.size() > 0) {
            // A single eligible component is shown as a standalone appointment.
            // bindStandardAppointment replaces the stored appointment with that component, so
            // later taps act on the component.
            if (components.size() == 1) {
                bindStandardAppointment(components.get(0));
                return;
            }

            int completedCheckinCount = 0;
            boolean additionalStepsRequired = false;
            boolean hasVideoUrl = false;

            // Counts over the eligible components only
            for (Appointment component : components) {
                if (component.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                    completedCheckinCount++;

                    // Both flags are gathered only from completed components because they are read
                    // only in the branch where every eligible component is completed.
                    if (component.areAdditionalStepsRequired()) {
                        additionalStepsRequired = true;
                    }

                    if (AppointmentDisplayUtil.hasVideoUrl(component)) {
                        hasVideoUrl = true;
                    }
                }
            }

            // Example: with 3 eligible components and 1 completed, the detail reads 1 of 3 and the
            // button is IN_PROGRESS.
            if (completedCheckinCount < components.size()) {
                // The title and detail resolve against the composite, not a component, each time
                // the text is rendered with a Context.
                setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
                    }
                }));

                // This copy is needed because completedCheckinCount is reassigned in the loop and
                // cannot be captured by the anonymous class. components is captured directly
                // because it is never reassigned.
                final int finalCompletedCheckinCount = completedCheckinCount;
                setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                                AppointmentDisplayUtil.getEcheckinTitle(context, appointment), Integer.toString(finalCompletedCheckinCount),
                                Integer.toString(components.size()));
                    }
                }));

                // With 3 eligible components and 0 completed, the detail reads 0 of 3 and the
                // start button is shown.
                if (completedCheckinCount == 0) {
                    applyButtonStatus(EcheckinButtonStatus.BEGIN);
                } else {
                    applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                }
            } else {
                // Reached only when the completed count equals the eligible count, for example 2
                // of 2.
                setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtil.getEcheckinCompleteHeader(context, appointment);
                    }
                }));

                // Additional steps take priority over video. If one completed component needs
                // steps and another has a video URL, the steps message and button are shown.
                if (additionalStepsRequired) {
                    setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                    applyButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
                } else {
                    // The barcode message applies when any completed component has a video URL;
                    // otherwise the generic completion details for the composite are shown.
                    if (hasVideoUrl) {
                        setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                    } else {
                        setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                            @Override
                            public String resolve(Context context) {
                                return AppointmentDisplayUtil.getEcheckinCompleteDetails(context, appointment);
                            }
                        }));
                    }

                    applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                }
            }
        }
    }

    /**
     * Sets no button or title before the switch. Every branch below picks both strings and a
     * button status, and the completed check-in flag is passed to getEVisitStatus.
     */
    public void bindEvisitAppointment(Appointment appointment) {
        this.appointment = appointment;
        reset();
        refreshState();

        if (!isEcheckinAvailable(appointment)) {
            return;
        }

        final EVisit eVisit = appointment.getEVisit();
        // Declared final and assigned in every branch, including default, so the anonymous text
        // providers below can capture them.
        final int sectionTitle;
        final int detailText;
        switch (eVisit.getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                sectionTitle = R.string.wp_appointment_new_evisit_message_section_title;
                detailText = R.string.wp_appointment_new_evisit_message;
                applyButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case UNDER_REVIEW:
                sectionTitle = R.string.wp_appointment_evisit_under_review_section_title;
                detailText = R.string.wp_appointment_evisit_under_review;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            // DELETED_RESPONSE and READ_MESSAGE share the under-review section title. The deleted
            // case marks the action complete, while the read case shows the message button.
            case DELETED_RESPONSE:
                sectionTitle = R.string.wp_appointment_evisit_under_review_section_title;
                detailText = R.string.wp_appointment_evisit_has_deleted_response;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case READ_MESSAGE:
                sectionTitle = R.string.wp_appointment_evisit_under_review_section_title;
                detailText = R.string.wp_appointment_evisit_has_read_response;
                applyButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case SUBMITTED:
                sectionTitle = R.string.wp_appointment_evisit_submitted_section_title;
                detailText = R.string.wp_appointment_evisit_submitted;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            // Any other status gets the not-yet-submitted texts and the continue button with the
            // questionnaire icon.
            default:
                sectionTitle = R.string.wp_appointment_evisit_not_yet_submitted_section_title;
                detailText = R.string.wp_appointment_evisit_not_yet_submitted;
                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS_EVISIT);
                break;
        }

        // Both strings take the EVisit title from CustomStrings as their format argument, looked
        // up when the text is rendered.
        setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                return context.getString(detailText, CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE));
            }
        }));
        setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                return context.getString(sectionTitle, CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE));
            }
        }));
    }

    /**
     * Unlike bindAppointment, this builds the title through AppointmentDisplayUtil and sets detail
     * text for each handled status. Any other status leaves the section cleared.
     */
    public void bindStandardAppointment(Appointment appointment) {
        this.appointment = appointment;
        reset();
        refreshState();

        if (!isEcheckinAvailable(appointment)) {
            return;
        }

        switch (appointment.getECheckInStatus()) {
            case InProgress:
            case NotStarted:
                setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
                    }
                }));

                // NotStarted sets the start button directly instead of through BEGIN. The effect
                // is the same, because refreshState has already left the state at
                // DISPLAYING_BUTTON with actionCompleted false.
                if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.NotStarted) {
                    setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_not_started_details_message));
                    setButton(new ListItemIcon(
                            new DisplayText.ExternalBanner(R.string.wp_future_appointment_start_echeckin_button_title),
                            R.drawable.wp_icon_check_in_online));
                } else {
                    setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                        @Override
                        public String resolve(Context context) {
                            return context.getString(R.string.wp_future_appointment_echeckin_in_progress_details_message, AppointmentDisplayUtil.getEcheckinTitle(context, appointment));
                        }
                    }));
                    applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                }
                break;
            case Completed:
                setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtil.getEcheckinCompleteHeader(context, appointment);
                    }
                }));

                // Same precedence as the composite path: additional steps first, then a video URL,
                // then the generic completion details.
                if (appointment.areAdditionalStepsRequired()) {
                    setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                    applyButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
                } else {
                    if (AppointmentDisplayUtil.hasVideoUrl(appointment)) {
                        setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                    } else {
                        setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                            @Override
                            public String resolve(Context context) {
                                return AppointmentDisplayUtil.getEcheckinCompleteDetails(context, appointment);
                            }
                        }));
                    }
                    applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                }
                break;
        }
    }
}
