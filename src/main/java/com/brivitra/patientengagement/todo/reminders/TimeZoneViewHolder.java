/*
 * Renders the notification time zone row and the alert-when-time-zone-differs switch, and turns
 * taps on them into calls on the ReminderDataProvider. bindSettings draws the whole item from a
 * TimeZoneSettings and decides from the patient context and theme which rows respond to taps.
 * showTimeZoneLoading, showTimeZone and setAlertChecked later update one part at a time as a save
 * starts or finishes. Each control swaps a progress bar with its text or icon while a change is
 * pending. Taps are ignored while the provider reports a save in progress.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

/**
 * ViewHolder that can be recycled in a Recycler view. This ViewHolder is only in charge of
 * displaying the time zone settings and allowing the user to selected a new time zone.
 */

public class TimeZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView timeZoneText;
    private ProgressBar timeZoneLoading;
    private LinearLayout timeZoneRow;
    private LinearLayout alertWhenRow;
    private Switch alertSwitch;
    private TextView alertLabel;
    private TextView alertFooter;
    private ProgressBar alertLoading;
    private ImageView alertIcon;
    /**
     * Called in onClick with no null check, so it must be non-null before any tap: it answers
     * isSaving and getSettings and receives onEnabledChanged and onTimeZoneChanged.
     */
    private ReminderSettingsFragment.ReminderDataProvider listener;
    /**
     * Read without a null check in bindSettings and onClick, so it must be non-null; its
     * getPatient() must also be non-null whenever isPatientChanged() is true.
     */
    private PatientContext patientContext;

    public TimeZoneViewHolder(View itemView,
            ReminderSettingsFragment.ReminderDataProvider inlistener, PatientContext patientContext) {
        super(itemView);

        this.listener = inlistener;
        this.patientContext = patientContext;
        timeZoneRow =
                itemView.findViewById(R.id.wp_notification_time_zone_row);
        timeZoneText =
                itemView.findViewById(R.id.wp_notification_time_zone_textview);
        timeZoneLoading =
                itemView.findViewById(R.id.wp_notification_time_zone_loading_icon);
        alertWhenRow =
                itemView.findViewById(R.id.wp_alert_when_time_zone_differs_row);
        alertSwitch =
                itemView.findViewById(R.id.wp_alert_when_time_zone_differs_switch);
        alertLabel =
                itemView.findViewById(R.id.wp_alert_when_time_zone_differs_label);
        alertFooter =
                itemView.findViewById(
                        R.id.wp_todo_toggle_alertwhentimezonediffers_footer);
        alertLoading =
                itemView.findViewById(
                        R.id.wp_alert_when_time_zone_differs_switch_loading_icon);
        alertIcon =
                itemView.findViewById(
                        R.id.wp_alert_when_time_zone_differs_switch_icon);
    }

    private Context getContext() {
        return itemView.getContext();
    }

    /**
     * Sets the visibility of the TimeZone progress bar to be visible and sets
     * the visibility of the text to be invisible
     */
    public void showTimeZoneLoading() {
        timeZoneLoading.setVisibility(View.VISIBLE);
        timeZoneText.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates the view to reflect a TimeZoneSettings object.
     *
     * @param settings is the TimeZoneSettings object to reflect in the UI.
     */
    public void bindSettings(TimeZoneSettings settings, boolean isTimeZoneLoading) {
        // theme stays null when there is no organization context or organization; then neither row
        // gets this holder as click listener.
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        // The label has the form "City (ShortName)", the same format showTimeZone uses.
        TimeZoneInfo currentTimeZone =
                new TimeZoneInfo(settings.getNotificationTimeZoneTitle());
        String labelText = currentTimeZone.getCityName()
                + " ("
                + currentTimeZone.getShortName()
                + ")";
        timeZoneText.setText(labelText);
        alertSwitch.setChecked(settings.isAlertWhenTimeZoneDiffers());

        // Only when the patient has changed are the footer and label replaced by strings formatted
        // with the patient's nickname; otherwise the texts already in the views are kept.
        if (patientContext.isPatientChanged()) {
            alertFooter.setText(String
                    .format(getContext().getString(
                            R.string.wp_todo_toggle_alertwhentimezonediffers_footer_subject),
                            patientContext.getPatient().getNickname()));
            alertLabel.setText(String
                    .format(getContext().getString(
                            R.string.wp_todo_toggle_alertwhentimezonediffers_subject),
                            patientContext.getPatient().getNickname()));
        }

        // The time zone row takes taps only when the patient may personalize assigned times and a
        // theme exists; otherwise its text is grey and disabled.
        if ((ToDoUtils.canPersonalizeAssignedTime(patientContext)) && theme != null) {
            timeZoneText.setTextColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            timeZoneRow.setOnClickListener(this);
            timeZoneRow.setEnabled(true);
        } else {
            timeZoneText.setTextColor(
                    getContext().getResources().getColor(R.color.wp_Grey));
            timeZoneRow.setClickable(false);
            timeZoneText.setEnabled(false);
        }

        // The alert row is gated separately, by hasPersonalizeTimePatientPoint, with the same
        // theme condition.
        if ((ToDoUtils.hasPersonalizeTimePatientPoint(patientContext)) && theme != null) {
            alertWhenRow.setEnabled(true);
            alertWhenRow.setOnClickListener(this);
        } else {
            alertLabel.setEnabled(false);
            alertWhenRow.setClickable(false);
        }

        // Binding ends any pending alert spinner, so a rebind after a save shows the icon again.
        alertLoading.setVisibility(View.INVISIBLE);
        alertIcon.setVisibility(View.VISIBLE);

        // isTimeZoneLoading keeps the spinner up across a rebind while a time zone save is still
        // running.
        if (!isTimeZoneLoading) {
            timeZoneLoading.setVisibility(View.INVISIBLE);
            timeZoneText.setVisibility(View.VISIBLE);
        } else {
            timeZoneLoading.setVisibility(View.VISIBLE);
            timeZoneText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the saved or reverted switch value and ends the spinner started by a tap on the
     * alert row.
     */
    public void setAlertChecked(boolean isChecked) {
        alertSwitch.setChecked(isChecked);
        alertLoading.setVisibility(View.INVISIBLE);
        alertIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the given time zone title as "City (ShortName)" and ends the loading state set by
     * showTimeZoneLoading.
     */
    public void showTimeZone(String timeZone) {
        TimeZoneInfo timeZoneInfo = new TimeZoneInfo(timeZone);
        String labelTimeZoneText = timeZoneInfo.getCityName()
                + " ("
                + timeZoneInfo.getShortName()
                + ")";
        timeZoneText.setText(labelTimeZoneText);
        timeZoneLoading.setVisibility(View.INVISIBLE);
        timeZoneText.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        // Dropping taps during a save keeps at most one change pending at a time.
        if (listener.isSaving()) {
            return;
        }
        // Dispatches on the id of the tapped row; taps on any other view do nothing.
        if (v.getId() == R.id.wp_alert_when_time_zone_differs_row) {
            // The permission is checked again here, not only in bindSettings, before any change is
            // made.
            if (!(ToDoUtils.hasPersonalizeTimePatientPoint(patientContext))) {
                return;
            }
            // The switch is flipped at once and its new value is sent; the spinner stays until
            // setAlertChecked or a rebind.
            alertLoading.setVisibility(View.VISIBLE);
            alertIcon.setVisibility(View.INVISIBLE);
            alertSwitch.setChecked(!alertSwitch.isChecked());
            listener.onEnabledChanged(alertSwitch.isChecked());
        } else if (v.getId() == R.id.wp_notification_time_zone_row) {
            if (!(ToDoUtils.canPersonalizeAssignedTime(patientContext))) {
                return;
            }
            // Passes the current notification time zone title so the selection screen starts from
            // it.
            listener.onTimeZoneChanged(
                    listener.getSettings().getNotificationTimeZoneTitle());
        }
    }
}
