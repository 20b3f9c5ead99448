package epic.mychart.android.library.appointments.ViewModels;

/**
 * Common type for the appointment detail item view models.
 */
public interface DetailItemViewModel {
}
