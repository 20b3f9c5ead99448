/*
 * Shows the result screen after a two-factor opt-in, an opt-out or a skipped enrollment. On first
 * creation it also asks the auth web service to update the opt-in status. newInstance stores the
 * user context and workflow in the arguments, and each getter rereads them. onAttach keeps the
 * activity as IComponentHost and as AuthStateListener when it implements them. onCreate marks the
 * activity result OK for post-login workflows and runs the status update only when there is no
 * saved state. onCreateView sets the text, icon and button behaviour for the workflow, and onStart
 * focuses the subtitle and pulses the image.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthWebServiceProvider;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.listeners.AuthStateListener;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Confirmation screen for Two-Factor Authentication Opt-In/Opt-Out.
 * Also serves as a confirmation screen for skipped enrollment.
 */
public class OptInConfirmationFragment extends Fragment {

    /**
     * Optional; stays null unless the activity implements IComponentHost, and populateText checks
     * it before setting the host title.
     */
    private IComponentHost host;
    /**
     * View references bound in onCreateView; onStart uses subtitleTextView and imageView, so it
     * relies on the view having been created.
     */
    private TextView titleTextView;
    private ImageView imageView;
    private TextView subtitleTextView;
    private TextView reminderTextView;
    private BottomButton finishButton;

    /**
     * Receives onStateChanged(true, false) when Finish is tapped during enrollment. It is null if
     * the activity is not an AuthStateListener, and Finish then falls through to finishing the
     * activity.
     */
    private AuthStateListener confirmationListener;

    /**
     * Applies theme to the page elements.
     * @param view The inflated view.
     */
    private void applyTheme(View view) {
        // Without a user context or organization, theming is skipped and the layout's own colors
        // remain.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // The background color is only set post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // The color is resolved with getContext(), which is non-null here because this runs
            // from onCreateView.
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Creates a new OptInConfirmationFragment.
     * @param userContext The user's context.
     * @param twoFactorWorkflow The current Two-Factor workflow.
     * @return A configured OptInConfirmationFragment.
     */
    public static OptInConfirmationFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        // These keys must match the ones read by getWorkflow and getUserContext; a mismatch
        // silently yields Unknown or null.
        OptInConfirmationFragment fragment = new OptInConfirmationFragment();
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
        // Falls back to Unknown when the arguments, the key or the value is missing, so the
        // equality checks below never see null.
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
        // Returns null when the arguments or the key are absent; runCompletionAction and
        // applyTheme both check for this.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    private void focusTitleForAccessibility(final View view) {
        // Nothing is scheduled before the fragment has a root view; onStart runs after
        // onCreateView, so the view normally exists.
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
        // Only Enrollment sets the in-page title. Every other workflow sets the host toolbar title
        // instead, leaving titleTextView with its layout text.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            titleTextView.setText(R.string.wp_two_factor_enrollment_title);
        } else {
            if (this.host != null){
                this.host.setHostTitle(getString(R.string.wp_two_factor_opt_in_confirm_title));
            }
        }

        // OptOut and Enrollment share the opt-out subtitle and reminder. Unknown matches neither
        // branch and keeps whatever text the layout defines.
        if (getWorkflow() == TwoFactorWorkflow.OptIn) {
            subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_in);
            reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_in);
        } else if (getWorkflow() == TwoFactorWorkflow.OptOut || getWorkflow() == TwoFactorWorkflow.Enrollment) {
            subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_out);
            reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_out);
        }

        // The label follows the click behaviour in bindFinishListener: Enrollment gets the
        // continue label, and every other workflow, including Unknown, gets the finish label.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            this.finishButton.setText(getString(R.string.wp_two_factor_enrollment_continue_button));
        } else {
            this.finishButton.setText(getString(R.string.wp_two_factor_opt_in_finish_button));
        }
    }

    /**
     * Binds the click listener for the "Finish" button.
     */
    private void bindFinishListener() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enrollment notifies the listener; other workflows close the activity.
                if (getWorkflow() == TwoFactorWorkflow.Enrollment && confirmationListener != null) {
                    confirmationListener.onStateChanged(true, false);
                } else if (getActivity() != null) {
                    // getActivity returns null once the fragment is detached, so a late click does
                    // nothing instead of throwing.
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Runs the completion action for the user's context.
     */
    private void runCompletionAction() {
        // With no user context, no update is sent, but the screen is still shown.
        if (getUserContext() == null) {
            return;
        }
        UserContext userContext = getUserContext();
        // Obtains an action from the provider's shared instance and runs it immediately. The
        // fragment neither waits for its outcome nor reads it.
        AuthWebServiceProvider.getInstance().updateOptInStatus(userContext).run();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        }
        // Checked separately from IComponentHost, so one activity may fill both roles, either
        // role, or neither.
        if (context instanceof AuthStateListener) {
            confirmationListener = (AuthStateListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placed before the saved-state check, so the OK result is set again on recreation.
        // Pre-login workflows leave the activity result unchanged.
        if (getActivity() != null && getWorkflow().isPostLoginWorkflow()) {
            getActivity().setResult(Activity.RESULT_OK);
        }

        if (savedInstanceState != null) {
            // Do not re-run the completion action when the fragment is recreated.
            return;
        }

        // Runs once per fresh creation: on first display savedInstanceState is null, while a
        // rotation or restore supplies a bundle and returns early above.
        runCompletionAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_two_factor_opt_in_confirmation_fragment, container, false);

        titleTextView = view.findViewById(R.id.wp_title_text_view);
        imageView = view.findViewById(R.id.wp_image_view);
        subtitleTextView = view.findViewById(R.id.wp_subtitle_text_view);
        reminderTextView = view.findViewById(R.id.wp_reminder_text_view);
        finishButton = view.findViewById(R.id.wp_finish_button);

        // populateText and bindFinishListener both dereference the views found just above, so they
        // must follow the findViewById calls.
        populateText();
        bindFinishListener();
        applyTheme(view);

        // The title is hidden post-login.
        if (getWorkflow().isPostLoginWorkflow()) {
            // GONE removes the title from layout; for non-enrollment workflows the host title
            // already carries the heading text.
            titleTextView.setVisibility(View.GONE);
        }

        // Enrollment uses a different icon and height.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            // Changes the existing layout params in place to 160 dp, converted to pixels by
            // UiUtil.dpToPx. This takes effect at the first layout pass, since the view has not
            // been laid out yet.
            imageView.getLayoutParams().height = (int) UiUtil.dpToPx(getContext(), 160);
            imageView.setImageResource(R.drawable.wp_two_factor_enrollment_skipped_icon);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Focus goes to the subtitle rather than the title. The title is GONE after login and is
        // not filled by populateText outside enrollment.
        focusTitleForAccessibility(subtitleTextView);

        // Briefly scale the image up and back down.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 300 ms after onStart the image grows to 1.33 times its size over 333 ms. The end
                // action then shrinks it back to 1.0 over another 333 ms, so the pulse lasts about
                // 666 ms.
                ViewPropertyAnimator animator = imageView.animate();
                animator.scaleX(1.33f);
                animator.scaleY(1.33f);
                animator.setDuration(333);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh animate() call on the same view starts the return leg from the
                        // scale reached by the first animation.
                        ViewPropertyAnimator animator = imageView.animate();
                        animator.scaleX(1f);
                        animator.scaleY(1f);
                        animator.setDuration(333);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                });
            }
        }, 300);
    }
}
