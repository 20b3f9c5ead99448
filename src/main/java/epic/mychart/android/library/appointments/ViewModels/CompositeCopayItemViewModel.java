/*
 * Builds the copay section for an appointment made of component appointments. A CopaySummary of
 * the appointment supplies the rows, one CopayDetailViewModel per summarized appointment, plus
 * formatted prepay and paid totals for a footer, and a fixed header. All of these are published
 * together as one RowsState. Each row has this object as its callback, so a workflow chosen in any
 * row is passed on through selectionEvents as a CopayEvent.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.AppLogger;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.List;

public class CompositeCopayItemViewModel extends AppointmentRowsViewModel<CopayDetailViewModel>  implements CopayDetailViewModel.CopayActionListener {
    /**
     * Observers subscribe here to learn which component appointment and which copay workflow a row
     * chose.
     */
    public final PEEventInfoObservable<AppointmentViewModel.CopayEvent> selectionEvents = new PEEventInfoObservable<>();

    @Override
    public void populate(Appointment appointment) {
        // A non-composite appointment returns before anything is built, so any state already in
        // rowsState stays as it was.
        if (!appointment.hasComponentAppointments()) {
            return;
        }
        CopayDetailViewModel.CopaySummary summary = new CopayDetailViewModel.CopaySummary(appointment);
        // An empty summary also publishes nothing, so there is never a state with zero rows from
        // this method.
        if (summary.getAppointments().size() == 0) {
            return;
        }
        RowsState<CopayDetailViewModel> state = new RowsState<>();
        state.setLoading(false);

        //build rows
        List<CopayDetailViewModel> rows = new ArrayList<>();
        for (Appointment appt : summary.getAppointments()) {
            CopayDetailViewModel item = new CopayDetailViewModel(appt);
            // With this object as callback, row actions come back to onWorkflowSelected and
            // onMultipleAppointments below.
            item.setCallback(this);
            rows.add(item);
        }
        state.setRows(rows);

        //build footer
        final String prepayTotalText = SessionUtil.formatAmount(summary.getPrepayTotal());
        final String paidTotalText = SessionUtil.formatAmount(summary.getPaidTotal());
        state.setFooter(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                // The footer is two lines, the amount due and then the amount paid, joined by a
                // newline.
                return context.getString(R.string.wp_composite_appointment_total_payment_due, prepayTotalText) + "\n" +
                        context.getString(R.string.wp_composite_appointment_total_payment_paid, paidTotalText);
            }
        }));

        //build header
        state.setHeader(new DisplayText.ExternalBanner(R.string.wp_appointment_payment_name));

        // Rows, footer and header are all set before this single call, so observers never see a
        // partly built state.
        this.rowsState.setValue(state);
    }

    @Override
    public void onWorkflowSelected(Appointment appointment, CopayDetailViewModel.CopayWorkflow selectedWorkflow) {
        // The chosen appointment and workflow are wrapped into one event; no other state of this
        // view model changes.
        selectionEvents.fire(new AppointmentViewModel.CopayEvent(appointment, selectedWorkflow));
    }

    @Override
    public void onMultipleAppointments(Appointment appointment) {
        // Only writes a log entry; no event is fired and the rows are left unchanged.
        AppLogger.getInstance().log("launchCompositeCopaySelectionDialog should never get called in CopaySelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
