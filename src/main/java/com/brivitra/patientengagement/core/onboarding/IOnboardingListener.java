package com.brivitra.patientengagement.core.onboarding;

/**
 * IOnboardingListener interface used to listen for events from the OnboardingView.
 */

public interface IOnboardingListener {
    /**
     * Called when Onboarding is completed.
     *
     * @param didComplete completion flag reported by the onboarding flow
     */
    void onOnboardingComplete(boolean didComplete);
}
