package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * An API to integrate with the component that implements Share Everywhere functionality
 */
public interface IShareEverywhereComponentAPI extends IComponentAPI {

    /**
     * Checks to see if the Share Everywhere component can be accessed
     *
     * @param patientContext The current context to check.
     * @return a ComponentAccessResult representing the status of access to the current User Context
     */
    ComponentAccessResult checkShareEverywhereAccess(PatientContext patientContext);

    /**
     * Gets a fragment for Share Everywhere
     *
     * @param patientContext The current context to show.
     * @return the fragment to show
     */
    Fragment getShareEverywhereFragment(PatientContext patientContext);
}
