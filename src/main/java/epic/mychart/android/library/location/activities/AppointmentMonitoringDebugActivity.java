/*
 * Lists the appointments currently under arrival monitoring, for debugging. onAfterCreate builds
 * the adapter once from AppointmentArrivalMonitoringManager's active appointments and shows an
 * empty-state view when that list has no items. Nothing here reloads it afterwards, so the list
 * reflects the moment the activity was created.
 */
package epic.mychart.android.library.location.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentMonitoringDebugAdapter;

/**
 * An Activity to display the currently monitored appointments, if any.
 */
public class AppointmentMonitoringDebugActivity extends TitledMyChartActivity {

    private RecyclerView recyclerView;
    private AppointmentMonitoringDebugAdapter adapter;
    private ViewGroup emptyStateView;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_monitoring_debug_activity;
    }

    @Override
    protected void onAfterCreate() {
        emptyStateView = findViewById(R.id.wp_apt_monitoring_activity_emptystate);

        recyclerView = findViewById(R.id.wp_apt_monitoring_activity_recyclerview);
        // Marks the RecyclerView's size as not changing with its content, so adapter updates don't
        // trigger a relayout of the list's own bounds.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppointmentMonitoringDebugAdapter(AppointmentArrivalMonitoringManager.getActiveAppointments(this));
        recyclerView.setAdapter(adapter);

        // INVISIBLE hides the empty-state view while keeping its layout space, unlike GONE.
        if (adapter.getItemCount() > 0) {
            emptyStateView.setVisibility(View.INVISIBLE);
        } else {
            emptyStateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Only delegates to super, so the list built in onAfterCreate is not refreshed when the
        // user returns to the activity.
        super.onResume();
    }

    @Override
    protected void prepareContent() {
        // Sets the screen title from a fixed string rather than a string resource.
        setTitle("Monitored Appointments");
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected boolean handleRestoredData(Object o) {
        return false;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Reports that no session is required and none is held, and showSignIn below does nothing, so
     * this screen never asks the user to sign in.
     */
    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void showSignIn() {

    }
}
