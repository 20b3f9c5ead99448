package com.brivitra.patientengagement.core.component;

import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * An interface representing the capabilities of a host for a Component.  Used to separate the
 * host-logic from the implementation logic.
 */
public interface IComponentHost {

    /**
     * Requests that the host display a component fragment.
     * @param fragment The fragment to display.
     * @param navigationType How to navigate to the fragment.
     */
    void navigateTo(Fragment fragment, NavigationType navigationType);

    /**
     * Requests that the host display a component fragment.
     * @param fragment The fragment to display.
     * @param navigationType How to navigate to the fragment.
     */
    void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements);

    /**
     * Signals how the host should handle a web service failure.
     * @param ex The exception thrown from the failed web service.
     */
    boolean handleServiceError(WebServiceFailedException ex);

    /**
     * Signals how the host should handle a web service failure.
     * @param ex The exception thrown from the failed web service.
     */
    boolean handleWebServiceFailure(WebServiceFailedException ex);

    /**
     * Handles setting the host progress bar to a new visibility state.
     * @param visible Whether the progress bar should be visible.
     */
    void setProgressVisible(boolean visible);

    /**
     * Handles setting the host's refreshing state (if it has one).
     * @param refreshing Whether the host should be in refreshing mode.
     */
    void setRefreshing(boolean refreshing);

    /**
     * Signals the component to set it's title (if it has one).
     * @param title The new title.
     */
    void setHostTitle(String title);

    /**
     * Signals that a component fragment is done: the host removes it (going back, or closing
     * when nothing is left to go back to).
     * @param fragmentId The id of the fragment that is done.
     */
    void finishComponent(int fragmentId);

    /**
     * @return Returns true if the host is not being destroyed or finished.
     */
    boolean isHostActive();

    /**
     * Signals the component to clear it's navigation.
     */
    void resetNavigation();

    /**
     * @return True if there are sub components that the component host could go back to
     * before returning to root, false otherwise.
     */
    boolean canGoBack();

    /**
     * Sets whether the host allows navigating between tabs.
     * @param visible True for enabled, false for disabled.
     */
    void setNavigationEnabled(boolean visible);



    /**
     * Other names under which callers title a component or show one.
     */
    default void setComponentTitle(String title) {
        setHostTitle(title);
    }

    default void launchComponent(Fragment fragment, NavigationType navigationType) {
        navigateTo(fragment, navigationType);
    }
}
