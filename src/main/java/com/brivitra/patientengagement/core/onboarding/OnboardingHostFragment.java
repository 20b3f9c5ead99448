package com.brivitra.patientengagement.core.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the onboarding flow inside a fragment.
 * <p>
 * When the onboarding finishes, it sets the ONBOARDING_ACTION_COMPLETE result on the hosting activity.
 */

public class OnboardingHostFragment extends Fragment implements IOnboardingListener, IComponentFragment {
    protected OnboardingView onboardingView;
    protected IComponentHost componentHost;
    protected UserContext userContext;
    protected List<IOnboardingListener> listeners = new ArrayList<>();

    @Override
    public boolean handleBackPressed() {
        // Assumes onCreateView has already run; before that onboardingView is null.
        return onboardingView.tryGoBack();
    }

    protected void initAdapter(OnboardingView view) {
        // Subclasses override this to supply their pages; the default is an empty list.
        view.setAdapterFragmentList(new ArrayList<Fragment>());
    }

    public IOnboardingPageFragmentListener getPageListener() {
        // The view itself handles page requests, so this returns null until the view has been
        // created.
        return onboardingView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            // Hosts that do not implement IComponentHost leave componentHost null, and
            // onCreateView would then fail.
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("ONBOARDING.KEY_USER_CONTEXT")) {
            userContext = getArguments().getParcelable("ONBOARDING.KEY_USER_CONTEXT");
        }
    }

    /**
     * Inflates the XML for the OnboardingView.
     *
     * @param inflater inflater which is to inflate the layout
     * @param container layout which will hold the page.
     * @param savedInstanceState savedInstanceState information
     * @return the inflated OnboardingView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onboardingView = (OnboardingView) inflater.inflate(R.layout.wp_core_onboarding_activity, container, false);

        // Hides the activity's action bar while onboarding is shown.
        if (getContext() instanceof AppCompatActivity && getContext() != null) {
            AppCompatActivity currentActivity = (AppCompatActivity) getContext();
            if (currentActivity.getSupportActionBar() != null) {
                currentActivity.getSupportActionBar().hide();

            }
        }
        // Clears any loading indicator left by the host.
        componentHost.setProgressVisible(false);

        return onboardingView;
    }

    /**
     * Initializes the OnboardingView and sets the listener for onboarding.
     *
     * @param view view to set the listener
     * @param savedInstanceState savedInstanceState information
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The target fragment is added before the view is initialized, so it is registered along
        // with the other listeners.
        if (getTargetFragment() != null && getTargetFragment() instanceof IOnboardingListener) {
            listeners.add((IOnboardingListener) getTargetFragment());
        }

        // The adapter must be set before initialization.
        initAdapter(onboardingView);

        onboardingView.initializeWithFragmentManager(userContext, this, getChildFragmentManager());

        for (IOnboardingListener listener : listeners) {
            onboardingView.addListener(listener);
        }
    }

    @Override
    public void refreshContent() {

    }

    /**
     * Sets the ONBOARDING_ACTION_COMPLETE result on the activity and notifies the component host.
     */
    @Override
    public void onOnboardingComplete(boolean didSkipEarly) {
        final Intent result = new Intent();
        // The extra carries the didSkipEarly flag, not a plain success flag; the result is always
        // RESULT_OK.
        result.putExtra("ONBOARDING_ACTION_COMPLETE", didSkipEarly);

        // Throws if the fragment is already detached, because getActivity() returns null.
        getActivity().setResult(Activity.RESULT_OK, result);
        componentHost.finishComponent(getId());
    }
}
