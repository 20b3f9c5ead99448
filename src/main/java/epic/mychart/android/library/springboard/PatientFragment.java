package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsListFragment;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.clinical.ClinicalInfoApi;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

/**
 * Fragment that displays the Patient's information such as goals, care team, activities and campaigns.
 */
public class PatientFragment extends MyChartFragment implements CampaignsListFragment.AllDismissedListener
{
    /**
     * Delivers cached goals, care team, campaigns and dependent info back to the fragment. The
     * fragment is held weakly so a slow load never keeps a destroyed fragment alive; if it was
     * collected, the result is dropped.
     */
    private static class DataLoadedCallback implements CareTeamCache.LoadCallback
    {
        private final WeakReference<PatientFragment> fragmentRef;
        private final List<String> activities;

        /**
         * The activities list is captured here because the care team load does not return it, and
         * showDashboardData needs it to build the activities section.
         */
        DataLoadedCallback(final PatientFragment patientFragment, @Nullable final List<String> activities) {
            fragmentRef = new WeakReference<>(patientFragment);
            this.activities = activities;
        }

        @Override
        public void onDataLoaded(@NonNull final List<Goal> goals,
                                 @NonNull final List<Provider> careTeam,
                                 @NonNull final List<CampaignCard> campaignCards,
                                 @NonNull final List<OrganizationInfo> dependentInfo,
                                 final boolean refreshData) {
            // Like ActivitiesListener, this stops if the fragment is no longer added, since
            // showDashboardData touches views and the child fragment manager.
            final PatientFragment patientFragment = fragmentRef.get();
            if (patientFragment != null && patientFragment.isAdded()) {
                patientFragment.showDashboardData(goals, careTeam, campaignCards, dependentInfo, activities, refreshData);
            }
        }
    }

    /**
     * Receives the result of a MyChart Now activities load. Both paths stop if the fragment was
     * collected or is no longer added, since they touch views and the child fragment manager.
     */
    private static class ActivitiesListener
            implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded
    {
        private final WeakReference<PatientFragment> fragmentRef;

        ActivitiesListener(final PatientFragment patientFragment) {
            fragmentRef = new WeakReference<>(patientFragment);
        }

        @Override
        public void myChartNowActivitiesError(final int messageId) {
            @Nullable final PatientFragment patientFragment = fragmentRef.get();
            if (patientFragment != null && patientFragment.isAdded()) {
                patientFragment.showActivitiesError(messageId);
            }
        }

        @Override
        public void myChartNowActivitiesLoaded(final List<String> activities) {
            @Nullable final PatientFragment patientFragment = fragmentRef.get();
            if (patientFragment != null && patientFragment.isAdded()) {
                patientFragment.showActivities(activities);
            }
        }
    }

    /**
     * Argument and tag keys. Each child tag gets the patient index appended, so pages for
     * different patients in the same pager never find each other's children by tag.
     */
    private static final String ARG_PATIENT = ".springboard.WPPatientFragment#_patient";

    private static final String FRAGMENT_TAG_ACTIVITIES = ".springboard.WPPatientFragment#_activitiesFragment";
    private static final String FRAGMENT_TAG_CAMPAIGNS = ".springboard.WPPatientFragment#_campaignsFragment";
    private static final String FRAGMENT_TAG_CARETEAM = ".springboard.WPPatientFragment#_careTeamFragment";
    private static final String FRAGMENT_TAG_GOALS = ".springboard.WPPatientFragment#_goalsFragment";
    private static final String FRAGMENT_TAG_MY_CHART_NOW = ".springboard.WPPatientFragment#_myChartNowFragment";

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private View loadingContainer;

    /**
     * Held so attachRootViewDelayed can add the view to the pager container later if the pager has
     * not done so itself.
     */
    private ViewGroup rootView;

    private PatientAccess patient;
    private GoalsFragment goalsFragment;
    /** The care team card, hosted so that its "See your whole care team" opens the care team list from home. */
    private Fragment careTeamFragment;
    private PatientActivitiesFragment activitiesFragment;
    private CampaignsListFragment campaignsFragment;
    /**
     * Typed as plain Fragment because it comes from the MyChart Now component API and may be null
     * when that component is absent.
     */
    private Fragment myChartNowFragment;

    /**
     * Creates a new instance of this fragment.
     * @param patient The patient this fragment is displaying data for
     * @return The new fragment instance
     */
    public static PatientFragment newInstance(final PatientAccess patient) {
        final PatientFragment fragment = new PatientFragment();
        final Bundle goalsArgs = new Bundle();
        goalsArgs.putParcelable(ARG_PATIENT, patient);
        fragment.setArguments(goalsArgs);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires newInstance; with no arguments, getArguments() is null and this throws.
        patient = getArguments().getParcelable(ARG_PATIENT);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.wp_spr_patient_fragment, container, false);
        contentLayout = rootView.findViewById(R.id.wp_fragment_pt_linearlayout);
        loadingContainer = rootView.findViewById(R.id.Loading_Container);
        scrollView = rootView.findViewById(R.id.wp_fragment_pt_scrollview);

        final ViewTreeObserver scrollObserver = scrollView.getViewTreeObserver();
        // Any scroll counts as the campaigns having been viewed; notifyCampaignsScrolled ignores
        // it until that child is added.
        scrollObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                notifyCampaignsScrolled();
            }
        });

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rootView.setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Show the content layout instead of the loading indicator.
        hideLoadingIndicator();

        // If the view is already attached to a container, this call is ignored.
        attachRootViewDelayed(container);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh activities if this is the currently-selected patient.
        if (getUserVisibleHint()) {
            refreshActivities();
        }
    }

    /**
     * Shows a warning telling the user that this patient's data is not in the Production environment.
     */
    public void showNonPrdWarning() {
        if (getView() == null) { return; }

        View warning = getView().findViewById(R.id.wp_spr_non_prd_warning);
        if (warning != null) {
            warning.setVisibility(View.VISIBLE);

            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                warning.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR));
            }
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refresh activities if this is now the currently-selected patient.
        if (isVisibleToUser && isResumed()) {
            refreshActivities();
        }
    }

    /**
     * Called by the campaigns list once every card is dismissed, so the empty section is removed.
     * The campaignsFragment field still points to the removed fragment, so a later
     * addCampaignsFragment without refresh may add it again.
     */
    @Override
    public void onAllCampaignsDismissed() {
        // Cleanup 'campaigns' fragment
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(campaignsFragment);
        transaction.commit();
    }

    /**
     * Shows the patient's dashboard data.
     * @param goals     Collection of goals for the patient.
     * @param careTeam  Collection of Patient's providers.
     * @param campaigns Collection of Campaigns for the patient.
     * @param dependentInfo Collection of organization info for the patient.
     * @param activities Collection of activity sentences for the patient.
     * @param refreshData Whether this refreshed data to update the UI or not.
     */
    public void showDashboardData(@NonNull List<Goal> goals,
                                  @NonNull List<Provider> careTeam,
                                  @NonNull List<CampaignCard> campaigns,
                                  @NonNull List<OrganizationInfo> dependentInfo,
                                  @Nullable List<String> activities,
                                  final boolean refreshData) {
        hideLoadingIndicator();

        // The transaction is created here but committed inside addFragments only if it ended up
        // holding operations.
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        addFragments(goals, careTeam, campaigns, dependentInfo, fm, transaction, contentLayout, activities, refreshData);
    }

    private void showLoadingIndicator() {
        contentLayout.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        contentLayout.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Creates and adds all the necessary fragments to the appropriate containers
     * @param goals A collection of the patient's goals
     * @param careTeam A collection of the providers on the patient's care team
     * @param campaigns A collection of the patient's campaigns
     * @param dependentInfo Collection of organization info for the patient.
     * @param fm The fragment manager managing this fragment's child fragments
     * @param transaction Current transaction
     * @param layout The root layout of this fragment
     * @param activities List of activities to show.
     * @param refreshData Whether this refreshed data to the update UI or not.
     */
    private void addFragments(@Nullable final List<Goal> goals,
                              @Nullable final List<Provider> careTeam,
                              @Nullable final List<CampaignCard> campaigns,
                              @Nullable final List<OrganizationInfo> dependentInfo,
                              final FragmentManager fm,
                              final FragmentTransaction transaction,
                              final LinearLayout layout,
                              @Nullable final List<String> activities,
                              final boolean refreshData) {

        // Checked on every data delivery, so the warning shows once the view exists.
        // showNonPrdWarning returns quietly when there is no view yet.
        if (Session.isNonProductionEnvironment()) {
            showNonPrdWarning();
        }

        // Show the embedded MyChart Now home fragment if a MyChart Now context exists for this patient.
        if (!StringUtilities.isEmpty(patient.getNowContextId())) {
            addMyChartNowFragment(fm, transaction);
        }

        // Goals and care team are added together; a null for either skips both. In this class,
        // only the callback path calls this, and it passes non-null lists.
        if (goals != null && careTeam != null) {
            addGoalsFragment(goals, layout, fm, transaction);
            addCareTeamFragment(careTeam, dependentInfo, layout, fm, transaction, refreshData);
        }

        // Activities are always added, even when activities is null; the child fragment handles
        // showing none.
        addActivitiesFragment(layout, fm, transaction, activities);

        if (campaigns != null) {
            addCampaignsFragment(campaigns, layout, fm, transaction, refreshData);
        }

        // Commit changes if necessary
        if (!transaction.isEmpty()) {
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * Adds the Goals Fragment to the given layout, then adds that to the fragment manager
     * @param goals A collection of the patient's goals
     * @param layout Root layout for this fragment
     * @param fm Fragment manager managing this fragment's children
     * @param transaction Current transaction
     */
    private void addGoalsFragment(final Collection<Goal> goals, final LinearLayout layout, final FragmentManager fm, final FragmentTransaction transaction) {
        // An empty goals list adds nothing. An existing goals fragment is left as it is and is not
        // replaced with new data.
        if (goals.size() > 0) {
            if (goalsFragment == null) {
                // After a configuration change the field is null but the fragment manager may
                // still hold the restored child, so it is looked up by tag before a new one is
                // made.
                goalsFragment = (GoalsFragment)fm.findFragmentByTag(FRAGMENT_TAG_GOALS + patient.getPatientIndex());
            }

            if (goalsFragment == null) {
                goalsFragment = GoalsFragment.newInstance(goals);
            }

            if (!goalsFragment.isAdded()) {
                transaction.add(
                        R.id.wp_fragment_pt_goals,
                        goalsFragment,
                        FRAGMENT_TAG_GOALS + patient.getPatientIndex());
            }
        }
    }

    /**
     * Adds the CareTeam Fragment to the given layout, then adds that to the fragment manager
     * @param careTeam  A collection of the providers on the patient's care team.
     * @param dependentInfo Collection of organization info for the patient.
     * @param layout Root layout for this fragment
     * @param fm Fragment manager to manage this fragment's children
     * @param transaction Current transaction
     * @param refreshData Whether this refreshed data to update the UI or not.
     */
    private void addCareTeamFragment(Collection<Provider> careTeam, List<OrganizationInfo> dependentInfo, LinearLayout layout, FragmentManager fm, FragmentTransaction transaction, boolean refreshData) {
        // The lookup runs before the size check so the empty-data branch can also remove a
        // restored fragment.
        if (careTeamFragment == null) {
            careTeamFragment = fm.findFragmentByTag(FRAGMENT_TAG_CARETEAM + patient.getPatientIndex());
        }
        if (careTeam.size() > 0) {
            // On refresh, replace the existing care team fragment with a new one
            if (careTeamFragment != null && refreshData) {
                // On refresh, replace swaps in a new instance holding the new data in one
                // transaction. The old instance keeps only the data it was built with.
                careTeamFragment = ComponentHostFragment.wrapFragment(PatientCareTeamFragment.newInstance(careTeam, dependentInfo));
                transaction.replace(R.id.wp_fragment_pt_careteam, careTeamFragment, FRAGMENT_TAG_CARETEAM + patient.getPatientIndex());
            } else {
                if (careTeamFragment == null) {
                    careTeamFragment = ComponentHostFragment.wrapFragment(PatientCareTeamFragment.newInstance(careTeam, dependentInfo));
                }

                if (!careTeamFragment.isAdded()) {
                    transaction.add(
                            R.id.wp_fragment_pt_careteam,
                            careTeamFragment,
                            FRAGMENT_TAG_CARETEAM + patient.getPatientIndex());
                }
            }
        } else if (careTeamFragment != null) {
            // If the fragment exists, but our careteam data is now empty, remove the existing fragment
            transaction.remove(careTeamFragment);
        }
    }

    /**
     * Adds the Patient Activities Fragment.
     * @param layout Root layout for this fragment.
     * @param fm Fragment manager to manage this fragment's children.
     * @param transaction Current transaction.
     * @param activities List of activities to show.
     */
    private void addActivitiesFragment(final LinearLayout layout, final FragmentManager fm, final FragmentTransaction transaction, @Nullable final List<String> activities) {
        // A restored or existing activities fragment that is already added is replaced with a new
        // instance showing the activities passed in; one not added yet is added as it is.
        if (activitiesFragment == null) {
            activitiesFragment = (PatientActivitiesFragment)fm.findFragmentByTag(FRAGMENT_TAG_ACTIVITIES + patient.getPatientIndex());
        }

        if (activitiesFragment != null && activitiesFragment.isAdded()) {
            activitiesFragment = PatientActivitiesFragment.newInstance(patient, activities);
            transaction.replace(R.id.wp_fragment_pt_activities, activitiesFragment, FRAGMENT_TAG_ACTIVITIES + patient.getPatientIndex());
            return;
        }

        if (activitiesFragment == null) {
            activitiesFragment = PatientActivitiesFragment.newInstance(patient, activities);
        }

        transaction.add(
                R.id.wp_fragment_pt_activities,
                activitiesFragment,
                FRAGMENT_TAG_ACTIVITIES + patient.getPatientIndex());
    }

    /**
     * Adds the Campaigns Fragment to the given layout, then adds that to the fragment manager
     * @param campaigns A collection of the patient's campaigns to show.
     * @param layout Root layout for this fragment
     * @param fm Fragment manager to manage this fragment's children
     * @param transaction Current transaction
     * @param refreshData Whether this refreshed data to update the UI or not.
     */
    private void addCampaignsFragment(@NonNull List<CampaignCard> campaigns,
                                      @SuppressWarnings("unused") LinearLayout layout,
                                      FragmentManager fm,
                                      FragmentTransaction transaction,
                                      boolean refreshData) {
        if (campaigns.isEmpty()) {
            // Do not show if there are no campaigns.
            return;
        }
        String tag = FRAGMENT_TAG_CAMPAIGNS + patient.getPatientIndex();
        // A restored fragment does not keep its dismiss listener, because listeners are not part
        // of saved state, so it is set again here.
        if (campaignsFragment == null) {
            campaignsFragment = (CampaignsListFragment)fm.findFragmentByTag(tag);
            if (campaignsFragment != null) {
                // A fragment found by tag needs a new reference to the listener.
                campaignsFragment.setDismissListener(this);
            }
        }
        // On refresh a new instance is built. If the old one is still added under the same tag,
        // it is removed before the new one is added.
        if ((campaignsFragment == null) || refreshData) {
            if (campaignsFragment != null && campaignsFragment.isAdded()) {
                transaction.remove(campaignsFragment);
            }
            campaignsFragment = CampaignsListFragment.newInstance(patient, campaigns);
            campaignsFragment.setDismissListener(this);
        }
        if (!campaignsFragment.isAdded()) {
            transaction.add(R.id.wp_fragment_pt_campaigns, campaignsFragment, tag);
        }
    }

    /**
     * Adds the embedded MyChart Now home fragment when the component exists. When the component
     * API is missing, nothing is shown, and no error is raised.
     */
    private void addMyChartNowFragment(@NonNull FragmentManager fm, @NonNull FragmentTransaction transaction) {
        if (myChartNowFragment == null) {
            myChartNowFragment = fm.findFragmentByTag(FRAGMENT_TAG_MY_CHART_NOW + patient.getPatientIndex());
        }

        if (myChartNowFragment == null) {
            IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowApi != null) {
                // hosted, so that the card's features and events open their screens from home
                myChartNowFragment = ComponentHostFragment.wrapFragment(myChartNowApi.getMyChartNowHomeFragment(
                        ContextProvider.getInstance().getPatientContext(Session.getOrganization(), Session.getUser(), patient)));
            }
        }

        if (myChartNowFragment != null && !myChartNowFragment.isAdded()) {
            transaction.add(R.id.wp_fragment_mychart_now, myChartNowFragment, FRAGMENT_TAG_MY_CHART_NOW + patient.getPatientIndex());
        }
    }

    /**
     * Displays the patient's Clinical dashboard data.
     * @param layout Layout to display data on.
     * @param activities List of activities to show.
     */
    private void displayActivities(final LinearLayout layout, @Nullable final List<String> activities) {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        // When clinical info or campaigns are available, the activities are sent through the care
        // team load, and all sections are added together in the callback. Otherwise only the
        // activities section is added and committed at once.
        if (ClinicalInfoApi.isClinicalInfoAvailable() || CampaignsService.isCampaignsAvailable()) {
            // Clinical info or campaigns are available. Load them and add fragments on callback.
            showLoadingIndicator();
            // The activities go both to the cache load and to the callback, so the callback can
            // pass them to showDashboardData.
            CareTeamCache.loadCareTeam(
                    patient.getPatientIndex(),
                    activities,
                    new DataLoadedCallback(this, activities));
        } else {
            // Without clinical info or campaigns, just add the Activities fragment.
            hideLoadingIndicator();
            addActivitiesFragment(layout, fm, transaction, activities);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Loads the MyChart Now activities, or displays none if MyChart Now is not available.
     * @param layout The root layout for this fragment
     */
    private void fetchActivities(final LinearLayout layout) {
        IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowApi == null) {
            displayActivities(layout, null);
            return;
        }

        // The loading indicator stays up until ActivitiesListener calls displayActivities, which
        // hides it once the sections are added.
        showLoadingIndicator();

        myChartNowApi.loadMyChartNowActivities(
                ContextProvider.getInstance().getPatientContext(Session.getOrganization(), Session.getUser(), patient),
                new ActivitiesListener(this));
    }

    /**
     * Shows the loaded activities.
     * @param activities List of activities to show.
     */
    private void showActivities(List<String> activities) {
        displayActivities(contentLayout, activities);
    }

    /**
     * Shows the error thrown when fetching activities.
     * @param messageId The error's message to display through toast.
     */
    private void showActivitiesError(int messageId) {
        // The context may be gone if the fragment detached after the listener checked isAdded, so
        // the toast is skipped in that case.
        Context context = getContext();
        if (context != null) {
            ToastUtil.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
        // After an error, the dashboard still loads, with no activities.
        displayActivities(contentLayout, null);
    }

    /**
     * Refreshes activities by loading new data.
     */
    private void refreshActivities() {
        // contentLayout is null before onCreateView. setUserVisibleHint can arrive that early, so
        // nothing loads until the view exists.
        if (contentLayout != null) {
            // If we have a "now" ID, go fetch the activities. If not, indicate that we have no activities.
            if (!StringUtils.isBlank(patient.getNowContextId())) {
                fetchActivities(contentLayout);
            } else {
                displayActivities(contentLayout, null);
            }
        }
    }

    /**
     * Attaches the root view to the container after a short delay, unless it is already attached.
     *
     * @param container The view pager this fragment should belong to
     */
    private void attachRootViewDelayed(final ViewGroup container) {
        final View root = rootView;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check on indexOfChild stops a double add, which would throw because the view
                // would already have a parent.
                if (container != null && container.indexOfChild(root) < 0) {
                    container.addView(root);
                }
            }
        }, 100L);
    }

    private void notifyCampaignsScrolled() {
        if ((campaignsFragment != null) && campaignsFragment.isAdded()) {
            campaignsFragment.markCampaignsViewed();
        }
    }
}
