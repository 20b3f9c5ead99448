/*
 * Shows the patient's health advisories as a list split into sections. Data comes either from the
 * listener built in showSignIn or from handleRestoredData. Both paths run groupAdvisories to sort
 * advisories into four lists by status, then buildDisplayList to join the non-empty lists with a
 * header before each, then bindAdapter to attach the joined list to the RecyclerView. loadContent
 * then replaces the loading view with either the list or the empty view. getActivityData flattens
 * the groups, without headers, into the form that handleRestoredData accepts. The loaded and
 * loadComplete flags drive isSessionRequired.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that displays a list of the user's health advisories
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity {
    /**
     * Used as a request identifier when starting a new activity for results.
     */
    private static final int ACTIVE_USER_REQUEST_CODE = 1;

    /**
     * These views are assigned only in prepareContent, so prepareContent must run before
     * bindAdapter or loadContent uses them.
     */
    private View loadingView;
    private TextView emptyView;
    private RecyclerView listView;

    private boolean loaded;
    private boolean loadComplete;

    private CustomAsyncTask<?> loadTask;

    // Advisories that are overdue for the patient to receive
    private final List<HealthAdvisory> overdueAdvisories = new ArrayList<>();

    // Advisories that are due or due soon for the patient to receive
    private final List<HealthAdvisory> dueAdvisories = new ArrayList<>();

    // All other advisories
    private final List<HealthAdvisory> dueSoonAdvisories = new ArrayList<>();

    // Advisories with a pending update
    private final List<HealthAdvisory> pendingAdvisories = new ArrayList<>();

    // A joined list of the above advisories, along with header items
    private final List<HealthAdvisory> displayedItems = new ArrayList<>();

    public static Intent createIntent(Context context, BaseAlert alert) {
        // The alert supplies only the patient index that the access check uses. If HEALTHREMINDERS
        // access is missing, null is returned and callers must check for it. The returned intent
        // carries no extras.
        if(!Session.hasAccessAt("HEALTHREMINDERS", alert.getPatientIndex())) {
            return null;
        }

        return new Intent(context, HealthAdvisoriesActivity.class);
    }

    private void buildDisplayList() {
        // Clearing first keeps a repeated call from adding the headers and items twice.
        displayedItems.clear();

        // Sections always appear in this order: overdue, due, due soon, pending, and an empty
        // group gets no header. For example, two overdue items A and B and one pending item C give
        // [overdue header, A, B, pending header, C], which is five entries.
        if(!overdueAdvisories.isEmpty()) {
            // Add the header item first
            displayedItems.add(DummyHealthAdvisory.ofOverdue());
            displayedItems.addAll(overdueAdvisories);
        }

        if(!dueAdvisories.isEmpty()) {
            // Add the header item first
            displayedItems.add(DummyHealthAdvisory.ofDue());
            displayedItems.addAll(dueAdvisories);
        }

        if(!dueSoonAdvisories.isEmpty()) {
            // Add the header item first
            displayedItems.add(DummyHealthAdvisory.ofDueSoon());
            displayedItems.addAll(dueSoonAdvisories);
        }

        if(!pendingAdvisories.isEmpty()) {
            // Add the header item first
            displayedItems.add(DummyHealthAdvisory.ofPending());
            displayedItems.addAll(pendingAdvisories);
        }
    }

    private void bindAdapter() {
        // With nothing to show, no layout manager or adapter is set. loadContent then shows the
        // empty view instead of the list.
        if (!displayedItems.isEmpty()) {
            listView.setLayoutManager(new LinearLayoutManager(this));
            listView.setAdapter(new HealthAdvisoryListAdapter(this, displayedItems));
        }
    }

    private void groupAdvisories(List<HealthAdvisory> advisories) {
        // All four groups are cleared so that a later load or restore replaces the earlier
        // contents. Within each group, items keep the order of the input list, because no sorting
        // is done here.
        overdueAdvisories.clear();
        dueAdvisories.clear();
        dueSoonAdvisories.clear();
        pendingAdvisories.clear();

        for(HealthAdvisory advisory : advisories) {
            // getStatus returns Pending when the advisory's update info reports a pending update,
            // whatever its server status key says.
            switch (advisory.getStatus()) {
                case Overdue:
                    overdueAdvisories.add(advisory);
                    break;
                case Due:
                // Both Due and DueSoon go into dueAdvisories, so they appear under the due header.
                case DueSoon:
                    dueAdvisories.add(advisory);
                    break;
                case Pending:
                    pendingAdvisories.add(advisory);
                    break;
                default:
                    // Every other status, such as Postponed, NotDue, Completed or Unknown, goes
                    // into dueSoonAdvisories and is shown under the due soon header.
                    dueSoonAdvisories.add(advisory);
            }
        }
    }

    @Override
    protected void loadContent() {
        loadingView.setVisibility(View.GONE);

        // Exactly one of the empty view and the list is made visible, based on whether
        // displayedItems has any entries.
        if (displayedItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_had_health_advisories;
    }

    @Override
    public void showSignIn() {
        // The task is kept in loadTask so that onPause can cancel it. On success it runs the same
        // group, build and bind steps as handleRestoredData, and sets loadComplete before showing
        // the content.
        loadTask = HealthAdvisoryRequests.createHealthAdvisoriesTask(
                new HealthAdvisoryRequests.HealthAdvisoriesListener() {
            @Override
            public void onSuccess(List<HealthAdvisory> healthAdvisories) {
                groupAdvisories(healthAdvisories);
                buildDisplayList();
                bindAdapter();
                loadComplete = true;
                loadContent();
            }

            @Override
            public void onError(ServerResponse response) {
                // Errors are passed to the inherited handleErrorResult, and no advisory lists are
                // changed.
                handleErrorResult(response, true);
            }
        });
    }

    @Override
    protected boolean isSessionRequired() {
        // This returns true once advisories have arrived, either from restored data or from a
        // finished load.
        return loaded || loadComplete;
    }

    @Override
    protected Object getActivityData() {
        // The groups are joined in display order with no header items, so handleRestoredData can
        // regroup the result into the same groups.
        List<HealthAdvisory> healthAdvisories = new ArrayList<>();
        healthAdvisories.addAll(overdueAdvisories);
        healthAdvisories.addAll(dueAdvisories);
        healthAdvisories.addAll(dueSoonAdvisories);
        healthAdvisories.addAll(pendingAdvisories);
        return healthAdvisories;
    }

    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.HEALTH_REMINDERS_LIST.getName(this));

        View view = findViewById(R.id.wp_health_advisories_root);

        loadingView = findViewById(R.id.wp_healthadvisories_loading);
        emptyView = findViewById(R.id.wp_HealthAdvisories_EmptyView);
        listView = findViewById(R.id.wp_HealthAdvisories_List);

        IPETheme theme = ContextProvider.getTheme();

        // When no theme is available, both views keep the background colors from the layout.
        if (theme != null) {
            view.setBackgroundColor(
                theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR)
            );
            listView.setBackgroundColor(
                theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR)
            );
        }
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // The task is cancelled only when the activity is finishing. A pause without finishing,
        // for example when another screen covers this one, lets the load continue.
        if (loadTask != null && isFinishing()) {
            loadTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        // This unchecked cast expects the list produced by getActivityData.
        List<HealthAdvisory> advisories = (List<HealthAdvisory>) data;

        if (advisories != null) {
            // The groups, the display list and the adapter are all rebuilt from the restored data.
            groupAdvisories(advisories);
            buildDisplayList();
            bindAdapter();
            loaded = true;
        }

        // When the data is null, nothing is rebuilt and the current value of loaded is returned,
        // which is false unless an earlier call set it.
        return loaded;
    }

    @Override
    protected void saveState(Bundle outState) {
        // don't save any info about this page's state
    }

    @Override
    protected void onRestoreState(Bundle inState) {
        // nothing to restore
    }

    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for ACTIVE_USER_REQUEST_CODE is handled, and every other result is
        // ignored. In that case the returned data intent is started as the next screen, and this
        // activity finishes.
        if (requestCode == ACTIVE_USER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());

                // Start the intent that the user initially wanted
                startActivity(data);
                finish();
            }
        }
    }
}
