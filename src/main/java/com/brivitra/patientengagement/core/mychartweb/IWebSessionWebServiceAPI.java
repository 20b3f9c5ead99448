/*
 * Declares the four web-session calls as annotated request methods, implemented by the nested
 * class in GeneratedWebSessionWebServiceAPI. Each one returns an IWebService that is set up but
 * not yet run; the @Context argument supplies the base URL, the authorization token and the
 * identity headers, and the other arguments become JSON body fields.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * Implemented by the generated WebSessionWebServiceAPI implementation to allow other code in this project to access the fetch login session web service.
 */
interface IWebSessionWebServiceAPI {
    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginToken(
            @Context UserContext userContext, String mode, List<Parameter> parameters, String access, String websiteName,
            boolean isExternal, String orgId
    );

    /**
     * Watch the argument order: the token calls take parameters before access and websiteName,
     * while the URL calls take websiteName and access first and parameters last.
     */
    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrl(
            @Context UserContext userContext, String mode, String websiteName, String access, List<Parameter> parameters
    );

    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrlForPatient(
            @Context PatientContext patientContext, String mode, String websiteName, String access, List<Parameter> parameters
    );

    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginTokenForPatient(
            @Context PatientContext patientContext, String mode, List<Parameter> parameters, String access, String websiteName,
            boolean isExternal, String orgId
    );
}
