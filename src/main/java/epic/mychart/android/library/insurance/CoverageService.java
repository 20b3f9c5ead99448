/*
 * Static entry points for the two insurance requests: the coverage list and one coverage's ID
 * card. Each wraps the caller's callback in a Callback for a CustomAsyncTask, sets the MyChart
 * 2014 service namespace and sends a timed request for the current local user. The named root
 * element of the reply is read into the response class. Results and failures arrive later through
 * onSuccess or onError, never as a return value.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;

/**
 * Service for calling the insurance web service APIs
 */
public class CoverageService {
    /**
     * A null callback is rejected with a NullPointerException before any request starts.
     */
    public static void fetchCoverages(final CoveragesCallback callback) {
        if (callback == null) {
            throw new NullPointerException("Callback interface is a required parameter.");
        }

        CustomAsyncTask<CoveragesResponse> coveragesResponseCustomAsyncTask = new CustomAsyncTask<>(new Callback<CoveragesResponse>() {
            @Override
            public void onFailure(ServerResponse serverResponse) {
                callback.onError(serverResponse);
            }

            @Override
            public void onSuccess(CoveragesResponse coveragesResponse) {
                callback.onSuccess(coveragesResponse);
            }
        });
        coveragesResponseCustomAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // No parameters are sent; the reply is read from its CoveragesResponse element.
        coveragesResponseCustomAsyncTask.getObjectWithTimeout("insurance/getcoverages", null, CoveragesResponse.class, "CoveragesResponse", Session.getLocalUserIndex());
    }

    public static void fetchIdCard(String coverageId, final IdCardCallback callback) {
        // Here a null callback does not throw: the request is simply skipped.
        if (callback == null) {
            return;
        }
        CustomAsyncTask<epic.mychart.android.library.insurance.IdCardResponse> coveragesResponseCustomAsyncTask = new CustomAsyncTask<>(new Callback<epic.mychart.android.library.insurance.IdCardResponse>() {
            @Override
            public void onFailure(ServerResponse serverResponse) {
                callback.onError(serverResponse);
            }

            @Override
            public void onSuccess(epic.mychart.android.library.insurance.IdCardResponse idCardResponse) {
                callback.onSuccess(idCardResponse);
            }
        });
        coveragesResponseCustomAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The coverage id is the only request parameter; the reply's IDCardResponse element is
        // read into IdCardResponse.
        coveragesResponseCustomAsyncTask.getObjectWithTimeout("insurance/getidcard", new String[]{coverageId}, 
                epic.mychart.android.library.insurance.IdCardResponse.class, "IDCardResponse", Session.getLocalUserIndex());
    }

    public interface IdCardCallback {
        void onError(ServerResponse serverResponse);
        void onSuccess(epic.mychart.android.library.insurance.IdCardResponse idCardResponse);
    }

    public interface CoveragesCallback {
        void onError(ServerResponse serverResponse);
        void onSuccess(CoveragesResponse coveragesResponse);
    }
}
