/*
 * Turns a to-do settings reply into NotificationSettings, choosing per patient between the
 * ready-made "Setting" object and one assembled from flat fields. If the patient context lacks
 * per-type notifications, one reminder flag is copied to every task type.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

public class ToDoSettingsResponse {
    @SerializedName("ReceiveTaskReminders")
    private boolean receiveTaskReminders = false;
    @SerializedName("UseDailyDigest")
    private boolean useDailyDigest = false;
    @SerializedName("DailyDigestTimeUTC")
    private String dailyDigestTimeUtc = "";

    @SerializedName("Setting")
    private NotificationSettings setting = new NotificationSettings();

    private NotificationSettings buildSettings () {
        NotificationSettings settings = new NotificationSettings(true);
        settings.setReceiveDailyDigest(useDailyDigest);
        settings.setDailyDigestTimeUtc(dailyDigestTimeUtc);
        // One "ReceiveTaskReminders" value drives all five per-type switches; for example, true
        // turns on general, education, medication, questionnaire and flowsheet reminders together.
        settings.setReceiveGeneralTaskReminders(receiveTaskReminders);
        settings.setReceiveEducationTaskReminders(receiveTaskReminders);
        settings.setReceiveMedicationTaskReminders(receiveTaskReminders);
        settings.setReceiveQuestionnaireTaskReminders(receiveTaskReminders);
        settings.setReceiveFlowsheetTaskReminders(receiveTaskReminders);

        return settings;
    }

    /**
     * The first branch builds a new object on every call; the second returns the deserialized
     * "Setting" instance itself, so edits to it stay in this response.
     */
    public NotificationSettings getSettings (PatientContext patientContext) {
        if (!ToDoUtils.hasMyc3TaskTypeNotifications(patientContext)) {
            return buildSettings();
        }
        return setting;
    }
}
