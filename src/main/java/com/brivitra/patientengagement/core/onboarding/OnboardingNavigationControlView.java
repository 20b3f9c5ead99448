/*
 * Bottom navigation bar for an onboarding page, built from an inflated layout that holds four
 * ActionButtons: back, next, an optional action and a play-video button. Each click is forwarded
 * to a single IOnboardingNavigationListener, and clicks that arrive before setup supplies one are
 * dropped. setup stores the user context and listener, styles the buttons only when the
 * organization has a theme, and sets the back, next and play titles. Callers then adjust titles,
 * show the action or play button, hide back, or choose the primary button.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ActionButton;

public class OnboardingNavigationControlView extends LinearLayout {
    /**
     * Names the button that setPrimaryButton promotes; NEXT is also the case the switch falls back
     * to.
     */
    public enum OnboardingNavButtonType {
        BACK, NEXT, ACTION
    }

    private ActionButton actionButton;
    private ActionButton backButton;
    private ActionButton nextButton;
    private ActionButton playButton;

    private IOnboardingNavigationListener listener;
    private UserContext userContext;

    public OnboardingNavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Enables the buttons and applies their default styles when a theme is available.
     */
    private void applyTheme() {
        // Without an organization or theme, the buttons keep whatever enabled state and style the
        // inflated layout gave them.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        if (userContext.getOrganization().getTheme() == null) {
            return;
        }

        // Next gets the secondary style and the other three get tertiary; OnboardingPageFragment
        // calls setPrimaryButton after setup, so that PRIMARY style overrides one of these.
        nextButton.setEnabled(true);
        nextButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
        backButton.setEnabled(true);
        backButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
        actionButton.setEnabled(true);
        actionButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
        playButton.setEnabled(true);
        playButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
    }

    /**
     * Each click handler does nothing while no listener has been set.
     */
    private void onActionClick() {
        if (listener == null) {
            return;
        }

        listener.onActionClicked();
    }

    private void onBackClick() {
        if (listener == null) {
            return;
        }

        listener.onBack();
    }

    private void onNextClick() {
        if (listener == null) {
            return;
        }

        listener.onNext();
    }

    private void onPlayClick() {
        if (listener == null) {
            return;
        }

        listener.onPlayVideo();
    }

    /**
     * Sets the button titles with localized strings.
     */
    private void setButtonTitles() {
        // The action button gets no default title here; it receives one only through
        // setActionTitle.
        backButton.setText(R.string.wp_core_onboarding_back);
        nextButton.setText(R.string.wp_core_onboarding_next);
        playButton.setText(R.string.wp_core_onboarding_how_to_video);
    }

    /**
     * Initializes the views for navigation control.
     */
    private void initViews() {
        // The layout is inflated without a parent and then added with match-parent params, so the
        // layout params of its own root are not used.
        final LinearLayout onboardingNavigationControl = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_navigation_control, null);
        addView(onboardingNavigationControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        actionButton = onboardingNavigationControl.findViewById(R.id.wp_action_button);
        backButton = onboardingNavigationControl.findViewById(R.id.wp_back_button);
        nextButton = onboardingNavigationControl.findViewById(R.id.wp_next_button);
        playButton = onboardingNavigationControl.findViewById(R.id.wp_play_button);

        actionButton.setOnClickListener(view -> onActionClick());
        backButton.setOnClickListener(view -> onBackClick());
        nextButton.setOnClickListener(view -> onNextClick());
        playButton.setOnClickListener(view -> onPlayClick());
    }

    /**
     * Disables and hides the back button.
     */
    public void hideBackButton() {
        // GONE rather than INVISIBLE, so the back button takes no space in the bar.
        backButton.setEnabled(false);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Initializes the user context, listener, and applies the theme.
     *
     * @param userContext user context
     * @param listener IOnboardingNavigationListener
     */
    public void setup(UserContext userContext, IOnboardingNavigationListener listener) {
        this.userContext = userContext;
        this.listener = listener;

        applyTheme();
        setButtonTitles();
    }

    /**
     * Shows the button and enables it; OnboardingPageFragment calls setActionTitle just before
     * this.
     */
    public void showActionButton() {
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
    }

    public void showPlayButton() {
        playButton.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
    }

    public void setActionTitle(String actionTitle) {
        actionButton.setText(actionTitle);
    }

    public void setNextButtonStyle(ActionButton.ButtonStyle buttonStyle) {
        nextButton.setStyle(buttonStyle);
    }

    /**
     * Sets the title for next button
     *
     * @param nextTitle text that will be displayed on the button
     */
    public void setNextTitle(String nextTitle) {
        nextButton.setText(nextTitle);
    }

    /**
     * Set the "Primary" style on the button that caller passes in.
     *
     * @param navButtonType button that gets the primary style
     */
    public void setPrimaryButton(OnboardingNavButtonType navButtonType) {

        // BACK and ACTION restyle their own buttons, while NEXT and any other value restyle the
        // next button. A null type throws NullPointerException from the switch.
        switch (navButtonType) {
            case BACK:
                backButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
                break;
            case ACTION:
                actionButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
                break;
            default:
                nextButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
                break;
        }
    }
}
