package epic.mychart.android.library.googlefit;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.customobjects.ServerResponse;

import java.util.List;

/**
 * Google Fit calls: linking and unlinking devices on the MyChart server, the Google token
 * exchange, and the access token kept on the device for the sync job.
 */
final class GoogleFitRequests {

    /**
     * This goes in the xmlns of every request body built here.
     */
    private static final String NAMESPACE_2014 = "urn:Epic-com:MyChartMobile.2014.Services";

    private GoogleFitRequests() { }

    /**
     * Result of a link or unlink request; onSucceeded gets the id of the linked or unlinked device.
     */
    interface GoogleFitLinkCallback {
        void onSucceeded(String id);

        void onError(ServerResponse serverResponse);
    }

    /**
     * Result of exchanging a Google authorization code for tokens.
     */
    interface GoogleFitTokenCallback {
        void onTokensReceived(GoogleFitTokens tokens);

        void onFailed();
    }

    /**
     * The OAuth client id the app identifies itself to Google with (a setting of the build).
     */
    static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    /**
     * The OAuth client secret that goes with {@link #getClientId(Context)} (a setting of the build).
     */
    static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /**
     * Whether the server takes readings of several rows in one sync.
     */
    static boolean isMultiRowEnabled() {
        return Session.hasFeature2014(AuthenticateResponse.Available2014Features.GoogleFitMultiRow);
    }

    /**
     * Keeps the access token and the time it stops being valid for the linked account, in the
     * "token&&&expiry millis" form the sync task reads back.
     *
     * @param expiresIn seconds the token is valid for, or (from the links screen) the time in
     *                  milliseconds at which it stops being valid
     */
    static void saveTokens(Context context, String linkedId, String accessToken, long expiresIn) {
        // Blank ids, blank tokens or a non-positive expiry store nothing, so any earlier token
        // stays.
        if (StringUtils.isBlank(linkedId) || StringUtils.isBlank(accessToken) || expiresIn <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // A value already past "now" in milliseconds is an expiry time; a smaller one is a lifetime
        // in seconds.
        long expiry = expiresIn > now ? expiresIn : now + expiresIn * 1000L;
        // The sync task splits on "&&&", so this separator must stay in step with it.
        ThisDeviceUtil.setAtAndExpire(linkedId, accessToken + "&&&" + expiry);
    }

    /**
     * Exchanges the authorization code of a Google sign-in for a refresh and an access token, off
     * the main thread; the callback runs on the main thread.
     */
    static void exchangeTokens(final String clientId, final String clientSecret, final String authCode,
                               final GoogleFitTokenCallback callback) {
        new android.os.AsyncTask<Void, Void, GoogleFitTokens>() {
            @Override
            protected GoogleFitTokens doInBackground(Void... voids) {
                return GoogleFitApiClient.exchangeAuthCode(clientId, clientSecret, authCode);
            }

            @Override
            protected void onPostExecute(GoogleFitTokens tokens) {
                // A null result or any result other than SUCCESS goes to onFailed.
                if (tokens != null && tokens.getFetchResult() == GoogleFitTokens.GoogleFitTokenFetchResult.SUCCESS) {
                    callback.onTokensReceived(tokens);
                } else {
                    callback.onFailed();
                }
            }
        }.execute();
    }

    /**
     * Links this device to the patient's record for Google Fit syncing; the server answers with the
     * linked account's id.
     */
    static void linkAccount(final GoogleFitLinkCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onTaskCompleted(String result) {
                String linkedId = XmlUtils.getElementValue(result, "LinkedID");
                // Status is compared upper-cased. Success also needs a non-blank LinkedID.
                // onError(null) means the server answered but not with success, while a
                // ServerResponse means the request itself failed.
                if (!"SUCCESS".equals(StringUtilities.toUpperCaseSafe(XmlUtils.getElementValue(result, "Status")))
                        || StringUtils.isBlank(linkedId)) {
                    callback.onError(null);
                } else {
                    callback.onSucceeded(linkedId);
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String request = "<LinkGoogleFitRequest xmlns=\"" + NAMESPACE_2014 + "\">"
                + "<DeviceID>" + XmlUtils.escapeXml(ThisDeviceUtil.getOrCreateDeviceId(), false) + "</DeviceID>"
                + "<DeviceName>" + XmlUtils.escapeXml(ThisDeviceUtil.getDeviceName(), false) + "</DeviceName>"
                + "</LinkGoogleFitRequest>";
        task.postDefault("Flowsheets/GoogleFit/Link", request);
    }

    /**
     * Unlinks the device with the given id (this device or another) from Google Fit syncing.
     */
    static void unlinkAccount(final String deviceId, final GoogleFitLinkCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (!"SUCCESS".equals(StringUtilities.toUpperCaseSafe(XmlUtils.getElementValue(result, "Status")))) {
                    callback.onError(null);
                } else {
                    // The id passed in is reported back; the response is not read for one.
                    callback.onSucceeded(deviceId);
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String request = "<UnlinkGoogleFitRequest xmlns=\"" + NAMESPACE_2014 + "\">"
                + "<DeviceID>" + XmlUtils.escapeXml(deviceId, false) + "</DeviceID>"
                + "</UnlinkGoogleFitRequest>";
        task.postDefault("Flowsheets/GoogleFit/Unlink", request);
    }

    /**
     * Sends the readings a Google Fit sync read to the server, where they are filed under the
     * flowsheet rows of their data types; onSucceeded gets the linked account's id.
     */
    static void sendReadings(Context context, final String linkedId, List<FlowsheetReading> readings,
                             final GoogleFitLinkCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onTaskCompleted(String result) {
                String status = StringUtilities.toUpperCaseSafe(XmlUtils.getElementValue(result, "Status"));
                // PARTIAL-SUCCESS counts as success, so the sync job saves its page tokens just as
                // after a full success.
                if ("SUCCESS".equals(status) || "PARTIAL-SUCCESS".equals(status)) {
                    callback.onSucceeded(linkedId);
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        StringBuilder xml = new StringBuilder();
        xml.append("<AddGoogleFitReadingsRequest xmlns=\"").append(NAMESPACE_2014).append("\">");
        xml.append("<LinkedID>").append(XmlUtils.escapeXml(linkedId, false)).append("</LinkedID>");
        xml.append("<Readings>");
        // An empty list still sends a request with an empty Readings element.
        for (FlowsheetReading reading : readings) {
            xml.append("<GoogleFitReading>");
            xml.append("<DataType>").append(reading.getDataType()).append("</DataType>");
            xml.append("<NumericValue>").append(reading.getNumericValue()).append("</NumericValue>");
            xml.append("<InstantTaken>")
                    .append(DateUtil.formatDateOfType(context, reading.getInstantTaken(), DateUtil.DateFormatType.SERVER))
                    .append("</InstantTaken>");
            xml.append("<ExternalSource>").append(reading.getExternalSource().getValue()).append("</ExternalSource>");
            xml.append("</GoogleFitReading>");
        }
        xml.append("</Readings>");
        xml.append("</AddGoogleFitReadingsRequest>");
        task.postDefault("Flowsheets/GoogleFit/AddReadings", xml.toString());
    }
}
