/*
 * Declares the provider photo request that the generated class implements; the context argument
 * supplies the URL, token and headers, and the other four arguments become request parameters.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

interface IBlobImageWebServiceAPI {
    @WebRequest
    IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(@Context PatientContext context, String serID, String organizationID, boolean isExternalProvider, boolean isSerIDEncrypted);
}
