/*
 * Extends FutureDetailItemView so that its action confirms the appointment. setViewModel remembers
 * the model when it is a ConfirmationItemViewModel, and the action click runs the base behaviour
 * before asking that model to confirm.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.ConfirmationItemViewModel;

/**
 * Subclass of FutureDetailItemView for rendering a confirmation item.
 */
public class ConfirmationDetailView extends FutureDetailItemView {
    private ConfirmationItemViewModel vm;

    @Keep
    public ConfirmationDetailView(Context context) {
        super(context);
    }

    public ConfirmationDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // Base handling runs first; without a confirmation model, the click does only that.
        super.onActionClick();
        if (vm != null) {
            vm.confirmAppointment();
        }
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // The base class receives every model, but the field is assigned only for confirmation
        // models; otherwise it keeps its earlier value.
        super.setViewModel(viewModel);

        if (viewModel instanceof ConfirmationItemViewModel) {
            ConfirmationItemViewModel confirmationViewModel = (ConfirmationItemViewModel)viewModel;
            this.vm = confirmationViewModel;
        }
    }
}
