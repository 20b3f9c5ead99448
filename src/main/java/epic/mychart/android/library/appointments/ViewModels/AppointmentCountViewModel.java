package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

/**
 * Viewmodel that holds an appointment count
 */
public class AppointmentCountViewModel implements DetailItemViewModel {
    /**
     * Observable which keeps track of the appointment count
     */
    public PEChangeObservable<Integer> countObservable;

    /**
     * Initializes the view model with the given appointment count
     * @param count The given appointment count
     */
    public AppointmentCountViewModel(int count) {
        // The observable starts at 0 and is then set to the real count, so observers see a change
        // from 0 to the given value.
        this.countObservable = new PEChangeObservable<>(0);
        countObservable.setValue(count);
    }
}
