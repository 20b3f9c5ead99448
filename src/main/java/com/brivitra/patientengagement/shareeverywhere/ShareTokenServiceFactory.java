package com.brivitra.patientengagement.shareeverywhere;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Interface that defines a factory to obtain a Share Everywhere token.
 */
public interface ShareTokenServiceFactory {
    /**
     * Creates the share token request.
     *
     * @return The share token request.
     */
    @WebRequest
    IWebService<ShareEverywhereToken> createShareTokenRequest(@Context PatientContext context, String accessorName);
}
