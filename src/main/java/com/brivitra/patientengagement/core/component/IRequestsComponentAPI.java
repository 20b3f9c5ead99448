package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * A component for making Requests for certain items, i.e. referrals.
 */
public interface IRequestsComponentAPI extends IComponentAPI {

    /**
     * Checks to see if the Requests API has access to the given organization context. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the given Organization Context
     */
    ComponentAccessResult checkRequestsAccess(EncounterContext encounterContext);

    /**
     * Gets the appropriate Requests overview fragment with a given PCP type for the current user.
     *
     * @param encounterContext An organization context of the user.
     * @param context the context to use
     * @param pcpType PCP type of the requests.
     * @return The fragment that should be shown.
     */
    Fragment getRequestsFragment(EncounterContext encounterContext, Context context, String pcpType);
}
