package com.brivitra.patientengagement.happeningsoon;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.happeningsoon.timeline.TimelineWidgetFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.InpatientTimelineDelegate;

/**
 The component which targets the HappeningSoon widget which drives the
 Bedside Schedule in MyChart
 */
public class HappeningSoonComponent implements IHappeningSoonComponentAPI {
    /**
     Determines if the session can access HappeningSoon services.
     @param encounterContext the encounter context of the session.
     @return a {@link ComponentAccessResult} object, which if Access_Allowed,
     indicates the session can access services.
     */
    @Override
    public ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext) {
        // A missing context is reported as an unknown error, not as an authentication failure.
        if (encounterContext == null) return ComponentAccessResult.UNKNOWN_ERROR;
        IPEPatient patient = encounterContext.getPatient();
        IPEOrganization organization = encounterContext.getOrganization();

        // These checks run in a fixed order: authentication first, then the security point, then
        // server support. Only the first failure is reported.
        if (patient == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (patient.hasSecurityPoint("DENYBEDSIDESCHEDULE")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!organization.supportsFeature(SupportedFeature.HAPPENING_SOON)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     Returns an instance of {@link TimelineWidgetFragment}, which displays the
     HappeningSoon/BedsideSchedule feature.
     @param encounterContext the encounter context of the session.
     @return a initialized HappeningSoon/BedsideSchedule fragment, if the session
     determines it has access, otherwise null.
     */
    @Override
    public Fragment getHappeningSoonFragment(EncounterContext encounterContext) {
        ComponentAccessResult accessResult = checkHappeningSoonAccess(encounterContext);

        // No fragment is built unless access is fully allowed. Callers must handle a null result.
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) return null;
        return TimelineWidgetFragment.newInstance(encounterContext, new InpatientTimelineDelegate(encounterContext));
    }
}
