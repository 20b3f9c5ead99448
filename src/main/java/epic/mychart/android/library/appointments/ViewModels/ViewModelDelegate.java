package epic.mychart.android.library.appointments.ViewModels;

/**
 * A common interface for all view model delegates
 */
public interface ViewModelDelegate {
}
