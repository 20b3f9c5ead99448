/*
 * Holds a patient's reminder notification settings for a parent fragment: it loads them from the
 * to-do web service when created, keeps the result across configuration changes and saves the
 * user's choices back. The parent must implement NotificationSettingsCallbacks and is told when a
 * load or save finishes or fails, while loadStatus tracks the load. The many boolean getters each
 * read one flag of the cached settings, split into "supported", "can change" and "receive" flags,
 * and isSettingsValid, hasAnyDependency and the save path combine them. Times travel as a string
 * of seconds since midnight GMT, converted by parseTimeOffset and formatTimeOffset.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoSettingsResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationSettingsFragment extends Fragment {
    /**
     * Called when the web requests finish; nothing is called while the fragment is detached,
     * because onDetach clears callbacks.
     */
    interface NotificationSettingsCallbacks {
        void onLoadComplete();
        void onLoadError();
        void onSaveComplete();
        void onSaveError();
    }

    /**
     * Starts as an empty NotificationSettings in onCreate so getters can be read before the load
     * returns; it is replaced by the loaded settings, then only patched field by field after a
     * save.
     */
    private NotificationSettings settings;
    private NotificationSettingsCallbacks callbacks;
    private DataLoadStatusEnum loadStatus;

    public static NotificationSettingsFragment newInstance(PatientContext patientContext){
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();

        Bundle args = new Bundle();
        // getPatientContext reads the patient context back from this key, so instances created
        // without newInstance load and save nothing.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }
    //Load
    private void loadSettings(){
        // Without a patient the request is skipped and loadStatus stays NOT_STARTED.
        PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null){
            return;
        }
        // Set before the request so getLoadStatus reports the load as running until a listener
        // replaces it.
        loadStatus = DataLoadStatusEnum.IN_PROGRESS;

        TodoWebServiceProvider.getInstance().getNotificationSettings(patientContext)
            .setCompleteListener(new OnWebServiceCompleteListener<ToDoSettingsResponse>() {
                @Override
                public void onWebServiceComplete(ToDoSettingsResponse response) {
                    // The response builds the settings using the patient context. If the fragment
                    // is detached when the answer arrives, callbacks is null and only the stored
                    // settings and status change.
                    settings = response.getSettings(getPatientContext());
                    loadStatus = DataLoadStatusEnum.COMPLETED;

                    if (callbacks != null) {
                        callbacks.onLoadComplete();
                    }
                }
            })
            .setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    // The toast needs an attached activity; the status and callback are updated
                    // either way.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_load_notification_settings_failed, Toast.LENGTH_LONG)
                            .show();
                    }
                    loadStatus = DataLoadStatusEnum.ERROR;
                    if (callbacks != null) {
                        callbacks.onLoadError();
                    }
                }
            }).run();
    }
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    //Save
    private boolean anyReminderReceived(NotificationSettings notificationSettings) {
        // True if the daily digest or any of the six task reminder kinds is turned on; the save
        // sends this as the overall on/off state.
        return notificationSettings.isReceiveDailyDigest() ||
                notificationSettings.isReceiveGeneralTaskReminders() ||
                notificationSettings.isReceiveMedicationTaskReminders() ||
                notificationSettings.isReceiveQuestionnaireTaskReminders() ||
                notificationSettings.isReceiveFlowsheetTaskReminders() ||
                notificationSettings.isReceiveEducationTaskReminders() ||
                notificationSettings.isReceiveAppointmentTaskReminders();
    }

    private void saveSettings(final NotificationSettings newSettings){
        PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null){
            return;
        }

        // The overall flag, the digest flag and the digest time are passed alongside the full
        // settings object.
        boolean anyReminderReceived = anyReminderReceived(newSettings);
        boolean dailyDigest = newSettings.isReceiveDailyDigest();
        String digestTime = newSettings.getDailyDigestTimeUtc();

        TodoWebServiceProvider.getInstance().putNotificationSettings(
                patientContext,
                anyReminderReceived,
                dailyDigest,
                digestTime,
                newSettings
        ).setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
            @Override
            public void onWebServiceComplete(SuccessResponse response) {
                // The cached settings are patched rather than replaced, so their supported and
                // can-change flags stay as loaded. Each received value is copied only if its item
                // can be changed: the digest flag and time under isEnabled, general under
                // isLabEnabled, medication under isSmsEnabled, questionnaire under
                // isDigestEnabled, flowsheet under isCustomTimeEnabled, education under isOptedOut
                // and appointment under isMuted.
                if (isEnabled()) {
                    settings.setReceiveDailyDigest(newSettings.isReceiveDailyDigest());
                }
                if (isEnabled()) {
                    settings.setDailyDigestTimeUtc(newSettings.getDailyDigestTimeUtc());
                }
                if (isLabEnabled()) {
                    settings.setReceiveGeneralTaskReminders(newSettings.isReceiveGeneralTaskReminders());
                }
                if (isSmsEnabled()) {
                    settings.setReceiveMedicationTaskReminders(newSettings.isReceiveMedicationTaskReminders());
                }
                if (isDigestEnabled()) {
                    settings.setReceiveQuestionnaireTaskReminders(newSettings.isReceiveQuestionnaireTaskReminders());
                }
                if (isCustomTimeEnabled()) {
                    settings.setReceiveFlowsheetTaskReminders(newSettings.isReceiveFlowsheetTaskReminders());
                }
                if (isOptedOut()) {
                    settings.setReceiveEducationTaskReminders(newSettings.isReceiveEducationTaskReminders());
                }
                if (isMuted()) {
                    settings.setReceiveAppointmentTaskReminders(newSettings.isReceiveAppointmentTaskReminders());
                }

                if (callbacks != null){
                    callbacks.onSaveComplete();
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // On failure the cached settings are left unchanged.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_save_notification_settings_failed, Toast.LENGTH_LONG)
                        .show();
                }
                if (callbacks != null){
                    callbacks.onSaveError();
                }
            }
        }).run();
    }

    public boolean hasAnyAlertEnabled() {
        // True if any of the seven items, the daily digest or one of the six task kinds, can be
        // changed.
        return isEnabled() || isLabEnabled() || isOptedOut() || isSmsEnabled() ||
                isDigestEnabled() || isCustomTimeEnabled() || isMuted();
    }

    public boolean isRemindersEnabled() {
        return settings.isReceiveGeneralTaskReminders();
    }

    public boolean isCustomTimeEnabled() {
        return settings.isCanChangeFlowsheetTaskReminder();
    }

    public boolean isEmailEnabled(){
        return settings.isReceiveQuestionnaireTaskReminders();
    }

    public boolean isSettingsValid() {
        // Each check pairs an item's supported flag with its can-change flag, e.g. isPushEnabled
        // (daily digest supported) with isEnabled (daily digest can change). The settings are
        // invalid as soon as one supported item cannot be changed, and items that are not
        // supported never make them invalid.
        if (isPushEnabled() && !isEnabled()) {
            return false;
        } else if (isAppointmentEnabled() && !isLabEnabled()) {
            return false;
        } else if (isMedEnabled() && !isOptedOut()) {
            return false;
        } else if (isDailyEnabled() && !isSmsEnabled()) {
            return false;
        } else if (isNewsEnabled() && !isDigestEnabled()){
            return false;
        } else if (isVisitEnabled() && !isCustomTimeEnabled()){
            return false;
        } else if (isWeeklyEnabled() && !isMuted()){
            return false;
        }
        return true;
    }

    public Date getNotificationTime() {
        // 43,200,000 ms is twelve hours after the epoch, so formatTimeOffset turns this default
        // into "43200".
        if (settings.getDailyDigestTimeUtc() != null && !settings.getDailyDigestTimeUtc().isEmpty()) {
            return parseTimeOffset(settings.getDailyDigestTimeUtc());
        } else {
            return new Date(43200000); // noon
        }
    }

    public boolean hasAnyDependency() {
        // True if any of the seven items is supported: the daily digest, or one of the six task
        // kinds checked by hasAnyGroupEnabled.
        return isPushEnabled() || hasAnyGroupEnabled();
    }

    public boolean isSmsEnabled() {
        return settings.isCanChangeMedicationTaskReminder();
    }

    public boolean isPushEnabled() {
        return settings.isDailyDigestSupported();
    }

    public boolean isAppointmentEnabled() {
        return settings.isGeneralTaskReminderSupported();
    }

    public boolean isPaused() {
        return settings.isReceiveDailyDigest();
    }

    public boolean isTextEnabled(){
        return settings.isReceiveMedicationTaskReminders();
    }

    public boolean hasAnyGroupEnabled() {
        // Covers the six task kinds (general, education, medication, questionnaire, flowsheet and
        // appointment) and leaves out the daily digest.
        return isAppointmentEnabled() || isMedEnabled() || isDailyEnabled()
                || isNewsEnabled() || isVisitEnabled() || isWeeklyEnabled();
    }

    public boolean isMuted() {
        return settings.isAppointmentTaskCanChange();
    }

    public boolean isEnabled() {
        return settings.isCanChangeDailyDigest();
    }

    public boolean isEducationRemindersEnabled() {
        return settings.isReceiveEducationTaskReminders();
    }

    public boolean isOptedOut() {
        return  settings.isCanChangeEducationTaskReminder();
    }

    public DataLoadStatusEnum getLoadStatus() {
        return loadStatus;
    }

    public boolean isLabEnabled() {
        return settings.isCanChangeGeneralTaskReminder();
    }

    public boolean isMedEnabled() {
        return settings.isEducationTaskReminderSupported();
    }

    public boolean isVisitEnabled() {
        return settings.isFlowsheetTaskReminderSupported();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Callbacks must come from the parent fragment; any other host is rejected with
        // IllegalArgumentException.
        Fragment parent = getParentFragment();
        if (parent instanceof NotificationSettingsCallbacks){
            callbacks = (NotificationSettingsCallbacks) parent;
        }else{
            throw new IllegalArgumentException(parent.toString() + " must implement " + NotificationSettingsCallbacks.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate, and with it the
        // load, runs once per instance while onAttach reconnects each new parent.
        setRetainInstance(true);

        settings = new NotificationSettings();
        loadStatus = DataLoadStatusEnum.NOT_STARTED;
        loadSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the parent reference so late web service answers do not call into a parent that is
        // gone.
        callbacks = null;
    }

    protected Date parseTimeOffset(String timeOffset) {
        // Starts from today's date with hour and minute at 0 and puts the whole offset into the
        // seconds field; the default lenient Calendar rolls it into hours and minutes, so "3600"
        // gives one hour past midnight and "48600" gives 13:30. The zone is switched to GMT before
        // getTime. Non-numeric text throws NumberFormatException.
        if (timeOffset != null && !timeOffset.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            String seconds = timeOffset;
            calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            return calendar.getTime();
        }
        return null;
    }

    protected String formatTimeOffset(Date date) {
        // A null date gives an empty string, which getNotificationTime treats as unset and
        // replaces with noon.
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Only the GMT hour and minute count and seconds are dropped; for example, 13:30 GMT gives
        // 13 * 3600 + 30 * 60 = 48600.
        Long seconds = new Long(
                (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) +
                        calendar.get(Calendar.MINUTE) * 60);

        return Long.toString(seconds);
    }

    public boolean isFlowsheetRemindersEnabled() {
        return settings.isReceiveFlowsheetTaskReminders();
    }

    public boolean isBillingEnabled() {
        return settings.isReceiveAppointmentTaskReminders();
    }

    public boolean isDigestEnabled() {
        return settings.isCanChangeQuestionnaireTaskReminder();
    }

    public boolean isNewsEnabled() {
        return settings.isQuestionnaireTaskReminderSupported();
    }

    public boolean hasAnyEnabled() {
        // The same test the save sends, applied here to the cached settings.
        return anyReminderReceived(settings);
    }

    public boolean isDailyEnabled() {
        return settings.isMedicationTaskReminderSupported();
    }

    public void updateSettings(boolean receiveDailyDigest, Date dailyDigestTime, boolean receiveGeneralTaskReminders,
                               boolean receiveMedicationTaskReminders, boolean receiveQuestionnaireTaskReminders,
                               boolean receiveFlowSheetTaskReminders, boolean receiveEducationTaskReminders,
                               boolean receivedAppointmentTaskReminders){
        if (ToDoUtils.hasPersonalizeTimePatientPoint(getPatientContext())){
            NotificationSettings newSettings = new NotificationSettings();
            newSettings.setReceiveDailyDigest(receiveDailyDigest);
            newSettings.setDailyDigestTimeUtc(formatTimeOffset(dailyDigestTime));
            newSettings.setReceiveGeneralTaskReminders(receiveGeneralTaskReminders);
            newSettings.setReceiveMedicationTaskReminders(receiveMedicationTaskReminders);
            newSettings.setReceiveQuestionnaireTaskReminders(receiveQuestionnaireTaskReminders);
            newSettings.setReceiveFlowsheetTaskReminders(receiveFlowSheetTaskReminders);
            newSettings.setReceiveEducationTaskReminders(receiveEducationTaskReminders);
            newSettings.setReceiveAppointmentTaskReminders(receivedAppointmentTaskReminders);

            saveSettings(newSettings);
        }else{
            callbacks.onSaveError();
        }
    }

    public boolean isWeeklyEnabled() {
        return settings.isAppointmentTaskReminderSupported();
    }
}
