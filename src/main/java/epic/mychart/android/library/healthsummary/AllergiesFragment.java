/*
 * Fills a health-summary list with the patient's allergies. loadData asks HealthSummaryApi for
 * them; on success it stores the items, organizations, community flag and item class and then
 * calls updateView, so the redraw sees all four values; on failure it shows a server-error
 * snackbar. createAdapter wraps the stored items in an AllergyListAdapter.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.List;

/**
 * A fragment to show a patient's allergies.
 */
public class AllergiesFragment extends HealthSummaryListFragment<Allergy> {
    @Override
    HealthSummaryAdapter<Allergy> createAdapter() {
        return new AllergyListAdapter(getContext(), getItems());
    }

    @Override
    int getEmptyMessageResId() {
        return R.string.wp_allergies_empty;
    }

    @Override
    void loadData() {
        HealthSummaryApi.fetchAllergies(new HealthSummaryApi.AllergyCallback() {
            @Override
            public void onError(ServerResponse error) {
                // The callback can arrive after the fragment's view is gone, so the snackbar is
                // shown only while a view exists.
                View currentView = getView();
                if (currentView != null) {
                    ThemeUiUtil.showServerErrorSnackbar(currentView);
                }
            }

            @Override
            public void onSuccess(List<Allergy> allergies, List<OrganizationInfo> organizations, boolean isCommunityEnabled) {
                setItems(allergies);
                setCommunityEnabled(isCommunityEnabled);
                setOrganizations(organizations);
                setItemClass(Allergy.class);

                updateView();
            }
        });
    }

}
