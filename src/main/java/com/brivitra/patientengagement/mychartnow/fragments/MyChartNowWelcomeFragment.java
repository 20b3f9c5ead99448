/*
 * Shows a welcome screen with a greeting, a welcome message, onboarding text, a done button, an
 * optional onboarding video button and a header reveal animation played once. The patient context
 * and NowInfo travel as Parcelable fragment arguments and are read back when the view is built. A
 * done click is forwarded to the hosting context if it implements DoneClickListener; that
 * reference is captured in onAttach and cleared in onDetach. showWelcomePopup opens the same
 * content in a popup activity for a result.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * A fragment to display features and introductory information for MyChart Now
 */
public class MyChartNowWelcomeFragment extends Fragment {
    /**
     * Argument keys for the PatientContext and NowInfo Parcelables, prefixed with the class name.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_NOW_INFO";

    /**
     * Kept in a field so onDestroy can release the animation.
     */
    private GifView revealAnimation;
    private TextView greetingLabel;
    private TextView welcomeLabel;
    /**
     * Set only when the attached context implements the interface, so done clicks are ignored
     * otherwise.
     */
    private DoneClickListener doneListener;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Get a new instance of the MyChartNowWelcomeFragment
     * @param context The current context
     * @return The welcome fragment
     */
    public static Fragment newInstance(PatientContext context, NowInfo nowInfo) {
        Fragment fragment = new MyChartNowWelcomeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when NowInfo is absent from the arguments.
     */
    private NowEncounter getEncounter() {
        return getNowInfo() != null ? getNowInfo().getEncounter() : null;
    }

    private NowInfo getNowInfo() {
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    /**
     * Requires greetingLabel and welcomeLabel to be assigned already. If there is no organization
     * or theme, the layout's colors are left unchanged.
     */
    private void applyTheme(PatientContext patientContext, View root) {
        IPETheme theme = null;
        if (patientContext.getOrganization() != null) {
            theme = patientContext.getOrganization().getTheme();
        }
        if(theme == null) {
            return;
        }

        root.setBackgroundColor(
                theme.getBrandedColor(getContext(),
                        IPETheme.BrandedColor.BACKGROUND_COLOR));

        // labels
        greetingLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        welcomeLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * Presents this activity as a popup by opening the welcome activity with the popup animation.
     * @param fragment Fragment instance from which the response is expected.
     * @param patientContext The PatientContext for the current patient.
     * @param requestCodeTag an integer which will be returned as requestCode in onActivityResult()
     */
    public static void showWelcomePopup(Fragment fragment, PatientContext patientContext,
                                        NowInfo nowInfo, int requestCodeTag) {
        // Returns without opening anything if the fragment, the patient context or its user is
        // missing; nowInfo is passed through even when it is null.
        if (fragment == null || patientContext == null || patientContext.getUser() == null) {
            return;
        }

        Intent i =
                MyChartNowWelcomePopupActivity.createIntent(fragment.getContext(), patientContext, nowInfo);

        // The activity is started from the fragment, so the result comes to that fragment's
        // onActivityResult with requestCodeTag as the request code.
        fragment.startActivityForResult(i, requestCodeTag);
        if (fragment.getActivity() != null) {
            // prevents activity from performing a transition so that we can define our own
            fragment.getActivity().overridePendingTransition(R.anim.slide_in, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity is the Context passed here, so it becomes the done listener if it
        // implements DoneClickListener.
        if (context instanceof DoneClickListener) {
            doneListener = (DoneClickListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);
        greetingLabel = root.findViewById(R.id.greetingLabel);
        welcomeLabel = root.findViewById(R.id.welcomeLabel);
        TextView onboardingLabel = root.findViewById(R.id.onboardingLabel);
        BottomButton doneButton = root.findViewById(R.id.doneButton);
        BottomButton videoButton = root.findViewById(R.id.videoButton);
        NowInfo nowInfo = getNowInfo();
        NowEncounter encounter = getEncounter();
        PatientContext patientContext = getPatientContext();

        // Without an encounter, patient context or NowInfo, the layout is returned with no text,
        // theme or listeners.
        if (encounter == null || patientContext == null || nowInfo == null) {
            return root;
        }

        // Only a null greeting or welcome message hides its label; an empty but non-null text
        // still leaves the label visible.
        CharSequence greeting = encounter.getGreeting(getContext(), patientContext);
        if (greeting != null) {
            greetingLabel.setText(greeting);
            greetingLabel.setVisibility(View.VISIBLE);
        } else {
            greetingLabel.setVisibility(View.GONE);
        }

        CharSequence welcome = encounter.getWelcomeMessage(getContext(), patientContext);
        if (welcome != null) {
            welcomeLabel.setText(welcome);
            welcomeLabel.setVisibility(View.VISIBLE);
        } else {
            welcomeLabel.setVisibility(View.GONE);
        }

        applyTheme(patientContext, root);

        onboardingLabel.setText(nowInfo.getOnboardingText());
        // The listener is checked at click time, so clicks after onDetach do nothing.
        doneButton.setOnClickListener(view -> {
            if (doneListener != null) {
                doneListener.onDoneClicked();
            }
        });

        IMyChartNowComponentAPI myChartNowAPI =
                ComponentAPIProvider
                        .getInstance()
                        .getComponentAPI(
                                ComponentAPIKey.MyChartNow,
                                IMyChartNowComponentAPI.class);
        // The video button is hidden when the component API returns a blank identifier; its click
        // listener is still set but cannot fire while the button is hidden.
        boolean videoExists = !StringUtils.isBlank(myChartNowAPI.getMyChartNowIdentifier());
        if (!videoExists) {
            videoButton.setVisibility(View.GONE);
        }
        videoButton.setOnClickListener(view -> {
            // Needs an organization and an encounter identifier to build the BedsideContext;
            // otherwise the click does nothing.
            if (getPatientContext().getOrganization() != null && getEncounter() != null
                    && getEncounter().getIdentifier() != null) {
                BedsideContext bedsideContext =
                        ContextProvider.getInstance().buildBedsideContext(getPatientContext().getOrganization(),
                                getPatientContext().getUser(), getPatientContext().getPatient(),
                                getEncounter().getIdentifier());
                Fragment videoFragment =
                        MyChartNowFeatureType.OnboardingVideo
                                .getLaunchFragment(patientContext, bedsideContext,
                                        null, null);
                // getFragmentManager returns null when the fragment is not attached, and the video
                // is then not shown.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // The cast requires the OnboardingVideo launch fragment to be an
                    // EmbeddedVideoFragment; it is then shown as a dialog with an empty tag.
                    EmbeddedVideoFragment embeddedVideoFragment =
                            (EmbeddedVideoFragment) videoFragment;
                    embeddedVideoFragment.show(fm, "");
                }
            }
        });

        // Play the header reveal animation once
        int headerAnimationId = nowInfo.getContextId().getWelcomeHeaderAnimation();
        revealAnimation = root.findViewById(R.id.headerRevealAnimation);
        revealAnimation.preload(new int[]{headerAnimationId});
        revealAnimation.play(headerAnimationId, 0);

        return root;
    }

    @Override
    public void onDestroy() {
        if (revealAnimation != null) {
            revealAnimation.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Dropping the reference prevents the fragment from holding the activity after it is
        // detached.
        doneListener = null;
        super.onDetach();
    }

    /**
     * A listener to be called by the welcome fragment when the user has clicked done.
     */
    public interface DoneClickListener {
        /**
         * Called when the user has clicked done.
         */
        void onDoneClicked();
    }
}
