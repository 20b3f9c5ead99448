/*
 * An arrival detail row that forwards its action click to a FutureAppointmentHelloViewModel when
 * one is bound.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentHelloViewModel;

public class AppointmentArrivalDetailView extends FutureDetailItemView
        implements FutureDetailBinding {

    private FutureAppointmentHelloViewModel helloViewModel;

    @Keep
    public AppointmentArrivalDetailView(Context context) {
        super(context);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overrides the base view's action hook; with no hello view model bound, the click is dropped.
     */
    @Override
    protected void onActionClick() {
        if (helloViewModel != null) {
            helloViewModel.onHelloButtonClicked();
        }
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // The base class receives every model first; only after that is the hello reference
        // updated.
        super.setViewModel(viewModel);
        // A view model of another type clears any earlier hello view model, so a later
        // click is ignored.
        if (viewModel instanceof FutureAppointmentHelloViewModel) {
            helloViewModel = (FutureAppointmentHelloViewModel) viewModel;
        } else {
            helloViewModel = null;
        }
    }
}
