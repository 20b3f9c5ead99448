/*
 * Decides whether a patient or user may reach the COVID status feature, and builds the matching
 * views and fragments. checkInfectionControlAccess is the shared gate. The fragment getters return
 * null unless it allows access, isInfectionControlEnabled runs it for each of a user's patients,
 * and checkInfectionControlVisibility adds a patient-switch check and a pre-login check on top of
 * it. Both widget builders create the same PreloginCovidStatusWidget and differ only in whether an
 * activity or a fragment scopes its CovidStatusViewModel.
 */
package com.brivitra.patientengagement.infectioncontrol;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.infectioncontrol.covid.CovidBarcodeFragmentFactory;
import com.brivitra.patientengagement.infectioncontrol.covid.CovidStatusFragmentFactory;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusWidget;

import java.util.List;

/**
 * Implementation of the IInfectionControlComponentAPI interface.
 */
public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {
    /**
     * {@inheritDoc}
     */
    @Override
    public View createInfectionControlView(Context context, FragmentActivity linkedActivity, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        // The view model comes from the activity's ViewModelProvider, so widgets created for the
        // same activity share one CovidStatusViewModel instance.
        final View view = new PreloginCovidStatusWidget(context);
        ((PreloginCovidStatusWidget) view).initialize(linkedActivity, ViewModelProviders.of(linkedActivity).get(CovidStatusViewModel.class)
                , phonebookEntry, theme);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getInfectionControlFragment(PatientContext context) {
        // A null context is rejected here before checkInfectionControlAccess, which would
        // dereference it. Callers must handle a null fragment for every result other than
        // ACCESS_ALLOWED.
        if (context == null || checkInfectionControlAccess(context) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return CovidStatusFragmentFactory.newInstance(context);
    }

    @Override
    public Fragment getInfectionControlDetailFragment(PatientContext context, String serverRef) {
        // This uses the same gate as the summary fragment, and serverRef is handed to the barcode
        // factory as given.
        if (context == null || checkInfectionControlAccess(context) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return CovidBarcodeFragmentFactory.newInstance(context, serverRef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentAccessResult checkInfectionControlAccess(PatientContext context) {
        // This method expects a non-null context, because it calls into the context before any
        // null check.
        IPEPatient patient = context.getPatient();
        IPEOrganization org = context.getOrganization();

        // if we don't have a patient or organization, we're not authenticated
        if (patient == null || org == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // if covid status is always on for the organization then we're good.
        // otherwise, we need to check the server version and security point
        if (!org.supportsFeature(SupportedFeature.COVID_STATUS_ALWAYS_ON)) {
            // The checks run in order, and the first one that fails decides the result. An
            // organization without COVID_STATUS reports MISSING_SERVER_UPDATE even when the
            // patient also holds the deny security point. When COVID_STATUS_ALWAYS_ON is set,
            // neither check runs, so the deny security point has no effect.
            if (!org.supportsFeature(SupportedFeature.COVID_STATUS)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }

            if (patient.hasSecurityPoint("DENYINFECTIOUSDISEASESTATUS")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Checks if infection control is enabled at the user level.
     * @param context The user context.
     * @return true if infection control is enabled, otherwise false.
     */
    @Override
    public boolean isInfectionControlEnabled(UserContext context) {
        List<IPEPatient> patients = context.getPatients();
        IPEOrganization org = context.getOrganization();
        IPEUser user = context.getUser();

        // we don't have any patients, so how can we be enabled for access?
        if (patients == null || patients.size() == 0 || org == null || user == null) {
            return false;
        }

        // if no patient is enabled, then we should be false
        for (IPEPatient patient : patients) {
            // Each patient gets its own PatientContext from the shared ContextProvider. The first
            // patient that passes the access gate and also holds COVIDHEALTHWALLET enables the
            // feature. For example, with three patients where only the third qualifies, the loop
            // returns true on its third pass.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(org, user, patient);
            if (patientContext != null
                    && checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED
                    && patientContext.getPatient() != null
                    && patientContext.getPatient().hasSecurityPoint("COVIDHEALTHWALLET")) {
                return true;
            }
        }

        // This is reached when patients exist but none of them passes both the access gate and the
        // COVIDHEALTHWALLET check.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View createInfectionControlOverlayView(Context context, Fragment linkedFragment, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        // This works like createInfectionControlView, except that the view model is scoped to
        // linkedFragment, so it is shared only through that fragment's provider and is cleared
        // along with the fragment.
        final View view = new PreloginCovidStatusWidget(context);
        ((PreloginCovidStatusWidget) view).initialize(linkedFragment, ViewModelProviders.of(linkedFragment).get(CovidStatusViewModel.class)
                , phonebookEntry, theme);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentAccessResult checkInfectionControlVisibility(PatientContext context) {
        // Access failures are returned unchanged, so the overlay is never visible where access is
        // denied.
        ComponentAccessResult accessResult = checkInfectionControlAccess(context);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return accessResult;
        }

        // patient switch check
        if (context.isPatientChanged()) {
            // A switched patient is reported as MISSING_SECURITY, the same result the deny
            // security point gives, so callers cannot tell the two cases apart from the result
            // alone.
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // only enable the overlay view if the org supports pre-login
        if (!context.getOrganization().supportsFeature(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            // PRELOGIN_COVID_STATUS is required even when COVID_STATUS_ALWAYS_ON let the access
            // gate pass.
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
