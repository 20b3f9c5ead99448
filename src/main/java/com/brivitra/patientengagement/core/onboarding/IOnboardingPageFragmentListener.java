package com.brivitra.patientengagement.core.onboarding;

/**
 * Receives navigation requests from individual onboarding pages.
 */
public interface IOnboardingPageFragmentListener {

    /**
     * Invoked whenever a user requests to move back to the previous page
     */
    void onPreviousRequested();

    /**
     * Invoked whenever a user indicates they have completed the onboarding experience
     *
     * @param didSkipEarly if true, indicates the onboarding was completed early
     */
    void onCompleteRequested(boolean didSkipEarly);

    /**
     * Invoked when user requests to go to next fragment.
     */
    void next();
}
