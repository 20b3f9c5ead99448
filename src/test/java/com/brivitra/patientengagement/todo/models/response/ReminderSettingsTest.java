package com.brivitra.patientengagement.todo.models.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.testsupport.TestSession;
import com.brivitra.patientengagement.todo.models.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reminder settings: organizations without per-type task notifications have one switch for all
 * task reminders; the others send a setting per task type.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {

    /**
     * Top level: all reminders on and a daily digest at 14:00 UTC. Setting block: medication
     * reminders supported, changeable and on, and general reminders off; every other per-type
     * field is absent.
     */
    private static final String RESPONSE = "{\"ReceiveTaskReminders\":true,\"UseDailyDigest\":true,\"DailyDigestTimeUTC\":\"14:00\","
            + "\"Setting\":{\"IsMedicationTaskReminderSupported\":true,\"CanChangeMedicationTaskReminder\":true,"
            + "\"ReceiveMedicationTaskReminders\":true,\"ReceiveGeneralTaskReminders\":false}}";

    private static ToDoSettingsResponse parse() {
        return TestSession.GSON.fromJson(RESPONSE, ToDoSettingsResponse.class);
    }

    @Test
    public void oneSwitchDrivesEveryTaskReminderWithoutPerTypeNotifications() {
        // Empty feature set, so the proxies answer false for MYC3_TASK_TYPE_NOTIFICATIONS.
        PatientContext patient = TestSession.patientContext(TestSession.features());

        NotificationSettings settings = parse().getSettings(patient);

        // True although Setting has ReceiveGeneralTaskReminders false: without the feature, the
        // top-level switch decides every type.
        assertTrue(settings.isReceiveGeneralTaskReminders());
        assertTrue(settings.isReceiveMedicationTaskReminders());
        assertTrue(settings.isReceiveQuestionnaireTaskReminders());
        assertTrue(settings.isReceiveFlowsheetTaskReminders());
        assertTrue(settings.isReceiveEducationTaskReminders());
        // True although the payload sends no CanChangeGeneralTaskReminder, so this value does not
        // come from the Setting block here.
        assertTrue(settings.isCanChangeGeneralTaskReminder());
        assertTrue(settings.isReceiveDailyDigest());
        // The digest time string passes through unchanged.
        assertEquals("14:00", settings.getDailyDigestTimeUtc());
    }

    @Test
    public void perTypeSettingsComeFromTheServerWhenTheOrganizationHasThem() {
        PatientContext patient = TestSession.patientContext(TestSession.features(SupportedFeature.MYC3_TASK_TYPE_NOTIFICATIONS));

        NotificationSettings settings = parse().getSettings(patient);

        assertTrue(settings.isReceiveMedicationTaskReminders());
        // With the feature, the Setting block's false wins over the top-level true.
        assertFalse(settings.isReceiveGeneralTaskReminders());
        // IsGeneralTaskReminderSupported is absent from the payload and reads as false, unlike the
        // medication flag the payload sets.
        assertFalse(settings.isGeneralTaskReminderSupported());
        assertTrue(settings.isMedicationTaskReminderSupported());
    }
}
