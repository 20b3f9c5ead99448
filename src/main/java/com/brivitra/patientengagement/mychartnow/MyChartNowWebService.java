/*
 * Declares the two Now web requests, one for the patient's current context and one for badge
 * counts. Each returns an unrun request built for the context passed in, and
 * MyChartNowServiceProvider supplies the default implementation.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public interface MyChartNowWebService {
    @WebRequest
    IWebService<NowInfo> getCurrentContext(@Context PatientContext patientContext, boolean mhas_nonOriginal);

    @WebRequest
    IWebService<BadgeCount> getBadgeCount(String commaSeparatedFeaturesFriendlyVals, @Context EncounterContext encounterContext, String nowEncounterCsn, String additionalUci);
}
