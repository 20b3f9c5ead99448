/*
 * Questionnaire variant of the appointment popup, in which each row is a QuestionnaireDetailView.
 * A selection event from the view model reaches the listener as an organization ID plus its
 * organization info. The listener is also told when the dialog is dismissed, through
 * SelectionCallback.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireSelectionDialogViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnairesItemViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Popup dialog for selecting a specific organization in order to view its questionnaires.
 * Provides a listener interface that will receive an event when a selection is made.
 */
public class QuestionnairePopupDialog extends AppointmentPopupDialog<QuestionnairesItemViewModel, QuestionnaireSelectionDialogViewModel> {

    public interface QuestionnaireListener extends SelectionCallback {
        /**
         * This dialog passes event.organizationId as the first argument, and only when that ID is
         * not blank.
         */
        void onOrganizationSelected(String questionnaireId, OrganizationInfo context);
    }

    /**
     * The listener is stored only here, not in the arguments. A fragment recreated through the
     * no-argument constructor has no listener until setListener is called, so events are dropped
     * in the meantime.
     */
    private QuestionnaireListener listener;

    public QuestionnairePopupDialog() {
        super(new QuestionnaireSelectionDialogViewModel());
    }

    public static QuestionnairePopupDialog newInstance(Appointment context, QuestionnaireListener listener) {
        QuestionnairePopupDialog fragment = new QuestionnairePopupDialog();
        fragment.setArguments(createArguments(context));
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected SelectionCallback getSelectionListener() {
        return listener;
    }

    @Override
    protected View createRowView(QuestionnairesItemViewModel viewModel) {
        QuestionnaireDetailView view = new QuestionnaireDetailView(getContext());
        view.setViewModel(viewModel);
        return view;
    }

    @Override
    protected void bindViewModel(QuestionnaireSelectionDialogViewModel viewModel) {
        // Calling super first matters because its unregister step would otherwise remove the
        // selection binding made below.
        super.bindViewModel(viewModel);

        viewModel.questionnaireSelectedEvent.bindEvent(this, new IPEEventInfoListener<QuestionnairePopupDialog, AppointmentViewModel.OrganizationEvent>() {
            @Override
            public void onEvent(QuestionnairePopupDialog source, AppointmentViewModel.OrganizationEvent event) {
                // Three kinds of event are dropped: those with no listener, null events, and
                // events whose organizationId StringUtils.isBlank reports as blank.
                if (listener != null && event != null && !StringUtils.isBlank(event.organizationId)) {
                    listener.onOrganizationSelected(event.organizationId, event.organization);
                }
            }
        });
    }

    public void setListener(QuestionnaireListener listener) {
        this.listener = listener;
    }
}
