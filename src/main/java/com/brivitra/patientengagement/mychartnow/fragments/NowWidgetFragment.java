/*
 * Embeds a single feature in a child container and acts as the component host for that child.
 * newInstance stores a patient context, an encounter context and a feature as arguments.
 * onCreateView shows the feature's display name as a header, and onResume puts the feature's
 * launch fragment into the holder once, tracked by the launched flag. Navigation and error calls
 * from the child are passed on to the nearest outer host, checked as parent fragment first and
 * then context. Progress and navigation-lock state live in ComponentHostState, keyed on this
 * fragment. Title and refresh requests are ignored.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;

public class NowWidgetFragment extends Fragment implements IComponentHost {

    /**
     * False until a launch fragment has been committed; it keeps later resumes from replacing the
     * child again. It is a plain field that is not written to the arguments, so a new instance
     * starts false.
     */
    private boolean launched;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT")) {
            return getArguments().getParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT");
        }
        return null;
    }

    /**
     * A parent fragment host takes priority over the context; returns null when neither implements
     * IComponentHost.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }
        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT")) {
            return getArguments().getParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT");
        }
        return null;
    }

    private Feature getFeature() {
        if (getArguments() != null && getArguments().containsKey(".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE")) {
            return getArguments().getParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE");
        }
        return null;
    }

    /**
     * The key strings must match those read by the three private getters.
     */
    public static Fragment newInstance (PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment fragment = new NowWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT", patientContext);
        args.putParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT", encounterContext);
        args.putParcelable(".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the child only if this fragment's child manager finds it and it is added; other ids
     * are ignored.
     */
    @Override
    public void finishComponent(int fragmentId) {
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }

    }

    /**
     * Returns false when there is no outer host to handle the error.
     */
    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().handleServiceError(e);
    }


    /**
     * Refresh requests from the child have no effect here, and neither do title requests below.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().handleWebServiceFailure(e);
    }

    @Override
    public void setHostTitle(String s) {
    }

    /**
     * The request is dropped when there is no outer host.
     */
    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);
        //Get the feature to display
        Feature feature = getFeature();

        // With no feature the name is null, and the header is then hidden.
        String widgetName = (feature == null ? null : feature.getDisplayName(rootView.getContext(), getPatientContext()));

        //Set the feature name if available
        TextView headerText = rootView.findViewById(R.id.wp_mychart_now_widget_header);
        if (!StringUtils.isBlank(widgetName)) {
            // The branded colour is applied only when the patient context, the organization and
            // the theme all exist.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                headerText.setTextColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            headerText.setText(widgetName);
            headerText.setVisibility(View.VISIBLE);
        } else {
            headerText.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launch needs the feature, both contexts, a context and a non-null launch fragment;
        // if any is missing, launched stays false and the next resume tries again.
        if (!launched) {
            Feature feature = getFeature();
            if (feature != null) {
                PatientContext patientContext = getPatientContext();
                EncounterContext encounterContext = getEncounterContext();
                Context context = getContext();
                if (patientContext != null && encounterContext != null && context != null) {
                    Fragment fragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
                    if (fragment != null) {
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        // Replace, not add, so the holder never holds more than this one launched
                        // fragment.
                        fragmentTransaction.replace(R.id.wp_mychart_now_widget_holder, fragment);
                        fragmentTransaction.commit();
                        launched = true;
                    }
                }
            }
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navigationType, pairs);
        }
    }

    /**
     * Stored under this fragment in ComponentHostState, so isHostActive returns what was last set
     * here.
     */
    @Override
    public void setProgressVisible(boolean b) {
        ComponentHostState.setHostReady(this, b);
    }

    @Override
    public boolean isHostActive() {
        return ComponentHostState.isHostReady(this);
    }

    /**
     * canGoBack returns the lock flag that this method stores.
     */
    @Override
    public void setNavigationEnabled(boolean b) {
        ComponentHostState.setHostLocked(this, b);
    }

    @Override
    public boolean canGoBack() {
        return ComponentHostState.isHostLocked(this);
    }

    /**
     * Clears both the ready and locked state kept for this fragment.
     */
    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }
}
