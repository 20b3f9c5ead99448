/*
 * Holds the encounter medications screen beside a switcher supplied by another component, and acts
 * as component host for the content fragment the switcher selects. onViewCreated looks up the
 * switcher API, places the switcher's fragment in the switcher slot and applies the switcher's
 * current context at once. Each context switch then replaces the content slot with either the
 * encounter list or the bridging medications fragment. Errors, navigation, progress and finish
 * requests from children go on to this fragment's own host; title and refresh requests are
 * ignored, and lock state lives in ComponentHostState.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.R;

/**
 * A Fragment for maintaining the content of the Encounter Specific Medications Card and Bridging Medications.
 */
public class EncounterSpecificMedicationsParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, IComponentHost, IComponentFragment {

    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ACTIVITY_TITLE";
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ENCOUNTER_CONTEXT";

    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    /**
     * Read from the arguments in onCreate and passed on to the switcher and to each encounter list
     * fragment.
     */
    private EncounterContext encounterContext;
    private String activityTitle;

    /**
     * Creates a new instance of EncounterSpecificMedicationsParentFragment.
     *
     * @param encounterContextIn the EncounterContext instance to use
     * @param activityTitleIn the activity title to use
     * @return an instance of EncounterSpecificMedicationsParentFragment
     */
    public static EncounterSpecificMedicationsParentFragment newInstance(EncounterContext encounterContextIn, String activityTitleIn) {
        EncounterSpecificMedicationsParentFragment fragment = new EncounterSpecificMedicationsParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContextIn);
        args.putString(KEY_ACTIVITY_TITLE, activityTitleIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Read the data from the bundle
        if (getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_encounterspecific_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume, so it comes back after another screen changes
        // it; a host is preferred over the activity.
        updateActivityTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (componentAPI == null) {
            // If the switcher component or the switcher itself is unavailable, no child fragments
            // are added and the content slot stays empty.
            return;
        }

        switcher = componentAPI.createMyChartNowSwitcher(encounterContext, "WB_MEDICATIONS");
        if (switcher == null) {
            return;
        }

        addSwitcherFragment();
        // Applies the switcher's current context right away, so the content slot is filled before
        // the user makes any switch.
        onMyChartNowContextSwitched(switcher.getSwitcherContext());
    }


    @Override
    public void onMyChartNowContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Any context other than Encounter, including null, selects the bridging fragment.
        if(switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            EncounterSpecificMedicationsFragment encounterSpecificMedicationsFragment = EncounterSpecificMedicationsFragment.newInstance(encounterContext);
            transaction.replace(R.id.wp_content_layout, encounterSpecificMedicationsFragment);
        } else {
            IMedicationsBridgingComponentAPI medicationsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medicationsComponentAPI == null) {
                // Returning here abandons the transaction, so the content slot keeps whatever
                // fragment it held before.
                return;
            }

            Fragment fragment = medicationsComponentAPI.getMedicationsBridgingFragment();
            transaction.replace(R.id.wp_content_layout, fragment);
        }

        // Each switch builds a new child fragment, so the shown content does not keep its earlier
        // state.
        transaction.commit();
    }

    private void addSwitcherFragment(){
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_switcher_layout, switcher.getFragment());
        transaction.commit();
    }

    /**
     * Updates the activity title
     */
    private void updateActivityTitle() {
        //Update host title
        if (getComponentHost() != null) {
            getComponentHost().setHostTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        if(getComponentHost() != null){
            getComponentHost().setProgressVisible(isVisible);
        }
    }

    @Override
    public void setHostTitle(String newTitle) {
        //This class does not set a different title other than the one provided at its creation
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        //This class does not support refreshing
    }

    @Override
    public void refreshContent() {
    }

    @Override
    public void finishComponent(int fragmentResId) {
        //If the current displayed content is the one that is sending the title update, pass it along to the host
        Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        // Only a finish request from the fragment currently in the content slot counts; the
        // request then finishes this whole fragment, reported under its own id.
        if(childFragment != null && childFragment.getId() == fragmentResId){
            if(getComponentHost() != null) {
                getComponentHost().finishComponent(getId());
            }
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException error) {
        if(getComponentHost() != null){
            // Errors go on to this fragment's own host; without one, false tells the child that
            // nothing handled the error.
            return getComponentHost().handleServiceError(error);
        }
        return false;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException error) {
        if(getComponentHost() != null){
            return getComponentHost().handleWebServiceFailure(error);
        }
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        // Back presses go only to the content fragment; the switcher fragment is never asked.
        if(contentFragment instanceof IComponentFragment){
            return ((IComponentFragment)contentFragment).handleBackPressed();
        }

        return false;
    }

    @Override
    public void navigateTo(Fragment newFragment, NavigationType navigationType) {
        if(getComponentHost() != null) {
            getComponentHost().navigateTo(newFragment, navigationType);
        }
    }

    @Override
    public void navigateWithTransitions(Fragment newFragment, NavigationType navigationType, Pair<View, String>... sharedElements) {
        if(getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(newFragment, navigationType, sharedElements);
        }
    }

    @Override
    public void setNavigationEnabled(boolean isEnabled) {
        // Passes the flag straight through as this fragment's locked state in ComponentHostState,
        // which canGoBack then reports.
        ComponentHostState.setHostLocked(this, isEnabled);
    }

    @Override
    public boolean isHostActive() {
        return ComponentHostState.isHostReady(this);
    }

    @Override
    public boolean canGoBack() {
        return ComponentHostState.isHostLocked(this);
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }

    @Nullable
    private IComponentHost getComponentHost(){
        // Prefers a parent fragment acting as host and falls back to the activity, so nested hosts
        // pass requests up the chain.
        if(getParentFragment() instanceof IComponentHost){
            return (IComponentHost)getParentFragment();
        } else if(getActivity() instanceof IComponentHost){
            return (IComponentHost)getActivity();
        }
        return null;
    }
}
