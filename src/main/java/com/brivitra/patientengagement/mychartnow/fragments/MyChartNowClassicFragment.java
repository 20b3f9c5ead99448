/*
 * Builds one patient's screen by loading info through the component API, then splitting the
 * encounter's features into header, activity and widget groups and placing each group in its own
 * child fragment. onViewCreated restores the welcome-popup flag and starts the load. Its
 * completion callback runs bindNowInfo, which stores the info, registers the encounter with
 * ContextProvider, fetches the bedside context and commits one child transaction. The class also
 * acts as the component host for its children: it forwards navigation and errors to its own parent
 * fragment or context, and keeps ready and locked flags through ComponentHostState. The welcome
 * popup returns on each bind until its result marks it dismissed in shared preferences for that
 * context and encounter.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the "classic" MyChart Now view: header, activities, widgets and footer.
 */
public class MyChartNowClassicFragment extends Fragment implements IComponentHost {
    /**
     * Holds only the bundle key for the welcome-showing flag; the private constructor prevents
     * instances.
     */
    private static class SavedState {
        private static final String KEY_IS_WELCOME_SHOWING =
                ".mychartnow.fragments.MyChartNowClassicFragment._isShowingWelcomeMessage";

        private SavedState(){}
    }

    private static final String KEY_PATIENT_CONTEXT = "MyChartNowClassicFragment.KEY_PATIENT_CONTEXT";

    /**
     * Provides an instance of the MyChartNowClassicFragment
     * @param patientContext The PatientContext used to load MyChart Now info
     * @return An instance of MyChartNowClassicFragment
     */
    public static Fragment getInstance(@NonNull PatientContext patientContext) {
        MyChartNowClassicFragment fragment = new MyChartNowClassicFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private void addHeaderFragment(@NonNull FragmentTransaction transaction,
                                   @NonNull NowInfo nowInfo,
                                   @NonNull ArrayList<Feature> headerActivityFeatures) {
        // Add the header fragment
        Fragment headerFragment = NowHeaderFragment.newInstance(getPatientContext(), nowInfo, headerActivityFeatures);
        // replace swaps out a header left by an earlier bind instead of stacking a second one in
        // the same container.
        transaction.replace(R.id.header_fragment_holder, headerFragment);
    }

    private void addActivitiesFragment(@NonNull FragmentTransaction transaction,
                                       @NonNull PatientContext patientContext,
                                       @NonNull EncounterContext encounter,
                                       @NonNull ArrayList<Feature> activityFeatures) {
        // Add the activities fragment
        CharSequence headerText = null;
        // Reads the field that bindNowInfo sets before calling this method. The header text comes
        // from the encounter type and stays null if the info, encounter or type is missing, which
        // makes the activities fragment hide its header.
        NowInfo info = nowInfo;
        if (info != null) {
            NowEncounter enc = info.getEncounter();
            if (enc != null) {
                NowContextID contextID = enc.getEncounterType();
                if (contextID != null) {
                    headerText = contextID.getActivityHeader(getContext(), patientContext);
                }
            }
        }

        Fragment activitiesFragment = MyChartNowClassicActivityFragment.newInstance(
                patientContext,
                encounter,
                activityFeatures,
                headerText);
        // replace keeps one activities fragment in its container across repeated binds.
        transaction.replace(R.id.activity_fragment_holder, activitiesFragment);
    }

    private void addWidgetFragment(@NonNull FragmentTransaction transaction,
                                   @NonNull PatientContext patientContext,
                                   @NonNull EncounterContext encounter,
                                   @NonNull Feature widget) {
        Fragment widgetFragement = NowWidgetFragment.newInstance(patientContext, encounter, widget);
        // newInstance may return null for a widget, in which case nothing is added. Widgets use
        // add rather than replace, so several can share the widget container.
        if (widgetFragement != null) {
            transaction.add(R.id.widget_fragments, widgetFragement);
        }
    }

    /**
     * The parent fragment is preferred over the context as host; returns null when neither
     * implements IComponentHost.
     */
    @Nullable
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }

        return null;
    }

    /**
     * Load errors go only to the context when it is a host, unlike navigation, which tries the
     * parent fragment first. With no context host, nothing handles the failure.
     */
    private void forwardError(@NonNull WebServiceFailedException exception) {
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost)getContext()).handleWebServiceFailure(exception);
        }
    }

    /**
     * Latest loaded info. bindNowInfo sets it, and the header-text lookup and the welcome-message
     * methods read it.
     */
    @Nullable
    private NowInfo nowInfo;
    private void bindNowInfo(@NonNull NowInfo nowInfo) {
        PatientContext context = getPatientContext();
        NowEncounter encounter = nowInfo.getEncounter();
        // Without a patient context, nothing is stored or shown.
        if (context == null) {
            return;
        }
        // Stored before the view check, so a load that completes after the view is gone still
        // updates the field.
        this.nowInfo = nowInfo;

        View content = getView();
        if (content == null) {
            return;
        }

        // Prep encounters for this patient and fetch bedside context
        ContextProvider.getInstance().setEncounters(context.getOrganization(), context.getUser(), context.getPatient(), Collections.singletonList(encounter));

        // setEncounters first registers this single encounter, and the bedside context is then
        // looked up for it. A null result stops the bind before any child fragment, footer or
        // popup.
        BedsideContext bedsideContext = ContextProvider.getInstance().getBedsideContext(context.getOrganization(), context.getUser(), context.getPatient(), encounter);

        if (bedsideContext == null) {
            return;
        }

        // Sort features into groups by display type preference
        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> headerFeatures = new ArrayList<>();

        // Each feature goes to exactly one group: widgets are checked first, then features whose
        // activity reports isButtonPlus go to the header, and all others go to the activity grid.
        for (Feature feature : encounter.getFeatures()) {
            if (feature.getActivity().isWidget()) {
                widgetFeatures.add(feature);
            } else if (feature.getActivity().isButtonPlus()) {
                headerFeatures.add(feature);
            } else {
                activityFeatures.add(feature);
            }
        }

        // Create FragmentTransaction
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Add the header fragment
        addHeaderFragment(transaction, nowInfo, headerFeatures);

        // Add the activities fragment
        addActivitiesFragment(transaction, context, bedsideContext, activityFeatures);

        // Remove any existing widget fragments
        List<Fragment> allCurrentFragments = getChildFragmentManager().getFragments();
        // Existing widget fragments are removed in the same transaction as the new ones are added,
        // so a second bind does not duplicate them.
        for (Fragment fragment : allCurrentFragments) {
            if (fragment instanceof NowWidgetFragment) {
                transaction.remove(fragment);
            }
        }

        // Add widgets fragments
        for (Feature widget : widgetFeatures) {
            // Widgets without security for the bedside context are skipped here; activity features
            // get the same check inside the activity fragment.
            if (widget.getActivity().hasSecurityForEncounter(bedsideContext)) {
                addWidgetFragment(transaction, context, bedsideContext, widget);
            }
        }

        // This runs from the load callback, which can arrive after state has been saved.
        // commitAllowingStateLoss commits anyway, where commit would throw.
        transaction.commitAllowingStateLoss();

        // Footer logo
        ImageView leftLogo = content.findViewById(R.id.footerImageLeft);
        // Both footer images are resource ids taken from the info's context id.
        leftLogo.setImageResource(nowInfo.getContextId().getFooterImageLeft());
        ImageView rightLogo = content.findViewById(R.id.footerImageRight);
        rightLogo.setImageResource(nowInfo.getContextId().getFooterImageRight());

        // Welcome message
        maybeShowWelcomeMessage();
    }

    /**
     * Writes true under a key built from the context's unique identifier and the encounter
     * identifier; for ids A and 7 the key ends in "welcomeMessageDismissed_A_7". Any missing piece
     * skips the write.
     */
    private void markWelcomeMessageDismissed() {
        if (getContext() == null) {
            return;
        }

        NowInfo info = nowInfo;
        if (info == null || info.getEncounter() == null ||
                nowInfo.getEncounter() == null || nowInfo.getContextId() == null) {
            return;
        }

        NowContextID contextID = nowInfo.getContextId();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), true);
        editor.apply();
    }

    /**
     * Reads the same key with a default of false, meaning not dismissed, so the popup shows. A
     * missing context, context id or encounter also returns true.
     */
    private boolean shouldShowWelcomeMessage(NowContextID contextID) {
        if (getContext() == null || contextID == null || nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), false);
    }

    /**
     * True while the popup is up. It is saved in onSaveInstanceState and restored in
     * onViewCreated, and maybeShowWelcomeMessage checks it, so a recreated view does not open a
     * second popup.
     */
    private boolean welcomeMessageShowing;
    private void maybeShowWelcomeMessage() {
        if (!welcomeMessageShowing && nowInfo != null && shouldShowWelcomeMessage(nowInfo.getContextId())) {
            welcomeMessageShowing = true;
            // Request code 1 ties this popup to the branch in onActivityResult that records the
            // dismissal.
            MyChartNowWelcomeFragment.showWelcomePopup(this, getPatientContext(), nowInfo, 1);
        }
    }

    @Override
    public void navigateTo(@NonNull Fragment fragment, @NonNull NavigationType navigationType) {
        // Navigation from child fragments is passed up unchanged; with no host it is silently
        // ignored.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public boolean handleServiceError(@NonNull WebServiceFailedException exception) {
        // Both error handlers return false when there is no host, so the caller handles the error
        // itself.
        return (getComponentHost() != null)
                && getComponentHost().handleServiceError(exception);
    }

    @Override
    public boolean handleWebServiceFailure(@NonNull WebServiceFailedException exception) {
        return (getComponentHost() != null)
                && getComponentHost().handleWebServiceFailure(exception);
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        // Not implemented
    }

    @Override
    public void setHostTitle(@NonNull String title) {
        // Not implemented
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Progress visibility is stored as this fragment's host-ready flag, which isHostActive
        // reads back.
        ComponentHostState.setHostReady(this, visible);
    }

    @Override
    public void finishComponent(int fragmentId) {
        // Removes a child only if it is found by id and still added; a plain commit is used here.
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // The argument is stored as the host-locked flag, which canGoBack returns.
        ComponentHostState.setHostLocked(this, enabled);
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

    @Override
    public void navigateWithTransitions(@NonNull Fragment newFragment, @NonNull NavigationType navigationType, @Nullable Pair<View, String>[] transitionPairs) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(newFragment, navigationType, transitionPairs);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the welcome message popup
        if (requestCode == 1) {
            if (resultCode == 1 || resultCode == 2) {
                markWelcomeMessageDismissed();
            }
            welcomeMessageShowing = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_classic_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SavedState.KEY_IS_WELCOME_SHOWING, welcomeMessageShowing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The flag is restored before the load, so the maybeShowWelcomeMessage call that follows
        // the bind sees it.
        if (savedInstanceState != null) {
            welcomeMessageShowing = savedInstanceState.getBoolean(SavedState.KEY_IS_WELCOME_SHOWING);
        }

        // Uses the registered API when one exists, otherwise a new default instance.
        MyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (api == null) {
            api = new MyChartNowComponentAPI();
        }

        // Each view creation starts a new load for the patient in the arguments. Success binds the
        // result, and failure is forwarded to the context host.
        api.loadInfo(getPatientContext(), new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo nowInfo) {
                bindNowInfo(nowInfo);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException failure) {
                forwardError(failure);
            }
        });
    }
}
