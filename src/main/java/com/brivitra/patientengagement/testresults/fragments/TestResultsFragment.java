/*
 * Loads and shows the test results for either a patient or an encounter in a paged RecyclerView,
 * choosing a web service by context type and organization feature flag. onViewCreated starts the
 * first load, and startLoad sends it through fetchEncounterResults, fetchPatientResults or
 * fetchPagedResults. Every response goes to handleResponse, which appends to testResults, sets
 * loadStatus, continuationToken and trackers, and pushes the list to the adapter through
 * updateAdapter. The adapter calls onReachedEnd to ask for the next page, and a local broadcast
 * receiver either reloads or refreshes the community banner. requestCount tags each request so
 * that a response from a superseded load is dropped.
 */
package com.brivitra.patientengagement.testresults.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsWebServiceProvider;
import com.brivitra.patientengagement.testresults.adapters.TestResultsAdapter;
import com.brivitra.patientengagement.testresults.listeners.TestResultListener;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResult;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A fragment representing a list of TestResults
 */
public class TestResultsFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, TestResultListener {

    /**
     * The key for accessing the activity title.
     */
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ACTIVITY_TITLE";
    /**
     * The key for keeping the parcelable {@code EncounterContext}.
     */
    private static final String KEY_ENCOUNTER_CONTEXT =
            "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ENCOUNTER_CONTEXT";
    /**
     * The key for keeping the parcelable {@code PatientContext}.
     */
    private static final String KEY_PATIENT_CONTEXT =
            "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_PATIENT_CONTEXT";
    /**
     * The tag for the H2G error popup attached to this fragment
     */
    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT =
            ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT";
    /**
     * The tag for the H2G organization popup attached to this fragment
     */
    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT =
            ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT";

    /**
     * States of the current load. startLoad refuses to send a request while the status is
     * IN_PROGRESS or DONE. updateAdapter passes postText only for DONE, and passes true as the
     * adapter's fourth argument for IN_PROGRESS and PARTIALLY_DONE.
     */
    private enum LoadStatus {
        NOT_LOADED,
        /**
         * Set by showLoadError. ERROR does not block startLoad, so a later onReachedEnd or reload
         * sends the request again.
         */
        ERROR,
        IN_PROGRESS,
        DONE,
        /**
         * More pages remain: the continuation token is non-empty, or hasPendingTrackers returned
         * true.
         */
        PARTIALLY_DONE
    }

    /**
     * Filled lazily by getCurrentContext from the arguments. When only an encounter context was
     * given, it is set to that encounter context, which the assignment shows is a PatientContext
     * subtype.
     */
    private PatientContext patientContext;
    private EncounterContext encounterContext;

    private RecyclerView resultsRecyclerView;
    private TextView emptyView;
    private View loadingView;
    private View switcherLayout;
    /**
     * Only created in onViewCreated, and only when an encounter context exists and the component
     * API returns a switcher.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher contextSwitcher;
    private View h2gErrorBannerContainer;
    private CommunityDataSourceRefreshView communityRefreshBanner;

    private String pageTitle;

    /**
     * Organization custom strings read in onCreateView. postText reaches the adapter only once
     * loading is DONE.
     */
    private String preText;
    private String postText;

    private TestResultsAdapter resultsAdapter;

    /**
     * Results accumulated across pages. Reload and context switch replace it with a new list;
     * resetState does not touch it.
     */
    private List<TestResult> testResults = new ArrayList<>();
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    /**
     * Next-page link from the last response. resetState sets it to "", and only fetchPagedResults
     * uses it.
     */
    private String continuationToken;
    /**
     * Per-organization paging state copied from the last response when hasTrackerPaging is true.
     * It is sent back as the item ids of the next tracker-based request and is empty on a first
     * load.
     */
    private List<IncrementalLoadingTracker> trackers = new ArrayList<>();
    private IComponentHost componentHost;

    /**
     * Set in onCreate from the organization's HAPPY_TOGETHER feature and never changed afterwards.
     * It chooses between the tracker-based fetches and the paged fetch.
     */
    private boolean isHappyTogetherEnabled;
    /**
     * Starts from the context type in onCreate. After that, only the context switcher changes it.
     */
    private boolean isEncounterContext;
    /**
     * Becomes true when a patient-mode response reports refreshing. startLoad clears it on a plain
     * reload and on a switch to encounter mode.
     */
    private boolean communityOutOfDate;

    /**
     * Incremented before each request, and each callback captures the new value. A response is
     * handled only if its value still equals this field. The first request carries 2.
     */
    private int requestCount = 1;

    /**
     * Returns true for an empty list, so a response without trackers counts as pending. A single
     * tracker is pending while its next item id is non-empty. With several trackers, the list is
     * pending if any one is not done. For example, trackers A done and B not done give true, so
     * handleResponse sets PARTIALLY_DONE.
     */
    private boolean hasPendingTrackers() {
        if (trackers.size() == 0) {
            return true;
        } else if (trackers.size() == 1) {
            return !trackers.get(0).getNextItemId().equals("");
        } else {
            for (IncrementalLoadingTracker tracker : trackers) {
                if (!tracker.isDone()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a new instance of the {@code TestResultsFragment}
     *
     * @param encounterContext the encounter context for the fragment
     * @param title            the title for the fragment
     * @return a new instance of a {@code TestResultsFragment}
     */
    public static TestResultsFragment newEncounterInstance(EncounterContext encounterContext, String title) {
        // Stores the encounter context and title in the arguments bundle, so they survive fragment
        // recreation. getCurrentContext reads the context back from there.
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of the {@code TestResultsFragment}
     *
     * @param patientContext the patient context for the fragment
     * @param title          the title for the fragment
     * @return a new instance of a {@code TestResultsFragment}
     */
    public static TestResultsFragment newPatientInstance(PatientContext patientContext, String title) {
        // Same as the encounter factory, but stores a patient context under KEY_PATIENT_CONTEXT.
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager. It
     * listens only for the two actions added to the filter there.
     */
    private final BroadcastReceiver communityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action becomes "", because a switch on a null String throws
            // NullPointerException.
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    // A connection change discards all loaded results and restarts from the first
                    // page.
                    reload();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // The status comes from a serializable extra. The banner is updated only when
                    // this fragment has already marked community data as out of date.
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    if (communityOutOfDate) {
                        communityRefreshBanner.updateStatus(getString(R.string.wp_test_results_activity_title).toLowerCase(), R.string.wp_community_organization_out_of_date_warning_testresult, status);
                        communityRefreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Swaps in an empty list and refreshes the adapter first, so stale rows disappear.
     * loadResults(true) then resets paging state and requests the first page.
     */
    private void reload() {
        testResults = new ArrayList<>();
        updateAdapter();
        loadResults(true);
    }

    /**
     * Makes the list visible and pushes the current items and flags to the adapter. The link URL
     * is the encounter's Interconnect URL in encounter mode, the patient's URL otherwise, and ""
     * when neither exists.
     */
    private void updateAdapter() {
        resultsRecyclerView.setVisibility(View.VISIBLE);
        String linkUrl = "";
        if (isEncounterContext && encounterContext.getEncounter() != null) {
            linkUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        } else if (!isEncounterContext && getCurrentContext().getPatient() != null) {
            linkUrl = getCurrentContext().getPatient().getWebServiceUrl(UrlType.Interconnect);
        }

        // resultsAdapter stays null when setupRecyclerView returned early, and in that case
        // nothing is pushed.
        if (resultsAdapter != null) {
            resultsAdapter.updateItems(
                    preText,
                    loadStatus == LoadStatus.DONE ? postText : null,
                    testResults,
                    loadStatus == LoadStatus.IN_PROGRESS || loadStatus == LoadStatus.PARTIALLY_DONE,
                    linkUrl,
                    isEncounterContext);
        }
    }

    /**
     * Shows the banner only when at least one organization in the response has no finished
     * tracker. This method never hides the banner; resetState does that at the start of each
     * reload.
     */
    private void showH2GErrorBanner(List<PEOrganizationInfo> organizations) {
        // Despite its name, this list holds the organizations whose results were not fetched.
        List<PEOrganizationInfo> fetchedOrganizationList = getUnfetchedOrganizations(organizations);
        if (fetchedOrganizationList.size() == 0) {
            return;
        }
        // Otherwise, we will show the error banner indicating some data is not loaded from some organizations
        h2gErrorBannerContainer.setVisibility(View.VISIBLE);

        TextView errorTextView = h2gErrorBannerContainer.findViewById(R.id.wp_testresults_h2g_error_banner);
        errorTextView.setText(getString(R.string.wp_test_results_h2g_error));
        // A tap opens the organization selection dialog from the component API. The dialog lists
        // every organization in the response, not just the unfetched ones.
        h2gErrorBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment orgSelectFragment = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class)
                        .createOrgSelectionFragment(organizations, TestResultsFragment.this.getString(R.string.wp_test_results_h2g_error_popup_title));

                // getFragmentManager returns null once the fragment is detached, and then no
                // dialog is shown.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    orgSelectFragment.show(fragmentManager, TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT);
                }
            }
        });

        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            // Support RTL in the alert text
            errorTextView.setGravity(Gravity.END);
            errorTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Gets an unfetched organization list
     * @param organizations the organization list from the response
     * @return the list of organizations where result is not fetched
     */
    private List<PEOrganizationInfo> getUnfetchedOrganizations(List<PEOrganizationInfo> organizations) {
        // Collects the organization ids of finished trackers and returns the organizations whose
        // id is not among them. For example, organizations A, B and C with tracker A done and
        // tracker B not done return B and C.
        List<PEOrganizationInfo> unfetchedOrganizations = new ArrayList<>();

        if (organizations == null || organizations.size() == 0) {
            // don't bother...
            return unfetchedOrganizations;
        }

        // The paged endpoint leaves trackers empty. In that case nothing counts as unfetched and
        // no error banner appears.
        if (trackers.size() == 0) {
            return unfetchedOrganizations;
        }

        HashSet<String> orgIdsFetched = new HashSet<String>();

        for (IncrementalLoadingTracker tracker : trackers) {
            if (tracker.isDone()) {
                orgIdsFetched.add(tracker.getOrganization().getOrganizationID());
            }
        }

        for (PEOrganizationInfo orgInfo : organizations) {
            if (!orgIdsFetched.contains(orgInfo.getOrganizationID())) {
                unfetchedOrganizations.add(orgInfo);
            }
        }
        return unfetchedOrganizations;
    }

    /**
     * Called by the switcher and once from onViewCreated. It sets the mode, clears the list, and
     * reloads with contextSwitch set, so a switch to patient mode keeps the current
     * communityOutOfDate value.
     */
    @Override
    public void onMyChartNowContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        isEncounterContext = (context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter);
        testResults = new ArrayList<>();
        updateAdapter();
        startLoad(true, true);
    }

    @Override
    public void onReachedEnd() {
        loadResults(false);
    }

    //region Click Listeners
    /**
     * Handle the click on an external data warning for a TestResult
     * @param result the {@code TestResult} that was clicked
     */
    @Override
    public void onExternalDataClick(TestResult result) {
        // Builds a one-entry list from the clicked result's organization, so the source dialog
        // describes only that organization.
        List<PEOrganizationInfo> currentList = new ArrayList<>();
        currentList.add(result.getOrganization().toPEOrganizationInfo());
        DialogFragment fragment = H2GDataSourceFragment.newInstance(currentList, result.getName(), true);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragment.show(fragmentManager, TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT);
        }
    }

    /**
     * Shows the given message in an alert dialog
     * @param message the {@code String} that needs to be shown in a dialog
     */
    @Override
    public void onShowMoreClick(String message) {
        // Builds an alert for the current organization context that shows the message with a
        // single OK button, and shows it only while a fragment manager is available.
        AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertForOrganization(
                getContext(),
                ContextProvider.getInstance().getOrganizationContext(),
                null,
                message,
                true
        );

        dialog.setOkButton(getContext(), null);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, null);
        }
    }
    //endregion

    @Override
    public void onAttach(Context context) {
        // When the host activity implements IComponentHost, updateTitle sets the title through it
        // instead of through the activity.
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = ((IComponentHost) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Returns early when no context can be found in the arguments. The flags then keep their
        // defaults and the receiver is never registered.
        super.onCreate(savedInstanceState);

        OrganizationContext currentOrgContext = getCurrentContext();
        if (currentOrgContext == null) {
            return;
        }

        isEncounterContext = currentOrgContext instanceof EncounterContext;
        // The argument title applies in encounter mode. For a patient context, onCreateView
        // replaces it with the organization's custom string.
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            pageTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        IPEOrganization organization = currentOrgContext.getOrganization();
        if (organization != null) {
            isHappyTogetherEnabled = organization.supportsFeature(SupportedFeature.HAPPY_TOGETHER);
        }

        // Registration needs a context. onDestroy unregisters under the same check.
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(communityReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, applies the theme background, wires the views, and settles preText,
        // postText and pageTitle.
        View view = inflater.inflate(R.layout.wp_testresults_list_fragment, container, false);

        IPETheme theme = null;
        if (getCurrentContext() != null && getCurrentContext().getOrganization() != null) {
            theme = getCurrentContext().getOrganization().getTheme();

            //Sets the background color of the entire view to be the color of the theme.
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        resultsRecyclerView = view.findViewById(R.id.wp_testreults_recyclerview);
        // Hidden until updateAdapter or hideLoadingIndicator shows it.
        resultsRecyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyView = view.findViewById(R.id.wp_testresults_empty_view);
        emptyView.setText(R.string.wp_test_results_no_data);
        emptyView.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_testresults_loading);

        switcherLayout = view.findViewById(R.id.wp_testresults_parent_fragment_switcher_layout);

        communityRefreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);
        // Binds the banner's action once and sets its visibility from communityOutOfDate.
        updateCommunityBanner();

        h2gErrorBannerContainer = view.findViewById(R.id.wp_testresults_h2g_error_banner_container);
        h2gErrorBannerContainer.setVisibility(View.GONE);

        IPEOrganization organization = getCurrentContext().getOrganization();
        if (organization != null) {
            preText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS_PRE_TEXT);
            postText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS_POST_TEXT);
            // In patient mode the organization's custom name becomes the title.
            if (!isEncounterContext) { // We use the organization's name of the page if this is not in an encounter context
                pageTitle = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS);
            }
        }

        // Falls back to the built-in title when neither the arguments nor the organization
        // supplied a non-blank one.
        if (StringUtils.isBlank(pageTitle)) {
            pageTitle = getString(R.string.wp_test_results_activity_title);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        super.onDestroy();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(communityReceiver);
        }
    }

    @Override
    public void onResume() {
        // Reapplies the title and refreshes the adapter each time the fragment becomes visible
        // again.
        super.onResume();
        updateTitle();
        updateAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // encounterContext was filled by getCurrentContext during onCreate. With a switcher,
        // onMyChartNowContextSwitched starts a load, and loadResults(true) below then resets and
        // starts another one. The requestCount check discards the first response.
        if (encounterContext != null) {
            IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (api != null) {
                contextSwitcher = api.createMyChartNowSwitcher(encounterContext, "WB_RESULTS");
                if (contextSwitcher != null) {
                    attachSwitcherFragment();
                    onMyChartNowContextSwitched(contextSwitcher.getSwitcherContext());
                }
            }
        } else {
            // Without an encounter there is nothing to switch, so the switcher area is hidden.
            switcherLayout.setVisibility(View.GONE);
        }

        // Starts the first load from a clean state.
        loadResults(true);
    }

    /**
     * Sets up the recycler view with an adapter
     */
    private void setupRecyclerView(IPETheme theme) {
        // Returning here leaves resultsAdapter null, which updateAdapter checks for.
        if (getContext() == null || getCurrentContext() == null) {
            return;
        }
        resultsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultsRecyclerView.setLayoutManager(layoutManager);

        String linkUrl = "";
        // Only the encounter URL is known at this point. updateAdapter later supplies the patient
        // URL in patient mode.
        if (isEncounterContext && encounterContext.getEncounter() != null) {
            linkUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        }

        // Flowsheets are shown only when a patient exists and has the LABDETAILS security point.
        boolean showFlowsheets = getCurrentContext().getPatient() != null && getCurrentContext().getPatient().hasSecurityPoint("LABDETAILS");
        resultsAdapter = new TestResultsAdapter(getCurrentContext(), encounterContext,
                new ArrayList<TestResult>(), linkUrl, showFlowsheets, pageTitle, isEncounterContext);

        resultsRecyclerView.setAdapter(resultsAdapter);
        resultsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL));
        // This fragment receives onReachedEnd, onExternalDataClick and onShowMoreClick from the
        // adapter.
        resultsAdapter.setListener(this);

        if (theme != null) {
            //Set the background color to the color of the theme.
            resultsRecyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    //region Progress Handling
    private void updateTitle() {
        // Prefers the component host's title. Otherwise it falls back to the activity title when
        // attached.
        if (componentHost != null) {
            componentHost.setHostTitle(pageTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(pageTitle);
        }
    }

    private void updateCommunityBanner() {
        // The component API may be null. Then the banner action does nothing, and an out-of-date
        // state leaves the banner's visibility unchanged.
        final IH2GManageMyAccountComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);

        // Binds the click action only once. Its callback resolves the community update intent at
        // click time and starts it only when one is returned.
        if (!communityRefreshBanner.isConfigured()) {
            communityRefreshBanner.bind(getContext(), () -> {
                if (api != null) {
                    Intent manageMyAccountIntent = api.createCommunityUpdateIntent(getCurrentContext(), getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.TESTRESULT);

                    if (manageMyAccountIntent != null) {
                        startActivity(manageMyAccountIntent);
                    }
                }
            });
        }
        // When community data is out of date, either manage account is opened directly, if
        // enabled, or the warning banner is shown with NORMAL status.
        if(communityOutOfDate) {
            if (api != null) {
                if (api.isManageAccountEnabled()) {
                    api.navigateToCommunity("47");
                    api.openManageAccount(getContext());
                } else {
                    communityRefreshBanner.updateStatus(getString(R.string.wp_test_results_activity_title).toLowerCase(), R.string.wp_community_organization_out_of_date_warning_testresult, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                    communityRefreshBanner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Hidden whenever the data is not marked out of date.
            communityRefreshBanner.setVisibility(View.GONE);
        }
    }

    private void hideLoadingIndicator() {
        loadingView.setVisibility(View.GONE);
        resultsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * replace swaps out any switcher already in the container instead of stacking another one.
     */
    private void attachSwitcherFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_testresults_parent_fragment_switcher_layout, contextSwitcher.getFragment());
        transaction.commit();
    }

    /**
     * Resets paging state and hides the error banner. Callers clear testResults themselves when a
     * reload must drop old rows.
     */
    private void resetState() {
        loadStatus = LoadStatus.NOT_LOADED;
        continuationToken = "";
        trackers = new ArrayList();

        h2gErrorBannerContainer.setVisibility(View.GONE);
    }

    /**
     * Does nothing once detached. Otherwise it hides the spinner, marks ERROR so the next call to
     * startLoad can retry, and shows an error toast.
     */
    private void showLoadError() {
        if (getContext() == null) {
            return;
        }
        hideLoadingIndicator();
        loadStatus = LoadStatus.ERROR;
        ToastUtil.makeErrorToast(getContext(), 1).show();
    }
    //endregion

    //region Model/Loading Logic
    private PatientContext getCurrentContext() {

        if (encounterContext == null && getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if (patientContext == null && getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        if (patientContext == null && encounterContext != null) {
            patientContext = encounterContext;
        }

        // We must prioritize the EncounterContext!!!
        return encounterContext != null ? encounterContext : patientContext;
    }

    /**
     * A null encounter sends null CSN and UCI values. The wrapping listener copies the service's
     * community links into the result as organizations before handing it to the caller's listener.
     */
    private void fetchEncounterResults(EncounterContext encounterContext, final IncrementalLoadingTracker[] itemIds, final OnWebServiceCompleteListener<TestResultListResponse> onWebServiceCompleteListener, final OnWebServiceErrorListener onWebServiceErrorListener) {
        IPEEncounter encounter = encounterContext.getEncounter();
        String encounterCsn = null;
        String encounterUci = null;

        if (encounter != null) {
            encounterCsn = encounter.getIdentifier();
            encounterUci = encounter.getUci();
        }

        final WebService webService = (WebService) TestResultsWebServiceProvider.getInstance().loadEncounterTestResults(encounterContext, itemIds, true, encounterCsn, encounterUci, true);
        webService.putParameter("NowEncounterCSN", encounterCsn);
        // Here we use the @OnWebServiceCompleteListener to retrieve and attach the organizations
        webService.putParameter("NowEncounterUCI", encounterUci).putParameter("nextLabMaps", itemIds).putParameter("showExternal", true)
                .setCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
            @Override
            public void onWebServiceComplete(TestResultListResponse result) {
                result.setOrganizations(webService.getCommunityLinks());
                onWebServiceCompleteListener.onWebServiceComplete(result);
            }
        }).setErrorListener(onWebServiceErrorListener).run();
    }

    /**
     * Like the encounter fetch, but it also sets refreshing from hasDxrLink. handleResponse reads
     * that flag in patient mode to mark community data as out of date.
     */
    private void fetchPatientResults(PatientContext patientContext, final IncrementalLoadingTracker[] existingItemIds, final OnWebServiceCompleteListener<TestResultListResponse> onWebServiceCompleteListener, final OnWebServiceErrorListener onWebServiceErrorListener) {
        final WebService webService = (WebService) TestResultsWebServiceProvider.getInstance().loadTestResults(patientContext, existingItemIds, true, true);
        webService.putParameter("nextLabMaps", existingItemIds);

        // Here we use the @OnWebServiceCompleteListener to retrieve and attach the organizations
        webService.putParameter("showExternal", true).setCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
            @Override
            public void onWebServiceComplete(TestResultListResponse result) {
                result.setOrganizations(webService.getCommunityLinks());
                result.setRefreshing(webService.hasDxrLink());
                onWebServiceCompleteListener.onWebServiceComplete(result);
            }
        }).setErrorListener(onWebServiceErrorListener).run();
    }

    private void showLoadingIndicator() {
        resultsRecyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * True exactly when startLoad chooses one of the tracker-based fetches. When false,
     * fetchPagedResults is used and handleResponse pages by continuation token.
     */
    private boolean hasTrackerPaging() {
        return isHappyTogetherEnabled || isEncounterContext;
    }

    /**
     * Pages by appending the continuation token to the service URL. A blank token, as on the first
     * page, appends the literal text (null) instead. A service that is not a WebService runs with
     * its URL unchanged.
     */
    private void fetchPagedResults(PatientContext patientContext, String continuationToken, OnWebServiceCompleteListener<TestResultListResponse> onCompleteListener, OnWebServiceErrorListener onErrorListener) {
        IWebService<TestResultListResponse> webService = TestResultsWebServiceProvider.getInstance().loadTestList(patientContext)
                .setCompleteListener(onCompleteListener)
                .setErrorListener(onErrorListener);

        // If we don't have a continuation, use ( null ) as a place holder
        if (webService instanceof WebService) {
            ((WebService)webService).setUrl(((WebService)webService).getUrl() + (StringUtils.isBlank(continuationToken) ? "(null)" : continuationToken));
        }

        webService.run();
    }

    /**
     * Drops responses from superseded requests, because each callback's count must equal the
     * current requestCount. It also drops responses that arrive after the fragment has detached.
     */
    private void handleResponse(final TestResultListResponse result, final int myRequestCount) {
        if (myRequestCount != requestCount) {
            return;
        }

        if (getContext() == null) {
            // Not attached, stop handling the response
            return;
        }

        // hide the loading indicator now that we have results
        hideLoadingIndicator();
        // Tracker paging decides the status from the trackers below. The paged endpoint is DONE
        // when this token is "" and PARTIALLY_DONE otherwise.
        continuationToken = result.getNextLabLink();

        if (hasTrackerPaging()) {
            // Replaces the whole tracker list with the response's trackers, which are sent back on
            // the next request.
            trackers = Arrays.asList(result.getTrackers());
            loadStatus = hasPendingTrackers() ? LoadStatus.PARTIALLY_DONE : LoadStatus.DONE;
        } else {
            // We don't have trackers with this endpoint
            trackers = new ArrayList<>();
            loadStatus = continuationToken.equals("") ? LoadStatus.DONE : LoadStatus.PARTIALLY_DONE;
        }

        TestResult[] newResults = result.getTestResults();
        List<TestResult> newResultsList = Arrays.asList(newResults);

        // Checked only in patient mode and only until the flag is set. Once set, it stays true
        // until startLoad clears it.
        if (!isEncounterContext && !communityOutOfDate) {
            if (result.isRefreshing()) {
                communityOutOfDate = true;
                updateCommunityBanner();
            }
        }

        // Appends, so each page extends the rows already loaded.
        testResults.addAll(newResultsList);

        // The empty view appears only when no page has returned any results. In that case the
        // adapter is not updated.
        if (hasNoResults()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            updateAdapter();
        }

        // Reported after every response, so a later page can reveal organizations that are still
        // unfetched.
        showH2GErrorBanner(result.getOrganizations());
    }

    private boolean hasNoResults() {
        return testResults.size() == 0;
    }

    private void loadResults(boolean reload) {
        startLoad(reload, false);
    }

    /**
     * With reload, resetState runs first. A plain reload or a switch to encounter mode clears
     * communityOutOfDate, while a switch to patient mode keeps it and only refreshes the banner.
     */
    private void startLoad(boolean reload, boolean contextSwitch) {
        if (reload) {
            resetState();
            emptyView.setVisibility(View.GONE);
            if (!contextSwitch) {
                communityOutOfDate = false;
                updateCommunityBanner();
            } else {
                if (isEncounterContext) {
                    communityOutOfDate = false;
                    updateCommunityBanner();
                } else {
                    updateCommunityBanner();
                }
            }
        }

        // This guard keeps onReachedEnd from sending overlapping or extra requests.
        if (loadStatus == LoadStatus.IN_PROGRESS || loadStatus == LoadStatus.DONE) {
            return;
        }
        loadStatus = LoadStatus.IN_PROGRESS;

        // The full-screen spinner appears only for an empty list. While paging, the list stays
        // visible.
        if (hasNoResults()) {
            showLoadingIndicator();
        }

        // The pre-increment gives this request a new count, which makes any earlier in-flight
        // response stale.
        final int myRequestCount = ++requestCount; // also update the requestCount by 1
        // With the feature on, trackers drive paging in both modes. With it off, encounter mode
        // still uses trackers and patient mode uses the continuation token.
        if (isHappyTogetherEnabled) {
            if (isEncounterContext) {
                // On a first load the array is empty, because resetState replaced trackers.
                IncrementalLoadingTracker[] trackersArray = new IncrementalLoadingTracker[trackers.size()];
                fetchEncounterResults(encounterContext, trackers.toArray(trackersArray), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse result) {
                        handleResponse(result, myRequestCount);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        showLoadError();
                    }
                });
            } else {
                PatientContext patientContext = getCurrentContext();
                IncrementalLoadingTracker[] trackersArray = new IncrementalLoadingTracker[trackers.size()];
                fetchPatientResults(patientContext, trackers.toArray(trackersArray), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse result) {
                        handleResponse(result, myRequestCount);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        showLoadError();
                    }
                });
            }
        } else if (isEncounterContext) {
            fetchEncounterResults(encounterContext, trackers.toArray(new IncrementalLoadingTracker[trackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                @Override
                public void onWebServiceComplete(TestResultListResponse result) {
                    handleResponse(result, myRequestCount);
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    showLoadError();
                }
            });
        } else {
            fetchPagedResults(getCurrentContext(), continuationToken, new OnWebServiceCompleteListener<TestResultListResponse>() {
                @Override
                public void onWebServiceComplete(TestResultListResponse result) {
                    handleResponse(result, myRequestCount);
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    showLoadError();
                }
            });
        }
    }
    //endregion
}
