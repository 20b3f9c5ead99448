/*
 * Declares the Infection Control contract, mixing patient-scoped access and visibility checks,
 * list and detail fragment getters, and view builders that take a phonebook entry and theme
 * instead of a patient context. Enablement is checked against a UserContext instead.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

public interface IInfectionControlComponentAPI extends IComponentAPI {
    ComponentAccessResult checkInfectionControlAccess(PatientContext patientContext);
    Fragment getInfectionControlFragment(PatientContext patientContext);
    /**
     * The reportId selects which report the detail fragment shows.
     */
    Fragment getInfectionControlDetailFragment(PatientContext patientContext, String reportId);
    /**
     * Builds a full view hosted by a FragmentActivity, unlike the overlay variant, which wraps a
     * supplied content fragment.
     */
    View createInfectionControlView(final Context viewContext, final FragmentActivity parentFragment, final IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, final IPETheme theme);
    View createInfectionControlOverlayView(final Context viewContext, final Fragment contentFragment, final IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, final IPETheme theme);
    ComponentAccessResult checkInfectionControlVisibility(PatientContext patientContext);
    /**
     * Returns a plain boolean, not a ComponentAccessResult.
     */
    boolean isInfectionControlEnabled(UserContext context);
}
