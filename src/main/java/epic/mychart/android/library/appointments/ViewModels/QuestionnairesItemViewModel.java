/*
 * Backs an "answer questionnaires" item built either from an appointment or from a surgical case.
 * The constructors set the button and texts and, where they can, settle on one questionnaire URL
 * with its organization info. onQuestionnaireClicked opens that URL through the listener; for a
 * composite appointment whose pending questionnaires are not exactly one, it asks the listener to
 * open questionnaires for the whole appointment instead.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

public class QuestionnairesItemViewModel extends FutureDetailItemViewModel {
    private QuestionnairesListener listener;
    private String questionnaireUrl;
    private OrganizationInfo organizationInfo;
    private Appointment appointment;
    
    /**
     * With shouldUseDisplayTitle only the detail text is set and the title text is left as the
     * parent has it.
     */
    public QuestionnairesItemViewModel(Appointment appointment, QuestionnairesListener listener, boolean shouldUseDisplayTitle) {
        this.listener = listener;
        addAnswerButton();
        if(shouldUseDisplayTitle){
            setDetailText(appointment.getDisplayTitle());
        }
        else {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_questionnaires_header_title));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_questionnaires_details_message));
        }

        if (appointment.hasComponentAppointments()) {
            // The appointment is kept only for composites, which is what lets a click fall back to
            // the per-appointment listener call.
            this.appointment = appointment;
            //if there is only one pending questionnaire, open it directly. otherwise we'll use the composite version
            QuestionnaireSelectionViewModel.PendingQuestionnaires pendingQuestionnaires = QuestionnaireSelectionViewModel.PendingQuestionnaires.collectPendingForComposite(appointment);
            // Exactly one pending questionnaire gives its URL directly, paired with the
            // composite's primary org info; zero or several leave the URL null, so a click uses
            // the fallback.
            if (pendingQuestionnaires.getAppointments().size() == 1) {
                this.questionnaireUrl = pendingQuestionnaires.getAppointments().get(0).getQuestionnaireUrl();
                organizationInfo = appointment.getPrimaryOrgInfo();
            }
        } else {
            // A plain appointment uses its own URL and leaves the appointment field null, so a
            // blank URL here makes the click do nothing.
            this.questionnaireUrl = appointment.getQuestionnaireUrl();
            organizationInfo = appointment.getPrimaryOrgInfo();
        }
    }

    private void addAnswerButton() {
        setButton(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_answer_questionnaires_button_title), R.drawable.wp_icon_questionnaire));
    }

    public QuestionnairesItemViewModel(SurgicalCase surgicalCase, QuestionnairesListener listener) {
        this.listener = listener;
        addAnswerButton();
        setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_questionnaires_header_title));
        final Date surgicalDate = surgicalCase.getDate();
        // The title is set only when the case has a date, and the date is formatted at display
        // time in the long form without a year.
        if (surgicalDate != null) {
            setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    String date = DateUtil.formatDateOfType(context, surgicalDate, DateUtil.DateFormatType.LONG_WITHOUT_YEAR);
                    return context.getString(R.string.wp_appointment_surgical_questionnaire_details, date);
                }
            }));
        }
        // Organization info stays null for surgical cases, so the listener receives null with this
        // URL.
        questionnaireUrl = surgicalCase.getQuestionnaireUrl();
    }

    public void onQuestionnaireClicked() {
        // Without a listener a click does nothing.
        if (listener == null) {
            return;
        }

        // A non-blank URL always wins; the appointment fallback is used only when the URL is
        // blank.
        if (!StringUtils.isBlank(questionnaireUrl)) {
            listener.openQuestionnaireUrl(questionnaireUrl, organizationInfo);
        } else if (appointment != null) {
            listener.openQuestionnaireForAppointment(appointment);
        }
    }

    public interface QuestionnairesListener {
        void openQuestionnaireUrl(String url, OrganizationInfo info);
        void openQuestionnaireForAppointment(Appointment appointment);
    }
}
