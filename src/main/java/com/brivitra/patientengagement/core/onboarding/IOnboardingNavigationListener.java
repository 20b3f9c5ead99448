package com.brivitra.patientengagement.core.onboarding;

/***
 * Defines signals for navigating the onboarding experience
 */
public interface IOnboardingNavigationListener {

    /**
     * Requests the next page, or completion when the current page is the last one.
     */
    void onNext();

    void onActionClicked();

    /***
     * Requests a navigation back to the previous page
     */
    void onBack();

    void onPlayVideo();

}
