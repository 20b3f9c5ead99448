package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * ViewHolder that can be recycled in a Recycler view.
 * This ViewHolder displays a reminders group (its name, time and tasks)
 * and lets the user pick a new time for the group.
 */

public class ScheduleGroupViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, TimePickerFragment.TimePickerListener {
    /**
     * taskNames starts empty; bind fills it for the bound group.
     */
    public ScheduleGroupViewHolder(View itemView, ReminderSettingsFragment.ReminderDataProvider inDataListener, ManageScheduleFragment.TimePickerHost inDisplayListener, PatientContext patientContext) {
        super(itemView);
        nameView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_name);
        timeView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_time);
        descriptionView =
                itemView.findViewById(R.id.wp_reminder_schedule_bucket_description);
        loadingIcon =
                itemView.findViewById(
                        R.id.wp_reminder_schedule_bucket_loading_icon);
        iconView =
                itemView.findViewById(R.id.wp_reminder_schedule_bucket_icon);
        itemView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        dataListener = inDataListener;
        displayListener = inDisplayListener;
        taskCount = 0;
        taskNames = "";
        showingNames = false;
        this.patientContext = patientContext;
    }

    private final TextView nameView;
    private final TextView timeView;
    private final TextView descriptionView;
    private ProgressBar loadingIcon;
    private ImageView iconView;
    private NotificationGroup notificationGroup;
    private ReminderSettingsFragment.ReminderDataProvider dataListener;
    private ManageScheduleFragment.TimePickerHost displayListener;

    private int taskCount;
    private String taskNames;
    private boolean showingNames;
    private PatientContext patientContext;

    private Context getContext() {
        return itemView.getContext();
    }

    /**
     * This functions returns the appropriate string to show in the header.
     * When showing counts, should be in the form "3 Tasks".
     * If we're showing names, this is a comma-separated list, such as
     * "Medication X, Medication Y, Medication Z".
     */
    private String getDescriptionText() {
        // In the count form, the plural resource is chosen by taskCount, and the count is passed
        // as a string argument.
        if (showingNames) {
            //Show names
            return taskNames;
        } else {
            //Show count
            return String.format(
                    getContext().getResources().getQuantityString(
                            R.plurals.wp_todo_personalize_schedule_bucket_description,
                            taskCount), String.valueOf(taskCount));
        }
    }

    /**
     * Returns the correct notification time for a group, taking into account both the default
     * and the user-set time.
     */
    private Date toLocalTime(NotificationGroup inNotificationGroup) {
        // Shifts the group time from the notification zone into the device zone. The result is
        // meant to be read in GMT. Example: 08:00 with the notification zone at UTC-5 and the
        // device at UTC-6 gives 08:00 - 6h + 5h = 07:00.
        Date originalTimeToConvert = getGroupTime(inNotificationGroup);
        TimeZoneInfo timeZoneInfoSource = new TimeZoneInfo(
                dataListener.getSettings().getNotificationTimeZoneTitle());
        //System time zone
        TimeZoneInfo timeZoneInfoTarget =
                new TimeZoneInfo(TimeZone.getDefault().getID());
        return new Date((originalTimeToConvert.getTime() + timeZoneInfoTarget.getUtcOffset())
                - timeZoneInfoSource.getUtcOffset());
    }

    /**
     * Returns the correct notification time of day for a group, taking into account both the
     * default and the user-set time.
     */
    private Date getGroupTime(NotificationGroup inNotificationGroup) {
        // A personalized time overrides the default time.
        Date personalizedTime = inNotificationGroup.getPersonalizedTime();
        return personalizedTime == null ? inNotificationGroup.getDefaultTime() : personalizedTime;
    }

    private void setBucketIcon() {
        // A group number that matches none of these leaves the previous image, which a recycled
        // holder may have set for another group.
        if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.MORNING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_morning);
        } else if (notificationGroup.getNumber()
                == NotificationGroup.ReleasedGroups.MIDDAY.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_midday);
        } else if (notificationGroup.getNumber()
                == NotificationGroup.ReleasedGroups.EVENING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_evening);
        } else if (notificationGroup.getNumber()
                == NotificationGroup.ReleasedGroups.BEDTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_bedtime);
        } else if (notificationGroup.getNumber()
                == NotificationGroup.ReleasedGroups.ANYTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_byendofday);
        }
    }

    private void toggleDescription() {
        showingNames = !showingNames;
        descriptionView.setText(getDescriptionText());
        // Announced so screen readers read the newly toggled text.
        descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        descriptionView.announceForAccessibility(descriptionView.getText());
    }

    /**
     * Function that takes a group object and binds it
     * with the current view to show a header.
     *
     * @param group from where to pull data to populate the header view.
     */
    public void bind(NotificationGroup group) {
        // Theme stays null when there is no organization context; the time is then shown in black.
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null) {
            if(ContextProvider.getInstance().getOrganizationContext().getOrganization() != null){
                theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
            }
        }
        nameView.setText(ToDoUtils.getNotificationGroupLabel(group, getContext()));
        String time = DateUtil.formatDate(toLocalTime(group),
                DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES, TimeZone.getTimeZone("GMT"));
        timeView.setText(time);
        if ((ToDoUtils.canPersonalizeAssignedTime(patientContext)) && theme != null) {
            timeView.setTextColor(theme.getBrandedColor(getContext(),
                    IPETheme.BrandedColor.TINT_COLOR));
        } else {
            timeView.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        }
        notificationGroup = group;

        if (dataListener != null) {
            // Names are recomputed on every bind, so each group shows its own tasks.
            List<CellConfig.ReminderItem> reminders =
                    dataListener.getReminders(Long.toString(notificationGroup.getNumber()));

            // The set removes duplicate titles, so taskCount counts distinct titles and the
            // joined order is not fixed.
            HashSet<String> taskNames = new HashSet<>();
            for (CellConfig.ReminderItem reminder : reminders) {
                taskNames.add(ToDoUtils.getTaskTitle(reminder, getContext(), patientContext));
            }

            this.taskCount = taskNames.size();
            this.taskNames = ToDoUtils.JoinUtils.joinWithSeparator(taskNames, ", ");
        }

        // Every bind resets the description to the count form.
        showingNames = false;
        descriptionView.setText(getDescriptionText());
        descriptionView.setVisibility(taskCount == 0 ? View.GONE : View.VISIBLE);
        loadingIcon.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
        setBucketIcon();
    }

    /**
     * Handles a time change event.
     *
     * @param fragment is the time picker fragment instance that issued the call.
     * @param hour     is the hours value in 24 hr representation (0-23).
     * @param minute   is the minutes value (0-59).
     * @return true if it was able to process the time change.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment fragment, int hour, int minute) {
        // Negative values are rejected and reported as not handled.
        if (hour >= 0 && minute >= 0) {
            //Time Zone difference in seconds
            TimeZoneInfo timeZoneInfo = new TimeZoneInfo(
                    dataListener.getSettings().getNotificationTimeZoneTitle());
            // Offset difference in seconds. Example: device at UTC-6 and notification zone at
            // UTC-5 give -3600. Picking 07:00 (25200) then stores 25200 + 3600 = 28800, which is
            // 08:00 in the notification zone.
            int timeZoneDiff = (ToDoUtils.currentZonedTime().getUtcOffset() -
                    timeZoneInfo.getUtcOffset()) / 1000;
            int previousSeconds = hour * 3600 + minute * 60;
            int newSinceMidnight = previousSeconds - timeZoneDiff;

            // wrap into a single day (86400 seconds)
            if (newSinceMidnight < 0) {
                newSinceMidnight += 86400;
            }

            // Example: picking 23:30 with a -3600 difference gives 88200, which wraps to 1800
            // (00:30).
            if (newSinceMidnight >= 86400) {
                newSinceMidnight -= 86400;
            }

            // A spinner replaces the time until the display fragment refreshes this group.
            loadingIcon.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.INVISIBLE);

            //Propagate data via dataListener
            if (dataListener != null) {
                dataListener.onReminderTimeChanged(Long.toString(notificationGroup.getNumber()),
                        newSinceMidnight);
            }
            return true;
        } else {
            return false;
        }
    }



    /**
     * @param timePickerSetTime true if the time was changed/set, false if not.
     * @see com.brivitra.patientengagement.todo.shared.TimePickerFragment.TimePickerListener
     */
    @Override
    public void onDismissed(boolean timePickerSetTime) {
        //Nothing to do, needed to pass as TimePickerFragment's listener
    }

    /**
     * Handles onClick events, for the description view, we want a click to
     * toggle whether or not it's shown.
     * For anything else, we'll launch the time picker (if allowed)
     *
     * @param view is the view that was clicked on
     */
    @Override
    public void onClick(View view) {
        // The description toggles only when there are tasks. With no tasks, a tap on it falls
        // through to the time picker branch. No picker opens while a save is in progress.
        if (view.getId() == descriptionView.getId() && taskCount > 0) {
            //Description -> toggleDescription
            toggleDescription();
        } else if ((ToDoUtils.canPersonalizeAssignedTime(patientContext)) && !dataListener
                .isSaving()) {
            Calendar c = Calendar.getInstance();
            Date noficiationTime = toLocalTime(notificationGroup);
            // Read in GMT to match how toLocalTime represents the local time.
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            c.setTime(noficiationTime);
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            int currentMinute = c.get(Calendar.MINUTE);
            if (displayListener != null) {
                displayListener.showTimePicker(currentHour, currentMinute, this);
            }
        }
    }
}
