/*
 * Copay variant of the appointment popup, in which each row is a CopayDetailView for one copay
 * detail. Selection events from the view model reach the CopayDetailListener as the chosen
 * appointment and workflow. The same listener also receives the dismissal callback, because
 * CopayDetailListener extends SelectionCallback.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.CompositeCopayItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;

/**
 * Popup dialog for selecting a copay workflow for an appointment.
 * Provides a listener interface that will receive an event when a selection is made.
 */
public class CopayPopupDialog extends AppointmentPopupDialog<CopayDetailViewModel, CompositeCopayItemViewModel> {

    public interface CopayDetailListener extends SelectionCallback {
        void onWorkflowSelected(Appointment context, CopayDetailViewModel.CopayWorkflow workflow);
    }

    /**
     * The listener is kept only in this field, not in the arguments. An instance the system
     * recreates through the no-argument constructor therefore has no listener until setListener is
     * called, and each callback checks for null.
     */
    private CopayDetailListener listener;

    public CopayPopupDialog() {
        super(new CompositeCopayItemViewModel());
    }

    public static CopayPopupDialog newInstance(Appointment context, CopayDetailListener listener) {
        CopayPopupDialog fragment = new CopayPopupDialog();
        fragment.setArguments(createArguments(context));
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected SelectionCallback getSelectionListener() {
        return listener;
    }

    @Override
    protected View createRowView(CopayDetailViewModel viewModel) {
        CopayDetailView view = new CopayDetailView(getContext());
        view.setCopayDetailViewModel(viewModel);
        return view;
    }

    @Override
    protected void bindViewModel(CompositeCopayItemViewModel viewModel) {
        super.bindViewModel(viewModel);

        // This is bound after super.bindViewModel because its unregister step would otherwise
        // remove it. Events arriving with no listener or a null payload are dropped.
        viewModel.selectionEvents.bindEvent(this, new IPEEventInfoListener<CopayPopupDialog, AppointmentViewModel.CopayEvent>() {
            @Override
            public void onEvent(CopayPopupDialog source, AppointmentViewModel.CopayEvent event) {
                if (listener != null && event != null) {
                    listener.onWorkflowSelected(event.appointment, event.workflow);
                }
            }
        });
    }

    public void setListener(CopayDetailListener listener) {
        this.listener = listener;
    }
}
