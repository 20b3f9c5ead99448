package com.brivitra.patientengagement.shareeverywhere;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * Implementation of the {@link IShareEverywhereComponentAPI} interface. This will determine if the Share Everywhere
 * feature is displayable.
 */
public class ShareEverywhereComponentAPI implements IShareEverywhereComponentAPI {

    /**
     * Gets an instance of the {@link ShareEverywhereFragment} class, or null if the patient context has no patient.
     *
     * @return An instance of the {@link ShareEverywhereFragment} class, or null if the patient context has no patient.
     */
    @Override
    public Fragment getShareEverywhereFragment(PatientContext patientContext) {
        // Both the context and its patient are needed, since the fragment reads everything from
        // the patient context it is given.
        if (patientContext != null && patientContext.getPatient() != null) {
            return ShareEverywhereFragment.getInstance(patientContext);
        }
        return null;
    }

    /**
     * Checks if the Share Everywhere feature should be accessible.
     *
     * @return ComponentAccessResult indicating whether the Share Everywhere feature is accessible.
     */
    @Override
    public ComponentAccessResult checkShareEverywhereAccess(PatientContext patientContext) {
        // Any missing piece of the session counts as not signed in, so this check runs before the
        // patient and organization are dereferenced below.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The deny security point is always honored; otherwise the
        // check falls through to the server feature test.
        if (patientContext.getPatient().hasSecurityPoint("DENYSHAREEVERYWHERE")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // The organization must advertise the feature; an older server without it gets
        // MISSING_SERVER_UPDATE rather than a denial.
        if (!patientContext.getOrganization().supportsFeature(SupportedFeature.SHARE_EVERYWHERE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
