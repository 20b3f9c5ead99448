package epic.mychart.android.library.appointments.ViewModels;

/**
 * A view model to represent an empty space between sections of appointment details
 */
public class BlankViewModel implements DetailItemViewModel {
}
