/*
 * Holds the observable title, style and visibility of the start-video button for an appointment.
 * updateVideoButton chooses one of two paths: with a video visit ID the button reflects whether
 * the visit can be joined, and otherwise it reflects whether the device has a camera and
 * microphone, offering a test when the visit is outside its join window. Views read the state only
 * through the three observables, and each update sets title and style before visibility.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.DeviceUtil;

/**
 * View model for the "Start video" button.
 */
public class StartVideoButtonViewModel {
    /**
     * Title and style start as null and visibility as false, so the button is hidden until an
     * update runs.
     */
    private final PEChangeObservable<DisplayText> titleObservable = new PEChangeObservable<>(null);
    private final PEChangeObservable<ButtonStyle> buttonStyleObservable = new PEChangeObservable<>(null);
    private final PEChangeObservable<Boolean> visibleObservable = new PEChangeObservable<>(false);

    public enum ButtonStyle {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * Updates the video button display based on whether the appointment can be joined.
     */
    private void updateForFutureAppointment(Appointment appt) {
        // If telemedicine is not allowed, only visibility is set to false; the title and style
        // from earlier calls stay.
        if (!canJoinTelemedicine(appt)) {
            visibleObservable.setValue(false);
            return;
        }
        getTitleObservable().setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointment_start_video_button_title));
        // The button is shown even when the visit cannot be joined yet, styled UNAVAILABLE.
        getButtonStyleObservable().setValue(appt.canJoinVideoVisit() ? ButtonStyle.AVAILABLE : ButtonStyle.UNAVAILABLE);
        visibleObservable.setValue(true);
    }

    /**
     * Updates the video button display based on the device's camera and microphone.
     */
    private void updateForHardwareCheck(Context context, Appointment appt) {
        // Only appointments with a video visit reach the hardware check; others just hide the
        // button.
        if (!isVideoAppointment(appt)) {
            visibleObservable.setValue(false);
            return;
        }
        int titleStringResource = 0;
        // Starts as UNAVAILABLE, so each missing-hardware case keeps that style and changes only
        // the title.
        ButtonStyle buttonStyle = ButtonStyle.UNAVAILABLE;
        switch (DeviceUtil.getVideoMissingHardware(context)) {
            case NO_CAMERA_OR_MICROPHONE:
                titleStringResource = R.string.wp_future_appointment_video_button_title_no_mike_no_camera;
                break;
            case NO_CAMERA:
                titleStringResource = R.string.wp_future_appointment_video_button_title_no_camera;
                break;
            case NO_MICROPHONE:
                titleStringResource = R.string.wp_future_appointment_video_button_title_no_mike;
                break;
            case ALL_HARDWARE_PRESENT:
                // Joinable gives the start title, available; outside the join window gives the
                // test title, still available; any other reason gives the start title,
                // unavailable.
                if (appt.canJoinVideoVisit()) {
                    titleStringResource = R.string.wp_future_appointment_start_video_button_title;
                    buttonStyle = ButtonStyle.AVAILABLE;
                } else if (appt.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                    titleStringResource = R.string.wp_future_appointment_test_video_button_title;
                    buttonStyle = ButtonStyle.AVAILABLE;
                } else {
                    titleStringResource = R.string.wp_future_appointment_start_video_button_title;
                    buttonStyle = ButtonStyle.UNAVAILABLE;
                }
                break;
            default:
                break;
        }
        getTitleObservable().setValue(new DisplayText.ExternalBanner(titleStringResource));
        getButtonStyleObservable().setValue(buttonStyle);
        visibleObservable.setValue(true);
    }

    private boolean canJoinTelemedicine(Appointment appt) {
        // True when the appointment has no valid organization info, or when telehealth is enabled.
        return (!appt.isOrgInfoValid() || TelemedicineUtil.isTelehealthEnabled());
    }

    private boolean isVideoAppointment(Appointment appt) {
        return AppointmentDisplayUtil.isVideoVisitPresent(appt);
    }

    public PEChangeObservable<ButtonStyle> getButtonStyleObservable() {
        return buttonStyleObservable;
    }

    public PEChangeObservable<Boolean> getVisibleObservable() {
        return visibleObservable;
    }

    public PEChangeObservable<DisplayText> getTitleObservable() {
        return titleObservable;
    }

    /**
     * Changes only the title; style and visibility keep their current values.
     */
    void showStartTitle() {
        getTitleObservable().setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointment_start_video_button_title));
    }

    void showTestTitle() {
        getTitleObservable().setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointment_test_video_button_title));
    }

    /**
     * Updates the title, style and visibility of the video button for the given appointment.
     */
    public void updateVideoButton(Context context, Appointment appt) {
        // An ID other than the empty string takes the joinability path, and an empty ID takes the
        // hardware path.
        if (!appt.getVideoVisitId().equals("")) {
            updateForFutureAppointment(appt);
        } else {
            updateForHardwareCheck(context, appt);
        }
    }

    public void hideVideoButton() {
        // Only visibility changes, so the title and style are kept for the next time the button is
        // shown.
        visibleObservable.setValue(false);
    }

}
