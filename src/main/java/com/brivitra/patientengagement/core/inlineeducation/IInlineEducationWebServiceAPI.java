/*
 * Declares the two link requests, one taking a patient context and one an encounter context, each
 * marked with @Context. Each returns a configured IWebService typed to WebUrl, and
 * GeneratedInlineEducationWebServiceAPI provides the implementation.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface IInlineEducationWebServiceAPI {
    @WebRequest
    IWebService<WebUrl> getPatientLinkService(
            @Context PatientContext context);

    @WebRequest
    IWebService<WebUrl> getEncounterLinkService(
            @Context EncounterContext context);
}
