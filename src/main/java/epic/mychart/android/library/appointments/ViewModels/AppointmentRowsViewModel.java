package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract View Model for an appointment's sections.
 * Tracks a state with rows, header, footer text, and populating and resetting itself.
 *
 * @param <RowViewModelType> The type of the row view models this section creates.
 */

public abstract class AppointmentRowsViewModel<RowViewModelType> {
    /**
     * Mutable holder published through rowsState; callers change it and then set it again to
     * notify observers.
     */
    public static final class RowsState<RowViewModelType> {
        /**
         * Starts empty rather than null so rows can be read before the first populate.
         */
        private List<RowViewModelType> rows = new ArrayList<>();
        private DisplayText header;
        private DisplayText footer;
        private boolean loading;

        /**
         * @return A list of row view models
         */
        public List<RowViewModelType> getRows() {
            return this.rows;
        }

        /**
         * @return The string value of the provided footer, if any.
         */
        public String getFooterText(Context context) {
            return this.footer == null ? null : this.footer.getString(context);
        }

        /**
         * @return The string value of the provided header, if any.
         */
        public String getHeaderText(Context context) {
            return this.header == null ? null : this.header.getString(context);
        }

        /**
         * @return Whether or not the section is still in the process of loading, and the rows shouldn't be viewed.
         */
        public boolean isLoading() {
            return this.loading;
        }

        /**
         * @param loading Whether or not the section is still in the process of loading, and the rows shouldn't be viewed.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        /**
         * Sets the rows
         * @param rows The list of rows to set.
         */
        public void setRows(List<RowViewModelType> rows) {
            this.rows = rows;
        }

        /**
         * Sets the footer to the given value
         * @param footer The footer text.
         */
        public void setFooter(DisplayText footer) {
            this.footer = footer;
        }

        /**
         * Sets the header to the given value
         * @param header The header text.
         */
        public void setHeader(DisplayText header) {
            this.header = header;
        }
    }

    /**
     * A data binding state object for the section and its rows.
     */
    public final PEChangeObservable<RowsState<RowViewModelType>> rowsState = new PEChangeObservable<>(null);

    /**
     * Populates the section's rows based on the given appointment.
     * @param appointment The appointment to display rows for.
     */
    public abstract void populate(Appointment appointment);

    /**
     * Resets the state of the section and its rows. Sets it back to loading.
     */
    public void reset() {
        // Nothing to reset until populate has published a first state.
        RowsState<RowViewModelType> state = this.rowsState.getValue();
        if (state == null) {
            return;
        }
        state.setLoading(true);
        // The header is kept while the footer and rows are cleared.
        state.setFooter(null);
        state.setRows(new ArrayList<RowViewModelType>());
        // Setting the same instance again is what tells observers that its contents changed.
        this.rowsState.setValue(state);
    }
}
