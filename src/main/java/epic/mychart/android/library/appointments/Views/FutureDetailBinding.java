package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;

/**
 * Defines a view that is bound to a BaseAppointmentViewModel.
 */
public interface FutureDetailBinding {
    /**
     * Single binding entry point for a view showing one appointment.
     */
    void setViewModel(BaseAppointmentViewModel viewModel);
}
