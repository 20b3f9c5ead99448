/*
 * Shows the e-check-in card as a detail item and runs the view model's primary action when its
 * button is tapped.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.EcheckinDetailViewModel;

/**
 * Custom view for Echeckin card
 */
public class EcheckinDetailView extends FutureDetailItemView {
    /**
     * Stays null until an e-check-in model has been bound.
     */
    private EcheckinDetailViewModel echeckinViewModel;

    @Keep
    public EcheckinDetailView(Context context) {
        super(context);
    }

    @Override
    protected void onActionClick() {
        super.onActionClick();

        //Launch echeckin workflow when button pressed
        if (echeckinViewModel != null) {
            // Only a stored e-check-in model gets the action. Before one is set, a tap runs just
            // the base handler, which is empty.
            echeckinViewModel.performPrimaryAction();
        }
    }

    public void setViewModel(EcheckinDetailViewModel viewModel) {
        // Routes through the base-typed overload, so binding and storing the field happen in one
        // place.
        this.setViewModel((BaseAppointmentViewModel)viewModel);
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        super.setViewModel(viewModel);

        // A model of another type is still bound by the base class but leaves the stored
        // e-check-in model unchanged.
        if (viewModel instanceof EcheckinDetailViewModel) {
            this.echeckinViewModel = (EcheckinDetailViewModel)viewModel;
        }
    }

    public EcheckinDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcheckinDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
