package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * View handler responsible for displaying the onboarding for Switch Organizations feature.
 */
public class SwitchOrganizationOnboardingView extends RelativeLayout {

    private Button switchOrganizationButton;
    private LoginActivity loginActivity;
    private ActionBar actionBar;

    private RelativeLayout onboardingLayout;
    private View blockView;
    private View actionBarBlockView;
    private Button onboardingButton;
    private Button switchButtonForOnboarding;
    private TextView onboardingText;

    /**
     * Builds the onboarding overlay from views already in the activity layout and in the action
     * bar custom view.
     */
    public SwitchOrganizationOnboardingView(Context context, LoginActivity activity, Button switchOrgButton, ActionBar actionBar) {
        super(context);
        this.switchOrganizationButton = switchOrgButton;
        this.loginActivity = activity;
        this.actionBar = actionBar;
        initViews();
    }

    /**
     * Looks up views used to display the onboarding feature
     */
    private void initViews() {
        onboardingLayout = loginActivity.findViewById(R.id.Switch_Organizations_Onboarding);
        blockView = loginActivity.findViewById(R.id.Switch_Organizations_Onboarding_BlockView);
        // Views are looked up in the action bar custom view because the onboarding button is shown
        // there in place of the real switch button.
        actionBarBlockView = actionBar.getCustomView().findViewById(R.id.wp_actionbar_blockview);
        switchButtonForOnboarding = actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button_for_onboarding);
        switchButtonForOnboarding.setText(R.string.wp_switch_organizations_button);
        switchButtonForOnboarding.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        TooltipCompat.setTooltipText(switchButtonForOnboarding, getContext().getString(R.string.wp_switch_organizations_button));
        onboardingText = onboardingLayout.findViewById(R.id.wp_onboarding_text);
        onboardingText.setText(R.string.wp_switch_organizations_onboarding_text);
        onboardingButton = onboardingLayout.findViewById(R.id.wp_onboarding_button);
        onboardingButton.setText(getContext().getResources().getString(R.string.wp_switch_organizations_onboarding_button_label));
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding();
            }
        });
    }

    /**
     * Returns whether or not the onboarding screen has been shown
     *
     * @return boolean indicating whether or not the onboarding screen has been shown
     */
    public static boolean hasSeenOnboarding() {
        return getDidShowSwitchOrganizationsOnboarding();
    }

    public static boolean getDidShowSwitchOrganizationsOnboarding() {
        // Defaults to false, so the onboarding counts as not shown until completeOnboarding stores
        // true.
        return AppPreferences.getBooleanWithDefault(SessionUtil.getSwitchOrganizationsOnboardingKey(), false);
    }

    /**
     * Completes the onboarding by hiding the onboarding views and making the actual Switch Organization
     * button visible and accessible.
     */
    private void completeOnboarding() {
        // Undoes every change made in revealViewsAfterDelay, restoring the real button, the menu
        // items and page accessibility.
        onboardingLayout.setVisibility(GONE);
        // Blockers are made non-clickable as well as hidden so that they stop taking touches meant
        // for the page.
        blockView.setClickable(false);
        blockView.setVisibility(GONE);
        actionBarBlockView.setClickable(false);
        actionBarBlockView.setVisibility(GONE);
        switchButtonForOnboarding.setVisibility(GONE);
        switchOrganizationButton.setVisibility(VISIBLE);
        loginActivity.setPageAccessible(true);
        loginActivity.setCurrentPageEnabled(true);
        loginActivity.setMenuItemsVisible(true);
        loginActivity.invalidateOptionsMenu();
        // The flag is stored only when the user taps the onboarding button, so leaving earlier
        // shows the onboarding again.
        setDidShowSwitchOrganizationsOnboarding(true);
    }

    /**
     * Shows the onboarding on the screen and initializes the views necessary to display the onboarding
     *
     * @param context The activity context
     * @param activity The LoginActivity page
     * @param switchOrganizationButton The Switch Organization button
     * @param actionBar The action bar that contains the Switch Organization button
     */
    public static void show(Context context, LoginActivity activity, Button switchOrganizationButton, ActionBar actionBar) {
        // The view is never added to a hierarchy; it only drives existing views and is kept alive
        // by the posted runnable.
        SwitchOrganizationOnboardingView view = new SwitchOrganizationOnboardingView(context, activity, switchOrganizationButton, actionBar);
        view.revealViewsAfterDelay();
    }

    /**
     * Updates the shared preference that indicates whether or not the onboarding screen has been shown
     *
     * @param shown Boolean value indicating whether or not the onboarding screen has been shown.
     */
    public static void setDidShowSwitchOrganizationsOnboarding(Boolean shown) {
        AppPreferences.putBoolean(SessionUtil.getSwitchOrganizationsOnboardingKey(), shown);
    }

    /**
     * Reveals the onboarding views after a 1000ms delay
     */
    public void revealViewsAfterDelay() {
        // Runs 1000 ms later on the thread that called show, which needs a Looper, normally the
        // main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switchOrganizationButton.setVisibility(GONE);
                loginActivity.setMenuItemsVisible(false);
                loginActivity.invalidateOptionsMenu();
                onboardingLayout.setVisibility(VISIBLE);
                blockView.setClickable(true);
                blockView.setVisibility(VISIBLE);
                actionBarBlockView.setClickable(true);
                actionBarBlockView.setVisibility(VISIBLE);
                switchButtonForOnboarding.setVisibility(VISIBLE);
                // The blockers cover the page to stop touches but are hidden from accessibility
                // services.
                blockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                actionBarBlockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                loginActivity.setPageAccessible(false);
                loginActivity.setCurrentPageEnabled(false);

                // Hide the onboarding text from accessibility, since the onboarding button's
                // content description already includes it
                onboardingText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                // The traversal order API needs API 22, so older devices keep the default order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    switchButtonForOnboarding.setAccessibilityTraversalAfter(R.id.wp_onboarding_button);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    switchButtonForOnboarding.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                }

                // Screen readers hear the text and the button label together, since the text view
                // itself is hidden from them.
                onboardingButton.setContentDescription(onboardingText.getText() + "\n" + onboardingButton.getText());
            }
        }, 1000);
    }
}
