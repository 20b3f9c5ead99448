/*
 * eCheckin variant of the appointment popup, in which each row is an EcheckinDetailView. The view
 * model has two events: detailsEvent maps to onCheckinDetails and joinEvent maps to
 * onCheckinAction, and each passes the event's appointment. The same listener receives the
 * dismissal callback through SelectionCallback.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.EcheckinDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.EcheckinSelectionDialogViewModel;

/**
 * Popup dialog for selecting an appointment to view or start eCheckin for.
 * Provides a listener interface that will receive an event when a selection is made.
 */
public class EcheckinPopupDialog extends AppointmentPopupDialog<EcheckinDetailViewModel, EcheckinSelectionDialogViewModel> {

    public interface EcheckinListener extends SelectionCallback {
        void onCheckinDetails(Appointment context);
        void onCheckinAction(Appointment context);
    }

    /**
     * The listener lives only in this field, not in the arguments. An instance recreated through
     * the no-argument constructor has none until setListener is called, so both event handlers
     * check for null first.
     */
    private EcheckinListener listener;

    public EcheckinPopupDialog() {
        super(new EcheckinSelectionDialogViewModel());
    }

    public static EcheckinPopupDialog newInstance(Appointment context, EcheckinListener listener) {
        EcheckinPopupDialog fragment = new EcheckinPopupDialog();
        fragment.setArguments(createArguments(context));
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected SelectionCallback getSelectionListener() {
        return listener;
    }

    @Override
    protected View createRowView(EcheckinDetailViewModel viewModel) {
        EcheckinDetailView view = new EcheckinDetailView(getContext());
        view.setViewModel(viewModel);
        return view;
    }

    @Override
    protected void bindViewModel(EcheckinSelectionDialogViewModel viewModel) {
        // This must run first, because it unregisters this dialog's observers and would also
        // remove the two event bindings below if they were made earlier.
        super.bindViewModel(viewModel);

        viewModel.detailsEvent.bindEvent(this, new IPEEventInfoListener<EcheckinPopupDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinPopupDialog sender, Appointment appointment) {
                // A missing listener or a null appointment drops the event without any call.
                if (listener != null && appointment != null) {
                    listener.onCheckinDetails(appointment);
                }
            }
        });

        viewModel.joinEvent.bindEvent(this, new IPEEventInfoListener<EcheckinPopupDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinPopupDialog sender, Appointment appointment) {
                // This uses the same guard as the details event, so a join without a listener or
                // an appointment is ignored.
                if (listener != null && appointment != null) {
                    listener.onCheckinAction(appointment);
                }
            }
        });
    }

    public void setListener(EcheckinListener listener) {
        this.listener = listener;
    }
}
