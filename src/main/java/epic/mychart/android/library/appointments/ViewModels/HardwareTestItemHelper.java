package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

/**
 * A view model for handling a hardware test request.
 */
public class HardwareTestItemHelper extends FutureDetailItemViewModel implements BaseAppointmentViewModel {

    /**
     * Set only by bindData when the item qualifies. It stays null otherwise, so notifyHardwareTest
     * does nothing.
     */
    private Appointment appointment;
    private HardwareTestListener listener;

    public HardwareTestItemHelper() {
        super();
    }

    /**
     * Returns whether a hardware test can be requested for the item's {@link Appointment}.
     */
    public static boolean canShow(AppointmentItemContext itemContext) {
        // Neither itemContext nor its appointment may be null; both are dereferenced without a
        // check.
        return isHardwareTestEligible(itemContext.appointment);
    }

    /**
     * Returns whether an {@link Appointment} is a video visit that offers a hardware test.
     */
    public static boolean isHardwareTestEligible(Appointment appt) {
        // Both must hold. A video visit with no test available is not eligible.
        return appt.isTelemedicine() && appt.hasHardwareTestFdiid();
    }

    @Override
    public void bindData(AppointmentItemContext itemContext) {
        // An ineligible item leaves the texts, the button and the stored appointment as they were.
        if (!canShow(itemContext)) {
            return;
        }

        this.appointment = itemContext.appointment;
        setDetailText(new DisplayText.ExternalBanner(R.string.wp_hardware_test_header));
        setTitleText(new DisplayText.ExternalBanner(R.string.wp_hardware_test_content));

        ListItemIcon button = new ListItemIcon(
                new DisplayText.ExternalBanner(R.string.wp_hardware_test_button),
                R.drawable.wp_video_visit_button_prefix
        );
        setButton(button);
    }

    @Override
    public void setCallback(Object callback) {
        // Callbacks of any other type are ignored and the previous listener is kept.
        if (callback instanceof HardwareTestListener) {
            this.listener = (HardwareTestListener)callback;
        }
    }

    /**
     * Notify the listener that a hardware test has been requested for this {@link Appointment}.
     */
    public void notifyHardwareTest() {
        // Only acts once bindData has accepted an appointment and a matching listener has been
        // set, in either order.
        if (appointment == null || listener == null) {
            return;
        }

        listener.onHardwareTestRequested(appointment);
    }

    /**
     * Callbacks for handling hardware test requests.
     */
    public interface HardwareTestListener {
        /**
         * Called when a hardware test has been requested for the appointment.
         */
        void onHardwareTestRequested(Appointment appointment);
    }
}
