/*
 * Drives a reminder-settings screen whose state and saving belong to the parent fragment, reached
 * through SettingsCallbacks; a second parent interface, TimePickerLauncher, shows the time picker.
 * onAttach requires the parent to implement both. onViewCreated looks up the views, registers this
 * fragment as their click listener, themes the page and fills the fixed labels, then either binds
 * the loaded settings or shows a loading state. The parent reports progress through onDataLoaded,
 * onDataRefreshed or onDataLoadFailed, and every one of these goes through bindSettings. Each row
 * click that saves clears canInteract and shows a spinner, and only a later bindSettings that
 * reaches enableRows lets clicks through again.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The main content fragment on the notification settings page. Displays the on/off, frequency,
 * task type and schedule sections with user interaction.
 */
public class NotificationSettingsFragment2 extends Fragment implements View.OnClickListener, TimePickerFragment.TimePickerListener {

    /**
     * Contract the parent fragment fulfils. The "On" and "Selected" getters give the stored
     * settings. The "Enabled" methods decide in enableRows whether a row accepts clicks, and the
     * "Available" methods decide in updateRowVisibility whether a row or section is shown at all.
     * saveSettings persists the settings and openSchedule navigates away.
     */
    interface SettingsCallbacks {
        DataLoadStatusEnum getLoadStatus();
        boolean isSettingsEditable();
        boolean isRemindersOn();
        boolean isGeneralTaskOn();
        boolean isFlowsheetTaskOn();
        boolean isDailyDigestSelected();
        boolean isMedicationTaskOn();
        boolean isQuestionnaireTaskOn();
        boolean isEducationTaskOn();
        boolean isAppointmentTaskOn();
        Date getReminderTime();
        /**
         * Always receives a full snapshot: callers pass the current callback values for everything
         * they are not changing. The argument order is digest flag, time, general, medication,
         * questionnaire, flowsheet, education, appointment, so education comes after flowsheet
         * here, unlike the field order. Swapping two positions would save one task type's value
         * under another.
         */
        void saveSettings(boolean isDailyDigestSelected, Date reminderTime, boolean generalTaskStatus, boolean medicationTaskStatus,
                          boolean questionnaireTaskStatus, boolean flowsheetTaskStatus, boolean educationTaskStatus, boolean appointmentTaskStatus);
        void openSchedule();

        boolean isQuestionnaireTaskEnabled();
        boolean isFlowsheetTaskEnabled();
        boolean isMedicationTaskEnabled();
        boolean isEducationTaskEnabled();
        boolean isAppointmentTaskEnabled();
        boolean isGeneralTaskEnabled();
        boolean isReminderToggleEnabled();
        boolean isFrequencyOptionEnabled();

        boolean isDailyDigestAvailable();
        boolean isWhenDueAvailable();
        boolean isFrequencySectionAvailable();
        boolean isQuestionnaireTaskAvailable();
        boolean isFlowsheetTaskAvailable();
        boolean isMedicationTaskAvailable();
        boolean isEducationTaskAvailable();
        boolean isAppointmentTaskAvailable();
        boolean isGeneralTaskAvailable();
    }

    /**
     * The parent shows the picker, and the chosen time comes back through the listener's
     * onTimeSet, which this fragment implements.
     */
    interface TimePickerLauncher {
        void showTimePicker(int initialHour, int initialMinute, TimePickerFragment.TimePickerListener listener);
    }

    /**
     * Assigned in onAttach and still null before it; onClick checks for null, but the bind methods
     * assume it is set.
     */
    private SettingsCallbacks callbacks;
    private TimePickerLauncher timePickerLauncher;
    /**
     * Click gate checked by every saving branch of onClick. disableRows and each save-triggering
     * click set it to false, and only enableRows sets it back, to isSettingsEditable(). After one
     * click, further clicks are ignored until the parent calls back into bindSettings.
     */
    private boolean canInteract;
    /**
     * Also used as a marker that onViewCreated has run: bindSettings and onDataLoadFailed return
     * early while it is still null.
     */
    private View onOffSection;
    private TextView onOffFooter;
    private View onOffRow;
    private ImageView onOffIcon;
    private ProgressBar onOffLoadingIcon;
    private TextView onOffLabel;
    private CompoundButton onOffToggle;
    private View frequencySection;
    private TextView frequencyHeader;
    private TextView frequencyFooter;
    private View whenDueRow;
    private ImageView whenDueCheckmark;
    private ProgressBar whenDueLoadingIcon;
    private TextView whenDueLabel;
    private View dailyDigestRow;

    private ImageView dailyDigestCheckmark;
    private ProgressBar dailyDigestLoadingIcon;
    private TextView dailyDigestLabel;
    /**
     * Row showing the daily reminder time. In enableRows it is always enabled, so only canInteract
     * gates clicks on it.
     */
    private View timeRow;
    private TextView dailyTimeLabel;
    private TextView dailyTimeDetailLabel;
    private ProgressBar timeLoadingIcon;

    private View taskTypeSection;
    private TextView taskTypeHeader;
    private TextView taskTypeFooter;
    private View generalTaskRow;
    private View educationTaskRow;
    private View medicationTaskRow;
    private View questionnaireTaskRow;
    private View flowsheetTaskRow;
    private View appointmentTaskRow;

    private ProgressBar generalTaskLoadingIcon;
    private ProgressBar educationTaskLoadingIcon;
    private ProgressBar medicationTaskLoadingIcon;
    private ProgressBar questionnaireTaskLoadingIcon;
    private ProgressBar flowsheetTaskLoadingIcon;
    private ProgressBar appointmentTaskLoadingIcon;

    private TextView generalTaskLabel;
    private TextView educationTaskLabel;
    private TextView medicationTaskLabel;
    private TextView questionnaireTaskLabel;
    private TextView flowsheetTaskLabel;
    private TextView appointmentTaskLabel;

    private CompoundButton generalTaskToggle;
    private CompoundButton educationTaskToggle;
    private CompoundButton medicationTaskToggle;
    private CompoundButton questionnaireTaskToggle;
    private CompoundButton flowsheetTaskToggle;
    private CompoundButton appointmentTaskToggle;

    private TextView scheduleFooter;
    private View scheduleLinkRow;
    private TextView scheduleLinkLabel;

    /**
     * Set in onCreateView and used again in onViewCreated to paint the branded background.
     */
    private ViewGroup rootView;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * patient context travels in the arguments set by newInstance instead.
     */
    public NotificationSettingsFragment2() {
    }


    /***
     * Helper method that returns the patient context that was passed in the fragment's arguments.
     * @return Patient context that was passed in the fragment's arguments. Null if no valid patient
     * context was found in the arguments.
     */
    private PatientContext getPatientContext() {
        // Reads the arguments again on every call rather than caching them. bindFrequencySection
        // and bindTaskTypeSection dereference the result without a null check, so they rely on
        // newInstance having stored the context under this key.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * Disable all the values to don't allow clicks while the settings are being loaded.
     */
    private void disableRows() {
        // Cleared first so that onClick ignores rows even if a click is already queued, not only
        // rows whose enabled flag is turned off below.
        canInteract = false;
        setEnabledRecursive(onOffRow, false);
        setEnabledRecursive(whenDueRow, false);
        setEnabledRecursive(dailyDigestRow, false);
        setEnabledRecursive(timeRow, false);
        setEnabledRecursive(generalTaskRow, false);
        setEnabledRecursive(educationTaskRow, false);
        setEnabledRecursive(medicationTaskRow, false);
        setEnabledRecursive(questionnaireTaskRow, false);
        setEnabledRecursive(flowsheetTaskRow, false);
        setEnabledRecursive(appointmentTaskRow, false);
    }

    /**
     * Enables the rows according to which settings are allowed to be changed.
     */
    private void enableRows() {
        // A click needs both this flag and the row's own enabled state. So a row the parent marks
        // enabled still ignores clicks when the settings are not editable.
        canInteract = callbacks.isSettingsEditable();
        setEnabledRecursive(onOffRow, callbacks.isReminderToggleEnabled());
        setEnabledRecursive(whenDueRow, callbacks.isFrequencyOptionEnabled());
        // Both frequency options share a single flag, so they are always enabled or disabled
        // together.
        setEnabledRecursive(dailyDigestRow, callbacks.isFrequencyOptionEnabled());
        setEnabledRecursive(timeRow, true);
        setEnabledRecursive(generalTaskRow, callbacks.isGeneralTaskEnabled());
        setEnabledRecursive(educationTaskRow, callbacks.isEducationTaskEnabled());
        setEnabledRecursive(medicationTaskRow, callbacks.isMedicationTaskEnabled());
        setEnabledRecursive(questionnaireTaskRow, callbacks.isQuestionnaireTaskEnabled());
        setEnabledRecursive(flowsheetTaskRow, callbacks.isFlowsheetTaskEnabled());
        setEnabledRecursive(appointmentTaskRow, callbacks.isAppointmentTaskEnabled());
    }

    /**
     * Method that will change the view item visibility according to the items that are available.
     */
    private void updateRowVisibility() {
        // Only the first unavailable frequency level is applied: when the frequency section is
        // unavailable, the daily digest and task type checks are skipped.
        if (!callbacks.isFrequencySectionAvailable()) {
            // This method only ever sets GONE and never makes anything visible again. Visibility
            // is restored only by showSections at the start of bindSettings, so the rules here add
            // to any hiding that bindSettings has already done.
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        } else if (!callbacks.isDailyDigestAvailable()) {
            dailyDigestRow.setVisibility(View.GONE);
            timeRow.setVisibility(View.GONE);
        } else if (!callbacks.isWhenDueAvailable()) {
            whenDueRow.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
        // The per-task checks run whenever the frequency section is available, even if the task
        // type section was just hidden above. Example: frequency available, daily digest
        // available, when-due unavailable hides whenDueRow and taskTypeSection, and the six task
        // rows are still each checked and hidden inside the hidden section.
        if (callbacks.isFrequencySectionAvailable()) {
            if (!callbacks.isGeneralTaskAvailable()) {
                generalTaskRow.setVisibility(View.GONE);
            }
            if (!callbacks.isEducationTaskAvailable()) {
                educationTaskRow.setVisibility(View.GONE);
            }
            if (!callbacks.isMedicationTaskAvailable()) {
                medicationTaskRow.setVisibility(View.GONE);
            }
            if (!callbacks.isQuestionnaireTaskAvailable()) {
                questionnaireTaskRow.setVisibility(View.GONE);
            }
            if (!callbacks.isFlowsheetTaskAvailable()) {
                flowsheetTaskRow.setVisibility(View.GONE);
            }
            if (!callbacks.isAppointmentTaskAvailable()) {
                appointmentTaskRow.setVisibility(View.GONE);
            }
        }

        if (!ToDoUtils.hasMyc3TaskTypeNotifications(getPatientContext())) {
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    /*
     * Help method that will create the instance of the notification settings fragment
     */
    public static NotificationSettingsFragment2 newInstance(PatientContext patientContext) {
        // Stores the context under the same key that getPatientContext reads; renaming either key
        // on its own would make getPatientContext return null.
        NotificationSettingsFragment2 fragment = new NotificationSettingsFragment2();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes all the sections visible
     */
    private void showSections() {
        // Resets every view under the three sections to visible and every spinner to invisible,
        // which undoes the GONE and INVISIBLE states left by an earlier bind. The schedule views
        // are not passed here.
        setVisibilityRecursive(onOffSection);
        setVisibilityRecursive(frequencySection);
        setVisibilityRecursive(taskTypeSection);
    }

    /**
     * Makes the view and all its children visible, other than the progress bar spinners
     * which are hidden
     */
    private void setVisibilityRecursive(View detailView) {
        // Spinners are set INVISIBLE rather than GONE, so they keep their layout space and a click
        // can show them without the row shifting.
        if (!(detailView instanceof ProgressBar)) {
            detailView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.INVISIBLE);
        }
        // Walks the whole subtree depth-first, so a nested row's checkmark, label and toggle are
        // all reset together with the section.
        if (detailView instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) detailView;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                setVisibilityRecursive(vGroup.getChildAt(i));
            }
        }
    }
    /**
     * Sets enabled to true or false across the view and its children, other than the progress bar spinners
     */
    private void setEnabledRecursive(View detailView, boolean enable) {
        // Spinners are skipped, so their enabled state is never changed by this method.
        if (!(detailView instanceof ProgressBar)) {
            detailView.setEnabled(enable);
        }
        if (detailView instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) detailView;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                setEnabledRecursive(vGroup.getChildAt(i), enable);
            }
        }
    }

    private void bindFrequencySection() {
        // The title is upper-cased in code with the default locale, not taken from the resource as
        // written.
        frequencyHeader.setText(getContext().getString(R.string.wp_todo_personalize_frequency_section_title).toUpperCase());

        //check for null before theming
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization()
                != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            // The organization, its theme and the theme's colors are fetched only after the null
            // chain above holds; otherwise theming is skipped and the layout's own colors remain.
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            frequencyHeader.setBackgroundColor(
                    organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            frequencyHeader.setTextColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            frequencyFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            // Both checkmarks and the time value share the tint color, which marks the selected
            // option and the chosen time.
            whenDueCheckmark.setColorFilter(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            dailyDigestCheckmark.setColorFilter(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            dailyTimeDetailLabel.setTextColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        // These labels must be set before bindSettings runs, because bindSettings copies
        // dailyDigestLabel or whenDueLabel text into the header hint; onViewCreated calls this
        // method before bindSettings.
        dailyDigestLabel.setText(R.string.wp_todo_personalize_frequency_once_daily);
        dailyTimeLabel.setText(R.string.wp_todo_personalize_frequency_remind_me_at);

        // When the patient has not changed, first-person strings are used. Otherwise the patient's
        // nickname is formatted into the patient versions of the when-due label and the footer.
        if (!getPatientContext().isPatientChanged()) {
            whenDueLabel.setText(R.string.wp_todo_personalize_frequency_when_my_tasks_due);
            frequencyFooter.setText(R.string.wp_todo_personalize_notification_settings_helptext);
        } else {
            whenDueLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_frequency_when_patient_tasks_due),
                    getPatientContext().getPatient().getNickname()));
            frequencyFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        }
    }

    /**
     * Themes the on/off footer and picks the on/off label. Unlike the frequency and task type
     * binders, it checks the patient context for null and falls back to the first-person text when
     * none is present.
     */
    private void bindReminderSection() {
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization()
                != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            onOffFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        // The nickname path is taken only when a context exists and isPatientChanged() is true.
        if (getPatientContext() != null && getPatientContext().isPatientChanged()) {
            onOffLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_send_patient_reminders),
                    getPatientContext().getPatient().getNickname()));
        } else {
            onOffLabel.setText(R.string.wp_todo_personalize_onoff_send_me_reminders);
        }
    }

    /**
     * Themes the schedule footer and picks the first-person or patient wording for the schedule
     * link and footer, using the same null-checked patient test as bindReminderSection.
     */
    private void bindScheduleSection() {
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization()
                != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            scheduleFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        if (getPatientContext() != null && getPatientContext().isPatientChanged()) {
            scheduleLinkLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_manage_patient_schedule),
                    getPatientContext().getPatient().getNickname()));
            scheduleFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        } else {
            scheduleLinkLabel.setText(R.string.wp_todo_personalize_schedule_manage_my_schedule);
            scheduleFooter.setText(R.string.wp_todo_personalize_schedule_helptext);
        }
    }

    /**
     * Themes the task type header and footer, fills the six task labels and picks the footer
     * wording. The footer reuses the same help strings as the frequency footer.
     */
    private void bindTaskTypeSection() {
        taskTypeHeader.setText(getContext().getString(R.string.wp_todo_personalize_task_type_section_title).toUpperCase());

        //check for null before theming
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization()
                != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            taskTypeHeader.setBackgroundColor(
                    organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            taskTypeHeader.setTextColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            taskTypeFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Each task label comes from a fixed string resource, regardless of whether its row is
        // later hidden as unavailable.
        generalTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_general));
        educationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_education));
        medicationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_medications));
        questionnaireTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_questionnaires));
        flowsheetTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_flowsheet));
        appointmentTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_appointments));

        if (!getPatientContext().isPatientChanged()) {
            taskTypeFooter.setText(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext));
        } else {
            taskTypeFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        }
    }

    /**
     * Bind the data that has been loaded in the data model.
     */
    public void onDataLoaded() {
        // Behaves the same as onDataRefreshed; both simply rebind from the callbacks.
        bindSettings();
    }

    /**
     * If there was an error loading the settings, let the user know that they were unable
     * to load the data. Don't allow interacting with the page if the data isn't loaded.
     */
    public void onDataLoadFailed() {
        // Returns early if the view has not been created yet. In that case onViewCreated later
        // checks getLoadStatus itself and shows the loading state.
        if(onOffSection == null){
            return;
        }

        // bindSettings runs first and may call enableRows, so the error overrides must come after
        // it; otherwise the rows could end up clickable again. Both checkmarks are then hidden so
        // that neither frequency option looks selected.
        bindSettings();
        whenDueCheckmark.setVisibility(View.INVISIBLE);
        dailyDigestCheckmark.setVisibility(View.INVISIBLE);

        onOffFooter.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        disableRows();
    }

    /**
     * Assign the UI values from the data model.
     */
    public void bindSettings() {
        // Early return before onViewCreated, when every view field is still null.
        if(onOffSection == null){
            return;
        }

        // Starts from a fully visible baseline so that each hide below, and updateRowVisibility at
        // the end, applies only to the current settings.
        showSections();

        // The toggle mirrors the stored value, which replaces any optimistic state that an
        // onOffRow click set.
        onOffToggle.setChecked(callbacks.isRemindersOn());
        if (callbacks.isRemindersOn()) {
            onOffFooter.setVisibility(View.GONE);
            // Daily digest selected: only the digest checkmark stays visible, the time row shows
            // the stored reminder time formatted as hours and minutes, and the task type section
            // is hidden.
            if (callbacks.isDailyDigestSelected()) {
                whenDueCheckmark.setVisibility(View.INVISIBLE);
                dailyTimeDetailLabel.setText(DateUtil.formatDate(callbacks.getReminderTime(),
                        DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                // The header's hint is set to the selected option's label text, copied from the
                // label filled in bindFrequencySection.
                frequencyHeader.setHint(dailyDigestLabel.getText());
                taskTypeSection.setVisibility(View.GONE);
            } else {
                // When-due selected: the digest checkmark and the time row go away, and the six
                // task toggles are synced from the stored values.
                dailyDigestCheckmark.setVisibility(View.INVISIBLE);
                timeRow.setVisibility(View.GONE);
                frequencyHeader.setHint(whenDueLabel.getText());
                //Task Type Section
                generalTaskToggle.setChecked(callbacks.isGeneralTaskOn());
                educationTaskToggle.setChecked(callbacks.isEducationTaskOn());
                medicationTaskToggle.setChecked(callbacks.isMedicationTaskOn());
                questionnaireTaskToggle.setChecked(callbacks.isQuestionnaireTaskOn());
                flowsheetTaskToggle.setChecked(callbacks.isFlowsheetTaskOn());
                appointmentTaskToggle.setChecked(callbacks.isAppointmentTaskOn());

                // This braceless if controls only the next line; the frequency footer is hidden
                // when the task type section will carry its own footer.
                if(ToDoUtils.hasMyc3TaskTypeNotifications(getPatientContext()))
                    frequencyFooter.setVisibility(View.GONE);
            }
        } else {
            // Reminders off: both dependent sections are hidden and the footer, left visible by
            // showSections, explains that reminders are off.
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
            if (getPatientContext() != null && getPatientContext().isPatientChanged()) {
                onOffFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_reminder_off_helptext_patient),
                        getPatientContext().getPatient().getNickname()));
            } else {
                onOffFooter.setText(R.string.wp_todo_personalize_onoff_reminder_off_helptext);
            }
        }

        // Without the personalize permission, or when the settings are not editable, every row is
        // disabled and the footer text becomes the no-security message. When reminders are on, the
        // footer was set GONE above, so the new text is stored but not shown.
        if (!ToDoUtils.hasPersonalizeTimePatientPoint(getPatientContext()) || !callbacks.isSettingsEditable()) {
            disableRows();
            onOffFooter.setText(R.string.wp_todo_personalize_onoff_no_security);
        } else {
            enableRows();
        }

        // Example: reminders on, when-due selected, editable, and isAppointmentTaskAvailable()
        // false gives sections shown, digest checkmark and time row hidden, toggles synced, rows
        // enabled, and then only the appointment row removed here.
        updateRowVisibility();//update rows again here so that the sections are shown or hidden for the loaded settings
    }

    /**
     * Bind the data model values to the UI.
     */
    public void onDataRefreshed() {
        bindSettings();
    }

    /**
     * A negative hour or minute skips the save and returns false. Otherwise today's date is kept,
     * hour and minute are replaced and seconds are zeroed, while milliseconds keep their current
     * value. Example: 7 and 30 give today at 07:30:00. The digest flag and all six task flags are
     * resent unchanged, so only the time changes.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment dialog, int hour, int minute) {
        boolean isTimeSet = false;
        if (hour >= 0 && minute >= 0) {
            canInteract = false;
            // The time value is hidden behind a spinner and canInteract is cleared until the
            // parent rebinds after the save.
            dailyTimeDetailLabel.setVisibility(View.INVISIBLE);
            timeLoadingIcon.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            callbacks.saveSettings(callbacks.isDailyDigestSelected(), calendar.getTime(), callbacks.isGeneralTaskOn(),
                    callbacks.isMedicationTaskOn(), callbacks.isQuestionnaireTaskOn(), callbacks.isFlowsheetTaskOn(),
                    callbacks.isEducationTaskOn(), callbacks.isAppointmentTaskOn());
            isTimeSet = true;
        }
        return isTimeSet;
    }
    /**
     * Does nothing; the result is handled entirely in onTimeSet, which returns whether a time was
     * accepted.
     */
    @Override
    public void onDismissed(boolean isTimeSet) {

    }

    /**
     * Both interfaces must come from the parent fragment, not the activity. If there is no parent
     * fragment, building the message calls toString on null, so a NullPointerException is thrown
     * instead of the IllegalArgumentException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof SettingsCallbacks) {
            callbacks = (SettingsCallbacks) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " +
                    SettingsCallbacks.class.getName());
        }
        if (parentFragment instanceof TimePickerLauncher) {
            timePickerLauncher = (TimePickerLauncher) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " +
                    TimePickerLauncher.class.getName());
        }
    }

    /**
     * Handles the click events on the rows.
     * @param view Object containing any information on the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Each branch matches the clicked row by id and, apart from the schedule link, also
        // requires the row to be enabled and canInteract to be true.
        if (callbacks != null) {
            if (view.getId() == R.id.wp_notification_settings_onoff_row && view.isEnabled() && canInteract) {
                canInteract = false;
                // The new state is taken from the toggle on screen rather than from the callbacks.
                // The toggle is flipped at once, and bindSettings later resets it to the stored
                // value.
                boolean checkedState = !onOffToggle.isChecked();

                //the row manages the toggle's checked state
                onOffToggle.setChecked(checkedState);
                onOffIcon.setVisibility(View.INVISIBLE);
                onOffLoadingIcon.setVisibility(View.VISIBLE);

                // Turning reminders on or off always resets the frequency to when-due (digest
                // false) and sets all six task types to the new state, keeping the current time.
                // Example: switching off saves false, time, and six falses.
                callbacks.saveSettings(false, callbacks.getReminderTime(), checkedState, checkedState, checkedState, checkedState, checkedState, checkedState);
            } else if (view.getId() == R.id.wp_notification_settings_when_due_row && view.isEnabled() && canInteract) {
                canInteract = false;
                whenDueCheckmark.setVisibility(View.INVISIBLE);
                whenDueLoadingIcon.setVisibility(View.VISIBLE);
                // Choosing when-due turns all six task types back on, so any task type turned off
                // earlier is re-enabled.
                callbacks.saveSettings(false, callbacks.getReminderTime(), true, true, true, true, true, true);
            } else if (view.getId() == R.id.wp_notification_settings_daily_digest_row && view.isEnabled() && canInteract) {
                canInteract = false;
                dailyDigestCheckmark.setVisibility(View.INVISIBLE);
                dailyDigestLoadingIcon.setVisibility(View.VISIBLE);
                // Choosing the daily digest saves every task type as off.
                callbacks.saveSettings(true, callbacks.getReminderTime(), false, false, false, false, false, false);
            } else if (view.getId() == R.id.wp_notification_settings_time_row && view.isEnabled() && canInteract) {
                // Does not clear canInteract, because nothing is saved until onTimeSet. The picker
                // starts from the stored reminder time, so getReminderTime must be non-null here,
                // or Calendar.setTime throws.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(callbacks.getReminderTime());
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                timePickerLauncher.showTimePicker(hour, minute, this);
            } else if(view.getId() == R.id.wp_notification_settings_general_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                // Per-task clicks flip only this toggle and take the other five values from the
                // callbacks, not from their toggles. The row spinner is shown next to the toggle,
                // and the toggle is not hidden.
                boolean generalTaskOn = !generalTaskToggle.isChecked();
                generalTaskToggle.setChecked(generalTaskOn);
                generalTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), generalTaskOn,
                        callbacks.isMedicationTaskOn(), callbacks.isQuestionnaireTaskOn(), callbacks.isFlowsheetTaskOn(), callbacks.isEducationTaskOn(), callbacks.isAppointmentTaskOn());
            } else if(view.getId() == R.id.wp_notification_settings_education_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                boolean educationTaskOn = !educationTaskToggle.isChecked();
                educationTaskToggle.setChecked(educationTaskOn);
                educationTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), callbacks.isGeneralTaskOn(),
                        callbacks.isMedicationTaskOn(), callbacks.isQuestionnaireTaskOn(), callbacks.isFlowsheetTaskOn(), educationTaskOn, callbacks.isAppointmentTaskOn());
            } else if(view.getId() == R.id.wp_notification_settings_medication_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                boolean medicationTaskOn = !medicationTaskToggle.isChecked();
                medicationTaskToggle.setChecked(medicationTaskOn);
                medicationTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), callbacks.isGeneralTaskOn(),
                        medicationTaskOn, callbacks.isQuestionnaireTaskOn(), callbacks.isFlowsheetTaskOn(), callbacks.isEducationTaskOn(), callbacks.isAppointmentTaskOn());
            } else if(view.getId() == R.id.wp_notification_settings_questionnaire_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                boolean questionnaireTaskOn = !questionnaireTaskToggle.isChecked();
                questionnaireTaskToggle.setChecked(questionnaireTaskOn);
                questionnaireTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), callbacks.isGeneralTaskOn(),
                        callbacks.isMedicationTaskOn(), questionnaireTaskOn, callbacks.isFlowsheetTaskOn(), callbacks.isEducationTaskOn(), callbacks.isAppointmentTaskOn());
            } else if(view.getId() == R.id.wp_notification_settings_flowsheet_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                boolean flowsheetTaskOn = !flowsheetTaskToggle.isChecked();
                flowsheetTaskToggle.setChecked(flowsheetTaskOn);
                flowsheetTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), callbacks.isGeneralTaskOn(),
                        callbacks.isMedicationTaskOn(), callbacks.isQuestionnaireTaskOn(), flowsheetTaskOn, callbacks.isEducationTaskOn(), callbacks.isAppointmentTaskOn());
            } else if(view.getId() == R.id.wp_notification_settings_appointment_task_row && view.isEnabled() && canInteract){
                canInteract = false;
                boolean appointmentTaskOn = !appointmentTaskToggle.isChecked();
                appointmentTaskToggle.setChecked(appointmentTaskOn);
                appointmentTaskLoadingIcon.setVisibility(View.VISIBLE);
                callbacks.saveSettings(callbacks.isDailyDigestSelected(), callbacks.getReminderTime(), callbacks.isGeneralTaskOn(),
                        callbacks.isMedicationTaskOn(), callbacks.isQuestionnaireTaskOn(), callbacks.isFlowsheetTaskOn(), callbacks.isEducationTaskOn(), appointmentTaskOn);
            } else if (view.getId() == R.id.wp_notification_settings_schedule_link_row) {
                // Not gated by canInteract or the row's enabled state, and disableRows never
                // touches this row, so the schedule stays reachable while loading or after a
                // failure.
                callbacks.openSchedule();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view. The cast requires
        // the layout's root element to be a ViewGroup.
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_cpn_reminders_notification_settings_fragment, container, false);
        // Marks the root as important for accessibility services.
        rootView.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Only calls super; callbacks and timePickerLauncher stay assigned after detaching.
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field is looked up here, before any bind method runs; onOffSection is
        // assigned first, which makes later load events bind instead of returning early.
        super.onViewCreated(view, savedInstanceState);

        //Sections
        onOffSection = view.findViewById(R.id.wp_notification_settings_onoff_section);
        onOffFooter = view.findViewById(R.id.wp_notification_settings_onoff_footer);
        onOffRow = view.findViewById(R.id.wp_notification_settings_onoff_row);
        onOffIcon = view.findViewById(R.id.wp_notification_settings_onoff_icon);
        onOffLoadingIcon = view.findViewById(R.id.wp_notification_settings_onoff_loading_icon);
        onOffLabel = view.findViewById(R.id.wp_notification_settings_onoff_label);
        onOffToggle = view.findViewById(R.id.wp_notification_settings_onoff_toggle);

        frequencySection = view.findViewById(R.id.wp_notification_settings_frequency_section);
        frequencyHeader = view.findViewById(R.id.wp_notification_settings_frequency_header);
        frequencyFooter = view.findViewById(R.id.wp_notification_settings_frequency_footer);

        whenDueRow = view.findViewById(R.id.wp_notification_settings_when_due_row);
        whenDueCheckmark = view.findViewById(R.id.wp_notification_settings_when_due_checkmark);
        whenDueLoadingIcon = view.findViewById(R.id.wp_notification_settings_when_due_loading_icon);
        whenDueLabel = view.findViewById(R.id.wp_notification_settings_when_due_label);

        dailyDigestRow = view.findViewById(R.id.wp_notification_settings_daily_digest_row);
        dailyDigestCheckmark = view.findViewById(R.id.wp_notification_settings_daily_digest_checkmark);
        dailyDigestLoadingIcon = view.findViewById(R.id.wp_notification_settings_daily_digest_loading_icon);
        dailyDigestLabel = view.findViewById(R.id.wp_notification_settings_daily_digest_label);

        timeRow = view.findViewById(R.id.wp_notification_settings_time_row);
        dailyTimeLabel = view.findViewById(R.id.wp_notification_settings_daily_time_label);
        dailyTimeDetailLabel = view.findViewById(R.id.wp_notification_settings_daily_time_detail_label);
        timeLoadingIcon = view.findViewById(R.id.wp_notification_settings_time_loading_icon);

        taskTypeSection = view.findViewById(R.id.wp_notification_settings_task_type_section);
        taskTypeHeader = view.findViewById(R.id.wp_notification_settings_task_type_header);
        taskTypeFooter = view.findViewById(R.id.wp_notification_settings_task_type_footer);
        generalTaskRow = view.findViewById(R.id.wp_notification_settings_general_task_row);
        generalTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_general_task_loading_icon);
        generalTaskLabel = view.findViewById(R.id.wp_notification_settings_general_task_label);
        generalTaskToggle = view.findViewById(R.id.wp_notification_settings_general_task_toggle);
        educationTaskRow = view.findViewById(R.id.wp_notification_settings_education_task_row);
        educationTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_education_task_loading_icon);
        educationTaskLabel = view.findViewById(R.id.wp_notification_settings_education_task_label);
        educationTaskToggle = view.findViewById(R.id.wp_notification_settings_education_task_toggle);
        medicationTaskRow = view.findViewById(R.id.wp_notification_settings_medication_task_row);
        medicationTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_medication_task_loading_icon);
        medicationTaskLabel = view.findViewById(R.id.wp_notification_settings_medication_task_label);
        medicationTaskToggle = view.findViewById(R.id.wp_notification_settings_medication_task_toggle);
        questionnaireTaskRow = view.findViewById(R.id.wp_notification_settings_questionnaire_task_row);
        questionnaireTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_questionnaire_task_loading_icon);
        questionnaireTaskLabel = view.findViewById(R.id.wp_notification_settings_questionnaire_task_label);
        questionnaireTaskToggle = view.findViewById(R.id.wp_notification_settings_questionnaire_task_toggle);
        flowsheetTaskRow = view.findViewById(R.id.wp_notification_settings_flowsheet_task_row);
        flowsheetTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_flowsheet_task_loading_icon);
        flowsheetTaskLabel = view.findViewById(R.id.wp_notification_settings_flowsheet_task_label);
        flowsheetTaskToggle = view.findViewById(R.id.wp_notification_settings_flowsheet_task_toggle);
        appointmentTaskRow = view.findViewById(R.id.wp_notification_settings_appointment_task_row);
        appointmentTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_appointment_task_loading_icon);
        appointmentTaskLabel = view.findViewById(R.id.wp_notification_settings_appointment_task_label);
        appointmentTaskToggle = view.findViewById(R.id.wp_notification_settings_appointment_task_toggle);

        scheduleFooter = view.findViewById(R.id.wp_notification_settings_schedule_footer);
        scheduleLinkRow = view.findViewById(R.id.wp_notification_settings_schedule_link_row);
        scheduleLinkLabel = view.findViewById(R.id.wp_notification_settings_schedule_link_label);

        //--------------- Set onclick listeners -------------------------
        onOffRow.setOnClickListener(this);
        whenDueRow.setOnClickListener(this);
        dailyDigestRow.setOnClickListener(this);
        timeRow.setOnClickListener(this);
        generalTaskRow.setOnClickListener(this);
        educationTaskRow.setOnClickListener(this);
        medicationTaskRow.setOnClickListener(this);
        questionnaireTaskRow.setOnClickListener(this);
        flowsheetTaskRow.setOnClickListener(this);
        appointmentTaskRow.setOnClickListener(this);
        // All eleven rows share this fragment as listener, and onClick tells them apart by view
        // id.
        scheduleLinkRow.setOnClickListener(this);

        //theming
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider
                .getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme()
                != null) {
            // The same null-checked theme lookup as the section binders, applied to the whole page
            // background.
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Fixed text and theming are applied once per view creation, before bindSettings, which
        // relies on the label text set here.
        bindReminderSection();
        bindFrequencySection();
        bindTaskTypeSection();
        bindScheduleSection();

        // If loading already finished before the view existed, bind at once. Otherwise rows are
        // disabled and a spinner replaces the on/off icon, with the toggle unchecked and both
        // dependent sections hidden, until the parent calls onDataLoaded or onDataLoadFailed.
        if (callbacks.getLoadStatus() == DataLoadStatusEnum.COMPLETED) {
            bindSettings();
        } else {
            disableRows();
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoadingIcon.setVisibility(View.VISIBLE);
            onOffToggle.setChecked(false);
            onOffFooter.setVisibility(View.GONE);
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
    }
}
