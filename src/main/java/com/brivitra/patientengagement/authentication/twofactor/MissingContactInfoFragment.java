/*
 * Shows a notice that the patient lacks the contact details needed for two-factor sign-in. A
 * caller builds the fragment with newInstance, which stores the user context and workflow in the
 * argument bundle. Every later read goes back to that bundle, so the values survive the fragment
 * being recreated. onAttach keeps the activity when it implements IComponentHost. onCreateView
 * inflates the layout, fills the text, applies the theme and hides the title after login. onStart
 * then posts a delayed accessibility focus. The workflow chooses the second instruction paragraph
 * and decides whether the branded background is applied.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Explanation fragment displayed when the patient is missing the contact info needed for Two-Factor Authentication.
 */
public class MissingContactInfoFragment extends Fragment {

    /**
     * Set only in onAttach, and only when the context implements IComponentHost; otherwise it
     * stays null, so each use checks it first.
     */
    private IComponentHost host;

    /**
     * Bound in onCreateView; populateText and onStart dereference these views, so they must not
     * run before the layout is inflated.
     */
    private TextView titleTextView;
    private TextView instructionsTextView;

    /**
     * Applies theme to the page elements.
     * @param view The inflated view.
     */
    private void applyTheme(View view) {
        // Without a user context or organization, theming is skipped and the view keeps its layout
        // colors; getUserContext rereads the arguments on each call.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // The background color is only set post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // The branded color is resolved against the current Context, which is available here
            // because this runs from onCreateView while the fragment is attached.
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Creates a new MissingContactInfoFragment.
     * @param userContext The user's context.
     * @param twoFactorWorkflow The current Two-Factor workflow.
     * @return A configured MissingContactInfoFragment.
     */
    public static MissingContactInfoFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        // These string keys must match the ones read by getWorkflow and getUserContext; renaming
        // one side makes the getters fall back to Unknown or null.
        MissingContactInfoFragment fragment = new MissingContactInfoFragment();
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
        // Falls back to Unknown when the arguments are missing, the key is absent or the stored
        // value is null, so callers can use the result without a null check.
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
        // Returns null when the arguments or the key are absent, and also when the key holds null,
        // which is why every caller checks before dereferencing.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    private void focusTitleForAccessibility(final View view) {
        // The runnable is posted to the fragment's root view, so nothing is scheduled before
        // onCreateView has returned a view; onStart runs after that point.
        if (getView() == null) {
            return;
        }

        // Move accessibility focus to the view after a short delay.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The event goes to the view that was passed in, not to the root view that carried
                // the post, 500 ms after the post.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Populates text onto the user interface elements.
     */
    private void populateText() {
        // The in-page title and the host's toolbar title use different strings; the host title is
        // skipped when no IComponentHost is attached.
        titleTextView.setText(R.string.wp_two_factor_missing_contact_info_title);
        if (this.host != null) {
            this.host.setHostTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        // Builds two paragraphs separated by a blank line: the shared first paragraph, then a
        // second chosen by isPostLoginWorkflow. For example, a post-login workflow yields p1, an
        // empty line, then p2_postlogin.
        String instructions = TextUtils.join("\n\n", new String[] {
                getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_missing_contact_info_instructions_p1),
                getWorkflow().isPostLoginWorkflow() ?
                        getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_missing_contact_info_instructions_p2_postlogin) :
                        getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_missing_contact_info_instructions_p2_prelogin)
        });
        instructionsTextView.setText(instructions);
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
        View view = inflater.inflate(com.brivitra.patientengagement.authentication.R.layout.wp_two_factor_missing_contact_info_fragment, container, false);

        titleTextView = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_title_text_view);
        instructionsTextView = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_instructions_text_view);

        // populateText may use host, which onAttach has already set by the time onCreateView runs.
        populateText();
        applyTheme(view);

        // The title is hidden post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // GONE removes the title from layout as well as from sight; its text was still set
            // above, and the host title set in populateText remains.
            titleTextView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Targets the title view, which is GONE in post-login workflows by this point.
        focusTitleForAccessibility(titleTextView);
    }
}
