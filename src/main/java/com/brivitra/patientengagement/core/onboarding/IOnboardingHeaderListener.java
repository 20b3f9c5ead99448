/*
 * Callback through which OnboardingHeaderView reports a click on its skip button.
 */
package com.brivitra.patientengagement.core.onboarding;

public interface IOnboardingHeaderListener {
    public void onSkip();
}
