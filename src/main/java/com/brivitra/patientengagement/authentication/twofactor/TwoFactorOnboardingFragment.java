/*
 * Explains the three onboarding steps of two-factor authentication, each shown as a numbered badge
 * beside its text. newInstance stores the user context and workflow in the arguments, and the
 * getters reread them, falling back to null and Unknown. onCreateView binds the title, the
 * explanation and the three badge/text pairs, then fills the text and the badge accessibility
 * labels. It also tints the badges with the organization's branding and, after login, paints the
 * background and hides the title. onStart then posts a delayed accessibility focus: onto the
 * explanation for opt-in and opt-out, and onto the title otherwise.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Explanation fragment for the onboarding steps for Two-Factor Authentication.
 */
public class TwoFactorOnboardingFragment extends Fragment {

    /**
     * Set only when the activity implements IComponentHost; populateText checks it before setting
     * the host title.
     */
    private IComponentHost host;
    private TextView titleTextView;
    private TextView explanationTextView;
    /**
     * Badges are TextViews whose background drawables applyTheme tints; populateText gives each
     * one a spoken label separate from its visible text.
     */
    private TextView stepOneBadge;
    private TextView stepOneTextView;
    private TextView stepTwoBadge;
    private TextView stepTwoTextView;
    private TextView stepThreeBadge;
    private TextView stepThreeTextView;

    /**
     * Applies theme to the page elements.
     * @param view The inflated view.
     */
    private void applyTheme(View view) {
        // Without a user context, organization or theme, the badges keep their layout colors and
        // no background is set.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // Update the badge background colors.
        int theme_color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with the tint color.
        stepOneBadge.getBackground().setColorFilter(theme_color, PorterDuff.Mode.SRC_IN);
        stepTwoBadge.getBackground().setColorFilter(theme_color, PorterDuff.Mode.SRC_IN);
        stepThreeBadge.getBackground().setColorFilter(theme_color, PorterDuff.Mode.SRC_IN);

        // The background color is only set post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // getContext() is available here because applyTheme runs from onCreateView.
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Creates a new TwoFactorOnboardingFragment.
     * @param userContext The user's context.
     * @param twoFactorWorkflow The current Two-Factor workflow.
     * @return A configured TwoFactorOnboardingFragment.
     */
    public static TwoFactorOnboardingFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        // These keys must match those read by getWorkflow and getUserContext; a mismatch yields
        // Unknown or null.
        TwoFactorOnboardingFragment fragment = new TwoFactorOnboardingFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retrieves the workflow from the fragment's arguments.
     * @return The current two-factor workflow.
     */
    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        // Falls back to Unknown when the arguments, the key or the value is missing, so onStart's
        // comparisons and isPostLoginWorkflow never see null.
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable("twoFactorWorkflow");
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    /**
     * Retrieves the user context from the fragment's arguments.
     * @return The user's context.
     */
    @Nullable
    private UserContext getUserContext() {
        // Returns null when the arguments or the key are absent; applyTheme checks for this before
        // reading the organization.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    private void focusTitleForAccessibility(final View view) {
        // Nothing is scheduled until the fragment's root view exists; onStart runs after
        // onCreateView.
        if (getView() == null) {
            return;
        }

        // Move accessibility focus to the view after a short delay.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Populates text onto the user interface elements.
     */
    private void populateText() {
        // The in-page title and the host title use the same string; the in-page copy is later
        // hidden in post-login workflows.
        titleTextView.setText(R.string.wp_two_factor_onboarding_title);
        if (this.host != null) {
            this.host.setHostTitle(getString(R.string.wp_two_factor_onboarding_title));
        }
        explanationTextView.setText(R.string.wp_two_factor_onboarding_explanation);

        // Each badge gets a content description, so accessibility services announce that label
        // rather than the badge's visible text.
        stepOneBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_one_accessibility_label));
        stepOneTextView.setText(R.string.wp_two_factor_onboarding_step_one);

        stepTwoBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_two_accessibility_label));
        stepTwoTextView.setText(R.string.wp_two_factor_onboarding_step_two);

        stepThreeBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_three_accessibility_label));
        stepThreeTextView.setText(R.string.wp_two_factor_onboarding_step_three);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_two_factor_onboarding_fragment, container, false);

        titleTextView = view.findViewById(R.id.wp_title_text_view);
        explanationTextView = view.findViewById(R.id.wp_explanation_text_view);

        stepOneBadge = view.findViewById(R.id.wp_step_one_badge);
        stepOneTextView = view.findViewById(R.id.wp_step_one_text_view);

        stepTwoBadge = view.findViewById(R.id.wp_step_two_badge);
        stepTwoTextView = view.findViewById(R.id.wp_step_two_text_view);

        stepThreeBadge = view.findViewById(R.id.wp_step_three_badge);
        stepThreeTextView = view.findViewById(R.id.wp_step_three_text_view);

        // Both depend on the badge views bound above; applyTheme dereferences each badge's
        // background drawable.
        populateText();
        applyTheme(view);

        // The title is hidden post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // GONE removes the title from layout; the host title set in populateText still shows
            // the same text.
            titleTextView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // OptIn and OptOut focus the explanation; every other workflow, including Enrollment and
        // Unknown, focuses the title.
        if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut) {
            focusTitleForAccessibility(explanationTextView);
        } else {
            focusTitleForAccessibility(titleTextView);
        }
    }
}
