/*
 * Shows the notification groups whose reminder times can be scheduled, with separate loading,
 * empty and failure states. The data and the time picker come from the parent fragment through
 * ReminderSettingsFragment.ReminderDataProvider and TimePickerHost, which onAttach obtains from
 * getParentFragment. onCreateView builds the recycler adapter around those two objects, and
 * onViewCreated binds the views and chooses the first state to show. The parent then drives the
 * screen through onSettingsLoaded, onLoadFailed and the notify methods; viewReady makes the first
 * two ignore calls while no view exists.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

/**
 * ManageScheduleFragment displays the list of notification groups whose reminder times can be scheduled. Its parent
 * fragment must implement ReminderSettingsFragment.ReminderDataProvider and TimePickerHost.
 */
public class ManageScheduleFragment extends Fragment {

    private ManageScheduleRecyclerListAdapter adapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private TextView emptyView;
    private View groupsContainer;
    private boolean hasEmptyGroupsMessage = false;
    /**
     * The parent fragment, cast in onAttach; source of load status and group data for both this
     * fragment and the adapter.
     */
    private ReminderSettingsFragment.ReminderDataProvider dataProvider;
    private TimePickerHost pickerListener;

    /**
     * Must be implemented by the parent; it is handed to the adapter as its listener.
     */
    interface TimePickerHost {
        void showTimePicker(int currentTimeSeconds, int remindTime,
                            TimePickerFragment.TimePickerListener listener);
    }

    public ManageScheduleFragment() {
        // viewReady starts false so parent callbacks that arrive before onViewCreated are ignored.
        viewReady = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are checked against the parent fragment, not the activity, so this
        // fragment only works as a child of a fragment implementing both.
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof ReminderSettingsFragment.ReminderDataProvider) {
            dataProvider = (ReminderSettingsFragment.ReminderDataProvider) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString()+" must implement " +
                    ReminderSettingsFragment.ReminderDataProvider.class.getName());
        }
        if (parentFragment instanceof TimePickerHost) {
            pickerListener = (TimePickerHost) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString()+" must implement " +
                    TimePickerHost.class.getName());
        }
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return (PatientContext) getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_cpn_manage_reminders_fragment, container, false);
        // The themed background is applied only when the organization, its organization object and
        // its theme all exist; otherwise the layout's own background stays.
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null)
        {
            view.setBackgroundColor(ContextProvider.getInstance().getOrganizationContext()
                    .getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        // Must run before anything reads hasEmptyGroupsMessage; it depends on the patient context
        // in the arguments.
        loadEmptyGroupsFlag();

        // Set up the recycler view.
        adapter = new ManageScheduleRecyclerListAdapter(getPatientContext(), ManageScheduleFragment.this);
        // A new adapter is built on each onCreateView, before onViewCreated attaches it to the
        // recycler view.
        adapter.setScheduleData(dataProvider);
        adapter.setListener(pickerListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // These fields are bound only here; updateViewState treats a null loadingView as views not
        // bound yet.
        loadingView = view.findViewById(R.id.wp_notificationgroups_loading);
        emptyView = view.findViewById(R.id.wp_notificationgroups_emptyView);
        groupsContainer = view.findViewById(R.id.wp_notificationGroupsContainer);
        recyclerView = view.findViewById(R.id.wp_notificationgroups_list);

        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null)
        {
            IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            recyclerView.setBackgroundColor(org.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Rows are stacked in one vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Set only after the adapter is attached, so onSettingsLoaded can safely notify it from
        // this point on.
        viewReady = true;
        // A load status of 0 means the parent is still loading.
        if (dataProvider.getLoadStatus() == 0) {
            showLoading();
        } else {
            // Any status other than 0 goes through updateViewState, which handles success and
            // failure.
            updateViewState();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so parent callbacks that come in after the view is gone return early.
        viewReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only the loading view is visible; the list and the message are both hidden.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        groupsContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void loadEmptyGroupsFlag() {
        hasEmptyGroupsMessage = ToDoUtils.canViewAssignedTaskList(getPatientContext());
    }

    private void updateViewState() {
        // Returns when onViewCreated has not bound the views yet.
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // Status 1 with a null or empty list shows the message, e.g. no groups and
        // canViewAssignedTaskList true gives the empty-groups text, false gives the no-access
        // text. Any other status, such as -1, shows the unable-to-load text.
        if (dataProvider.getLoadStatus() == 1) {
            if (dataProvider.getNotificationGroups() == null
                || dataProvider.getNotificationGroups().isEmpty())
            {
                emptyView.setVisibility(View.VISIBLE);
                groupsContainer.setVisibility(View.GONE);
                if (hasEmptyGroupsMessage){
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_empty);
                }else {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_no_access);
                }
            } else {
                groupsContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } else {
            groupsContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        }

    }

    /**
     * True only between onViewCreated and onDestroyView; read by onSettingsLoaded and
     * onLoadFailed.
     */
    private boolean viewReady;

    public void onSettingsLoaded() {
        if (!viewReady) {
            return;
        }
        // Rebinds every row before the visible state is chosen again.
        adapter.notifyDataSetChanged();
        updateViewState();
    }

    public void notifyGroupsPending() {
        // Rebinds each position the adapter reports, one notifyItemChanged per position and
        // without a payload.
        for (int position : adapter.getPositionList()) {
            adapter.notifyItemChanged(position);
        }
    }

    public void notifyGroupChanged(String groupNumber) {
        //Reload the data.
        int position = adapter.getPositionForGroup(groupNumber);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    public void notifyNewestGroup() {
        //Reload the data.
        int position = adapter.getLastPosition();
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    public void notifyAlertTimeZoneChanged(boolean showTimeZoneAlert) {
        //Reload the data.
        int position = adapter.getLastPosition();
        if (position >= 0) {
            // Uses a payload so the row can apply only the alert-setting change rather than
            // binding in full; the payload carries the boolean.
            ManageScheduleRecyclerListAdapter.PartialUpdate payload =
                    adapter.createUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.AlertWhenTimeZoneDifferDidChange, showTimeZoneAlert);
            adapter.notifyItemChanged(position,payload);
        }
    }

    public void setAdapterFlag(boolean showTimeZoneAlert) {
        // Writes the adapter field directly without notifying, so the value only shows on the next
        // bind of the affected row.
        adapter.showTimeZoneAlert = showTimeZoneAlert;
    }

    public void notifyNotificationTimeZoneChanged(String notificationTimeZone) {
        //Reload the data.
        int position = adapter.getLastPosition();
        if (position >= 0) {
            // Payload carries the new time zone string for the last row.
            ManageScheduleRecyclerListAdapter.PartialUpdate payload =
                    adapter.createUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.NotificationTimeZoneDidChange, notificationTimeZone);
            adapter.notifyItemChanged(position,payload);
        }
    }

    public void notifyTimeZoneChanging() {
        //Reload the data.
        int position = adapter.getLastPosition();
        if (position >= 0) {
            // Payload carries no value; it only marks the time zone as being changed.
            ManageScheduleRecyclerListAdapter.PartialUpdate payload =
                    adapter.createUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.NotificationTimeZoneIsChanging, null);
            adapter.notifyItemChanged(position,payload);
        }
    }

    public void onTimeSaveFailed(String groupNumber) {
        //Reload the data. If the save failed, then the server didn't change it either.
        notifyGroupChanged(groupNumber);
    }

    public void onLoadFailed() {
        if (!viewReady) {
            return;
        }
        // Only the visible state changes here; the adapter is not notified.
        updateViewState();
    }

    public static ManageScheduleFragment newInstance(PatientContext patientContext) {
        ManageScheduleFragment fragment = new ManageScheduleFragment();
        Bundle args = new Bundle();
        // Stores the patient context under the key getPatientContext reads.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }
}
