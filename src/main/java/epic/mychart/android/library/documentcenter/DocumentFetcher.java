/*
 * Fetches one document by its id for the current patient and hands the result to a callback
 * supplied by the caller. It builds the patient context from the current session and gets the
 * request from DocumentServiceProvider. It attaches a complete listener and an error listener
 * before run() starts the call. An attachment with no data is reported through onError with a null
 * exception, so callers must allow a null argument there.
 */
package epic.mychart.android.library.documentcenter;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.Session;

public final class DocumentFetcher {
    //region Interfaces
    public interface DocumentCallback {
        /**
         * Called only when the returned attachment has non-null data.
         */
        void onSuccess(Attachment document);
        /**
         * The exception is null when the call succeeded but the attachment it returned had no
         * data.
         */
        void onError(WebServiceFailedException webException);
    }
    //endregion

    public void fetchDocument(String dcsId, String orgId, final DocumentCallback callback) {
        // A non-blank organization id marks the document as external; for example, orgId "  "
        // gives false and orgId "12" gives true.
        boolean isExternal = !StringUtils.isBlank(orgId);
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());

        DocumentServiceProvider.getService()
                .fetchDocument(context, dcsId, orgId, isExternal)
                .setCompleteListener(new OnWebServiceCompleteListener<DocumentResponse>() {
                    @Override
                    public void onWebServiceComplete(DocumentResponse webResponse) {
                        // A null callback is allowed, and the response is then dropped without
                        // notice.
                        if (callback != null) {
                            webResponse.getAttachment().setFileExtension(webResponse.getAttachment().getFileExtension());
                            if (webResponse.getAttachment().getData() == null) {
                                callback.onError(null);
                            } else {
                                callback.onSuccess(webResponse.getAttachment());
                            }
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                }).run();
    }
}
