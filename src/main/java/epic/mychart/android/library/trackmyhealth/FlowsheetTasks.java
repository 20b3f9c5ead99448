/*
 * Sends flowsheet requests to the web service: info for one episode, the flowsheet list, readings
 * in a date range, and adding readings, plus a check for whether the feature is available. Each
 * call builds a CustomAsyncTask whose callback turns the reply or failure into a call on the
 * caller's own callback interface. It then sets the 2014 service namespace and posts for the
 * current local user. XML request bodies for info and readings come from private builders. If a
 * builder throws IOException, onError receives a ServerResponse wrapping it and null is returned
 * instead of a task.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Flowsheet calls to the WebService
 *
 */
@SuppressWarnings("all")
final class FlowsheetTasks {
    /**
     * True only when the current user has the PTENTDFLSH access flag and the 2014
     * PatientEnteredFlowsheets feature is available. If either is missing, the result is false.
     */
    public static boolean isPatientEnteredFlowsheetsEnabled() {
        return Session.hasAccessForCurrent("PTENTDFLSH") &&
                Session.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
    }

    /**
     * Returns the started task so the caller can keep or cancel it. It returns null when the body
     * could not be built, and in that case onError has already been called.
     */
    static AsyncTask getFlowsheetInfo(String episodeId, final FlowsheetInfoCallback callback) {
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>() {

            @Override
            public void onTaskCompleted(String result) {
                // A blank reply reports onError with null, because there is no server response
                // object to pass on.
                if (StringUtils.isBlank(result)) {
                    callback.onError(null);
                } else {
                    // Parses the reply under the GetFlowsheetInfoResponse root tag. Only a
                    // response whose isSuccess is true yields a flowsheet.
                    GetFlowsheetInfoResponse response = XmlUtils.parseObject(result, "GetFlowsheetInfoResponse", GetFlowsheetInfoResponse.class);
                    if (!response.isSuccess()) {
                        callback.onError(null);
                    } else {
                        callback.onSuccess(response.getFlowsheet());
                    }
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });

        // The namespace must be set before posting, since the request is sent in the same call.
        request.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String uri = "FlowsheetInfo";

        String reqObj;
        try {
            reqObj = buildGetFlowsheetInfoRequest(episodeId);
        } catch (IOException e) {
            // The IOException is wrapped so callers see the same onError path as a network
            // failure.
            callback.onError(new ServerResponse(e));
            return null;
        }

        // The request is tied to the local user index held in Session.
        int localUserIndex = Session.getLocalUserIndex();
        request.postWithTimeout(uri, reqObj, localUserIndex);
        return request;
    }

    /**
     * Sends no request body. Each Flowsheet element in the reply is parsed into a Flowsheet inside
     * a ServerListResult.
     */
    static AsyncTask getFlowsheets(final FlowsheetsCallback callback) {
        CustomAsyncTask<ServerListResult<Flowsheet>> request = new CustomAsyncTask<>(new Callback<ServerListResult<Flowsheet>>() {

            @Override
            public void onTaskCompleted(ServerListResult<Flowsheet> result) {
                // The Status extra element is upper-cased before comparison, so "success" and
                // "Success" both count as success. A null result goes to onError.
                if (result == null || !StringUtilities.toUpperCaseSafe(result.getExtraElements().get("Status")).equals("SUCCESS")) {
                    callback.onError(null);
                } else {
                    List<Flowsheet> flowsheets = result.getItems();
                    // A successful reply with a null or empty list goes to onEmpty, so callers can
                    // tell "no flowsheets" apart from an error.
                    if (flowsheets == null || flowsheets.isEmpty()) {
                        callback.onEmpty();
                    } else {
                        callback.onSuccess(flowsheets);
                    }
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });

        request.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String uri = "Flowsheets";
        String listTag = "Flowsheet";

        request.getList(uri, null, Flowsheet.class, listTag);
        return request;
    }

    /**
     * Asks for readings between start and end for one episode. It follows the same null-return and
     * onError rules as getFlowsheetInfo.
     */
    static AsyncTask getReadings(String episodeId, Date start, Date end, final ReadingsCallback callback) {
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>() {

            @Override
            public void onTaskCompleted(String result) {
                if (StringUtils.isBlank(result)) {
                    callback.onError(null);
                } else {
                    GetReadingsResponse response = XmlUtils.parseObject(result, "GetReadingsResponse", GetReadingsResponse.class);
                    if (!response.isSuccess()) {
                        callback.onError(null);
                    } else {
                        // Passes the whole parsed response to the callback rather than extracting
                        // its contents.
                        callback.onSuccess(response);
                    }
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                callback.onError(response);
            }
        });

        request.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String uri = "Flowsheets/GetReadings";

        String reqObj;
        try {
            reqObj = buildGetReadingsRequest(episodeId, start, end);
        } catch (IOException e) {
            callback.onError(new ServerResponse(e));
            return null;
        }

        int localUserIndex = Session.getLocalUserIndex();
        request.postWithTimeout(uri, reqObj, localUserIndex);
        return request;
    }

    /**
     * Takes an already serialised request body from the caller. It returns nothing, so the task
     * cannot be cancelled by the caller.
     */
    static void addReadings(String request, final AddReadingsCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onTaskCompleted(String result) {
                // The Status tag is upper-cased first. SUCCESS and PARTIAL-SUCCESS get their own
                // callbacks; any other value, including a missing tag, goes to onError with null.
                String status = StringUtilities.toUpperCaseSafe(XmlUtils.getTagValue(result, "Status"));
                if ("SUCCESS".equals(status)) {
                    callback.onSuccess();
                } else if ("PARTIAL-SUCCESS".equals(status)) {
                    callback.onPartialSuccess();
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
        String uri = "Flowsheets/AddReadings";

        int localUserIndex = Session.getLocalUserIndex();
        task.postWithTimeout(uri, request, localUserIndex);
    }

    /**
     * Writes a GetFlowsheetInfoRequest root in the 2014 service namespace, holding a single
     * EpisodeID element.
     */
    private static String buildGetFlowsheetInfoRequest(String episodeId) throws IOException {
        XmlWriter xmlSerializer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
        final String rootTag = "GetFlowsheetInfoRequest";

        xmlSerializer.startDocument();
        xmlSerializer.startDefaultTag(rootTag);

        xmlSerializer.writeElement("EpisodeID", episodeId);

        xmlSerializer.endDefaultTag(rootTag);
        xmlSerializer.endDocument();
        return xmlSerializer.toString();
    }

    /**
     * Writes a GetReadingsRequest holding EpisodeID, StartInstant and EndInstant. Elements appear
     * in the XML in the order they are written here.
     */
    private static String buildGetReadingsRequest(String episodeId, Date start, Date end) throws IOException {
        XmlWriter s = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
        s.startDocument();
        final String tag = "GetReadingsRequest";
        s.startDefaultTag(tag);

        s.writeElement("EpisodeID", episodeId);
        // Both instants use the SERVER date format and are formatted with no Context.
        s.writeElement("StartInstant", DateUtil.formatDateOfType(null, start, DateUtil.DateFormatType.SERVER));
        s.writeElement("EndInstant", DateUtil.formatDateOfType(null, end, DateUtil.DateFormatType.SERVER));

        s.endDefaultTag(tag);
        s.endDocument();
        return s.toString();
    }

    interface FlowsheetInfoCallback {
        void onSuccess(Flowsheet flowsheet);
        void onError(ServerResponse response);
    }

    /**
     * There are three outcomes: success with a non-empty list, a successful but empty list, or an
     * error. The error may carry a ServerResponse or null.
     */
    interface FlowsheetsCallback {
        void onSuccess(List<Flowsheet> flowsheets);
        void onEmpty();
        void onError(ServerResponse response);
    }

    interface ReadingsCallback {
        void onSuccess(GetReadingsResponse readingsResponse);
        void onError(ServerResponse response);
    }

    /**
     * onPartialSuccess follows a PARTIAL-SUCCESS status. A null response in onError means the
     * reply arrived but did not report success.
     */
    interface AddReadingsCallback {
        void onSuccess();
        void onPartialSuccess();
        void onError(ServerResponse response);
    }
}
