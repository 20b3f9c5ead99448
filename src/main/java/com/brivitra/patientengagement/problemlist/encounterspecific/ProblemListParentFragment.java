/*
 * Hosts the encounter problem list beneath a context switcher obtained from the component
 * registered under ComponentAPIKey.MyChartNow. The arguments carry the encounter context and a
 * title: onCreate reads them, and onResume applies the title to the component host or activity.
 * onViewCreated creates the switcher, places its fragment in the switcher container, and fills the
 * content container for the switcher's current context. onMyChartNowContextSwitched swaps the
 * content between an encounter-specific problem list and a health summary fragment from the
 * bridging component.
 */
package com.brivitra.patientengagement.problemlist.encounterspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.problemlist.R;

public class ProblemListParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {
    private final static String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ENCOUNTER_CONTEXT";
    private final static String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ACTIVITY_TITLE";
    private EncounterContext encounterContext;
    private String activityTitle;
    /**
     * Null until onViewCreated obtains it; showSwitcherFragment needs it to be set.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;

    private void showSwitcherFragment() {
        // Uses the child fragment manager, so the switcher fragment is owned by this fragment and
        // removed with it.
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.wp_problemlist_parent_fragment_switcher_layout, switcher.getFragment());
        ft.commit();
    }

    private IComponentHost findComponentHost() {
        // Prefers the parent fragment over the activity; the result is null when neither
        // implements IComponentHost.
        IComponentHost componentHost;
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if(getActivity() instanceof IComponentHost) {
            componentHost = (IComponentHost) getActivity();
        } else {
            componentHost = null;
        }
        return componentHost;
    }

    public static ProblemListParentFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        ProblemListParentFragment fragment = new ProblemListParentFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);

        fragment.setArguments(args);

        return fragment;
    }

    private void applyActivityTitle() {
        // The title goes to the component host when there is one and otherwise to the activity;
        // activityTitle is null if no arguments were supplied.
        if (findComponentHost() != null) {
            findComponentHost().setHostTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }


    @Override
    public void onMyChartNowContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext newContext) {
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // Any context other than Encounter shows the health summary instead.
        if(newContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            // A new problem list fragment is created on each switch, so the problems are fetched
            // again.
            Fragment problemsFragment = EncounterSpecificProblemListFragment.newInstance(encounterContext);
            ft.replace(R.id.wp_problemlist_parent_fragment_content_layout, problemsFragment);
        }
        else {
            IHealthSummaryBridgingComponentAPI hsb = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HealthSummaryBridging, IHealthSummaryBridgingComponentAPI.class);
            // Without the bridging component the method returns before commit, so the current
            // content stays in place.
            if(hsb == null) {
                return;
            }
            ft.replace(R.id.wp_problemlist_parent_fragment_content_layout, hsb.getHealthSummaryFragment(getContext()));
        }
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both encounterContext and activityTitle stay null.
        if(getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_problemlist_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the title is set again each time the
        // fragment returns to the foreground.
        applyActivityTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // If either the component or its switcher is unavailable, neither container is filled and
        // the view stays empty.
        if(myChartNowApi == null) {
            return;
        }
        switcher = myChartNowApi.createMyChartNowSwitcher(encounterContext, "WB_PROBLEMS");
        if(switcher == null) {
            return;
        }
        showSwitcherFragment();
        // The initial content is chosen by calling the listener method directly with the
        // switcher's current context.
        onMyChartNowContextSwitched(switcher.getSwitcherContext());
    }
}
