/*
 * Shows a copay row that reuses the base detail item's title, detail and button, and starts the
 * copay workflow when the button is tapped. Both setters store the copay view model so that the
 * click handler can reach it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;

/**
 * Custom view that shows copay detail.
 */
public class CopayDetailView extends FutureDetailItemView {
    /**
     * Set by either setter; it stays null until a copay model has been given, and the click
     * handler checks for that.
     */
    private CopayDetailViewModel copayViewModel;

    @Keep
    public CopayDetailView(Context context) {
        super(context);
    }

    @Override
    protected void onActionClick() {
        super.onActionClick();

        //Launch copay workflow when button pressed
        if (copayViewModel != null) {
            // Runs only after a copay model has been stored. Before that, a tap runs just the base
            // handler.
            copayViewModel.launchCopayWorkflow();
        }
    }

    public void setCopayDetailViewModel(CopayDetailViewModel copayViewModel) {
        // This super call skips this class's own setViewModel override, so the field has to be
        // stored on the next line.
        super.setViewModel((BaseAppointmentViewModel) copayViewModel);
        this.copayViewModel = copayViewModel;
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        super.setViewModel(viewModel);

        if (viewModel instanceof CopayDetailViewModel) {
            this.copayViewModel = (CopayDetailViewModel)viewModel;
        }
    }

    public CopayDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CopayDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
