package com.brivitra.patientengagement.homepage.audit;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Web service API for the home page menu audit.
 * The default instance is provided by GeneratedHomePageMenuAuditWebServiceAPI.getApi().
 */
public interface IHomePageMenuAuditWebServiceAPI {

    /**
     * Builds the request that sends a batch of menu actions to be audited.
     * Path: "Interconnect/{InterconnectVersion}/homepage/auditmenuactions"
     *
     * @param context - A non-null UserContext
     * @param deviceSource - The kind of device the actions were taken on
     * @param menuActions - The menu actions, oldest first
     * @return IWebService<HomePageMenuAuditResponse> The web service
     */
    @WebRequest
    IWebService<HomePageMenuAuditResponse> auditMenuActions(@Context UserContext context, String deviceSource, HomePageMenuAuditEvent[] menuActions);
}
