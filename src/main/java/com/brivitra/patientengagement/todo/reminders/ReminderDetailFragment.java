package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskMatchable;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoValueCache;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoHostResultListener;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing the host of the manage schedule view. This contains the logic for the
 * data callbacks and loads the data fetch and display fragments as child fragments.
 */
public class ReminderDetailFragment extends Fragment
        implements ReminderSettingsFragment.ReminderDataProvider,
        ReminderSettingsFragment.ReminderSettingsListener,
        ManageScheduleFragment.TimePickerHost,
        TimePickerFragment.TimePickerListener {

    /**
     * Set by showScheduleFragments during onCreate. The forwarding callbacks below use these
     * fields without null checks, so they must not arrive before onCreate has run.
     */
    private ManageScheduleFragment displayFragment;
    private ReminderSettingsFragment dataFragment;
    private WeakReference<IComponentHost> hostRef;
    /**
     * Keys are the notification group number as a decimal string. ScheduleGroupViewHolder looks
     * groups up with Long.toString(number), so keys must keep that exact form.
     */
    private Map<String, List<CellConfig.ReminderItem>> scheduleByBucket = new HashMap<>();
    private TimePickerFragment.TimePickerListener timePickerListener;

    /**
     * Set by any user change (time, alert switch, time zone) and kept across recreation through
     * onSaveInstanceState. onStop uses it to choose OK or CANCEL.
     */
    private boolean settingUpdated = false;

    public static Fragment getInstance(PatientContext patientContext) {
        Fragment toReturn = new ReminderDetailFragment();
        Bundle params = new Bundle();
        params.putParcelable("ToDo_PatientContext", patientContext);
        toReturn.setArguments(params);
        return toReturn;
    }

    /**
     * Returns null when there are no arguments or the key is absent. applyTimeZone dereferences
     * the result without checking.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments()
                .containsKey("ToDo_PatientContext")) {
            patientContext = getArguments().getParcelable("ToDo_PatientContext");
        }
        return patientContext;
    }

    /**
     * Child fragments are looked up by tag first, so after recreation the restored instances are
     * reused and not added a second time. Both fragments share one container.
     */
    private void showScheduleFragments() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        dataFragment = (ReminderSettingsFragment) fm.findFragmentByTag(
                "ToDo.reminders.ManageScheduleDataFragment");

        // A new instance is created only when the FragmentManager has not restored one under this
        // tag.
        if (dataFragment == null) {
            dataFragment = ReminderSettingsFragment.newInstance(getPatientContext());
        }
        if (!dataFragment.isAdded()) {
            trans.add(R.id.wp_schedule_fragment_container, dataFragment,
                    "ToDo.reminders.ManageScheduleDataFragment");
        }

        displayFragment = (ManageScheduleFragment) fm.findFragmentByTag(
                "ToDo.reminders.ManageScheduleDisplayFragment");
        if (displayFragment == null) {
            displayFragment = ManageScheduleFragment.newInstance(getPatientContext());
        }
        if (!displayFragment.isAdded()) {
            trans.add(R.id.wp_schedule_fragment_container, displayFragment,
                    "ToDo.reminders.ManageScheduleDisplayFragment");
        }
        // An empty transaction is not committed. Executing pending transactions attaches the
        // children before onCreate returns, so the callbacks below can reach them.
        if (!trans.isEmpty()) {
            trans.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * Fills scheduleByBucket from the cached reminder items. Items are dropped when their bucket
     * or notification group is null, or when the task is of another type. Items are appended, so
     * each call adds to the lists already present.
     */
    private void groupTasksByBucket(List<CellConfig.ReminderItem> reminderItems) {
        //group by notification group ID
        for (CellConfig.ReminderItem item : reminderItems) {
            String notificationGroupId = null;

            TaskMatchable task = item.getTask();
            if (task instanceof TaskInstance) {
                if (((TaskInstance) task).getBucket() != null) {
                    notificationGroupId = String
                            .valueOf(((TaskInstance) task).getBucket().getNumber());
                }
            } else if (task instanceof MedsBucketTask) {
                if (((MedsBucketTask) task).getNotificationGroup() != null) {
                    notificationGroupId = String
                            .valueOf(((TaskGroup) task).getNotificationGroup().getNumber());
                }

            } else if (task instanceof MedsGroupTask) {
                if (((MedsGroupTask) task).getNotificationGroup() != null) {
                    notificationGroupId = String
                            .valueOf(((TaskGroup) task).getNotificationGroup().getNumber());
                }
            }

            // A blank id means no group was resolved, and the item is not shown in any group.
            if (!StringUtils.isBlank(notificationGroupId)) {
                List<CellConfig.ReminderItem> itemList = scheduleByBucket.get(notificationGroupId);
                if (itemList == null) {
                    itemList = new LinkedList<>();
                    scheduleByBucket.put(notificationGroupId, itemList);
                }
                itemList.add(item);
            }

        }
        // When called from onCreate, displayFragment is not yet set, so this has no effect there.
        setAccessibilityVisible(true);
    }

    /**
     * Hides the display fragment's view tree from accessibility while the time zone screen covers
     * it, and restores it afterwards with focus. Does nothing if the display fragment has no view
     * yet.
     */
    private void setAccessibilityVisible(boolean isVisible) {
        if (isVisible) {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                displayFragment.getView().requestFocus();
            }
        } else {
            if (displayFragment != null && displayFragment.getView() != null) {

                displayFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Handles the onTimeChanged callback by calling onReminderTimeChanged on the
     * ReminderSettingsFragment instance.
     *
     * @param notificationGroupId The group id of the notification group the user updated the
     *                            time for.
     * @param timeOfDay           The new time of day in seconds since midnight.
     */
    @Override
    public void onReminderTimeChanged(String notificationGroupId, int timeOfDay) {
        // Marks the session as changed so onStop reports OK.
        settingUpdated = true;
        dataFragment.onReminderTimeChanged(notificationGroupId, timeOfDay);
    }

    /**
     * Opens the time zone selection screen, starting from the given time zone.
     *
     * @param timeZone the current timezone
     */
    @Override
    public void onTimeZoneChanged(String timeZone) {
        // Without a live host, the tap is ignored and no selection screen opens.
        if (hostRef != null && hostRef.get() != null) {
            TimeZoneInfo timeZoneInfo = new TimeZoneInfo(timeZone);
            Fragment frag =
                    TimeZoneSelectionFragment.newInstance(getPatientContext(),
                            this, timeZoneInfo);
            //Disable Accessibility
            setAccessibilityVisible(false);
            // The target lets the selection screen reach this fragment.
            frag.setTargetFragment(this, 0);
            hostRef.get().navigateTo(frag, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Handles the getReminders calledback by getting reminders from the scheduleByBucket
     * and returning it
     *
     * @param notificationGroupId of the bucket group that we want reminders for
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderDataProvider#getReminders(String)
     */
    @Override
    public List<CellConfig.ReminderItem> getReminders(
            String notificationGroupId) {
        // An unknown group id gives an immutable empty list. Otherwise a new list is built that
        // leaves out completed items.
        List<CellConfig.ReminderItem> reminders = scheduleByBucket.get(notificationGroupId);
        if (reminders == null) {
            return Collections.emptyList();
        } else {
            //Exclude instances which are already completed
            List<CellConfig.ReminderItem> intermediateReminders = new LinkedList<>();
            for (CellConfig.ReminderItem item : reminders) {
                if (!item.isCompleted()) {
                    intermediateReminders.add(item);
                }
            }
            return intermediateReminders;
        }
    }

    /**
     * Handles the onTimeSaveFailed callback propagating the failure to the display fragment
     *
     * @param notificationGroupId The group id of the notification group the user updated the
     *                            time for
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onTimeSaveFailed(String)
     */
    @Override
    public void onTimeSaveFailed(String notificationGroupId) {
        displayFragment.onTimeSaveFailed(notificationGroupId);
    }

    /**
     * Handles the onEnabledSaved callback propagating the new alert setting to the display fragment
     *
     * @param alertWhenTimeZoneDiffers The new value of whether or not the user should be notified
     *                                 if their device's time zone differs from their notification
     *                                 time zone. can be true or false.
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onEnabledSaved(boolean)
     */
    @Override
    public void onEnabledSaved(boolean alertWhenTimeZoneDiffers) {
        displayFragment.notifyAlertTimeZoneChanged(alertWhenTimeZoneDiffers);
    }

    /**
     * Handles the onSettingsLoaded callback by notifying the display fragment
     *
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onSettingsLoaded()
     */
    @Override
    public void onSettingsLoaded() {
        displayFragment.onSettingsLoaded();
    }

    /**
     * Handles the onEnabledChanged callback by passing the new value to the data fragment
     *
     * @param alertWhenTimeZoneDiffers The new value of whether or not the user should be notified
     *                                 if their device's time zone differs from their notification
     *                                 time zone. can be true or false.
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onEnabledChanged(boolean)
     */
    @Override
    public void onEnabledChanged(boolean alertWhenTimeZoneDiffers) {
        settingUpdated = true;
        dataFragment.onEnabledChanged(alertWhenTimeZoneDiffers);
    }

    /**
     * Handles the onLoadFailed callback propagating the failure to the display fragment
     *
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onLoadFailed()
     */
    @Override
    public void onLoadFailed() {
        displayFragment.onLoadFailed();
    }

    /**
     * Handles the onTimeSaved callback propagating the saved group to the display fragment
     *
     * @param notificationGroupId The group id of the notification group the user updated the
     *                            time for
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onTimeSaved(String)
     */
    @Override
    public void onTimeSaved(String notificationGroupId) {
        displayFragment.notifyGroupChanged(notificationGroupId);
    }

    /**
     * Handles the isSaving callback by calling the isSaving callback in the dataFragment
     *
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderDataProvider#isSaving()
     */
    @Override
    public boolean isSaving() {
        return dataFragment.isSaving();
    }

    /**
     * Shows a time picker inside this fragment instead of displaying a different
     * fragment in the host. This time picker allows any time of day
     * ({@link TimePickerFragment.AllowedTimeType#All}).
     *
     * @param defaultHour the hour in 24 hour time (0-23) to put in the time picker on load.
     * @param defaultMin  the minutes to put in the time picker on load.
     * @param listener    a {@link TimePickerFragment.TimePickerListener} callback
     *                    to call when the time is changed.
     */
    @Override
    public void showTimePicker(int defaultHour, int defaultMin,
                               TimePickerFragment.TimePickerListener listener) {

        // Only one listener is held. Opening a second picker replaces the first listener, and
        // onDismissed clears it.
        timePickerListener = listener;

        TimePickerFragment timePicker = TimePickerFragment.newInstance(defaultHour, defaultMin, TimePickerFragment.AllowedTimeType.All, null);
        timePicker.setAcceptButton(getString(R.string.wp_generic_ok));
        timePicker.setRejectButton(
                getString(R.string.wp_todo_personalize_timepicker_cancel));
        timePicker.setListener(this);
        // Shown through the parent's FragmentManager, not the child manager.
        timePicker.show(getFragmentManager(),
                ".companion.ManageScheduleHostFragment#timePicker");
    }

    /**
     * Handles the onTimeZoneSaved callback by propagating the event to the display fragment
     *
     * @param oldTimeZoneTitle The user's old notification timezone title.
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderSettingsListener#onTimeZoneSaved(String)
     */
    @Override
    public void onTimeZoneSaved(String oldTimeZoneTitle) {
        displayFragment.notifyGroupsPending();
        displayFragment.notifyNotificationTimeZoneChanged(oldTimeZoneTitle);
    }

    /**
     * Handles the getLoadStatus callback by calling the getLoadStatus callback in the dataFragment
     *
     * @see com.brivitra.patientengagement.todo.reminders.ReminderSettingsFragment.ReminderDataProvider#getLoadStatus()
     */
    @Override
    public int getLoadStatus() {
        return dataFragment.getLoadStatus();
    }

    /**
     * Sets the title of the fragment
     */
    public void setScheduleTitle() {
        // Restores the title and accessibility, for example after returning from the time zone
        // screen.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
        setAccessibilityVisible(true);
    }

    /**
     * Refreshes the display callback by setting the AdapterFlag to true
     */
    public void refreshDisplay() {
        displayFragment.setAdapterFlag(true);
    }

    /**
     * Handles the {@link TimePickerFragment.TimePickerListener#onTimeSet}
     * callback by forwarding it to the listener of the shown time picker.
     *
     * @param fragment the {@link TimePickerFragment} that is being dismissed.
     * @param hours    The hours value that was changed by the user.
     * @param minutes  The minutes value that was changed by the user.
     * @return always true
     */
    @Override
    public boolean onTimeSet(TimePickerFragment fragment, int hours, int minutes) {
        // Returns true even when no listener is registered.
        if (timePickerListener != null) {
            timePickerListener.onTimeSet(fragment, hours, minutes);
        }
        return true;
    }

    /**
     * Handles {@link TimePickerFragment.TimePickerListener#onDismissed}
     * callback
     *
     * @param timePickerSetTime true if the time was changed/set, false if not.
     * @see com.brivitra.patientengagement.todo.shared.TimePickerFragment.TimePickerListener
     */
    @Override
    public void onDismissed(boolean timePickerSetTime) {
        if (timePickerListener != null) {
            timePickerListener.onDismissed(timePickerSetTime);
            // Cleared so that callbacks from a picker that has already closed are not forwarded to
            // an old listener.
            timePickerListener = null;
        }
    }

    /**
     * Called when the time zone selection screen closes, with or without a choice: this screen is
     * given back to accessibility services.
     */
    public void onTimeZoneSelectionFinished() {
        setAccessibilityVisible(true);
    }

    /**
     * sets the setting variable to true, passes the selected time zone to the data fragment
     * and caches it for the patient
     *
     * @param selectedTimeZone the newly selected TimeZone by the user
     */
    public void applyTimeZone(TimeZoneInfo selectedTimeZone) {
        // The patient context and its getPatient() must be non-null here. The chosen zone is
        // cached under the patient's identifier.
        settingUpdated = true;
        dataFragment.onTimeZoneChanged(selectedTimeZone.getTitle());
        ToDoValueCache
                .putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", selectedTimeZone,
                        getPatientContext().getPatient().getIdentifier());
        setAccessibilityVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement IComponentHost. It is held weakly so this fragment does not
        // keep it alive.
        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(
                    context.toString() + " must implement IComponentHost");
        }
        hostRef = new WeakReference<>((IComponentHost) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the change flag so a recreated fragment still reports OK in onStop.
        if (savedInstanceState != null) {
            if (savedInstanceState
                    .containsKey("ManageScheduleHostFragment_Key_Setting_Updated")) {
                settingUpdated = savedInstanceState
                        .getBoolean("ManageScheduleHostFragment_Key_Setting_Updated");
            }
        }

        // Without a patient or a cached CellConfig, scheduleByBucket stays empty and every group
        // shows no tasks.
        if (getPatientContext() != null
                && getPatientContext().getPatient() != null) {

            //Retrieve cellConfig data holder
            CellConfig cellConfig = (CellConfig) ToDoValueCache
                    .getValue("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS",
                            getPatientContext().getPatient().getIdentifier());
            if (cellConfig != null) {
                groupTasksByBucket(cellConfig.getReminderItems());
            }
        }

        // Grouping runs first, so scheduleByBucket is already filled when the child fragments
        // attach and start querying it.
        showScheduleFragments();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.wp_todo_manage_reminder_schedule_fragment, container,
                false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears any menu items contributed by the host while this screen is shown.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("ManageScheduleHostFragment_Key_Setting_Updated",
                    settingUpdated);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop can run more than once, for example on a drill-down, so the target may receive
        // several results. OK is sent if any setting changed during this fragment's lifetime,
        // otherwise CANCEL.
        Fragment target = getTargetFragment();
        if (target != null && target instanceof ToDoHostResultListener) {
            if (settingUpdated) {
                ((ToDoHostResultListener) target)
                        .onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST,
                                ToDoShared.ToDoHostResultType.OK, null);
            } else {
                ((ToDoHostResultListener) target)
                        .onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST,
                                ToDoShared.ToDoHostResultType.CANCEL, null);
            }
        }
    }

    /**
     * Gets the settings for the data provider
     */
    @Override
    public TimeZoneSettings getSettings() {
        return dataFragment.getSettings();
    }

    /**
     * Refreshes the display fragment when saving the alert setting failed
     */
    @Override
    public void onEnabledSaveFailed() {
        // After a failed save, the display is refreshed from the newest group data.
        displayFragment.notifyNewestGroup();
    }

    /**
     * Refreshes the display fragment when saving the time zone failed
     */
    @Override
    public void onTimeZoneSaveFailed() {
        displayFragment.notifyNewestGroup();
    }

    /**
     * Notifies the display fragment that the time zone is being saved
     */
    @Override
    public void onSaving() {
        displayFragment.notifyTimeZoneChanging();
    }

    /**
     * Gets the notification groups from the data fragment
     */
    @Override
    public List<NotificationGroup> getNotificationGroups() {
        return dataFragment.getNotificationGroups();
    }

}
