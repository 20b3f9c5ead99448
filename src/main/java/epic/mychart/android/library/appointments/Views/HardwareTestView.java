/*
 * Forwards action-button taps on the hardware test item to a HardwareTestItemHelper, keeping that
 * helper from whichever view model is set.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.HardwareTestItemHelper;

/**
 * A view for the hardware test item on the Future Appointment Detail Page
 */
public class HardwareTestView extends FutureDetailItemView {

    /**
     * Set only when a HardwareTestItemHelper arrives; other view models leave the previous value
     * in place.
     */
    private HardwareTestItemHelper viewModel;

    @Keep
    public HardwareTestView(Context context) {
        super(context);
    }

    @Override
    protected void onActionClick() {
        // Taps before a helper has been set do nothing.
        if (viewModel != null) {
            viewModel.notifyHardwareTest();
        }
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // The base class receives every view model, while only the helper subtype is kept for
        // handling taps.
        super.setViewModel(viewModel);
        if (viewModel instanceof HardwareTestItemHelper) {
            this.viewModel = (HardwareTestItemHelper)viewModel;
        }
    }

    public HardwareTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HardwareTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
