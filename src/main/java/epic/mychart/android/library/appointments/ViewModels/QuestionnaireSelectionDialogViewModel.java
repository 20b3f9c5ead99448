/*
 * Drives the dialog that lists pending questionnaires across a composite appointment's components.
 * populate gathers them with PendingQuestionnaires.collectPendingForComposite and publishes a
 * RowsState whose rows are the pending component appointments followed by the pending surgical
 * cases, under fixed header and footer text. When a row opens a questionnaire URL, the URL and
 * organization are fired as one event for the view.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireSelectionDialogViewModel extends AppointmentRowsViewModel<QuestionnairesItemViewModel> implements QuestionnairesItemViewModel.QuestionnairesListener
{
    public final PEEventInfoObservable<AppointmentViewModel.OrganizationEvent> questionnaireSelectedEvent = new PEEventInfoObservable<>();

    @Override
    public void populate(final Appointment appointment)
    {
        // Non-composite appointments leave rowsState unchanged.
        if(!appointment.hasComponentAppointments())
        {
            return;
        }

        RowsState<QuestionnairesItemViewModel> newState = new RowsState<>();
        newState.setLoading(false);

        QuestionnaireSelectionViewModel.PendingQuestionnaires pendingQuestionnaires = QuestionnaireSelectionViewModel.PendingQuestionnaires.collectPendingForComposite(appointment);
        List<QuestionnairesItemViewModel> newItems = new ArrayList<>();

        for(Appointment pendingAppointment : pendingQuestionnaires.getAppointments()){
            // The true flag separates component rows in this dialog from the whole-appointment row
            // that QuestionnaireSelectionViewModel builds with false.
            newItems.add(new QuestionnairesItemViewModel(pendingAppointment, this, true));
        }

        for(SurgicalCase pendingSurgicalCase : pendingQuestionnaires.getSurgicalCases()){
            newItems.add(new QuestionnairesItemViewModel(pendingSurgicalCase, this));
        }

        newState.setRows(newItems);

        newState.setHeader(new DisplayText.ExternalBanner(R.string.wp_future_appointment_questionnaires_header_title));
        newState.setFooter(new DisplayText.ExternalBanner(R.string.wp_future_appointment_questionnaires_details_message));

        rowsState.setValue(newState);
    }

    @Override
    public void openQuestionnaireUrl(final String url, final OrganizationInfo org)
    {
        questionnaireSelectedEvent.fire(new AppointmentViewModel.OrganizationEvent(url,org));
    }

    @Override
    public void openQuestionnaireForAppointment(final Appointment appointment)
    {
        // Rows here are component appointments, so a request to open a nested composite is only
        // logged.
        AppLogger.getInstance().log("openQuestionnaireSelectionForCompositeAppointment should never get called in QuestionnaireSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
