/*
 * Builds the header of an encounter screen from three fragment arguments: a NowInfo, a
 * PatientContext and a list of features. onCreateView reads the arguments and fills in the title,
 * the header icon and the start and end date rows, then calls bindProblemSection, then starts the
 * background animation. The encounter context is not stored; it is rebuilt through ContextProvider
 * each time it is needed, from the patient context and the encounter inside NowInfo. The Problems
 * button sends its fragment to the parent fragment or the hosting context as an IComponentHost.
 * onDestroy releases the animation that onCreateView started.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

public class NowHeaderFragment extends Fragment {

    /**
     * Assigned only when onCreateView gets every input it needs; otherwise it stays null, which is
     * why onDestroy checks it before releasing.
     */
    private GifView headerAnimation;

    /**
     * Reads back the patient context that newInstance stored, or null if there are no arguments;
     * the key string must match the one written in newInstance character for character.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT")) {
            return getArguments().getParcelable("com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT");
        }
        return null;
    }

    /**
     * Builds a fresh bedside context on every call from the patient context's organization, user
     * and patient plus the current encounter; returns null if either the patient context or the
     * encounter is missing.
     */
    private EncounterContext getEncounterContext() {
        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = getEncounter();
        if (patientContext != null && encounter != null) {
            return ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(),
                    patientContext.getUser(), patientContext.getPatient(), getEncounter());
        }
        return null;
    }

    /**
     * Stores the inputs as arguments so they survive fragment recreation; each private getter
     * reads its value back under the identical key string, so changing a key here means changing
     * it in the matching getter too.
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo nowInfo, ArrayList<Feature> activities) {
        Fragment fragment = new NowHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO", nowInfo);
        args.putParcelable("com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT", patientContext);
        args.putParcelableArrayList("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES", activities);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The encounter is taken from the NowInfo argument; null when there is no NowInfo.
     */
    private NowEncounter getEncounter() {
        if (getNowInfo() != null) {
            return getNowInfo().getEncounter();
        }
        return null;
    }

    private NowInfo getNowInfo() {
        if (getArguments() != null && getArguments().containsKey("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO")) {
            return getArguments().getParcelable("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO");
        }
        return null;
    }

    /**
     * Opens the Problems feature as a new workflow. The title starts as the Problems type's
     * default name and is replaced by the display name of the first Problems entry in the feature
     * list. The fragment goes to the parent fragment if it is a host, otherwise to the context; if
     * neither is an IComponentHost, the click does nothing.
     */
    private void openProblemsFeature() {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();

        // The launch fragment needs all three values, so nothing happens if any of them is null.
        if (patientContext != null && encounterContext != null && context != null) {
            ArrayList<Feature> features = getFeatures();
            String displayName = MyChartNowFeatureType.Problems.getDefaultName(context, patientContext);
            if (features != null) {
                for (Feature feature : features) {
                    if (feature.getActivity().equals(MyChartNowFeatureType.Problems)) {
                        displayName = feature.getDisplayName(context, patientContext);
                        break;
                    }
                }
            }
            // getLaunchFragment may return null, in which case no navigation takes place.
            Fragment fragment = MyChartNowFeatureType.Problems.getLaunchFragment(patientContext, encounterContext, context, displayName);
            if (fragment != null) {
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) getContext()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    /**
     * Shows the problem labels and button only if three things hold: the feature list has a
     * Problems entry, that feature's security check passes for this encounter, and the encounter
     * has at least one reason. In every other case all three views are hidden.
     */
    private void bindProblemSection(View rootView, PatientContext patientContext, NowEncounter nowEncounter) {
        TextView primaryProblemLabel = rootView.findViewById(R.id.primaryProblemLabel);
        TextView secondaryProblemLabel = rootView.findViewById(R.id.secondaryProblemLabel);
        Button problemButton = rootView.findViewById(R.id.problemButton);
        EncounterContext encounterContext = getEncounterContext();
        ArrayList<Feature> features = getFeatures();
        boolean hasAccess = false;
        // The security check runs once, for the first Problems entry; with no feature list, no
        // encounter context or no Problems entry, hasAccess stays false.
        if (features != null && encounterContext != null) {
            for (Feature feature : features) {
                if (feature.getActivity().equals(MyChartNowFeatureType.Problems)) {
                    hasAccess = MyChartNowFeatureType.Problems.hasSecurityForEncounter(encounterContext);
                    break;
                }
            }
        }
        ArrayList<EncounterReason> encounterReasons = nowEncounter.getEncounterReasons();
        if (hasAccess && encounterReasons != null && !encounterReasons.isEmpty()) {
            problemButton.setVisibility(View.VISIBLE);
            problemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProblemsFeature();
                }
            });
            // The patient's nickname is used only when the patient context reports a changed
            // patient, and then only to choose the proxy wording for the label and the hint.
            IPEPerson proxiedPerson = patientContext.getPatient();
            String proxyName = null;
            if (proxiedPerson != null) {
                proxyName = proxiedPerson.getNickname();
            }

            // The first principal reason wins. For reasons [A, B(principal), C] the primary text
            // names B; if no reason is principal, the first reason A is used with the nonprincipal
            // wording.
            String primaryProblem = null;
            for (EncounterReason encounterReason : encounterReasons) {
                if (encounterReason.isPrincipal()) {
                    primaryProblem = encounterReason.getName();
                    break;
                }
            }
            String secondaryText = "";
            String primaryText;
            if (primaryProblem != null) {
                if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                    // Without a context the primary text is empty, and the check below then hides
                    // the label.
                    primaryText = getContext() != null ? StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, proxyName, primaryProblem) : "";
                } else {
                    primaryText = getString(R.string.wp_now_problem_label_one_problem_name, primaryProblem);
                }
            } else {
                if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                    primaryText = getContext() != null ? StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, proxyName, encounterReasons.get(0).getName()) : "";
                } else {
                    primaryText = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, encounterReasons.get(0).getName());
                }
            }
            // The secondary line counts the remaining reasons. With 3 reasons the count is 2,
            // passed both as the plural quantity and as the string "2".
            if (encounterReasons.size() > 1) {
                secondaryText = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, encounterReasons.size() - 1, Integer.toString(encounterReasons.size() - 1));
            }
            // A blank text hides its label, so an empty secondary line leaves no gap.
            primaryProblemLabel.setVisibility(StringUtils.isBlank(primaryText) ? View.GONE : View.VISIBLE);
            secondaryProblemLabel.setVisibility(StringUtils.isBlank(secondaryText) ? View.GONE : View.VISIBLE);
            primaryProblemLabel.setText(primaryText);
            secondaryProblemLabel.setText(secondaryText);

            // The branded header colour is applied only when the organization and its theme exist;
            // otherwise the layout's own colours stay.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
                IPETheme theme = patientContext.getOrganization().getTheme();
                primaryProblemLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                problemButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
            problemButton.setText(R.string.wp_now_problem_button_label);
            // The hint follows the same proxy condition as the label text, so both name the same
            // person.
            if (patientContext.isPatientChanged() && !StringUtils.isBlank(proxyName)) {
                problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, proxyName));
            } else {
                problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
            }
        } else {
            primaryProblemLabel.setVisibility(View.GONE);
            secondaryProblemLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the feature list passed to newInstance, or null when it is absent; both the problem
     * binding and the Problems launch depend on it.
     */
    ArrayList<Feature> getFeatures() {
        if (getArguments() != null && getArguments().containsKey("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES")) {
            return getArguments().getParcelableArrayList("com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES");
        }
        return null;
    }

    /**
     * Inflates the header layout but fills it only when NowInfo, the encounter, the patient
     * context and the context are all present; otherwise the layout is returned as inflated and no
     * animation is started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_mychart_now_classic_header_fragment, container, false);
        NowInfo nowInfo = getNowInfo();
        NowEncounter nowEncounter = getEncounter();
        PatientContext patientContext = getPatientContext();
        Context context = getContext();

        if (nowInfo != null && nowEncounter != null && patientContext != null && context != null) {
            TextView encounterTitle = rootView.findViewById(R.id.encounterTitle);
            // Balanced line breaking and hyphenation exist only from API 23 (M); older devices
            // keep the default wrapping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                encounterTitle.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
                encounterTitle.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
            }
            encounterTitle.setText(nowEncounter.getShortDescription(context, getPatientContext()));
            ImageView headerImage = rootView.findViewById(R.id.nowHeaderImage);
            // A zero icon id from the encounter hides the header image; when the id is non-zero,
            // the image shown is the NowType's header icon.
            if (nowEncounter.getIconResId() != 0) {
                headerImage.setImageResource(nowInfo.getNowType().getHeaderIcon());
            } else {
                headerImage.setVisibility(View.GONE);
            }
            // The title and the header icon tint share one branded colour, so they always match.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
                int headerTextColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
                encounterTitle.setTextColor(headerTextColor);
                headerImage.setColorFilter(headerTextColor);
            }
            ImageView startDateImage = rootView.findViewById(R.id.startDateImage);
            startDateImage.setImageResource(nowInfo.getNowType().getStartDateIcon());
            ImageView endDateImage = rootView.findViewById(R.id.endDateImage);
            endDateImage.setImageResource(nowInfo.getNowType().getEndDateIcon());
            View startDateContainer = rootView.findViewById(R.id.startDateContainer);
            CharSequence startDateText = nowEncounter.getStartDateText(getContext());
            // Each date row is shown only when its text is not blank. The label fetched with the
            // flag false is the visible text, and the one fetched with true becomes the content
            // description for accessibility.
            if (!StringUtils.isBlank(startDateText)) {
                TextView headerLabel = rootView.findViewById(R.id.startHeaderLabel);
                headerLabel.setText(nowInfo.getNowType().getStartDateLabel(context, false));
                headerLabel.setContentDescription(nowInfo.getNowType().getStartDateLabel(context, true));
                TextView startDateLabel = rootView.findViewById(R.id.startDateLabel);
                startDateLabel.setText(startDateText);
                startDateContainer.setVisibility(View.VISIBLE);
            } else {
                startDateContainer.setVisibility(View.GONE);
            }
            View endDateContainer = rootView.findViewById(R.id.endDateContainer);
            CharSequence endDateText = nowEncounter.getEndDateText(getContext());
            if (!StringUtils.isBlank(endDateText)) {
                TextView headerLabel = rootView.findViewById(R.id.endHeaderLabel);
                headerLabel.setText(nowInfo.getNowType().getEndDateLabel(context, false));
                headerLabel.setContentDescription(nowInfo.getNowType().getEndDateLabel(context, true));
                TextView endDateLabel = rootView.findViewById(R.id.endDateLabel);
                endDateLabel.setText(endDateText);
                endDateContainer.setVisibility(View.VISIBLE);
            } else {
                endDateContainer.setVisibility(View.GONE);
            }

            // The problem section reads the feature list and the encounter context itself; only
            // the views and the two models are passed in.
            bindProblemSection(rootView, patientContext, nowEncounter);

            // The animation comes from the encounter type and is preloaded before play is called
            // with the same resource id.
            int headerBackgroundAnimationResId = nowEncounter.getEncounterType().getHeaderBackgroundAnimation();
            headerAnimation = rootView.findViewById(R.id.headerBackgroundAnimation);
            headerAnimation.preload(new int[]{headerBackgroundAnimationResId});
            headerAnimation.play(headerBackgroundAnimationResId, -1);
        }
        return rootView;
    }

    /**
     * Frees the GifView's resources when the fragment is destroyed; the field is null if the
     * header was never fully bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerAnimation != null) {
            headerAnimation.release();
        }
    }
}
