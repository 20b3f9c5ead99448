/*
 * Feeds a RecyclerView with a header row at position 0, one row per notification group from the
 * schedule data provider, and, when the organization supports time zone customization, a time zone
 * settings row after the groups. The group count from setScheduleData drives the row count, the
 * view type chosen for each position and the binding, so all three follow the same layout: header,
 * then groups at positions 1 to n, then the time zone row. The listener and data provider are
 * handed to view holders when onCreateViewHolder builds them, so both should be set before the
 * list first lays out. Partial updates built by createUpdate refresh only the time zone row.
 */
package com.brivitra.patientengagement.todo.reminders;

import com.brivitra.patientengagement.todo.reminders.ManageScheduleFragment.TimePickerHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.List;

public class ManageScheduleRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The int on each constant is the view type id that getItemViewType returns and
     * onCreateViewHolder matches.
     */
    private enum ManageScheduleRecyclerListViewType {
        Header(1),
        ScheduleList(2),
        TimeZoneSection(3);

        private int value;

        ManageScheduleRecyclerListViewType(int value) {
            this.value = value;
        }
    }

    private ReminderSettingsFragment.ReminderDataProvider scheduleData;
    private PatientContext patientContext;
    /**
     * Read once in the constructor from the organization's features; it decides whether a trailing
     * time zone row is counted.
     */
    private boolean timeZoneEnabled;
    /**
     * Passed to the time zone row only on a full bind; partial updates set the alert state from
     * their own payload instead.
     */
    public boolean showTimeZoneAlert;
    private TimePickerHost listener;
    private Fragment fragment;

    //<editor-fold desc="constructors">
    public ManageScheduleRecyclerListAdapter(PatientContext patientContext, Fragment fragment) {
        super();
        this.patientContext = patientContext;
        this.fragment = fragment;
        timeZoneEnabled = patientContext.getOrganization().supportsFeature(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
    }
    //</editor-fold>

    public void setListener(TimePickerHost listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // header row plus one row per group, and a trailing time zone row when supported
        int count = 0;
        // Example: 3 groups with time zone support gives 3 + 1 + 1 = 5 rows; with no data yet but
        // support on, only the time zone row is counted.
        if (scheduleData != null) {
            count = scheduleData.getNotificationGroups().size();
            count += 1;
        }
        if (timeZoneEnabled) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 groups, position 0 is the header, 1 to 3 are groups and 4 is the time zone row,
        // which exists only when time zone support adds it to the count.
        if (position == 0) {
            return ManageScheduleRecyclerListViewType.Header.value;
        } else if (position > scheduleData.getNotificationGroups().size()) {
            return ManageScheduleRecyclerListViewType.TimeZoneSection.value;
        } else {
            return ManageScheduleRecyclerListViewType.ScheduleList.value;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing is bound until schedule data has been set.
        if (scheduleData != null) {
            if (position == 0) {
                bindHelperText(holder);
            } else if (position > scheduleData.getNotificationGroups().size()) {
                TimeZoneSettings settings = scheduleData.getSettings();
                TimeZoneViewHolder viewHolder = (TimeZoneViewHolder) holder;
                viewHolder.bindSettings(settings, showTimeZoneAlert);
            } else {
                // The header takes position 0, so position 1 maps to group index 0.
                int indexOffset = position -1;
                NotificationGroup scheduleGroup =
                        scheduleData.getNotificationGroups().get(indexOffset);
                ScheduleGroupViewHolder viewHolder = (ScheduleGroupViewHolder) holder;
                viewHolder.bind(scheduleGroup);
            }
        }
    }

    /**
     * This is the time zone row when it is supported, otherwise the last group, or the header when
     * there are no groups; with 0 rows it is -1.
     */
    public int getLastPosition() {
        return getItemCount() - 1;
    }

    public int getPositionForGroup(String number) {
        if (scheduleData != null) {
            // Long.valueOf throws NumberFormatException for text that is not a whole number. The
            // loop returns the first group whose number matches, shifted by one for the header, so
            // with groups numbered 7, 9, 12 the input "9" gives 2; no match or no data gives -1.
            long numberInt = Long.valueOf(number);
            int rowNum = 0;
            List<NotificationGroup> groups = scheduleData.getNotificationGroups();
            for (NotificationGroup doubleGroup : groups) {
                if (doubleGroup.getNumber() == numberInt) {
                    return rowNum + 1;
                } else {
                    rowNum++;
                }
            }
        }
        return -1;
    }

    public List<Integer> getPositionList() {
        // Lists the adapter positions of all group rows, e.g. 3 groups gives [1, 2, 3].
        List<Integer> positions = new ArrayList<>();
        int size = scheduleData.getNotificationGroups().size();
        for (int index = 0; index < size; index++) {
            positions.add(index + 1);
        }
        return positions;
    }

    public void setScheduleData(
            ReminderSettingsFragment.ReminderDataProvider dataProvider) {
        this.scheduleData = dataProvider;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. Payloads are applied only when the position
        // is past the groups, that is the time zone row; other rows that receive payloads are left
        // as they are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (position > scheduleData.getNotificationGroups().size()) {
            TimeZoneViewHolder viewHolder = (TimeZoneViewHolder) holder;
            // Every payload on this row must be a PartialUpdate built by createUpdate, since the
            // cast through List<?> is unchecked. Updates are applied in list order, so a later one
            // overrides an earlier one of the same kind.
            for (PartialUpdate update : ((List<PartialUpdate>) (List<?>) payloads)) {
                if (update.getType() == PartialUpdateType.AlertWhenTimeZoneDifferDidChange) {
                    // The alert update carries a Boolean, the time zone change carries the String
                    // handed to showTimeZone, and the loading update's payload is not read.
                    viewHolder.setAlertChecked((Boolean) update.getPayload());
                } else if (update.getType() == PartialUpdateType.NotificationTimeZoneDidChange) {
                    viewHolder.showTimeZone((String) update.getPayload());
                } else if (update.getType() == PartialUpdateType.NotificationTimeZoneIsChanging) {
                    viewHolder.showTimeZoneLoading();
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ManageScheduleRecyclerListViewType.Header.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_manage_reminders_header_fragment, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == ManageScheduleRecyclerListViewType.ScheduleList.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_manage_reminders_group_cell, parent, false);
            return new ScheduleGroupViewHolder(view, scheduleData, listener, patientContext);
        } else if (viewType == ManageScheduleRecyclerListViewType.TimeZoneSection.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_time_zone_settings_fragment, parent, false);
            return new TimeZoneViewHolder(view, scheduleData, patientContext);
        }
        // getItemViewType produces only the three ids above, so this null is reached only for an
        // unknown view type.
        return null;
    }


    //<editor-fold desc="helper methods">

    private void bindHelperText(RecyclerView.ViewHolder holder) {
        String helperText;
        // Picks one of three texts: when the assigned time can be personalized, a text formatted
        // with the patient's nickname if the patient is changed, else the plain personalize text;
        // otherwise the on/off text. Strings are resolved through the hosting fragment's context.
        if (ToDoUtils.canPersonalizeAssignedTime(patientContext)) {
            if (patientContext.isPatientChanged()) {
                helperText = String.format(
                        fragment.getContext()
                                .getString(R.string.wp_todo_personalize_schedule_helptext_patient),
                        patientContext.getPatient().getNickname());
            } else {
                helperText = fragment.getContext()
                        .getString(R.string.wp_todo_personalize_schedule_helptext);
            }
        } else {
            helperText = fragment.getContext()
                    .getString(R.string.wp_todo_personalize_onoff_no_security);
        }
        ((HeaderViewHolder) holder).setHeaderText(helperText);
    }

    /**
     * Payloads built here go with a change to the time zone row and are read by the payload-aware
     * onBindViewHolder.
     */
    public PartialUpdate createUpdate(PartialUpdateType type, Object payload) {
        return new PartialUpdate(type, payload);
    }
    //</editor-fold>


    public enum PartialUpdateType {
        AlertWhenTimeZoneDifferDidChange,
        NotificationTimeZoneIsChanging,
        NotificationTimeZoneDidChange
    }

    /**
     * Inner (non-static) class, so each instance holds a reference to the adapter that created it;
     * instances are built through createUpdate.
     */
    public class PartialUpdate {

        private PartialUpdateType type;
        private Object payload;

        public PartialUpdate(PartialUpdateType type, Object payload) {
            this.type = type;
            this.payload = payload;
        }

        //<editor-fold desc="getter/setters">
        public PartialUpdateType getType() {
            return type;
        }

        public Object getPayload() {
            return payload;
        }
        //</editor-fold>
    }

}
