package epic.mychart.android.library.api.alerts;

/**
 * The alert of questionnaire reminders.
 */
public interface IWPQuestionnaireRemindersAlert extends IWPAlert {
}
