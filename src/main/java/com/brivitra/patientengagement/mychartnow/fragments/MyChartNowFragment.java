/*
 * Loads NOW info for the patient in the fragment arguments and displays it as child fragments. A
 * header fragment is added in onCreate, and displayNowInfo later passes it the button features.
 * Widget fragments are built in the same transaction as the activity fragment, which gets the
 * remaining features. When the organization supports how-to videos and the API has no identifier
 * yet, display waits for a video lookup whose URL may be handed to setActivity. After each display
 * a welcome popup may open, and its dismissal is stored in SharedPreferences per context id and
 * encounter identifier. As a component host it forwards navigation and errors to its own host and
 * keeps its ready and locked flags in ComponentHostState.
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
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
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

/**
 * Displays the appropriate MyChart NOW activity fragments, given the list of encounters and features returned by server
 * (This is considered to be the parent fragment for the different MyChart NOW activity type fragments)
 */
public class MyChartNowFragment  extends Fragment implements IComponentHost {
    /**
     * getInstance stores only the patient context, so isAnimated finds the animation key only when
     * some other code adds it to the arguments.
     */
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_ANIMATED = "MyChartNowFragment.KEY_IS_ANIMATED";
    /**
     * Prefix for the saved-state key that carries welcomeMessageShown across recreation.
     */
    private static final String SAVE_STATE_PREFIX = ".mychartnow.fragments.MyChartNowFragment.";
    private static final String KEY_IS_SHOWING_WELCOME_MESSAGE = SAVE_STATE_PREFIX + "_isShowingWelcomeMessage";

    /**
     * Matched in onActivityResult to pick out the welcome popup's result from other results.
     */
    private static final int WELCOME_FRAGMENT_REQUEST_CODE = 1;

    /**
     * @param patientContext A session patient context
     * @return A new instance of MyChartNow fragment with given session patient context
     */
    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowFragment();
        Bundle args = new Bundle();
        // The patient context travels in the arguments so it survives recreation, and
        // getPatientContext reads it back from there.
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onCreate through addHeaderFragment, so it exists before loading finishes and
     * displayNowInfo can bind info to it.
     */
    private MyChartNowHeaderFragment headerFragment;
    private View loadingView;
    /**
     * Set by displayNowInfo and read by the welcome message methods to build the dismissal key.
     */
    private NowInfo nowInfo;
    private FragmentTransaction pendingTransaction;
    /**
     * True from the moment the popup is opened until onActivityResult gets the welcome request
     * code. It is saved with the instance state so a recreated fragment does not open a second
     * popup.
     */
    private boolean welcomeMessageShown;

    /**
     * replace rather than add, so a repeated call leaves a single header in the holder.
     */
    private void addHeaderFragment(FragmentTransaction transaction) {
        final Fragment headerFragment = MyChartNowHeaderFragment.getInstance(getPatientContext());
        transaction.replace(R.id.header_fragment_holder, headerFragment);
        this.headerFragment = (MyChartNowHeaderFragment)headerFragment;
    }

    private void addActivityFragment(FragmentTransaction fragmentTransaction, PatientContext pc, EncounterContext ec,
                                     ArrayList<Feature> features) {

        // The label stays null when the encounter is missing or its context id names no known
        // context, and the activity fragment is still created.
        CharSequence signedInLabel = null;
        if (nowInfo != null && nowInfo.getEncounter() != null && nowInfo.getEncounter().getEncounterType() != null) {
            NowContextID nowContextId = nowInfo.getEncounter().getEncounterType();
            signedInLabel = nowContextId.getActivityHeader(getContext(), pc);
        }

        Fragment activityFragment = MyChartNowActivityFragment.newInstance(pc, ec, features, signedInLabel);
        fragmentTransaction.replace(R.id.activity_fragment_holder, activityFragment);
    }

    private void addWidgetFragment(FragmentTransaction fragmentTransaction, PatientContext pc, EncounterContext ec,
                                   Feature feature) {
        // A null result adds nothing. Widgets are added rather than replaced so several share one
        // container, and displayNowInfo removes the old ones first.
        Fragment widgetFragment = MyChartNowWidgetFragment.newInstance(pc, ec, feature);
        if (widgetFragment != null) {
            fragmentTransaction.add(R.id.widget_fragments, widgetFragment);
        }
    }

    private MyChartNowComponentAPI getMyChartNowApi() {
        // Uses the API registered under the MyChartNow key and falls back to a new instance when
        // none is registered. Any state set on that fallback lives only in the object returned
        // here.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow,
                MyChartNowComponentAPI.class);
        if (componentAPI == null) {
            componentAPI = new MyChartNowComponentAPI();
        }

        return componentAPI;
    }

    private void handleLoadError(WebServiceFailedException e) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The generic toast appears only when there is no host or the host returns false, and only
        // while the fragment is attached to an activity.
        if (getComponentHost() == null || !getComponentHost().handleWebServiceFailure(e)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * @return True if the fragment is launched with an animation, in which case the fragment
     * changes are held until {@link #clearPendingTransaction()} is called.
     *
     * Default is false.
     */
    private boolean isAnimated() {
        if (getArguments() != null && getArguments().containsKey(KEY_IS_ANIMATED)) {
            return getArguments().getBoolean(KEY_IS_ANIMATED);
        }

        return false;
    }

    private void setPendingTransaction(FragmentTransaction fragmentTransaction) {
        // Held until clearPendingTransaction commits it.
        this.pendingTransaction = fragmentTransaction;
    }

    //region Welcome Message Methods

    private void dismissWelcomeMessage() {
        // The guard needs the encounter's context id and then the info's context id. If either is
        // missing, nothing is stored and the popup will show again.
        if (getContext() == null || nowInfo == null || nowInfo.getEncounter() == null || nowInfo.getEncounter().getContextId() == null) {
            return;
        }

        NowContextID nowContextId = nowInfo.getContextId();
        if (nowContextId == null) {
            return;
        }
        SharedPreferences.Editor editor = getContext().getSharedPreferences("MyChartNow",
                Context.MODE_PRIVATE).edit();
        // Stores the flag that shouldShowWelcomeMessage reads under the same key, so this context
        // and encounter pair stops showing the popup.
        editor.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" +
                        nowContextId.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(),
                true);
        editor.apply();
    }

    private boolean shouldShowWelcomeMessage(NowContextID nowContextId) {
        // Missing data counts as "show", so the popup appears whenever the context, id, info or
        // encounter is absent.
        if (getContext() == null || nowContextId == null || nowInfo == null || nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("MyChartNow",
                Context.MODE_PRIVATE);

        return !prefs.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" +
                        nowContextId.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), false);
    }

    private void showWelcomeMessageIfNeeded() {
        // Runs at the end of each displayNowInfo, and the flag keeps a second popup from opening
        // while one is already up.
        if (welcomeMessageShown) {
            return;
        }
        if (nowInfo != null && shouldShowWelcomeMessage(nowInfo.getContextId())) {
            this.welcomeMessageShown = true;
            MyChartNowWelcomeFragment.showWelcomePopup(this, getPatientContext(), nowInfo, WELCOME_FRAGMENT_REQUEST_CODE);
        }
    }

    //endregion

    //region Overridden Methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WELCOME_FRAGMENT_REQUEST_CODE) {
            // Only results 1 and 2 store the dismissal. Any other result leaves the popup to
            // reappear on the next display, but the flag is still cleared so that can happen.
            if (resultCode == 1
                    || resultCode == 2) {
                dismissWelcomeMessage();
            }
            this.welcomeMessageShown = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header is created once in onCreate, not in onViewCreated, so a recreated view does
        // not make another one.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        addHeaderFragment(transaction);
        transaction.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_SHOWING_WELCOME_MESSAGE, welcomeMessageShown);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before loading starts, so a display after recreation sees that a popup is
            // already open.
            this.welcomeMessageShown = savedInstanceState.getBoolean(KEY_IS_SHOWING_WELCOME_MESSAGE);
        }

        final PatientContext patientContext = getPatientContext();
        // The themed background is skipped when there is no patient context or organization.
        if (patientContext != null && patientContext.getOrganization() != null) {
            view.setBackgroundColor(patientContext.getOrganization().getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadingView = view.findViewById(R.id.mychart_now_loading_view);
        // Stays visible until displayNowInfo or handleLoadError hides it.
        loadingView.setVisibility(View.VISIBLE);

        final MyChartNowComponentAPI api = getMyChartNowApi();

        api.loadInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo info) {
                // The result can arrive after the fragment has detached, and in that case it is
                // dropped.
                if (getActivity() == null) {
                    return;
                }

                // Without the how-to videos feature, the info is displayed at once with no video
                // lookup.
                if (!getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
                    displayNowInfo(info);
                } else {
                    FragmentActivity activity = getActivity();
                    // The view model is scoped to the activity, and the lookup is keyed by the
                    // patient context and a fixed video name.
                    LiveData<VideoResponse> ld = ViewModelProviders.of(activity).get(VideoResponseViewModel.class)
                        .getVideoResponse(getPatientContext(), "OnboardingVideoBedsideMobile");
                    Observer<VideoResponse> o = new Observer<VideoResponse>() {
                        @Override
                        public void onChanged(VideoResponse videoResponse) {
                            // The URL reaches setActivity only when it is non-blank and the API
                            // has no identifier yet. The info is displayed on every change, even a
                            // null one, and displayNowInfo removes old widget fragments before
                            // adding new ones.
                            if (videoResponse != null
                                && !StringUtils.isBlank(videoResponse.getUrl())) {
                                if (StringUtils.isBlank(api.getMyChartNowIdentifier())) {
                                    api.setActivity(videoResponse.getUrl());
                                }
                            }
                            displayNowInfo(info);
                        }
                    };

                    // The video lookup is skipped when a title is already set or the view is gone
                    // (no view lifecycle to observe with); the info is then displayed at once and
                    // setActivity is never called.
                    if (!StringUtils.isBlank(api.getMyChartNowIdentifier()) || getView() == null) {
                        displayNowInfo(info);
                    } else {
                        // Observing through the view lifecycle owner stops callbacks once the view
                        // is destroyed.
                        ld.observe(getViewLifecycleOwner(), o);
                    }
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                handleLoadError(e);
            }
        });

        // Runs right after loadInfo is called, on the same API instance that getMyChartNowApi
        // returned.
        api.setMyChartNowEnabled(true);
    }

    //endregion

    void displayNowInfo(NowInfo info) {
        // The spinner is hidden first, so it is gone even when a later early return leaves nothing
        // displayed.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = info.getEncounter();
        if (patientContext == null) {
            return;
        }
        // Stored before the view check, so the welcome methods see this info even if the view is
        // gone. The popup itself is shown only after a full display.
        this.nowInfo = info;

        View view = getView();
        if (view == null) {
            return;
        }

        // Registers this one encounter with ContextProvider and then asks for its bedside context.
        // A null context ends display before the header is bound or any child is built.
        ContextProvider.getInstance().setEncounters(patientContext.getOrganization(),
                patientContext.getUser(),
                patientContext.getPatient(),
                Collections.singletonList(encounter));

        BedsideContext aec = ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(),
                patientContext.getUser(),
                patientContext.getPatient(),
                encounter);
        if (aec == null) {
            return;
        }

        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> buttonFeatures = new ArrayList<>();

        // Each feature goes into exactly one list: widget is checked before button-plus, and
        // everything else is an activity feature.
        for (Feature feature : encounter.getFeatures()) {
            if (feature.getActivity().isWidget()) {
                widgetFeatures.add(feature);
            } else if (feature.getActivity().isButtonPlus()) {
                buttonFeatures.add(feature);
            } else {
                activityFeatures.add(feature);
            }
        }

        if (headerFragment != null) {
            headerFragment.bindNowInfo(info, buttonFeatures);
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // Old widget fragments are removed in the same transaction that adds new ones, so repeated
        // displays do not stack duplicates.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyChartNowWidgetFragment) {
                fragmentTransaction.remove(fragment);
            }
        }

        // Only create widgets for features where security is met
        for (Feature feature : widgetFeatures) {
            if (feature.getActivity().hasSecurityForEncounter(aec)) {
                addWidgetFragment(fragmentTransaction, patientContext, aec, feature);
            }
        }

        // Activity features are passed on without the security check used for widgets, and they
        // replace any previous activity fragment.
        addActivityFragment(fragmentTransaction, patientContext, aec, activityFeatures);

        // When animated, no child changes appear until clearPendingTransaction, but the welcome
        // popup below still opens at once.
        if (isAnimated()) {
            setPendingTransaction(fragmentTransaction);
        } else {
            fragmentTransaction.commit();
        }

        showWelcomeMessageIfNeeded();
    }

    /**
     * This host ignores refresh and title requests from its children.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void setHostTitle(String title) {
    }

    @Override
    public void finishComponent(@IdRes int fragmentID) {
        // Nothing happens when no added child sits in that container.
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentID);
        if (fragment != null && fragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Ready and locked flags live in ComponentHostState keyed by this fragment. canGoBack
        // reads the same locked flag that setNavigationEnabled writes.
        ComponentHostState.setHostReady(this, visible);
    }

    @Override
    public boolean isHostActive() {
        return ComponentHostState.isHostReady(this);
    }

    @Override
    public void setNavigationEnabled(boolean navigationEnabled) {
        ComponentHostState.setHostLocked(this, navigationEnabled);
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
    public boolean handleServiceError(WebServiceFailedException e) {
        // Returns false when there is no host, so the caller falls back to its own handling.
        return getComponentHost() != null && getComponentHost().handleServiceError(e);
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().handleWebServiceFailure(e);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType type) {
        // With no host, navigation requests are dropped.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, type);
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType,
                                        Pair<View, String>[] transitions) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navigationType, transitions);
        }
    }

    PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is missing.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    protected void clearPendingTransaction() {
        if (this.pendingTransaction != null) {
            // commitAllowingStateLoss lets the held changes land even after state is saved.
            // Clearing the field makes a second call do nothing.
            this.pendingTransaction.commitAllowingStateLoss();
        }
        this.pendingTransaction = null;
    }

    /**
     * Get the MyChartNowFragments component host
     *
     * @return The Parent component host, or null if none
     */
    IComponentHost getComponentHost() {
        // A host parent fragment is preferred over the context, so a nested fragment reports to
        // the enclosing host first.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }

        return null;
    }

    protected MyChartNowHeaderFragment getHeaderFragment() {
        // Null only before onCreate has run addHeaderFragment.
        return this.headerFragment;
    }
}
