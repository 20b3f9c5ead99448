/*
 * Declares a package-private web request that sends a list of audit log entries for a user
 * context. It returns an IWebService typed with an empty response class.
 */
package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/*package*/ interface IAuditWebServiceAPI   {

    /**
     * Has no fields, so nothing from the response body is mapped here.
     */
    static class E1MLogServiceResponse  {
    }


    /**
     * No attributes are set, so any the annotation declares keep their default values.
     */
    @WebRequest(
      
      
    )
    IWebService<IAuditWebServiceAPI.E1MLogServiceResponse> sendAuditLog( @Context UserContext userContext,  List<AuditUtil.E1MAuditLogEntry> Logs );

}
