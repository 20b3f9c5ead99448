/*
 * Base tab fragment that shows one health summary list with community data banners. A subclass's
 * loadData fetches asynchronously and, on success, calls setItems, setCommunityEnabled,
 * setOrganizations and setItemClass before updateView. updateView swaps the loading view for the
 * list or the empty message, then refreshes the refresh banner and the error banner, both of which
 * read itemClass and the community flag. Loading starts from onViewCreated or setUserVisibleHint,
 * whichever sees a visible fragment with a created view and items still null. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, carries refresh-status updates
 * to the banner.
 */
package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityStatusManager;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class used for displaying a list of HealthSummaries.
 */
public abstract class HealthSummaryListFragment<T> extends MyChartFragment implements HealthSummaryCallback, CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate
{
    /**
     * Null until the first successful load. Null or non-null decides whether becoming visible
     * triggers a load or only a redraw.
     */
    protected List<T> items;
    protected RecyclerView recyclerView;
    protected View loadingView;
    private TextView emptyView;
    private CommunityDataSourceRefreshView refreshBanner;
    /**
     * Lets setUserVisibleHint tell whether the views have been looked up. It is false from
     * onCreate until onCreateView finishes.
     */
    private boolean viewCreated;
    private View errorContainer;
    private TextView errorText;
    /**
     * setOrganizations replaces this wholesale and may set it to null. updateErrorBanner treats
     * null and empty alike.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    protected boolean communityEnabled;

    /**
     * Set by the subclass's load callback. The label, the feature code and the tap target all
     * compare against it, so it must be set before updateView.
     */
    private Class<T> itemClass;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or action becomes an empty string, because switching on a null String
            // throws NullPointerException.
            String action = (intent == null || intent.getAction() == null) ? "" : intent.getAction();
            switch (action)
            {
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status =
                            (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra(
                                    "epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    // The broadcast status is applied only while community data is enabled for
                    // this list; otherwise the broadcast is ignored.
                    if (communityEnabled) {
                        refreshBanner.updateOutOfDateStatus(getCommunityLabel().toLowerCase(), status);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Allergy, HealthIssue and Immunization map to their own labels; any other item class gets an
     * empty string.
     */
    private String getCommunityLabel()
    {
        if (itemClass.equals(Allergy.class)) {
            return getString(R.string.wp_community_hsu_allergy);
        }
        else if (itemClass.equals(HealthIssue.class)) {
            return getString(R.string.wp_community_hsu_healthissue);
        }
        else if (itemClass.equals(Immunization.class)) {
            return getString(R.string.wp_community_hsu_immunization);
        }
        return "";
    }

    private void refreshCommunityBanner()
    {
        // Binds only once, registering this fragment as the banner's tap delegate.
        if (!refreshBanner.isConfigured())
            refreshBanner.bind(getContext(), this);

        if (communityEnabled) {
            // With async loading, Allergy and HealthIssue lists first set their feature code;
            // other classes set none. A community refresh is then requested, and the banner is
            // left for refreshReceiver to update when a NEED_UPDATE broadcast comes.
            if (CommunityUtil.isAsyncLoadingEnabled()) {
                if (itemClass.equals(Allergy.class)) {
                    CommunityStatusManager.getInstance().setFeature("9");
                }
                else if (itemClass.equals(HealthIssue.class)) {
                    CommunityStatusManager.getInstance().setFeature("37");
                }
                CommunityStatusManager.refreshCommunityUpdates(getContext());
            }
            else {
                // Without async loading, the banner shows NORMAL status at once, using the
                // lowercased label.
                refreshBanner.updateOutOfDateStatus(
                        getCommunityLabel().toLowerCase(),
                        CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                refreshBanner.setVisibility(View.VISIBLE);
            }
        }
        else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    private void updateErrorBanner()
    {
        // Null or empty organizations return early. Nothing here hides a container that an earlier
        // call made visible.
        if (organizations == null){
            return;
        }else if(organizations.size() == 0){
            return;
        }
        errorContainer.setVisibility(View.VISIBLE);
        errorText.setText(getString(R.string.wp_community_hsu_error, getCommunityLabel()));
        // The lambda reads the organizations field when tapped, not when attached, so the dialog
        // lists the latest organizations.
        errorContainer.setOnClickListener(v -> {
            String title = getString(R.string.wp_community_hsu_popup_title, getCommunityLabel());
            //show the organizations
            CommunityDataSourceDialogFragment dialogFragment = CommunityDataSourceDialogFragment.newInstance(organizations,title);
            dialogFragment.show(getActivity().getSupportFragmentManager(),"OrganizationInfoPopup");
        });
    }

    @Override
    public void onUpdate()
    {
        // Reloads only after a first load. The held list is cleared and the loading view shown
        // while loadData fetches a new list.
        if (items != null) {
            items.clear();
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadData();
        }
    }

    @Override
    public void onBannerTapped()
    {
        // Allergies and health issues open their own manage-accounts context; every other item
        // class, immunizations included, opens the general one.
        Intent intent = null;
        if (itemClass.equals(Allergy.class)) {
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.ALLERGIES);
        }
        else if (itemClass.equals(HealthIssue.class)) {
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.HEALTHISSUES);
        }
        else {
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Loads all the HealthSummary objects.
     */
    abstract void loadData();

    /**
     * Shows the loaded data and updates the community banners.
     */
    void updateView()
    {
        loadingView.setVisibility(View.GONE);
        // A non-empty list shows the recycler and hides the empty message; an empty one does the
        // reverse with the subclass's message.
        if (!items.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            // A fresh layout manager and adapter are set on every call, so each updateView
            // rebuilds the whole list from items.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            recyclerView.setAdapter(createAdapter());
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setText(getEmptyMessageResId());
            emptyView.setVisibility(View.VISIBLE);
        }

        // The banners are refreshed on both the empty and the non-empty path.
        refreshCommunityBanner();

        updateErrorBanner();
    }

    /**
     * Gets the data to be show in the recycler view.
     * @return  the HealthSummaryItems.
     */
    final List<T> getItems()
    {
        return items;
    }

    /**
     * Create the adapter for the recycler view.
     * @return the adapter.
     */
    abstract HealthSummaryAdapter<T> createAdapter();

    /**
     * Gets the string resource for the no HealthSummaryItem message.
     * @return the string resource id.
     */
    abstract int getEmptyMessageResId();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reset here so setUserVisibleHint does not touch views before onCreateView has looked
        // them up.
        viewCreated = false;

        // The receiver stays registered from onCreate to onDestroy, spanning view recreation.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                    new IntentFilter("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_hsu_item, container, false);
        loadingView = view.findViewById(R.id.wp_healthsummary_loading);
        recyclerView = view.findViewById(R.id.wp_HealthSummary_List);
        emptyView = view.findViewById(R.id.wp_Healthsummary_EmptyView);
        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);
        errorContainer = view.findViewById(R.id.wp_hsu_h2g_error_banner_container);
        errorText = view.findViewById(R.id.wp_hsu_h2g_error_banner);
        viewCreated = true;

        // With no theme, the layout's own background is kept.
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Only the page currently visible loads here. Other pages wait for
        // setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            if (items == null) {
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadData();
            } else {
                updateView();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming hidden changes nothing; loaded items and views stay as they are.
        if (!isVisibleToUser) return;

        // Before onCreateView this call only records visibility, and onViewCreated later does the
        // load or redraw.
        if (viewCreated) {
            if (items == null) {
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadData();
            } else {
                updateView();
            }
        }
    }

    /**
     * Stores the caller's list by reference; onUpdate later clears that same list.
     */
    final void setItems(List<T> items)
    {
        this.items = items;
    }

    final void setOrganizations(List<OrganizationInfo> organizations)
    {
        this.organizations = organizations;
    }

    protected void setCommunityEnabled(boolean isCommunityEnabled)
    {
        this.communityEnabled = isCommunityEnabled;
    }

    final void setItemClass(Class<T> itemClass)
    {
        this.itemClass = itemClass;
    }
}
