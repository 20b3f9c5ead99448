package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;

/**
 * Defines a view that is bound to a DetailItemViewModel.
 */
public interface AppointmentItemView {
    /**
     * Single binding entry point for a view showing one detail item.
     */
    void setViewModel(DetailItemViewModel viewModel);
}
