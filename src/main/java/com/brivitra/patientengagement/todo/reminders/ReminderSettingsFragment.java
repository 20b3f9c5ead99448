package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.CellConfig.ReminderItem;
import com.brivitra.patientengagement.todo.models.response.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * ReminderSettingsFragment is a headless fragment that loads and saves the reminder schedule settings. It retains
 * its instance, starts loading its list of notification groups in onCreate() and reports results to its parent
 * fragment, which must implement ReminderSettingsListener. Its loadStatus is 0 while loading, 1 after a successful
 * load and -1 after a failed one.
 */
public class ReminderSettingsFragment extends Fragment {

    /**
     * Read by ManageScheduleFragment from its parent; its onReminderTimeChanged takes a notify
     * code and a time in seconds.
     */
    interface ReminderDataProvider {
        int getLoadStatus();
        TimeZoneSettings getSettings();
        List<NotificationGroup> getNotificationGroups();
        List<ReminderItem> getReminders(String groupId);
        void onTimeZoneChanged(String timeZone);
        void onReminderTimeChanged(String notifyCode,int newTimeInSeconds);
        void onEnabledChanged(boolean enabled);
        boolean isSaving();
    }

    /**
     * Each save or load outcome maps to one success and one failure method here; onSaving is
     * called only before the time zone request.
     */
    interface ReminderSettingsListener {
        void onSettingsLoaded();
        void onLoadFailed();
        void onTimeZoneSaved(String reminderInfo);
        void onTimeZoneSaveFailed();
        void onTimeSaved(String groupNumber);
        void onTimeSaveFailed(String groupNumber);
        void onEnabledSaved(boolean enabled);
        void onEnabledSaveFailed();
        void onSaving();
    }

    private ReminderSettingsListener listener;
    private TimeZoneSettings settings;
    private List<NotificationGroup> notificationGroups;
    private int loadStatus;
    /**
     * True from the start of a save until its success or error callback runs.
     */
    private boolean saving;

    public ReminderSettingsFragment() {
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return (PatientContext) getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Sends no request when there is no patient context or patient; loadStatus then stays 0 and
     * the listener is not called.
     */
    private void loadNotificationGroups() {
        //Populate the personalized groups using a listener.
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        TodoWebServiceProvider.getInstance()
            .getPersonalizedGroups(getPatientContext())
            .setCompleteListener(new OnWebServiceCompleteListener<NotificationSettingsResponse>() {
                @Override
                public void onWebServiceComplete(NotificationSettingsResponse response) {
                    // The response replaces the empty list from onCreate and the settings;
                    // loadStatus becomes 1 before the listener runs, so its getLoadStatus already
                    // returns 1.
                    notificationGroups = response.getPersonalizedGroups();
                    settings = response.getTimeZoneInfo();
                    loadStatus = 1;
                    if (listener != null) {
                        listener.onSettingsLoaded();
                    }
                }
            })
            .setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    ToastUtil.makeText(getActivity(),R.string.wp_generic_servererror,Toast.LENGTH_LONG).show();
                    // The status is stored even when no listener is attached, so a parent attached
                    // later can still read -1.
                    loadStatus = -1;
                    if (listener != null) {
                        listener.onLoadFailed();
                    }
                }
            })
            .run();
    }

    public static ReminderSettingsFragment newInstance(PatientContext patientContext) {
        ReminderSettingsFragment fragment = new ReminderSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    public void onTimeZoneChanged(final String displayName) {
        // When the permission is denied, no request is sent and the listener, used here without a
        // null check, is told the save failed.
        if (ToDoUtils.canPersonalizeAssignedTime(getPatientContext())) {
            updateTimeZone(displayName);
        } else {
            listener.onTimeZoneSaveFailed();
        }
    }

    public TimeZoneSettings getSettings() {
        return settings;
    }

    /**
     * Update users time zone preference on the server.
     * @param displayName The new time zone preference.
     */
    private void updateTimeZone(final String displayName) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        //Show update text.
        listener.onSaving();
        TodoWebServiceProvider.getInstance()
                .putNotificationTimeZoneSetting(getPatientContext(), displayName)
                .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse response) {
                        // The cached settings change only after the server accepts the value, and
                        // the listener receives the stored title; settings is the object from the
                        // last successful load.
                        settings.setNotificationTimeZoneTitle(displayName);
                        saving = false;
                        if (listener != null) {
                            listener.onTimeZoneSaved(settings.getNotificationTimeZoneTitle());
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // On failure the cached settings are unchanged, so the parent still reads
                        // the previous time zone.
                        ToastUtil.makeText(getContext(),R.string.wp_todo_settings_footer_servicefailed,Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onTimeZoneSaveFailed();
                        }
                    }
                })
                .run();
    }

    public void onReminderTimeChanged(final String groupNumber, final int newTime) {
        // Same permission gate as the time zone change.
        if (ToDoUtils.canPersonalizeAssignedTime(getPatientContext())) {
            saveReminderTime(groupNumber,newTime);
        } else {
            listener.onTimeSaveFailed(groupNumber);
        }
    }

    /**
     * Update the specified reminder group time on the server.
     * @param groupNumber The reminder group number.
     * @param newTime The new time to send to the server.
     */
    private void saveReminderTime(final String groupNumber, final int newTime) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // The time is sent as a decimal string of seconds, e.g. 30600 becomes "30600".
        TodoWebServiceProvider.getInstance()
                .putPersonalizedTime( getPatientContext(), groupNumber, Integer.toString(newTime))
                .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse response) {
                        // The cached group is updated before the listener runs so the rebound row
                        // shows the new time.
                        setGroupTime(groupNumber,newTime);
                        saving = false;
                        if (listener != null) {
                            listener.onTimeSaved(groupNumber);
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getContext(),R.string.wp_todo_personalize_save_failed,Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onTimeSaveFailed(groupNumber);
                        }
                    }
                })
                .run();
    }

    /**
     * Retrieve the cached notification group with the specified groupNumber, and set its new time.
     * @param groupNumber The groupNumber to retrieve.
     * @param newTime The new time to set.
     */
    private void setGroupTime(String groupNumber, int newTime) {
        NotificationGroup targetGroup = null;
        // groupNumber must parse as a long; Long.valueOf throws NumberFormatException otherwise.
        // The first group with that number is used.
        long target = Long.valueOf(groupNumber);
        for (NotificationGroup group : notificationGroups) {
            if (group.getNumber() == target) {
                targetGroup = group;
                break;
            }
        }
        // Builds today's date in GMT with hour and minute 0 and the seconds set to newTime; the
        // lenient Calendar carries the excess over, e.g. 30600 seconds becomes 08:30:00 GMT.
        // Milliseconds keep the value of the current instant.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,newTime);
        targetGroup.setPersonalizedTime(cal.getTime());
    }

    /**
     * @return A list of personalizable notification groups.
     */
    public List<NotificationGroup> getNotificationGroups() {
        return notificationGroups;
    }

    public void onEnabledChanged(boolean enabled) {
        // Gated by hasPersonalizeTimePatientPoint, a different check from the time and time zone
        // saves.
        if (ToDoUtils.hasPersonalizeTimePatientPoint(getPatientContext())) {
            saveReminderEnabled(enabled);
        } else {
            listener.onEnabledSaveFailed();
        }
    }

    private void saveReminderEnabled(final boolean newEnabledValue) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        TodoWebServiceProvider.getInstance()
                .putTimeZoneAlertSetting(getPatientContext(), newEnabledValue)
                .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse response) {
                        settings.setAlertWhenTimeZoneDiffers(newEnabledValue);
                        saving = false;
                        if (listener != null) {
                            listener.onEnabledSaved(settings.isAlertWhenTimeZoneDiffers());
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // On failure the cached flag is unchanged and the listener is told to
                        // treat the save as failed.
                        ToastUtil.makeText(getContext(),R.string.wp_todo_settings_footer_servicefailed,Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onEnabledSaveFailed();
                        }
                    }
                })
                .run();
    }

    public boolean isSaving() {
        return saving;
    }

    public int getLoadStatus() {
        return loadStatus;
    }


    /*** Lifecycle Methods ***/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the parent fragment can be the listener; the activity is not considered.
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof ReminderSettingsListener) {
            listener = (ReminderSettingsListener) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString()+" must implement " +
                    ReminderSettingsListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so web service results arriving after detach only update the fields and call
        // nobody.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields and any in-flight request callbacks across
        // configuration changes, so the load runs once per instance rather than once per
        // recreation.
        setRetainInstance(true);
        // Starts as an empty list until a load response replaces it.
        notificationGroups = new ArrayList<>();
        loadStatus = 0;
        saving = false;
        loadNotificationGroups();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is cast to ArrayList for the bundle; the groups and a restore flag of true are
        // written under these keys.
        outState.putParcelableArrayList("companion.notification_groups",(ArrayList<NotificationGroup>)notificationGroups);
        outState.putBoolean("companion.restoreSuccess",true);
    }

}
