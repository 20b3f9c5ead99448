/*
 * Shows a list of rows for an appointment in an alert dialog, with the rows supplied by a view
 * model of type ViewModelType. A subclass passes that view model to the constructor, builds each
 * row's view in createRowView and names the party to notify on dismissal in getSelectionListener.
 * The appointment is carried in the fragment arguments. onCreateDialog inflates the layout,
 * populates or resets the view model from the appointment and binds rowsState. Each change to
 * rowsState then rebuilds the title, subtitle, rows and loading state. reload, clearSelection and
 * selectAppointment let callers drive the same view model after the dialog is created.
 */
package epic.mychart.android.library.appointments.Views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.AppointmentRowsViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Base dialog that displays a list of rows for an appointment.
 * Extend this class and implement the required functions to define the specific type of information you want to display.
 */
public abstract class AppointmentPopupDialog<RowViewModelType, ViewModelType extends AppointmentRowsViewModel<RowViewModelType>> extends androidx.appcompat.app.AppCompatDialogFragment {

    /**
     * A subclass's listener interface extends this one, and onDismiss calls it after any dismissal
     * of the dialog, including the close button.
     */
    public interface SelectionCallback {
        void onDismissed(AppointmentPopupDialog dialog);
    }

    /**
     * Bundle key under which createArguments stores the appointment and onCreateDialog reads it
     * back.
     */
    private static final String ComponentAppointmentSelectionDialog_CompositeAppointmentsKey = "ComponentAppointmentSelectionDialog.CompositeAppointmentsKey";

    /**
     * Builds the arguments that subclasses attach in newInstance. A null appointment is allowed
     * and makes onCreateDialog reset the view model instead of populating it.
     */
    protected static Bundle createArguments(Appointment context) {
        Bundle args = new Bundle();
        args.putParcelable(ComponentAppointmentSelectionDialog_CompositeAppointmentsKey, context);
        return args;
    }

    /**
     * A single instance is used for the dialog's whole lifetime, and the binding, reload,
     * clearSelection and selectAppointment all act on it.
     */
    private final ViewModelType viewModel;
    public AppointmentPopupDialog(ViewModelType viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * These are assigned only in onCreateDialog when an activity and arguments exist. Until then
     * they are null, which reload detects through titleLabel.
     */
    private TextView titleLabel;
    private TextView subtitleLabel;
    private LinearLayout rowLinearLayout;
    private ProgressBar loadingIndicator;
    private TextView closeButton;

    protected abstract AppointmentPopupDialog.SelectionCallback getSelectionListener();
    protected abstract View createRowView(RowViewModelType viewModel);

    /**
     * Without a theme the layout's own colors stay. The title and subtitle share the header text
     * color, and the close button takes the tint color.
     */
    private void applyThemeColors() {
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) return;

        titleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        subtitleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        closeButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Binds the dialog to its view model again so it shows the model's current rows. Does nothing
     * before the dialog's views exist.
     */
    public void reload() {
        if (titleLabel == null) return;
        bindViewModel(viewModel);
    }

    /**
     * This changes only the view model. What the dialog shows follows through the rowsState
     * binding once that binding exists.
     */
    public void clearSelection() {
        viewModel.reset();
    }
    public void selectAppointment(Appointment appt) {
        viewModel.populate(appt);
    }

    /**
     * Subclasses override this to bind their own events and must call it first, because the
     * unregister step below would otherwise drop the observers they had just added.
     */
    protected void bindViewModel(final ViewModelType viewModel) {
        // Drops the observers registered for this dialog so that a repeated call, such as from
        // reload, starts from a clean set instead of adding a second listener.
        PEBindingManager.unregisterObserver(this);

        viewModel.rowsState.bind(this, new IPEChangeEventListener<AppointmentPopupDialog<RowViewModelType, ViewModelType>, AppointmentRowsViewModel.RowsState<RowViewModelType>>() {
            @Override
            public void onChange(AppointmentPopupDialog<RowViewModelType, ViewModelType> target, AppointmentRowsViewModel.RowsState<RowViewModelType> oldValue, AppointmentRowsViewModel.RowsState<RowViewModelType> newValue) {
                if (newValue == null) return;

                Context context = target.getContext();
                // A detached fragment has no context, so the update is skipped and the previous
                // content stays on screen.
                if (context == null) return;

                SessionUtil.setLabelText(target.titleLabel, newValue.getHeaderText(context));
                SessionUtil.setLabelText(target.subtitleLabel, newValue.getFooterText(context));

                boolean isFirst = true;
                // Rows are rebuilt from scratch on every state change, so views from an earlier
                // state never remain.
                target.rowLinearLayout.removeAllViews();
                for (RowViewModelType row : newValue.getRows()) {
                    // A separator goes before every row except the first. Three rows therefore
                    // give five children: row, separator, row, separator, row. Without an
                    // activity, no separators are added.
                    if (!isFirst && target.getActivity() != null) {
                        // Add a separator line between rows
                        View separator = target.getActivity().getLayoutInflater().inflate(R.layout.wp_thin_separator, null);
                        // The separator height dimension is rounded to whole pixels, so a value of
                        // 1.5 becomes 2.
                        ViewGroup.LayoutParams separatorLayout = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Math.round(target.getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                        target.rowLinearLayout.addView(separator, separatorLayout);
                    }
                    isFirst = false;

                    View rowView = target.createRowView(row);

                    // Force rows to all be the same size
                    LinearLayout.LayoutParams rowViewLayout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowViewLayout.weight = 1;

                    target.rowLinearLayout.addView(rowView, rowViewLayout);
                }

                // Rows are built even while loading, but they stay hidden behind the progress
                // indicator until a state arrives with isLoading false.
                if (newValue.isLoading()) {
                    target.loadingIndicator.setVisibility(View.VISIBLE);
                    target.rowLinearLayout.setVisibility(View.GONE);
                } else {
                    target.loadingIndicator.setVisibility(View.GONE);
                    target.rowLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        SelectionCallback callback = getSelectionListener();
        if (callback != null) {
            callback.onDismissed(this);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle arguments = this.getArguments();
        // Without an activity or arguments, the base dialog is returned with none of this layout,
        // the view fields stay null, and reload does nothing.
        if (activity == null || arguments == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        @SuppressLint("InflateParams") View dialogView = getActivity().getLayoutInflater().inflate(R.layout.wp_component_appointment_selection_dialog, null);
        titleLabel = dialogView.findViewById(R.id.wp_title_label);
        subtitleLabel = dialogView.findViewById(R.id.wp_subtitle_label);
        rowLinearLayout = dialogView.findViewById(R.id.wp_row_linear_layout);
        loadingIndicator = dialogView.findViewById(R.id.wp_loading_indicator);
        closeButton = dialogView.findViewById(R.id.wp_close_button);

        applyThemeColors();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The view model is filled from the stored appointment before bindViewModel, so it already
        // holds this appointment's data when the binding is made.
        Appointment context = arguments.getParcelable(ComponentAppointmentSelectionDialog_CompositeAppointmentsKey);
        if (context == null) {
            viewModel.reset();
        } else {
            viewModel.populate(context);
        }

        bindViewModel(viewModel);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
