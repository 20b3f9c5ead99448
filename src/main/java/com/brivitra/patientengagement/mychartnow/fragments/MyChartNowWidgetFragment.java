/*
 * Hosts one feature's launch fragment inside a small widget with an optional header. The patient
 * context, encounter context and feature travel in the arguments bundle built by newInstance, and
 * are read back on demand. onCreateView fills the header from the feature's display name, and
 * onResume swaps the feature's fragment into the holder view once. As the child's IComponentHost,
 * the fragment forwards error handling, navigation and refreshing to the nearest outer host. It
 * keeps progress and navigation state in ComponentHostState under its own instance, and ignores
 * title changes.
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

/**
 * A component holder which allows a single feature to be shown
 */
public class MyChartNowWidgetFragment extends Fragment implements IComponentHost {
    /**
     * Argument keys written by newInstance and read by the three private getters.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowWidgetFragment.KEY_FEATURE";
    /**
     * Set only after the feature fragment is committed, so later resumes don't replace it; a new
     * instance starts at false.
     */
    private boolean launched;

    /**
     * Returns null when there are no arguments or the key was never put, so callers must
     * null-check.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    /**
     * Prefers the parent fragment over the context, and returns null if neither implements
     * IComponentHost; it is looked up on every call, so the host found is the one attached at that
     * moment.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }

        if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }

        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        return null;
    }

    private Feature getFeature() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE)) {
            return getArguments().getParcelable(KEY_FEATURE);
        }

        return null;
    }

    /**
     * Null arguments are stored as they are; the getters then return null and onResume launches
     * nothing.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment fragment = new MyChartNowWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setHostTitle(String title) {
        // The title is deliberately dropped, because the header comes from the feature's display
        // name instead.
        return;
    }

    @Override
    public void finishComponent(int fragmentId) {
        // The id is resolved only in the child fragment manager, so a fragment owned by another
        // manager, or one not added, is left alone.
        Fragment feedFragment = getChildFragmentManager().findFragmentById(fragmentId);
        if (feedFragment != null && feedFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(feedFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException error) {
        // Yields false when no outer host exists, so the error counts as unhandled.
        return getComponentHost() != null && getComponentHost().handleServiceError(error);
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException error) {
        return getComponentHost() != null && getComponentHost().handleWebServiceFailure(error);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Without an outer host the navigation request is silently dropped.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (getComponentHost() != null) {
            getComponentHost().setRefreshing(refreshing);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);
        Feature feature = getFeature();
        // A missing feature gives a null title, which hides the header below.
        String title = (feature == null ? null : feature.getDisplayName(root.getContext(), getPatientContext()));

        TextView titleView = root.findViewById(R.id.wp_mychart_now_widget_header);
        if (!StringUtils.isBlank(title)) {
            // The branded colour is applied only when the whole chain from patient to theme is
            // present; otherwise the layout's colour stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null
                    && getPatientContext().getOrganization().getTheme() != null) {
                titleView.setTextColor(getPatientContext().getOrganization().getTheme().getBrandedColor(
                        getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            titleView.setText(title);
            // Keeps the display name's own casing even if the layout's style capitalises text.
            titleView.setAllCaps(false);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the feature, either context or the Context is missing, nothing launches and launched
        // stays false, so the next resume tries again.
        if (!launched) {
            Feature feature = getFeature();
            if (feature != null) {
                PatientContext pc = getPatientContext();
                EncounterContext ec = getEncounterContext();
                Context context = getContext();
                if (pc != null && ec != null && context != null) {
                    // The feature's display name is passed again here as the launched fragment's
                    // title; a null fragment also leaves launched false.
                    Fragment f = feature.getActivity().getLaunchFragment(pc, ec, context, feature.getDisplayName(context, pc));
                    if (f != null) {
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        // Replace, rather than add, keeps at most one feature fragment in the
                        // holder.
                        transaction.replace(R.id.wp_mychart_now_widget_holder, f);
                        transaction.commit();
                        launched = true;
                    }
                }
            }
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navigationType, sharedElements);
        }
    }

    @Override
    public boolean isHostActive() {
        // Calls from this point to the end delegate to ComponentHostState, which keeps the state
        // keyed by this fragment instance.
        return ComponentHostState.isHostReady(this);
    }

    @Override
    public void setProgressVisible(boolean progressVisible) {
        ComponentHostState.setHostReady(this, progressVisible);
    }

    @Override
    public void setNavigationEnabled(boolean navEnabled) {
        ComponentHostState.setHostLocked(this, navEnabled);
    }

    @Override
    public boolean canGoBack() {
        return ComponentHostState.isHostLocked(this);
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }
}
