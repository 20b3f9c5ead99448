package epic.mychart.android.library.api.extensibility;

import android.content.Context;
import android.os.AsyncTask;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureRequests;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;

import java.util.Map;

/**
* Retrieves the url of an FDI external link.
*/
public class WPAPIFDILink {

    private WPAPIFDILink() {}

    /**
     * Get the FDI external link url based on the feature name.
     *
     * @param context The context
     * @param patient The patient to retrieve data for.
     * @param featureName The feature name of the FDI external link to retrieve a url for.
     * @param listener The listener to call back to once the operation is complete.
     *
     * @return An asynchronous task so the request can be cancelled
     */
    public static AsyncTask getUrlString(Context context, IWPPatient patient, String featureName, IWPOnGetFDILink listener) {
        // Convenience overload; passes null for additional parameters.
        return getUrlString(context, patient, featureName, null, listener);
    }

        /**
        * Get the FDI external link url based on the feature name.
        *
        * @param context The context
        * @param patient The patient to retrieve data for.
        * @param featureName The feature name of the FDI external link to retrieve a url for.
        * @param additionalParameters The additional parameters to include in the link request
        * @param listener The listener to call back to once the operation is complete.
        *
        * @return An asynchronous task so the request can be cancelled
        */
        public static AsyncTask getUrlString(Context context, IWPPatient patient, String featureName,
                                             Map<String, String> additionalParameters, final IWPOnGetFDILink listener) {
            // Builds a feature from just its name, with the boolean flag false, so no springboard
            // entry is needed.
            CustomFeature feature = CustomFeature.createSimple(featureName, false);

            FeatureRequests.ExtensibleLinkCallback callback = new FeatureRequests.ExtensibleLinkCallback() {
                @Override
                public void onFailGetExtensibleLink(ServerResponse serverResponse) {
                    // The server response is dropped and every failure is reported as
                    // GENERIC_FAILURE with a fixed message.
                    listener.onFailed(new WPError("Failed to get extensible link", WPError.WPErrorType.GENERIC_FAILURE));
                }

                @Override
                public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                    // Success passes only the URL through; the rest of the response is not
                    // exposed.
                    listener.onSucceeded(response.getUrl());
                }
            };

            // The returned task lets callers cancel the request; the trailing argument is passed
            // as null.
            return FeatureRequests.requestExtensibleLinkWithContext(context, patient, feature, additionalParameters,
                    callback,null);
        }

    /**
     * The listener that will be called back to once the FDI external link url has been retrieved or any errors occurred while retrieving it.
     */
    public interface IWPOnGetFDILink {

        /**
         * Call back method for successfully retrieving the FDI external link url.
         *
         * @param url The FDI external link url
         */
        void onSucceeded(String url);

        /**
         *  Call back method if retrieving the FDI external link url fails.
         *
         * @param error The fail error message
         */
        void onFailed(WPError error);
    }
}
