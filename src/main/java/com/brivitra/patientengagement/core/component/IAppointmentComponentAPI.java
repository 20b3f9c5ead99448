/*
 * Exposes the appointment component: an access check plus Intents for the list, detail, scheduling
 * and check-in screens, which callers start themselves.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IAppointmentComponentAPI extends IComponentAPI {
    ComponentAccessResult checkAccess();

    Intent createAppointmentListIntent(PatientContext patientContext, Context applicationContext, String title);

    /**
     * encounterCsn names the appointment whose detail is shown.
     */
    Intent createAppointmentDetailIntent(PatientContext patientContext, Context applicationContext, String title, String encounterCsn);

    Intent createScheduleIntent(Context applicationContext, IAppointmentProvider provider);

    Intent createCheckInIntent(PatientContext patientContext, Context applicationContext, String encounterCsn);

    /**
     * Describes a provider that can be scheduled, passed to createScheduleIntent. It gives an id,
     * an availability flag and the provider's organization.
     */
    interface IAppointmentProvider{
        String getId();
        boolean isAvailable();
        PEOrganizationInfo getOrganizationInfo();
    }
}
