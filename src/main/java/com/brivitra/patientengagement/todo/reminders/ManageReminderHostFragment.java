/*
 * Hosts two child fragments in one container and relays between them: every query from the display
 * fragment (NotificationSettingsFragment2) is answered by a getter on the data fragment
 * (NotificationSettingsFragment), and load and save outcomes from the data fragment are passed to
 * the display fragment. It also drills down to a ReminderDetailFragment and hides the display from
 * accessibility services until that screen reports back through onHostResult. A ReminderViewModel
 * flag records whether anything was saved, and onStop reports OK or CANCEL to the target fragment
 * based on it. Time picker callbacks pass through this class to whichever listener the display
 * supplied. The query methods dereference dataFragment, so they depend on onCreate having run
 * setUpChildFragments.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoHostResultListener;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * This fragment hosts {@link com.brivitra.patientengagement.todo.reminders.NotificationSettingsFragment} and
 * {@link com.brivitra.patientengagement.todo.reminders.ManageReminderDisplayFragment} as child fragments
 * and forwards calls between them.
 *
 * See also {@link com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment#setUpChildFragments()}.
 */
public class ManageReminderHostFragment extends Fragment
        implements NotificationSettingsFragment.NotificationSettingsCallbacks, NotificationSettingsFragment2.SettingsCallbacks,
        NotificationSettingsFragment2.TimePickerLauncher, TimePickerFragment.TimePickerListener, ToDoHostResultListener {
    /**
     * Tag for the time picker dialog, which is shown in this fragment's own FragmentManager rather
     * than in the child manager used for the two hosted fragments.
     */
    private static String TIME_PICKER_TAG = "ToDo.reminders.ManageReminderHostFragment.TimePicker";
    /**
     * Assigned in setUpChildFragments; every settings query below reads from this instance.
     */
    private NotificationSettingsFragment dataFragment;
    private NotificationSettingsFragment2 displayFragment;
    /**
     * Listener passed to showTimePicker; it is held until onDismissed so both picker callbacks can
     * be forwarded to it. A second showTimePicker call replaces it.
     */
    private TimePickerFragment.TimePickerListener timePickerListener;
    /**
     * Weak reference to the attaching activity, set in onAttach; openSchedule checks both the
     * reference and its referent before navigating.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Obtained with ViewModelProviders.of(this), so it is scoped to this fragment and its saved
     * flag outlives configuration changes.
     */
    private ReminderViewModel viewModel;

    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new ManageReminderHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext",patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Safely fetches the PatientContext from getArguments()
     * @return The PatientContext for this fragment, or null if not present.
     */
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent; that null is passed
        // unchanged to the child factories.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")){
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Adds {@link com.brivitra.patientengagement.todo.reminders.NotificationSettingsFragment}
     * and {@link com.brivitra.patientengagement.todo.reminders.ManageReminderDisplayFragment}
     * to {@link ManageReminderHostFragment#getChildFragmentManager()} unless they are already added.
     */
    private void setUpChildFragments(){
        // Existing children are looked up by tag first, so after recreation the restored instances
        // are reused instead of being added again; only fragments not yet added join the
        // transaction.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        dataFragment = (NotificationSettingsFragment) fm.findFragmentByTag("ToDo.reminders.ManageReminderDataFragment");
        if (dataFragment == null){
            dataFragment = NotificationSettingsFragment.newInstance(getPatientContext());
        }
        if (!dataFragment.isAdded()){
            ft.add(R.id.wp_cpn_manage_reminders_fragment,dataFragment,"ToDo.reminders.ManageReminderDataFragment");
        }
        displayFragment = (NotificationSettingsFragment2) fm.findFragmentByTag("ToDo.reminders.ManageReminderDisplayFragment");
        if (displayFragment == null){
            displayFragment = NotificationSettingsFragment2.newInstance(getPatientContext());
        }
        if (!displayFragment.isAdded()){
            ft.add(R.id.wp_cpn_manage_reminders_fragment,displayFragment,"ToDo.reminders.ManageReminderDisplayFragment");
        }
        // Commits only when something was added; executePendingTransactions runs the adds at once,
        // so the children are in the manager before onCreate continues.
        if (!ft.isEmpty()) {
            ft.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.wp_cpn_manage_reminders_activity, container, false);
    }

    /**
     * Empties the whole menu passed in, so no option items appear while this fragment takes part
     * in the options menu (enabled by setHasOptionsMenu in onCreate).
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here, in onResume and in onHostResult, so it is restored when the user
        // comes back from the drill-down screen.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that is not an IComponentHost fails at once with a
        // RuntimeException.
        if (context instanceof  IComponentHost) {
            hostRef = new WeakReference<IComponentHost>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are set up before the view model is fetched; saveSettings and onHostResult both
        // rely on viewModel being set.
        setUpChildFragments();
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders.of(this).get(ReminderViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onStop() {
        super.onStop();
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ToDoHostResultListener){
            // OK if any save was recorded since this fragment was created, otherwise CANCEL.
            if (viewModel.isSaved()){
                ((ToDoHostResultListener) targetFragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST, ToDoShared.ToDoHostResultType.OK,null);
            }else {
                ((ToDoHostResultListener) targetFragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST, ToDoShared.ToDoHostResultType.CANCEL,null);
            }
        }
    }

    /**
     * Each query method forwards to one fixed getter on dataFragment; what the display sees for a
     * task type is decided only by these pairings, e.g. isFlowsheetTaskEnabled reads
     * isCustomTimeEnabled.
     */
    @Override
    public boolean isReminderToggleEnabled() {
        return dataFragment.hasAnyAlertEnabled();
    }

    @Override
    public boolean isGeneralTaskOn() {
        return dataFragment.isRemindersEnabled();
    }

    @Override
    public boolean isFlowsheetTaskEnabled() {
        return dataFragment.isCustomTimeEnabled();
    }

    @Override
    public boolean isQuestionnaireTaskOn() {
        return dataFragment.isEmailEnabled();
    }

    @Override
    public boolean isSettingsEditable() {
        return dataFragment.isSettingsValid();
    }

    /**
     * A failed save is passed to the display as onDataLoaded, not as a separate failure call.
     */
    @Override
    public void onSaveError() {
        displayFragment.onDataLoaded();
    }

    @Override
    public Date getReminderTime() {
        return dataFragment.getNotificationTime();
    }

    /**
     * A failed load is the one error passed to the display through its own failure method.
     */
    @Override
    public void onLoadError() {
        displayFragment.onDataLoadFailed();
    }

    @Override
    public boolean isFrequencySectionAvailable() {
        return dataFragment.hasAnyDependency();
    }

    @Override
    public boolean isMedicationTaskEnabled() {
        return dataFragment.isSmsEnabled();
    }

    /**
     * Completed load makes the display bind its settings from the queries above.
     */
    @Override
    public void onLoadComplete() {
        displayFragment.bindSettings();
    }

    @Override
    public void openSchedule() {
        // The display is hidden from accessibility before navigating; if the host reference is
        // cleared no navigation happens and it stays hidden until
        // setManageRemindersAccessible(true) runs.
        setManageRemindersAccessible(false);
        Fragment fragment = ReminderDetailFragment.getInstance(getPatientContext());

        if (hostRef != null && hostRef.get() != null) {
            // Setting this fragment as target with request code 0 is what routes the detail
            // screen's result back into onHostResult.
            fragment.setTargetFragment(this, 0);
            hostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public boolean isDailyDigestAvailable() {
        return dataFragment.isPushEnabled();
    }

    @Override
    public boolean isGeneralTaskAvailable() {
        return dataFragment.isAppointmentEnabled();
    }

    /**
     * A completed save is passed on as onDataRefreshed.
     */
    @Override
    public void onSaveComplete() {
        displayFragment.onDataRefreshed();
    }

    @Override
    public boolean isDailyDigestSelected() {
        return dataFragment.isPaused();
    }

    @Override
    public boolean isAppointmentTaskOn() {
        return dataFragment.isBillingEnabled();
    }

    @Override
    public boolean isMedicationTaskOn() {
        return dataFragment.isTextEnabled();
    }

    @Override
    public boolean isWhenDueAvailable() {
        return dataFragment.hasAnyGroupEnabled();
    }

    @Override
    public boolean isAppointmentTaskEnabled() {
        return dataFragment.isMuted();
    }

    @Override
    public void onHostResult(ToDoShared.ToDoHostType fromHost, ToDoShared.ToDoHostResultType result, Intent details) {
        // Title and accessibility are restored for any host and result, before the host type is
        // examined.
        getActivity().setTitle(getString(R.string.wp_todo_personalize_reminder_act_title));
        setManageRemindersAccessible(true);
        // Only an OK from the schedule host or from a patient-created task sets the saved flag;
        // any other host or a CANCEL leaves it unchanged. Nothing in this class sets the flag back
        // to false.
        switch (fromHost){
            case MANAGE_REMINDER_SCHEDULE_HOST:
            case PATIENT_CREATED_TASK:
                if (result == ToDoShared.ToDoHostResultType.OK){
                    viewModel.setSaved(true);
                }
                break;
        }
    }

    @Override
    public boolean isFrequencyOptionEnabled() {
        return dataFragment.isEnabled();
    }

    @Override
    public boolean isFlowsheetTaskOn() {
        return dataFragment.isFlowsheetRemindersEnabled();
    }

    @Override
    public void showTimePicker(int remindTime, int defaultTime, TimePickerFragment.TimePickerListener listener) {
        // Remembered so the picker's callbacks, which arrive at this fragment, can be forwarded to
        // the caller.
        timePickerListener = listener;
        // remindTime and defaultTime become the picker's first two arguments and all times are
        // allowed; this fragment is the picker's listener, not the caller's listener.
        TimePickerFragment picker = TimePickerFragment.newInstance(remindTime,defaultTime,
                TimePickerFragment.AllowedTimeType.All,null);
        picker.setAcceptButton(getString(R.string.wp_generic_ok));
        picker.setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel));
        picker.setListener(this);
        // Shown in getFragmentManager(), the manager holding this fragment, under TIME_PICKER_TAG.
        picker.show(getFragmentManager(),TIME_PICKER_TAG);
    }

    @Override
    public boolean isEducationTaskEnabled() {
        return dataFragment.isOptedOut();
    }

    @Override
    public DataLoadStatusEnum getLoadStatus() {
        return dataFragment.getLoadStatus();
    }

    @Override
    public boolean isGeneralTaskEnabled() {
        return dataFragment.isLabEnabled();
    }

    @Override
    public void onDismissed(boolean hasChanged) {
        // Forwards the dismissal and then drops the listener, so later picker callbacks go nowhere
        // until showTimePicker is called again.
        if (timePickerListener != null){
            timePickerListener.onDismissed(hasChanged);
            timePickerListener = null;
        }
    }

    @Override
    public boolean isEducationTaskAvailable() {
        return dataFragment.isMedEnabled();
    }

    @Override
    public boolean isFlowsheetTaskAvailable() {
        return dataFragment.isVisitEnabled();
    }

    @Override
    public boolean onTimeSet(TimePickerFragment dialog, int newTimeSeconds, int newTimeMins) {
        // Returns the forwarded listener's answer; with no listener stored it returns true.
        if (timePickerListener != null){
            return timePickerListener.onTimeSet(dialog,newTimeSeconds,newTimeMins);
        }
        return true;
    }

    @Override
    public boolean isQuestionnaireTaskEnabled() {
        return dataFragment.isDigestEnabled();
    }

    @Override
    public boolean isQuestionnaireTaskAvailable() {
        return dataFragment.isNewsEnabled();
    }

    @Override
    public boolean isRemindersOn() {
        return dataFragment.hasAnyEnabled();
    }

    @Override
    public boolean isMedicationTaskAvailable() {
        return dataFragment.isDailyEnabled();
    }

    @Override
    public boolean isEducationTaskOn() {
        return dataFragment.isEducationRemindersEnabled();
    }

    @Override
    public void saveSettings(boolean isReminderEnabled, Date reminderTime, boolean isReminderCusTomEnabled, boolean isSMSEnabled, boolean isTextEnabled, boolean isEmailEnabled, boolean isPushEnabled, boolean isBillingEnabled) {
        // The flag is set before the values are handed over and onSaveError does not clear it, so
        // once this has been called onStop reports OK.
        viewModel.setSaved(true);
        dataFragment.updateSettings(isReminderEnabled,reminderTime,isReminderCusTomEnabled,isSMSEnabled,isTextEnabled,
                isEmailEnabled, isPushEnabled,isBillingEnabled);
    }

    /**
     * Disable/Enable other interactions on {@link ManageReminderHostFragment#displayFragment}
     * @param enable true, allow other interactions on {@link ManageReminderHostFragment#displayFragment};
     *               false, disallow other interactions {@link ManageReminderHostFragment#displayFragment}.
     */
    private void setManageRemindersAccessible(boolean enable){
        // Does nothing when the display fragment or its view does not exist yet; AUTO restores
        // normal handling, NO_HIDE_DESCENDANTS hides the view and all its children from
        // accessibility services.
        if (enable){
            if (displayFragment != null && displayFragment.getView() != null){
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }else {
            if (displayFragment != null && displayFragment.getView() != null){
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    @Override
    public boolean isAppointmentTaskAvailable() {
        return dataFragment.isWeeklyEnabled();
    }
}
