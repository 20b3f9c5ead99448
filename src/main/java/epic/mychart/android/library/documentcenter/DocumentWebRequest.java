/*
 * Declares the single document request. The @Context annotation marks the patient context
 * parameter, and the method returns an unstarted web call that yields a DocumentResponse.
 */
package epic.mychart.android.library.documentcenter;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface DocumentWebRequest {

    /*** Fetch the Document
     * @return IWebService 
     */
    @WebRequest
    IWebService<DocumentResponse> fetchDocument(@Context PatientContext session, String dcsId, String orgId, boolean isExternal);
}
