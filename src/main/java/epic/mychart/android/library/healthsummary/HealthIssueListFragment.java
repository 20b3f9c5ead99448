/*
 * Health-issues tab of the health summary list. loadData asks HealthSummaryApi for the issues. On
 * success the callback stores the items, community flag, organizations and item class on the base
 * fragment, then calls updateView, which builds a HealthIssueAdapter over the stored items.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.List;

/**
 * A class used for loading Health issues.
 */
public class HealthIssueListFragment extends HealthSummaryListFragment<HealthIssue>
{
    @Override
    int getEmptyMessageResId()
    {
        return R.string.wp_healthissues_empty;
    }

    @Override
    void loadData()
    {
        HealthSummaryApi.fetchHealthIssues(new HealthSummaryApi.HealthIssueCallback() {
            @Override
            public void onSuccess(List<HealthIssue> healthIssues, List<OrganizationInfo> organizations, boolean communityEnabled) {
                // All four setters run before updateView, which reads each of them. itemClass in
                // particular drives the banner labels and tap target.
                HealthIssueListFragment.this.setItems(healthIssues);
                HealthIssueListFragment.this.setCommunityEnabled(communityEnabled);
                HealthIssueListFragment.this.setOrganizations(organizations);
                HealthIssueListFragment.this.setItemClass(HealthIssue.class);
                HealthIssueListFragment.this.updateView();
            }

            @Override
            public void onError(ServerResponse response) {
                // The reply can arrive after the fragment's view is gone, so the error snackbar is
                // shown only when a view still exists.
                View v = HealthIssueListFragment.this.getView();
                if(v != null) {
                    ThemeUiUtil.showServerErrorSnackbar(v);
                }
            }
        });
    }

    @Override
    HealthSummaryAdapter<HealthIssue> createAdapter()
    {
        // The adapter wraps the same list object the fragment holds, so onUpdate clearing that
        // list also empties the adapter's data.
        return new HealthIssueAdapter(getContext(), getItems());
    }

}
