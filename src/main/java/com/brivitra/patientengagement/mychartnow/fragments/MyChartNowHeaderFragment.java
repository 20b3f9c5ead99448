/*
 * Shows an encounter header card with a title, a profile image, start and end dates, an animated
 * background and a summary of the encounter's reasons, plus a button that opens the problems
 * workflow. The patient context comes from the fragment arguments, while the encounter data and
 * feature list are pushed in later through bindNowInfo. That call may come before or after the
 * view exists, so the values are stored and onCreateView binds them again once the views are
 * inflated. Listeners registered on the activity window's shared element transitions fade the
 * header views in and out, and onDestroy removes them.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * A fragment to display the MyChart Now header and problem list
 */
public class MyChartNowHeaderFragment extends Fragment {
    /**
     * Argument key for the Parcelable PatientContext, prefixed with the class name.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT";

    private GifView headerAnimation;
    private PersonImageView profileImage;
    private CardView headerCard;
    private View startDateContainer;
    private TextView startHeaderLabel;
    private TextView startDateLabel;
    private View endDateContainer;
    private TextView endHeaderLabel;
    private TextView endDateLabel;
    private TextView primaryProblemLabel;
    private TextView secondaryProblemLabel;
    private Button problemButton;
    /**
     * Last values given to bindNowInfo, kept so onCreateView can bind data that arrived before the
     * views were inflated.
     */
    private NowInfo nowInfo;
    private ArrayList<Feature> features;
    /**
     * Listener instances are held so onDestroy can remove these same objects from the window's
     * transitions.
     */
    private EnterTransitionListener enterListener;
    private ExitTransitionListener exitListener;


    /**
     * Get a new instance of the MyChartNowHeaderFragment
     *
     * @param context The current context
     * @return The header fragment
     */
    public static Fragment getInstance(PatientContext context) {
        // The context is stored as a fragment argument rather than a field, so the framework
        // restores it with the fragment when it is recreated.
        Fragment fragment = new MyChartNowHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the fragment was built without arguments or without this key.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Stays null until bindNowInfo has supplied NowInfo with a non-null encounter, so problem
     * security checks and workflow launches fail closed before that.
     */
    private EncounterContext getEncounterContext() {
        PatientContext context = getPatientContext();
        NowEncounter encounter = getNowEncounter();
        if (context != null && encounter != null) {
            return ContextProvider.getInstance()
                    .getBedsideContext(context.getOrganization(), context.getUser(), context.getPatient(), getNowEncounter());
        }
        return null;
    }

    private NowEncounter getNowEncounter() {
        return nowInfo != null ? nowInfo.getEncounter() : null;
    }

    /**
     * Needs the patient context, the encounter context and an attached Context; if any is missing,
     * the click does nothing.
     */
    private void launchProblemsWorkflow() {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // The default title is replaced by the display name of the first Problems entry in
        // features, if there is one.
        String problemsName = MyChartNowFeatureType.Problems.getDefaultName(context, patientContext);
        if (features != null) {
            for (Feature f : features) {
                // getActivity here is called on the Feature and gives its feature type, not this
                // fragment's activity.
                if (f.getActivity().equals(MyChartNowFeatureType.Problems)) {
                    problemsName = f.getDisplayName(context, patientContext);
                    break;
                }
            }
        }

        Fragment problemsFragment =
                MyChartNowFeatureType.Problems.getLaunchFragment(patientContext, encounterContext, context, problemsName);
        if (problemsFragment != null) {
            // A parent fragment that is an IComponentHost takes priority over the hosting
            // activity; if neither implements it, the built fragment is dropped.
            if (getParentFragment() instanceof IComponentHost) {
                ((IComponentHost) getParentFragment()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
            } else if (getContext() instanceof IComponentHost) {
                ((IComponentHost) getContext()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
            }
        }
    }

    /**
     * Precondition: encounter must be non-null, because getReasons is called on it directly
     * (bindNowInfo checks this). Returns early when the views are not inflated.
     */
    private void bindProblemLabels(PatientContext patientContext, NowEncounter encounter,
                                   ArrayList<Feature> features) {
        if (primaryProblemLabel == null || secondaryProblemLabel == null || problemButton == null) {
            return;
        }

        EncounterContext pctx = getEncounterContext();
        boolean canViewProblemsFeature = false;
        // Only the first Problems feature is checked, and only against the encounter context. If
        // there is no such feature or no encounter context, the whole problems area is hidden.
        if (features != null && pctx != null) {
            for (Feature f : features) {
                if (f.getActivity().equals(MyChartNowFeatureType.Problems)) {
                    if (MyChartNowFeatureType.Problems.hasSecurityForEncounter(pctx)) {
                        canViewProblemsFeature = true;
                    }
                    // Problem is already found, no need to loop the list anymore.
                    break;
                }
            }
        }

        ArrayList<EncounterReason> reasons = encounter.getReasons();
        // With no permission or no reasons, both labels and the button are hidden and no click
        // listener is set.
        if (!canViewProblemsFeature ||reasons == null || reasons.isEmpty()) {
            primaryProblemLabel.setVisibility(View.GONE);
            secondaryProblemLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
        } else {
            problemButton.setVisibility(View.VISIBLE);
            problemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchProblemsWorkflow();
                }
            });

            // The nickname is used only for the proxy string variants, which are chosen when
            // isPatientChanged() is true and the nickname is not blank.
            String proxyName = null;
            String primaryLabel = "";
            String secondaryLabel = "";

            IPEPerson pat = patientContext.getPatient();
            if (pat != null) {
                proxyName = pat.getNickname();
            }

            String descr = null;
            // The first reason marked principal wins. Without one, the first reason in the list is
            // shown using the nonprincipal string, although the proxy branch uses the same proxy
            // string in both cases.
            for (EncounterReason er : reasons) {
                if (er.isPrincipal()) {
                    descr = er.getName();
                    break;
                }
            }

            if (descr != null) {
                if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                    // The proxy strings need a non-null Context. If it is null, primaryLabel stays
                    // "" and the blank check below hides the label.
                    if (getContext() != null) {
                        primaryLabel = StringUtils.getFormattedString(getContext(),
                                R.string.wp_now_problem_label_one_problem_name_proxy, proxyName, descr);
                    }
                } else {
                    primaryLabel = getString(R.string.wp_now_problem_label_one_problem_name, descr);
                }
            } else {
                if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                    if (getContext() != null) {
                        primaryLabel = StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy,
                                        proxyName, reasons.get(0).getName());
                    }
                } else {
                    primaryLabel = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name,
                            reasons.get(0).getName());
                }
            }

            // The secondary label counts every reason except one, whichever one the primary label
            // showed. For example, 3 reasons give quantity 2 and the argument "2". With 1 reason
            // it stays "" and is hidden.
            if (reasons.size() > 1) {
                secondaryLabel =
                        getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems,
                                reasons.size() - 1, Integer.toString(reasons.size() - 1));
            }

            primaryProblemLabel.setVisibility(StringUtils.isBlank(primaryLabel) ? View.GONE : View.VISIBLE);
            secondaryProblemLabel.setVisibility(StringUtils.isBlank(secondaryLabel) ? View.GONE : View.VISIBLE);
            primaryProblemLabel.setText(primaryLabel);
            secondaryProblemLabel.setText(secondaryLabel);

            // Branded text colors apply only when the organization and its theme exist; otherwise
            // the layout's colors stay.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
                IPETheme theme = patientContext.getOrganization().getTheme();
                primaryProblemLabel.setTextColor(
                        theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                problemButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
            problemButton.setText(R.string.wp_now_problem_button_label);
            // The accessibility hint follows the same proxy rule as the primary label.
            if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                problemButton.setHint(
                        getString(R.string.wp_now_problem_button_acc_hint_proxy, proxyName));
            } else {
                problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
            }
        }
    }

    /**
     * @return The now header's profile image view
     */
    PersonImageView getProfileImage() {
        // Package-private; null until onCreateView has run.
        return profileImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);
        headerCard = root.findViewById(R.id.headerCard);
        profileImage = root.findViewById(R.id.nowHeaderProfileImage);
        startDateContainer = root.findViewById(R.id.startDateContainer);
        startHeaderLabel = root.findViewById(R.id.startHeaderLabel);
        startDateLabel = root.findViewById(R.id.startDateLabel);
        endDateContainer = root.findViewById(R.id.endDateContainer);
        endHeaderLabel = root.findViewById(R.id.endHeaderLabel);
        endDateLabel = root.findViewById(R.id.endDateLabel);
        primaryProblemLabel = root.findViewById(R.id.primaryProblemLabel);
        secondaryProblemLabel = root.findViewById(R.id.secondaryProblemLabel);
        problemButton = root.findViewById(R.id.problemButton);
        headerAnimation = root.findViewById(R.id.headerBackgroundAnimation);

        // The early returns below leave the views inflated but unstyled. The view fields are
        // already assigned, so a later bindNowInfo can still fill in the dates and problems.
        PatientContext patientContext = getPatientContext();
        if (getContext() == null || patientContext == null || patientContext.getPatient() == null) {
            return root;
        }

        // If any of the needed elements for the header is null then don't bother continuing
        NowContextID contextId = NowContextID.getValueFromString(patientContext.getPatient().getNowContextId());
        // An unrecognized context id string gives null, and the header is left without a title,
        // icons or background.
        if (contextId == null) {
            return root;
        }

        TextView title = root.findViewById(R.id.encounterTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use hyphenation to separate long words on to multiple lines - API 23+ only
            title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            title.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        }
        // The context id supplies the title, icons, colors, animation and placeholder images used
        // below.
        title.setText(contextId.getShortDescription(getContext(), getPatientContext()));

        // Set up profile image
        if (profileImage != null) {
            // The size is 80dp converted to pixels and truncated to an int. For example, at
            // density 2.0 it is 160.
            profileImage.setPerson(patientContext.getPatient(), (int) UiUtil.dpToPx(getContext(), 80));
        }

        // Set up date images
        ImageView startDateImage = root.findViewById(R.id.startDateImage);
        startDateImage.setImageResource(contextId.getStartDateIcon());
        ImageView endDateImage = root.findViewById(R.id.endDateImage);
        endDateImage.setImageResource(contextId.getEndDateIcon());

        // Set up header background color and animation
        if (headerAnimation != null) {
            int headerAnimationId = contextId.getHeaderBackgroundAnimation();
            headerAnimation.preload(new int[]{headerAnimationId});
            headerAnimation.play(headerAnimationId, -1);
        }
        // The action bar spacer and the background placeholder use the same context color so they
        // match behind the animation.
        root.findViewById(R.id.headerActionBarSpacer)
                .setBackgroundColor(contextId.getHeaderBackgroundColor(getContext()));

        // Set up header background placeholder image
        ImageView headerBackgroundImageHolder = root.findViewById(R.id.headerBackgroundImagePlaceholder);
        headerBackgroundImageHolder.setBackgroundColor(contextId.getHeaderBackgroundColor(getContext()));
        headerBackgroundImageHolder.setImageDrawable(contextId.getItemFeedHeaderBackgroundImage(getContext()));

        // Set up date background placeholder images
        ImageView headerStartImageHolder = root.findViewById(R.id.headerStartImagePlaceholder);
        headerStartImageHolder.setImageResource(contextId.getItemFeedStartBackgroundImage());
        ImageView headerEndImageHolder = root.findViewById(R.id.headerEndImagePlaceholder);
        headerEndImageHolder.setImageResource(contextId.getItemFeedEndBackgroundImage());

        // Each listener is an inner class that holds this fragment, so onDestroy must remove it
        // from the window's transitions.
        if (getActivity() != null && getActivity().getWindow() != null) {
            enterListener = new EnterTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterListener);
            exitListener = new ExitTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(exitListener);
        }

        // Applies data that bindNowInfo delivered before the view existed; otherwise bindNowInfo
        // does the binding when it is called later.
        if (nowInfo != null) {
            bindNowInfo(nowInfo, features);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the animation and detaches the transition listeners, so the activity window no
        // longer references this fragment's views.
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (enterListener != null) {
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterListener);
                enterListener = null;
            }
            if (exitListener != null) {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(exitListener);
                exitListener = null;
            }
        }
    }

    /**
     * Stores the arguments before any checks, so data passed in before onCreateView is kept and
     * bound there. Binding returns early if the encounter, patient context, Context or any date
     * view is missing.
     */
    void bindNowInfo(NowInfo nowInfo, ArrayList<Feature> features) {
        this.nowInfo = nowInfo;
        this.features = features;
        NowEncounter encounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();
        Context context = getContext();
        if (this.nowInfo == null || encounter == null || patientContext == null || context == null ||
                startDateContainer == null || startHeaderLabel == null || startDateLabel == null || endDateContainer == null ||
                endHeaderLabel == null || endDateLabel == null) {
            return;
        }

        // Update start date
        CharSequence displayDate = encounter.getStartDateDisplayString(getContext());
        if (!StringUtils.isBlank(displayDate)) {
            startHeaderLabel.setText(this.nowInfo.getContextId().getStartDateLabel(context, false));
            startHeaderLabel.setContentDescription(this.nowInfo.getContextId().getStartDateLabel(context, true));
            startDateLabel.setText(displayDate);
            startDateContainer.setVisibility(View.VISIBLE);
        } else {
            startDateContainer.setVisibility(View.GONE);
        }

        // Update end date
        displayDate = encounter.getEndDateDisplayString(getContext());
        if (!StringUtils.isBlank(displayDate)) {
            endHeaderLabel.setText(this.nowInfo.getContextId().getEndDateLabel(context, false));
            endHeaderLabel.setContentDescription(this.nowInfo.getContextId().getEndDateLabel(context, true));
            endDateLabel.setText(displayDate);
            endDateContainer.setVisibility(View.VISIBLE);
        } else {
            endDateContainer.setVisibility(View.GONE);
        }

        // Problem labels are bound last, using the features just stored.
        bindProblemLabels(patientContext, encounter, this.features);
    }


    /**
     * A listener to fade in the now header elements as the transition is entering.
     */
    private class EnterTransitionListener implements Transition.TransitionListener {
        @Override
        public void onTransitionEnd(Transition transition) {
            if (headerAnimation != null) {
                headerAnimation.setAlpha(1f);
            }
        }

        @Override
        public void onTransitionStart(Transition transition) {
            // All three views must exist; otherwise the alpha is left unchanged.
            if (headerCard != null && profileImage != null && headerAnimation != null) {
                // Make each of the header elements fade in when the header is first displayed.
                headerCard.setAlpha(0f);
                headerCard.animate().alpha(1f);
                profileImage.setAlpha(0f);
                profileImage.animate().alpha(1f);
                headerAnimation.setAlpha(0f);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {}
        @Override
        public void onTransitionPause(Transition transition) {}
        @Override
        public void onTransitionResume(Transition transition) {}
    }


    /**
     * A listener to fade out the now header elements as the transition is exiting.
     */
    private class ExitTransitionListener implements Transition.TransitionListener {
        @Override
        public void onTransitionStart(Transition transition) {
            if (headerCard != null && profileImage != null && headerAnimation != null) {
                // Fade out each header view as the transition exits.
                headerCard.animate().alpha(0f);
                profileImage.animate().alpha(0f);
                headerAnimation.setAlpha(0f);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {}
        @Override
        public void onTransitionCancel(Transition transition) {}
        @Override
        public void onTransitionPause(Transition transition) {}
        @Override
        public void onTransitionResume(Transition transition) {}
    }
}
