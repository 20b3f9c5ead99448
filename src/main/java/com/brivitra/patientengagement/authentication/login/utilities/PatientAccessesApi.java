package com.brivitra.patientengagement.authentication.login.utilities;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Apis related to Patient Accesesses Webservice
 */
public interface PatientAccessesApi {

    /**
     * Gets patient accesses web service
     * @param userContext authenticated service users context
     * @return GetPatientAccessesRequest webservice
     */
    @WebRequest
    IWebService<GetPatientAccessesResponse> getPatientAccesses(@Context UserContext userContext);

}
