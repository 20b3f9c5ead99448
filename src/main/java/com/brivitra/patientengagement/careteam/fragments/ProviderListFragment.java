/*
 * Shows the care team providers for a patient or for one encounter in a RecyclerView. onCreate
 * reads the arguments and requires a component host. onCreateView binds the views and builds the
 * adapter, and onViewCreated sets up the encounter switcher and then starts loading. The provider
 * list comes as a ProviderListManager from LiveData on an activity-scoped CareTeamViewModel.
 * Filter and sort choices change that manager in place. Every change, whether from LiveData or
 * from the user, goes through onChanged, which re-renders the list, the empty view, the filter
 * controls, the options menu and the organization banner. Tapping a provider opens a bio drilldown
 * or a detail dialog.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapters.ProviderListAdapter;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing the list of care team providers.
 */
public class ProviderListFragment extends Fragment
        implements
        Observer<ProviderListManager>,
        CareTeamViewModel.ErrorListener,
        IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener,
        View.OnClickListener,
        H2GErrorBannerView.IH2GErrorBannerListener,
        AdapterView.OnItemSelectedListener,
        ProviderDetailFragment.ProviderDetailListener
{
    //These keys are used to store or retrieve this fragment's data from a Bundle
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_ACTIVITY_TITLE";
    private static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";

    /**
     * Tag under which onBannerTapped shows the organization popup in the fragment manager.
     */
    private static final String H2G_POPUP_TAG = "h2g_popup";

    // Whether the provider list on this fragment should display providers that are relevent to the encounter context.
    // If false, then the provider list shows providers around the patient context.
    private boolean mIsEncounterSpecific;

    private PatientContext patientContext; // The PatientContext of the provider list - could be an encounter context
    private String mActivityTitle; // The title of this fragment, if not defaulting to the care team title
    private View loadingView; // View to be shown while the care team fragment is loading the provider list
    private View emptyListView; // View to be shown if the provider list is empty (set to visible when list is retrieved)
    /**
     * Assigned only in onCreateView when a patient context and a Context exist; onClick and
     * onMyChartNowContextSwitched check it for null before use.
     */
    private RecyclerView recyclerView;
    /**
     * Used without a null check in onChanged, onMyChartNowContextSwitched and onDismissClicked, so
     * those calls assume onCreateView has already run.
     */
    private H2GErrorBannerView mH2GErrorBanner;
    /**
     * Hidden by setupSwitcher when no switcher applies; otherwise it holds the switcher's child
     * fragment.
     */
    private View switcherContainer;
    /**
     * When the layout has this view, filter and sort controls are shown inline in it, and
     * onCreateOptionsMenu adds no filter menu; when it is null, the options menu carries those
     * controls instead.
     */
    private View menuContainer;
    private ProviderListAdapter adapter; // The adapter for the provider list.
    private IComponentHost componentHost; // The host for this fragment.
    /**
     * Replaced on every loadProviders call. Its current value is the manager that every filter,
     * sort and click handler reads and changes in place.
     */
    private LiveData<ProviderListManager> providerListData;
    /**
     * Activity-scoped and assigned in loadProviders; onChanged, onMyChartNowContextSwitched and
     * onBannerTapped read its organizations.
     */
    private CareTeamViewModel viewModel;
    /**
     * Loaded in onCreateView, started in onResume and stopped in onPause.
     */
    private PETutorialUIModel tutorialModel;

    // Controls and labels for the menu bar
    private AppCompatSpinner filterSpinner;
    /**
     * Found by bindFilterControls inside menuContainer; these stay null when there is no
     * container.
     */
    private TextView filterSpinnerLabel;
    private CheckBox inactiveMembersCheckBox;
    private CheckBox hiddenProvidersCheckBox;


    /**
     * Create a new instance of this fragment to be shown as a drilldown from an existing fragment.
     */
    public static ProviderListFragment newInstance(PatientContext context, boolean isEncounterSpecific, String title) {
        // onCreate reads these arguments back only when all three keys are present. The title is
        // used only while the list is encounter-specific (see updateTitle).
        ProviderListFragment fragment = new ProviderListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, isEncounterSpecific);
        args.putString(KEY_ACTIVITY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the MyChart Now switcher for encounter contexts, or hides its container otherwise.
     */
    private void setupSwitcher() {
        // Only an encounter context can have a switcher; a plain patient context hides the
        // container.
        if (!(patientContext instanceof EncounterContext)) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        EncounterContext encounterContext = (EncounterContext) patientContext;
        // The MyChart Now component may not be registered, in which case the API is null and the
        // switcher is hidden.
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (api == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        IMyChartNowComponentAPI.IMyChartNowSwitcher switcher = api.createMyChartNowSwitcher(encounterContext, "WB_CARETEAM");
        if (switcher == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        // If the switcher starts in a different context than the arguments asked for, the fragment
        // switches mode first so the list matches the switcher. For example, a switcher in
        // Encounter with mIsEncounterSpecific false makes onMyChartNowContextSwitched set it true,
        // build a new adapter, retitle and reload.
        if ((switcher.getSwitcherContext() == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) != mIsEncounterSpecific) {
            onMyChartNowContextSwitched(switcher.getSwitcherContext());
        }
        // Places the switcher's fragment in the container as a child fragment, replacing any
        // earlier one.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_careteam_providerlist_switchercontainerview, switcher.getFragment());
        transaction.commit();
    }

    /**
     * A parent fragment that is a host takes precedence over the hosting Context; returns null
     * when neither is one.
     */
    private IComponentHost findComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    /**
     * Shows the loading state and starts loading the provider list for the current context.
     */
    private void loadProviders() {
        // Loading needs an activity to scope the view model, a Context and a patient context;
        // without any of these nothing happens and the views keep their state.
        if (getActivity() != null && getContext() != null && patientContext != null) {
            if (emptyListView != null) {
                emptyListView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // Filter controls are dimmed and disabled while loading; bindFilterControls restores
            // them when onChanged runs with data.
            if (menuContainer != null) {
                if (filterSpinner != null && filterSpinnerLabel != null) {
                    filterSpinner.setEnabled(false);
                    filterSpinner.setAlpha(0.5f);
                    filterSpinnerLabel.setAlpha(0.5f);
                }
                if (inactiveMembersCheckBox != null) {
                    inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
                }
                if (hiddenProvidersCheckBox != null) {
                    hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
                }
            }

            // Scoping to the activity lets the loaded data outlive this fragment's view and be
            // shared with other fragments of the same activity.
            viewModel = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
            // Drops the observer on the previous LiveData, so after a switch between patient and
            // encounter lists the old source no longer drives this fragment.
            if (providerListData != null) {
                providerListData.removeObserver(this);
            }
            // The encounter list is used only when the flag is set and the context really is an
            // EncounterContext; an encounter-specific flag with a plain patient context falls back
            // to the patient care team.
            if (mIsEncounterSpecific && patientContext instanceof EncounterContext) {
                providerListData = viewModel.getEncounterCareTeam(getContext(), (EncounterContext) patientContext, this);
            } else {
                providerListData = viewModel.getPatientCareTeam(getContext(), patientContext, this);
            }
            // A value that is already loaded is rendered at once. LiveData also delivers its
            // current value to a newly active observer, so onChanged can run twice with the same
            // manager, which only re-renders.
            ProviderListManager providerManager = providerListData.getValue();
            if (providerManager != null) {
                onChanged(providerManager);
            }
            providerListData.observe(this, this);
        }
    }

    /**
     * The manager is changed in place and LiveData is not given a new value, so onChanged is
     * called directly to re-render. Nothing changes when the checkbox already matches the
     * manager's state.
     */
    private void onHiddenProvidersCheckBoxClicked(CheckBox checkBox) {
        if (providerListData == null) {
            return;
        }
        ProviderListManager providerManager = providerListData.getValue();
        if (providerManager != null && getContext() != null) {
            checkBox.setContentDescription(checkBox.getText());
            if (providerManager.isShowingHiddenProviders() != checkBox.isChecked()) {
                providerManager.setShowHiddenProviders(checkBox.isChecked());
                onChanged(providerManager);
            }
        }
    }

    /**
     * Same in-place update as the hidden-providers checkbox, but for inactive providers, and
     * without updating the content description.
     */
    private void onInactiveMembersCheckBoxClicked(CheckBox checkBox) {
        if (providerListData == null) {
            return;
        }
        ProviderListManager providerManager = providerListData.getValue();
        if (providerManager != null && getContext() != null && providerManager.isShowingInactiveProviders() != checkBox.isChecked()) {
            providerManager.setShowInactiveProviders(checkBox.isChecked());
            onChanged(providerManager);
        }
    }

    /**
     * Encounter mode uses the title passed to newInstance, which stays null if the arguments were
     * incomplete; patient mode always uses the care team title. The host's title is preferred over
     * the activity's.
     */
    private void updateTitle() {
        String title;
        if (mIsEncounterSpecific) {
            title = mActivityTitle;
        } else {
            title = getString(R.string.wp_care_team_activity_title);
        }
        if (componentHost != null) {
            componentHost.setHostTitle(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Fills the filter menu with the available filter and sort options, and enables it only if any are available.
     */
    private void populateSortMenu(MenuItem item) {
        // The item is disabled first, so it stays disabled whenever there is no data yet.
        if (item == null) {
            return;
        }
        item.setEnabled(false);
        if (providerListData == null) {
            return;
        }
        ProviderListManager providerManager = providerListData.getValue();
        if (providerManager == null) {
            return;
        }
        if (providerListData != null) {
            SubMenu subMenu = item.getSubMenu();
            boolean hasFilterOptions = false;

            // These sub-menu items are looked up in the inflated filter menu resource and used
            // directly.
            MenuItem showInactiveItem = subMenu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);
            if (providerManager.hasInactiveProviders()) {
                showInactiveItem.setVisible(true);
                showInactiveItem.setChecked(providerManager.isShowingInactiveProviders());
                hasFilterOptions = true;
            } else {
                showInactiveItem.setVisible(false);
            }

            MenuItem showHiddenItem = subMenu.findItem(R.id.wp_careteam_providerlist_filter_menu_showhidden_item);
            if (providerManager.hasHiddenProviders()) {
                showHiddenItem.setVisible(true);
                showHiddenItem.setChecked(providerManager.isShowingHiddenProviders());
                hasFilterOptions = true;
            } else {
                showHiddenItem.setVisible(false);
            }

            // Sort options need a Context; without one the sort section is hidden.
            ArrayList<ProviderListManager.SortOption> sortOptions = null;
            if (getContext() != null) {
                sortOptions = providerManager.getSortOptions(getContext());
            }

            MenuItem sortByItem = subMenu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);
            // onCreateOptionsMenu runs again after each invalidateOptionsMenu from onChanged, so
            // the old sort entries are removed before re-adding; otherwise they would pile up.
            subMenu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
            if (sortOptions != null && !sortOptions.isEmpty()) {
                sortByItem.setVisible(true);
                ProviderListManager.SortOption currentSort = providerManager.getSortOption();
                for (ProviderListManager.SortOption sort : sortOptions) {
                    // When sorting by most recently visited is not allowed, that option is left
                    // out of the menu, and the remaining options are still added.
                    if (isSortOptionLeftOut(providerManager, sort)) {
                        continue;
                    }
                    MenuItem sortItem = subMenu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, sort.getMenuItemId(), 0, sort.getTitle());
                    // The current sort is matched by menu item id, not by object identity.
                    if (sort.getMenuItemId() == currentSort.getMenuItemId()) {
                        sortItem.setChecked(true);
                    }
                }
                // An exclusive checkable group makes the sort entries behave as radio buttons.
                subMenu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
                hasFilterOptions = true;
            } else {
                sortByItem.setVisible(false);
            }
            // Enabled when at least one of the inactive, hidden or sort sections is shown.
            item.setEnabled(hasFilterOptions);
        }
    }

    /**
     * Binds the filter spinner and checkboxes in the menu container to the current provider list.
     */
    private void bindFilterControls() {
        // Called from onCreateView, where it only finds the views if no data is loaded yet, and
        // from every onChanged to rebind to the current manager.
        if (menuContainer != null && getContext() != null) {
            filterSpinner = menuContainer.findViewById(R.id.wp_careteam_filter_spinner);
            filterSpinnerLabel = menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label);
            inactiveMembersCheckBox = menuContainer.findViewById(R.id.wp_careteam_inactive_members_checkbox);
            hiddenProvidersCheckBox = menuContainer.findViewById(R.id.wp_careteam_hidden_providers_checkbox);
            // All four controls must exist in the container; otherwise nothing is bound and the
            // container's visibility is left unchanged.
            if (filterSpinner != null && filterSpinnerLabel != null && inactiveMembersCheckBox != null && hiddenProvidersCheckBox != null) {
                if (providerListData == null) {
                    return;
                }
                ProviderListManager providerManager = providerListData.getValue();
                if (providerManager == null) {
                    return;
                }

                boolean hasFilterOptions = false;
                // INVISIBLE rather than GONE keeps the checkbox's space in the layout when there
                // are no inactive providers.
                if (providerManager.hasInactiveProviders()) {
                    inactiveMembersCheckBox.setOnClickListener(this);
                    inactiveMembersCheckBox.setChecked(providerManager.isShowingInactiveProviders());
                    inactiveMembersCheckBox.setVisibility(View.VISIBLE);
                    inactiveMembersCheckBox.setEnabled(true);
                    inactiveMembersCheckBox.setAlpha(1.0f);
                    // The right-to-left resource flag forces the checkbox text direction.
                    if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                        inactiveMembersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    hasFilterOptions = true;
                } else {
                    inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
                }

                if (providerManager.hasHiddenProviders()) {
                    hiddenProvidersCheckBox.setOnClickListener(this);
                    hiddenProvidersCheckBox.setChecked(providerManager.isShowingHiddenProviders());
                    hiddenProvidersCheckBox.setVisibility(View.VISIBLE);
                    hiddenProvidersCheckBox.setEnabled(true);
                    hiddenProvidersCheckBox.setAlpha(1.0f);
                    if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                        hiddenProvidersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    hasFilterOptions = true;
                } else {
                    hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
                }

                ArrayList<ProviderListManager.SortOption> sortOptions = providerManager.getSortOptions(getContext());
                // The adapter is built from the title list, which is taken to be in the same order
                // as sortOptions. The left-out option is removed from both, by title and by
                // object. The loop breaks right after removing, so at most one option is removed
                // and the for-each iterator is never advanced after a removal, which would throw
                // ConcurrentModificationException.
                if (!sortOptions.isEmpty()) {
                    ArrayAdapter sortAdapter = new ArrayAdapter<>(getContext(), R.layout.wp_careteam_spinner_item, providerManager.getSortOptionTitles(getContext()));
                    sortAdapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);
                    ProviderListManager.SortOption currentSort = providerManager.getSortOption();
                    for (ProviderListManager.SortOption sort : sortOptions) {
                        if (isSortOptionLeftOut(providerManager, sort)) {
                            sortAdapter.remove(sort.getTitle());
                            sortOptions.remove(sort);
                            break;
                        }
                    }
                    filterSpinner.setAdapter(sortAdapter);
                    // onItemSelected ignores a position whose option is already current, so the
                    // selection set below does not start another onChanged cycle.
                    filterSpinner.setOnItemSelectedListener(this);
                    // Indexes the trimmed list so positions line up with the adapter. Example:
                    // options [A, most recent, B] with current B and most recent not allowed
                    // become [A, B], and B is selected at index 1.
                    for (int i = 0; i < sortOptions.size(); i++) {
                        if (sortOptions.get(i).getMenuItemId() == currentSort.getMenuItemId()) {
                            filterSpinner.setSelection(i);
                        }
                    }
                    filterSpinner.setVisibility(View.VISIBLE);
                    filterSpinner.setEnabled(true);
                    filterSpinner.setAlpha(1.0f);
                    // Accessibility text is the sort-by label followed by the selected title.
                    filterSpinner.setContentDescription(getContext().getResources().getString(R.string.wp_care_team_sorting_sort_by_label) + " " + filterSpinner.getSelectedItem());
                    filterSpinnerLabel.setAlpha(1.0f);
                    menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);
                    hasFilterOptions = true;
                } else {
                    filterSpinner.setVisibility(View.GONE);
                    menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
                }

                // The whole container is hidden when there is no option to show.
                if (!hasFilterOptions) {
                    menuContainer.setVisibility(View.GONE);
                } else {
                    menuContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called after a provider's status is updated. The manager is refreshed and the list
     * re-rendered before the success toast.
     */
    @Override
    public void onHideSucceeded() {
        if(providerListData == null) {
            return;
        }
        ProviderListManager providerManager = providerListData.getValue();
        if(providerManager == null) {
            return;
        }
        providerManager.refresh();
        onChanged(providerManager);
        Toast.makeText(getContext(), R.string.wp_care_team_success_update_provider_status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the empty view instead of the spinner. The host handles the failure first, and a
     * generic server error toast appears only when it does not.
     */
    @Override
    public void onError(WebServiceFailedException exception) {
        if (emptyListView != null) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        boolean errorHandledByComponentHost = false;
        if (componentHost != null) {
            errorHandledByComponentHost = componentHost.handleWebServiceFailure(exception);
        }
        if (!errorHandledByComponentHost && getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onHideFailed() {
        // Handle error while updating provider status
        if(getContext() != null) {
            ToastUtil.makeText(getContext(), R.string.wp_care_team_error_update_provider_status, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a real change of mode builds a new adapter, so groups from the previous mode are not
     * kept, then retitles and reloads. The banner is hidden in encounter mode and, in patient
     * mode, shown only when the view model has organizations; otherwise it is left as it was.
     */
    @Override
    public void onMyChartNowContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        boolean isEncounterContext = switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        if(isEncounterContext != mIsEncounterSpecific) {
            mIsEncounterSpecific = isEncounterContext;
            if(patientContext != null && recyclerView != null && getContext() != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                adapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
                recyclerView.setAdapter(adapter);
            }
            updateTitle();
            loadProviders();
        }

        if(mIsEncounterSpecific) {
            mH2GErrorBanner.setVisibility(View.GONE);
        }
        else if(viewModel.getOrganizations() != null && viewModel.getOrganizations().size() > 0){
            mH2GErrorBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBannerTapped() {
        // The popup lists the view model's organizations and is shown only while a fragment
        // manager is available.
        IH2GOrgPopupComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
        // Construct the modal
        DialogFragment popup = api.createOrgSelectionFragment(viewModel.getOrganizations(), getString(R.string.wp_careteam_retrieval_error_popup_title));

        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null) {
            popup.show(fragmentManager, H2G_POPUP_TAG);
        }
    }

    /**
     * Central re-render, called by LiveData and directly after any in-place change to the manager.
     * invalidateOptionsMenu triggers onCreateOptionsMenu, which rebuilds the filter menu from this
     * manager.
     */
    @Override
    public void onChanged(ProviderListManager providerManager) {
        // Display provider list
        if(adapter != null) {
            adapter.setProviderGroups(providerManager);
        }
        if (emptyListView != null) {
            // The empty view shows when the manager is null or has no providers.
            emptyListView.setVisibility(providerManager != null && providerManager.hasProviders() ? View.GONE : View.VISIBLE);
        }
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        bindFilterControls();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The banner shows only in patient mode when the view model has at least one organization.
        if(viewModel.getOrganizations() != null && viewModel.getOrganizations().size() > 0  && !mIsEncounterSpecific){
            mH2GErrorBanner.setVisibility(View.VISIBLE);
        }
        else{
            mH2GErrorBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Checkbox clicks are dispatched by view id. Any other view is a list row that the adapter
     * wired to this listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wp_careteam_inactive_members_checkbox) {
            onInactiveMembersCheckBoxClicked((CheckBox) view);
            return;
        }
        if (view.getId() == R.id.wp_careteam_hidden_providers_checkbox) {
            onHiddenProvidersCheckBoxClicked((CheckBox) view);
            return;
        }
        if (recyclerView != null && adapter != null && componentHost != null) {
            // getChildAdapterPosition returns -1 for a view that is no longer bound; the bounds
            // check ignores it and any stale position.
            int position = recyclerView.getChildAdapterPosition(view);
            List<Object> items = adapter.getItems();
            if (position >= 0 && position < items.size()) {
                Object item = items.get(position);
                // Items that are not providers are ignored.
                if (!(item instanceof IListableProvider)) {
                    return;
                }
                IListableProvider provider = (IListableProvider) item;
                // An encounter provider in an encounter context opens a bio drilldown through the
                // host. The 2018 variant passes full bio details built from the item; other
                // variants pass only its id, name and featured flag.
                if (provider instanceof EncounterSpecificListableProvider && patientContext instanceof EncounterContext) {
                    EncounterSpecificListableProvider encounterProvider = (EncounterSpecificListableProvider) provider;
                    ProviderBioFragment detailFragment = provider instanceof EncounterSpecificListableProvider2018
                            ? ProviderBioFragment.newInstance((EncounterContext) patientContext,
                                    new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) encounterProvider),
                                    encounterProvider.isFeatured())
                            : ProviderBioFragment.newInstanceById((EncounterContext) patientContext,
                                    encounterProvider.getProviderID(), encounterProvider.getName(), encounterProvider.isFeatured());
                    componentHost.navigateTo(detailFragment, NavigationType.DRILLDOWN);
                    return;
                }
                // An outpatient provider opens a detail dialog. This fragment is set as its target
                // and implements ProviderDetailFragment.ProviderDetailListener, which receives
                // onHideSucceeded and onHideFailed.
                if (provider instanceof OutpatientProvider && patientContext != null && getFragmentManager() != null) {
                    // Reported as false when no data is loaded.
                    boolean hasHiddenProviders = providerListData != null && providerListData.getValue() != null
                            ? providerListData.getValue().hasHiddenProviders() : false;
                    ProviderDetailFragment detailFragment = ProviderDetailFragment.newInstance(patientContext, (OutpatientProvider) provider, hasHiddenProviders);
                    detailFragment.setTargetFragment(this, 0);
                    detailFragment.show(getFragmentManager(), "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
                }
            }
        }
    }

    /**
     * Returns true even when there is no data, so the item is consumed and does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(providerListData == null) {
            return true;
        }
        ProviderListManager providerManager = providerListData.getValue();
        if(providerManager == null || getContext() == null) {
            return true;
        }

        if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item) {
            // Checkable menu items are not toggled automatically, so the state is flipped here.
            // Example: an unchecked item becomes checked, differs from the manager, sets
            // show-inactive to true and re-renders.
            item.setChecked(!item.isChecked());

            if(providerManager.isShowingInactiveProviders() != item.isChecked()) {
                providerManager.setShowInactiveProviders(item.isChecked());
                onChanged(providerManager);
            }
            return true;
        }

        if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showhidden_item) {
            item.setChecked(!item.isChecked());

            if(providerManager.isShowingHiddenProviders() != item.isChecked()) {
                providerManager.setShowHiddenProviders(item.isChecked());
                if(getView() != null)
                    getView().announceForAccessibility(getString(item.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
                onChanged(providerManager);
            }
            return true;
        }

        // Sort entries are matched by menu item id against all options; the manager changes only
        // when the chosen sort differs from the current one.
        for(ProviderListManager.SortOption sort : providerManager.getSortOptions(getContext())) {
            if(item.getItemId() == sort.getMenuItemId()) {
                item.setChecked(true);
                if(providerManager.getSortOption().getMenuItemId() != sort.getMenuItemId()) {
                    providerManager.setSortOption(sort);
                    onChanged(providerManager);
                }
                return true;
            }
        }

        // Items that are not filter or sort entries go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With incomplete arguments the fields keep their defaults: no patient context, patient
        // mode, no title.
        if (
            getArguments() != null &&
            getArguments().containsKey(KEY_PATIENT_CONTEXT) &&
            getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC) &&
            getArguments().containsKey(KEY_ACTIVITY_TITLE)
        ) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            mIsEncounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
            mActivityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        // A missing host fails at creation with IllegalStateException rather than later when
        // navigating.
        if(findComponentHost() != null) {
            componentHost = findComponentHost();
        }
        else {
            throw new IllegalStateException("ProviderListFragment requires a component host");
        }

        setHasOptionsMenu(true);
    }

    /**
     * Populates the menubar with options for sorting/filtering the list of providers,
     * unless those controls are shown in the menu container instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(menuContainer != null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);

        // If the menu hasn't been created yet, inflate the XML
        if(item == null) {
            inflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
            item = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        }

        // populates the menu with the current sorting options
        populateSortMenu(item);

        // Menu icons are tinted with the app theme after the filter menu is filled.
        IPETheme mTheme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, mTheme);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);

        // Set member variable references to key view objects
        loadingView = view.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = view.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        mH2GErrorBanner = view.findViewById(R.id.wp_careteam_h2g_banner);
        switcherContainer = view.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);
        menuContainer = view.findViewById(R.id.wp_careteam_providerlist_menucontainerview);

        // Set up event handlers
        bindFilterControls();

        // Attach the error banner to show when web service response has errors
        mH2GErrorBanner.setBannerText(getResources().getString(R.string.wp_careteam_retrieval_error_banner_text));
        mH2GErrorBanner.setVisibility(View.GONE);
        mH2GErrorBanner.setListener(this);

        // Set up the RecyclerView for the list of providers
        if(patientContext != null && getContext() != null) {
            // The list is set up only with a patient context and a Context; otherwise recyclerView
            // and adapter stay null.
            recyclerView = view.findViewById(R.id.wp_careteam_providerlist_recyclerview);
            recyclerView.setHasFixedSize(true);

            // The layout manager comes from the inflated layout and is passed to the adapter.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            adapter = new ProviderListAdapter(patientContext, ProviderListFragment.this, layoutManager, getContext());
            recyclerView.setAdapter(adapter);

            // Grid layouts get a span count that is recomputed whenever the fragment's width
            // changes.
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Calculate the new span count for the RecyclerView based on the width on screen
                        int viewWidth = right - left;

                        // If the width hasn't changed, don't redraw the recycler view
                        if(viewWidth == oldRight - oldLeft)
                            return;

                        // Inflate a dummy item to determine the width that items should take up
                        // Use the RecyclerView context to ensure that the new item has the same context as the ones we're trying to lay out
                        View dummy = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                        // measure the item to determine its width
                        dummy.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int itemWidth = dummy.getMeasuredWidth();

                        double availableWidth = (double) viewWidth - getResources().getDimension(R.dimen.wp_general_margin) * 2.0f;
                        double spanWidth = (double) itemWidth + (getResources().getDimension(R.dimen.wp_general_margin)
                                + getResources().getDimension(R.dimen.wp_general_margin_half)) * 2.0f;
                        // At least one span even on a very narrow width. Example: width 1080,
                        // margin 16, half margin 8, item 300 gives 1048 / 348, which is 3 spans.
                        int spanCount = Math.max(1, (int)(availableWidth / spanWidth));
                        if(spanCount != gridLayoutManager.getSpanCount()) {
                            gridLayoutManager.setSpanCount(spanCount);
                            // The adapter is told to rebind so the items are laid out again in the
                            // new column count.
                            adapter.notifyDataSetChanged();

                        }
                    }
                });
            }

            // The organization's branded background color fills both the root view and the list.
            if(patientContext.getOrganization() != null){
                int mColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
                view.setBackgroundColor(mColor);
                recyclerView.setBackgroundColor(mColor);
            }
        }

        // Loaded even when there is no patient context.
        tutorialModel = PETutorialController.loadTutorial(getContext(), R.raw.care_team_tutorial, patientContext);

        return view;
    }

    /**
     * Whether the sort option is left out of the menu and the spinner: sorting by most recently
     * visited where the providers don't allow it.
     */
    private static boolean isSortOptionLeftOut(ProviderListManager providerManager, ProviderListManager.SortOption sort) {
        // Shared by the menu, the spinner and onItemSelected, so all three leave out the same
        // option and positions stay aligned.
        return sort.getMenuItemId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !providerManager.canSortByMostRecentlyVisited();
    }

    /**
     * Runs when the user picks a sort and can also run after bindFilterControls calls
     * setSelection.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (providerListData != null && getContext() != null) {
            ProviderListManager providerManager = providerListData.getValue();
            if (providerManager == null) {
                return;
            }
            ArrayList<ProviderListManager.SortOption> sortOptions = providerManager.getSortOptions(getContext());
            // The option left out of the spinner is left out here too, so positions match.
            for (ProviderListManager.SortOption sort : sortOptions) {
                if (isSortOptionLeftOut(providerManager, sort)) {
                    sortOptions.remove(sort);
                    break;
                }
            }
            // The position is checked against the option list. A position beyond its
            // size is ignored.
            if (position < sortOptions.size()) {
                ProviderListManager.SortOption sort = sortOptions.get(position);
                if (providerManager.getSortOption().getMenuItemId() != sort.getMenuItemId()) {
                    providerManager.setSortOption(sort);
                    onChanged(providerManager);
                }
            }
        }
    }

    /**
     * Stops the tutorial and, on every pause, sends a fixed action through LocalBroadcastManager,
     * which delivers it only inside this app process.
     */
    @Override
    public void onPause() {
        super.onPause();
        PETutorialController.stopTutorial(tutorialModel);
        if (getContext() != null)
        {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED"));
        }
    }

    /**
     * Re-applies the title and restarts the tutorial stopped in onPause each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        setHasOptionsMenu(true);
        PETutorialController.startTutorial(tutorialModel, this);
    }

    /**
     * The switcher is set up first because it may flip the mode and already load. The following
     * loadProviders then replaces that LiveData, removing the earlier observer first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSwitcher();
        loadProviders();
    }

    /**
     * Hides the banner only until the next onChanged, which shows it again while organizations
     * remain in patient mode.
     */
    @Override
    public void onDismissClicked() {
        mH2GErrorBanner.setVisibility(View.GONE);
    }

    /**
     * No selection leaves the current sort unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
