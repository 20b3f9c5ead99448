/*
 * Finds questionnaires still to be completed for an appointment and builds the rows that list
 * them. canShowQuestionnaires gates on e-check-in state, an organization feature flag and mobile
 * web availability before checking PendingQuestionnaires. bindData then builds a row for the
 * appointment when any of its questionnaires are pending, plus one row for each pending surgical
 * case, and publishes them through questionnaireItems. Row callbacks are forwarded to the
 * QuestionnaireSelectionListener registered by setCallback.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireSelectionViewModel implements BaseAppointmentViewModel, QuestionnairesItemViewModel.QuestionnairesListener
{
    public final PEChangeObservable<ArrayList<QuestionnairesItemViewModel>> questionnaireItems = new PEChangeObservable<>(new ArrayList<QuestionnairesItemViewModel>());
    private QuestionnaireSelectionListener listener;

    public static boolean canShowQuestionnaires(AppointmentItemContext context) {
        Appointment appointment = context.appointment;

        // A single appointment whose e-check-in is available and not completed, while check-in
        // itself is not available, shows no questionnaire rows.
        if(!appointment.hasComponentAppointments() && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed && AppointmentDisplayUtil.isEcheckInAvailableForVisit(appointment) && !AppointmentDisplayUtil.isCheckInAvailable(appointment)){
            return false;
        }

        // An appointment with valid org info is allowed only when that 2018 feature is on.
        if (appointment.isOrgInfoValid() && !Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER))
        {
            return false;
        }

        if (!WebLoginTokens.isMobileOptimizedWebAvailable())
        {
            return false;
        }

        // Returns true when either the pending appointments or the pending surgical cases are
        // non-empty.
        PendingQuestionnaires pending = PendingQuestionnaires.collectPending(appointment);

        return !(pending.getAppointments().size() <= 0 && pending.getSurgicalCases().size() <= 0);
    }

    @Override
    public void bindData(AppointmentItemContext context)
    {
        if(!canShowQuestionnaires(context))
        {
            // An empty list is published so rows from an earlier binding are cleared.
            ArrayList<QuestionnairesItemViewModel> emptyList = new ArrayList<>();
            questionnaireItems.setValue(emptyList);
            return;
        }

        Appointment appointment = context.appointment;

        // Pending items are collected again here, since canShowQuestionnaires does not return its
        // result.
        PendingQuestionnaires pendingQuestionnaires = PendingQuestionnaires.collectPending(appointment);

        ArrayList<QuestionnairesItemViewModel> questionnaireItems = new ArrayList<>();

        // A single row stands for the whole appointment, even when several components of a
        // composite are pending.
        if(pendingQuestionnaires.getAppointments().size() > 0){
            questionnaireItems.add(new QuestionnairesItemViewModel(appointment, this, false));
        }

        for(SurgicalCase pendingSurgicalCase : pendingQuestionnaires.getSurgicalCases()){
            questionnaireItems.add(new QuestionnairesItemViewModel(pendingSurgicalCase, this));
        }

        // The field is named with this because the local list shadows it.
        this.questionnaireItems.setValue(questionnaireItems);
    }

    @Override
    public void setCallback(final Object listener)
    {
        if (listener instanceof QuestionnaireSelectionViewModel.QuestionnaireSelectionListener)
        {
            this.listener = (QuestionnaireSelectionViewModel.QuestionnaireSelectionListener) listener;
        }
    }

    @Override
    public void openQuestionnaireUrl(final String url, final OrganizationInfo org)
    {
        if (listener != null)
        {
            listener.onQuestionnaireSelected(url, org);
        }
    }

    @Override
    public void openQuestionnaireForAppointment(final Appointment appointment)
    {
        if (listener != null)
        {
            listener.onCompositeQuestionnaireRequested(appointment);
        }
    }

    /**
     * Holds the appointments and surgical cases that still have open questionnaires. The lists
     * start empty, are filled only by the static collectors, and the getters return them directly.
     */
    public static class PendingQuestionnaires
    {
        private List<Appointment> appointments = new ArrayList<>();
        private List<SurgicalCase> surgicalCases = new ArrayList<>();

        public static PendingQuestionnaires collectPending(Appointment appointment){
            if(appointment.hasComponentAppointments()){
                return collectPendingForComposite(appointment);
            }
            else{
                return collectPendingForSingle(appointment);
            }
        }

        /**
         * A component is searched only if it is not eligible for e-check-in, has completed
         * e-check-in, or has check-in available. It is added once if any standard questionnaire is
         * incomplete or any history questionnaire is unfilled. Each of its surgical cases with an
         * incomplete questionnaire is added once.
         */
        public static PendingQuestionnaires collectPendingForComposite(Appointment appointment){
            final QuestionnaireSelectionViewModel.PendingQuestionnaires pending = new QuestionnaireSelectionViewModel.PendingQuestionnaires();

            for(Appointment componentAppointment : appointment.getComponentAppointments()){
                if((!AppointmentDisplayUtil.isEcheckInEligible(componentAppointment) || componentAppointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed || AppointmentDisplayUtil.isCheckInAvailable(componentAppointment))){
                    boolean standardQuestionnairesPending = false;
                    boolean historyQuestionnairesCheck = false;

                    for(Questionnaire standardQuestionnaire : componentAppointment.getQuestionnaires()){
                        if(!standardQuestionnaire.isCompleted()){
                            standardQuestionnairesPending = true;
                            break;
                        }
                    }

                    for(HistoryQuestionnaire historyQuestionnaire : componentAppointment.getHistoryQuestionnaires()){
                        if(!historyQuestionnaire.isBeenFilled()){
                            historyQuestionnairesCheck = true;
                            break;
                        }
                    }

                    if(standardQuestionnairesPending || historyQuestionnairesCheck){
                        pending.appointments.add(componentAppointment);
                    }

                    for(SurgicalCase surgicalCase : componentAppointment.getSurgicalCases()){
                        for(Questionnaire standardQuestionnaire : surgicalCase.getQuestionnaires())
                        {
                            if (!standardQuestionnaire.isCompleted())
                            {
                                pending.surgicalCases.add(surgicalCase);
                                break;
                            }
                        }
                    }
                }
            }

            return pending;
        }

        /**
         * There is no e-check-in filter here. The appointment is added at most once, because
         * history questionnaires are checked only when no standard one is pending. For example,
         * one incomplete standard and two unfilled history questionnaires still add the
         * appointment once.
         */
        public static PendingQuestionnaires collectPendingForSingle(Appointment appointment){
            QuestionnaireSelectionViewModel.PendingQuestionnaires pending = new QuestionnaireSelectionViewModel.PendingQuestionnaires();

            boolean standardQuestionnaireCheck = false;

            for(Questionnaire standardQuestionnaire : appointment.getQuestionnaires())
            {
                if (!standardQuestionnaire.isCompleted())
                {
                    standardQuestionnaireCheck = true;
                    pending.appointments.add(appointment);
                    break;
                }
            }

            if(!standardQuestionnaireCheck){
                for(HistoryQuestionnaire historyQuestionnaire : appointment.getHistoryQuestionnaires()){
                    if(!historyQuestionnaire.isBeenFilled()){
                        pending.appointments.add(appointment);
                        break;
                    }
                }
            }

            for(SurgicalCase surgicalCase : appointment.getSurgicalCases()){
                for(Questionnaire standardQuestionnaire : surgicalCase.getQuestionnaires())
                {
                    if (!standardQuestionnaire.isCompleted())
                    {
                        pending.surgicalCases.add(surgicalCase);
                        break;
                    }
                }
            }

            return pending;
        }

        public List<Appointment> getAppointments()
        {
            return appointments;
        }

        public List<SurgicalCase> getSurgicalCases()
        {
            return surgicalCases;
        }
    }

    public interface QuestionnaireSelectionListener
    {
        void onQuestionnaireSelected(String url, OrganizationInfo orgInfo);

        void onCompositeQuestionnaireRequested(Appointment appointment);
    }
}
