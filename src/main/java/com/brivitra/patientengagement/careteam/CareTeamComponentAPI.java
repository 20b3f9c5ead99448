/*
 * Decides whether the care team screens may open for a session and builds the matching fragment.
 * Each check returns the first failing result in a fixed order. An incomplete context comes first,
 * then a patient security point, then an organization feature, and access is allowed only when all
 * three pass. Each fragment getter runs its check and returns null on any result other than
 * ACCESS_ALLOWED.
 */
package com.brivitra.patientengagement.careteam;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.EncounterCareTeamFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

public class CareTeamComponentAPI implements ICareTeamComponentAPI {
    /**
     * Needs the patient, organization and encounter all present. The security point here denies
     * access: its presence blocks access, the reverse of the patient-level check. Example: a
     * context with no encounter returns NOT_AUTHENTICATED before any security point is read.
     */
    @Override
    public ComponentAccessResult checkEncounterCareTeamAccess(@Nullable final EncounterContext encounterContext) {
        if(encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null || encounterContext.getEncounter() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if(encounterContext.getPatient().hasSecurityPoint("DENYBedsideCareTeam")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if(!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;

    }

    /**
     * No encounter is required here. The security point grants access, so access is refused when
     * the patient lacks it. The server feature tested is CLINICAL_INFO rather than TREATMENT_TEAM.
     */
    @Override
    public ComponentAccessResult checkPatientCareTeamAccess(@Nullable PatientContext patientContext) {
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if(!patientContext.getPatient().hasSecurityPoint("ProviderWidgetList")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CLINICAL_INFO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Nullable
    @Override
    public Fragment getEncounterCareTeamFragment(@Nullable EncounterContext encounterContext, @NonNull String encounterActivityTitle) {
        // Every non-allowed result collapses to null, so callers that need the reason must call
        // checkEncounterCareTeamAccess themselves. A passing check already implies a non-null
        // context.
        if(checkEncounterCareTeamAccess(encounterContext) ==ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return EncounterCareTeamFragment.newInstance(encounterContext, encounterActivityTitle);
        }
        return null;
    }

    /**
     * Uses the patient-level gate, so no encounter is needed. The provider list is built with its
     * boolean argument fixed to false, and the title is passed through unchanged.
     */
    @Nullable
    @Override
    public Fragment getPatientCareTeamFragment(@Nullable PatientContext patientContext, @NonNull String encounterActivityTitle) {
        if(patientContext != null && checkPatientCareTeamAccess(patientContext) ==ComponentAccessResult.ACCESS_ALLOWED) {
            return ProviderListFragment.newInstance(patientContext, false, encounterActivityTitle);
        }
        return null;
    }

    /**
     * Opens a single provider's bio by id under the same encounter gate as the list. providerId is
     * passed through without any check here.
     */
    @Nullable
    @Override
    public Fragment createEncounterCareTeamFragment(@Nullable EncounterContext encounterContext, String providerId, @NonNull String encounterActivityTitle) {
        if(checkEncounterCareTeamAccess(encounterContext) ==ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return ProviderBioFragment.newInstanceById(encounterContext, providerId, encounterActivityTitle, false);
        }
        return null;
    }
}
