package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Builds the call that fetches a push notification's details by its id for the given user context.
 */
public interface PushNotificationDetailsApi {
    /**
     * Builds the web service that requests the details of a push notification
     *
     * @param context UserContext
     * @param pnId String
     * @return IWebService<PushNotificationResponse>
     */
    @WebRequest
    IWebService<PushNotificationResponse> requestDetails(@Context UserContext context, String pnId);
}
