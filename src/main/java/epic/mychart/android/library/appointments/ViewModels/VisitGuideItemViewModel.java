/*
 * A get-ready item that shows a visit guide button when the appointment qualifies.
 * shouldShowVisitGuide decides eligibility, bindData fills the detail text, title and button only
 * when that check passes, and a click is forwarded to the VisitGuideListener received through
 * setCallback.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

/**
 * A view model to show a visit guide button
 */
public class VisitGuideItemViewModel extends FutureDetailItemViewModel implements BaseAppointmentViewModel
{
    private VisitGuideListener listener;

    public interface VisitGuideListener {
        void onVisitGuideTapped();
    }

    public static boolean shouldShowVisitGuide(AppointmentItemContext itemContext) {
        boolean shouldShow = false;
        // Admission-category appointments with no procedures are excluded before any access checks
        // run.
        if (itemContext.appointment.isAdmissionCategory() && itemContext.appointment.getProcedureCount() == 0) {
            shouldShow = false;
        } else if (itemContext.appointment.isOrgInfoValid()) {
            shouldShow = false;
        } else {
            // Requires both the PATIENTVISITGUIDE access and the visit-guide feature flag; if
            // either fails, the visit-guide data is not examined.
            shouldShow = Session.hasAccessForCurrent("PATIENTVISITGUIDE") && Session.hasFeature2017(AuthenticateResponse.Available2017Features.VISIT_GUIDE);
            // The component appointments are checked first, then the appointment's own visit-guide
            // flag; either one passing is enough.
            if (shouldShow) {
                // Only show if the appointment or any of its component appointments has PVG2 info
                shouldShow = ListUtil.anyMatch(itemContext.appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                    @Override
                    public boolean test(Appointment appointment) {
                        return appointment.hasPvg();
                    }
                }) || itemContext.appointment.hasPvg();
            }
        }

        return shouldShow;
    }

    @Override
    public void bindData(AppointmentItemContext itemContext) {
        // Returns before reset when the guide should not show, so an ineligible context leaves the
        // current content as it was.
        if (!shouldShowVisitGuide(itemContext)) return;

        reset();
        refreshState();
        final ListItemIcon visitGuideButton = new ListItemIcon(
                new DisplayText.ExternalBanner(R.string.wp_future_appointment_view_visit_guide_button_title),
                R.drawable.wp_icon_appointments_pvg);
        setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_visit_guide_detail_title));
        setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_visit_guide_detail_message));
        setButton(visitGuideButton);
    }

    public void onVisitGuideClicked() {
        if (listener != null) listener.onVisitGuideTapped();
    }

    @Override
    public void setCallback(Object listener) {
        // Objects that don't implement VisitGuideListener are ignored, so clicks do nothing until
        // a matching callback is set.
        if (listener instanceof VisitGuideListener) this.listener = (VisitGuideListener)listener;
    }
}
