/*
 * Declares the request that saves a list of PersonalData, plus a saver that runs it and reports
 * the outcome. save resolves the user context for Session's current server and user, builds the
 * request through PersonalPreferencesServiceProvider, and turns the result into a callback.
 * onSuccess is called only when a parsed response reports success. A missing user context, a null
 * response, an unsuccessful response or a transport error each lead to onFailure.
 */
package epic.mychart.android.library.personalize;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Web service to update personal preferences on the server
 */
public interface PersonalPreferencesService {

    @WebRequest
    IWebService<SaveResponse> createSaveRequest(@Context UserContext userContext, List<PersonalData> items);

    interface SaveCallback {
        void onSuccess();
        void onFailure();
    }

    class PersonalPreferencesSaver {
        /**
         * callback must be non-null, because every path through this method and its listeners
         * calls it.
         */
        public static void save(List<PersonalData> items, final PersonalPreferencesService.SaveCallback callback) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext == null) {
                //Without a user context there is nothing to save against.
                callback.onFailure();
                return;
            }
            IWebService<SaveResponse> request = PersonalPreferencesServiceProvider.getInstance().createSaveRequest(userContext, items);
            request.setCompleteListener(new OnWebServiceCompleteListener<SaveResponse>() {
                @Override
                public void onWebServiceComplete(SaveResponse saveResponse) {
                    if (saveResponse == null) {
                        //Unexpected; the request completed but no response was parsed.
                        callback.onFailure();
                    } else if (saveResponse.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });
            request.setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    //Something went wrong communicating with the server...
                    callback.onFailure();
                }
            });
            // Both listeners are attached before run, so whichever outcome occurs reaches the
            // callback.
            request.run();
        }
    }
}
