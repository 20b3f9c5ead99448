/*
 * Builds and posts the XML requests behind a video visit (initialization, provider status,
 * connection status and streaming status) and opens a visit's contextual feature link.
 * getProviderStatus, initializeVideoVisit and setConnectionStatus each wrap the caller's listener
 * in a Callback, set up a CustomAsyncTask with no loading indicator and a service namespace, write
 * the request with XmlWriter and post it with a timeout. Responses are parsed with XmlUtils into
 * response classes, and a body that fails to parse reaches the listener as onError(null).
 * Exceptions while building or posting go to onError wrapped in a ServerResponse. The streaming
 * status request is only built as a string here and is posted by its caller.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Activity;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for telemedicine video visits in MyChart.
 */
public final class TelemedicineUtil {
    /**
     * Each listener pairs a success callback with onError; the error argument may be null when a
     * response body is missing or fails to parse.
     */
    public interface InitVideoListener {
        void onSuccess(InitVideoResponse initVideoResponse);
        void onError(ServerResponse error);
    }

    public interface WaitRoomStatusListener {
        void onSuccess(String xml);
        void onError(ServerResponse error);
    }

    public interface HangupListener {
        void onSuccess(String xml);
        void onError(ServerResponse error);
    }

    public interface ProviderStatusListener {
        void onSuccess(GetProviderStatusResponse getProviderStatusResponse);
        void onError(ServerResponse error);
    }

    /**
     * Launch the Video Visit entry FDI.
     */
    public static void launchContextualFdi(Appointment apt, String fdi, Activity activity) {
    	// Create feature parameters
    	List<FeatureItem> featureParams = TelemedicineUtil.buildVisitIdentifiers(apt);

        // Launch FDI
        CustomFeature customFeature = new CustomFeature();
        // The feature is marked not required and typed as contextual, then opened with the visit
        // identifiers for the appointment's primary organization.
        customFeature.setFdiIdAndRequired(fdi, false);
        customFeature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
        customFeature.open(activity, featureParams, apt.getPrimaryOrgInfo());
    }

    /**
     * Builds the contextual identifiers for a video visit entry point
     * @param apt The video visit
     * @return The Feature Param list
     */
    public static List<FeatureItem> buildVisitIdentifiers(Appointment apt) {
		// Both identifiers share context namespace "1".
		String contextNamespace = "1";

		String csnName = "CSN";
		// The CSN item takes the appointment's visit name and the DAT item takes getCsn, the same
		// pairing getProviderStatus (CSN) and the status requests (Dat) use.
		String csnValue = apt.getVisitName();
		FeatureItem csn = new FeatureItem(contextNamespace, csnName, csnValue);

		String datName = "DAT";
		String datValue = apt.getCsn();
		FeatureItem dat = new FeatureItem(contextNamespace, datName, datValue);

		List<FeatureItem> featureParams = new ArrayList<>(2);
		featureParams.add(csn);
		featureParams.add(dat);
		return featureParams;
    }

    public static CustomAsyncTask<String> getProviderStatus(Appointment appointment, final ProviderStatusListener listener) {
        Callback<String> findCallback = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(String xml) {
                GetProviderStatusResponse response = XmlUtils
                        .parseResponse(xml,"GetProviderStatusResponse", GetProviderStatusResponse.class);
                // A body that does not parse becomes onError(null), so listeners must accept a
                // null error.
                if (response == null) {
                    listener.onError(null);
                    return;
                }
                listener.onSuccess(response);
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<>(findCallback);
        task.setShowLoading(false);
        // Provider status uses the 2019 service namespace while the other requests use the 2013
        // one; the writer below is given the same namespace as the task.
        task.setNamespace(Namespace.MyChart_2019_Service);
        try {
            // Build request
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2019_Service);
            OrganizationInfo orgInfo = appointment.getPrimaryOrgInfo();

            writer.startDocument();
            writer.startDefaultTag("GetProviderStatus");
            writer.writeElement("CSN", appointment.getVisitName());
            // Unlike the other requests, IsExternal and OrgID are always written; if the org info
            // or its external flag is null, the exception is caught below and reported through
            // onError.
            writer.writeElement("IsExternal", orgInfo.getExternal().toString());
            writer.writeElement("OrgID", orgInfo.getOrganizationId());
            writer.endDefaultTag("GetProviderStatus");
            writer.endDocument();

            task.postWithTimeout("Telemedicine/GetProviderStatus", writer.toString(), Session.getLocalUserIndex());
        } catch (Exception e) {
            // A failure while building or posting is reported through the listener and null is
            // returned, so callers must handle a null task.
            listener.onError(new ServerResponse(e));
            return null;
        }

        return task;
    }

    /**
     * Creates a new AsyncTask to initialize a video visit.
     * @param apt Appointment to start video visit on.
     * @param listener The initialize video callback.
     * @return The AsyncTask so that it can be canceled if necessary.
     */
    public static CustomAsyncTask<String> initializeVideoVisit(Appointment apt, final InitVideoListener listener) {
        OrganizationInfo orgInfo = apt.getPrimaryOrgInfo();
        // The org ID stays null when the appointment has no primary org info.
        String orgId = orgInfo == null ? null : orgInfo.getOrganizationId();
        // The org elements are written only when isOrgInfoValid is true and an org ID exists; for
        // example, valid org info with a null ID sends only Dat.
        boolean isExternal = apt.isOrgInfoValid();

        Callback<String> findCallback = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(String xml) {
                InitVideoResponse initVideoResponse =
                        XmlUtils.parseResponse(xml, "InitializeResponse", InitVideoResponse.class);
                if (initVideoResponse == null) {
                    listener.onError(null);
                    return;
                }

                listener.onSuccess(initVideoResponse);
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<>(findCallback);
        task.setShowLoading(false);
        task.setNamespace(Namespace.MyChart_2013_Service);
        try {
            // Build request
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2013_Service);
            writer.startDocument();
            writer.startDefaultTag("TelemedicineInitialize");
            writer.writeElement("Dat", apt.getCsn());

            if (isExternal && orgId != null) {
                writer.writeElement("IsExternal", Boolean.toString(true));
                writer.writeElement("OrgID", orgId);
            }
            writer.endDefaultTag("TelemedicineInitialize");
            writer.endDocument();

            // Posting happens inside the try, so a post failure also reaches onError and the
            // method returns null.
            task.postWithTimeout("Telemedicine/Initialize", writer.toString(), Session.getLocalUserIndex());
        } catch (Exception e) {
            listener.onError(new ServerResponse(e));
            return null;
        }

        return task;
    }

    /**
     * Checks the session for the XORG_TELEHEALTH feature.
     */
    public static boolean isTelehealthEnabled() {
        return Session.hasFeature2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH);
    }

    /**
     * Tell the server that the patient has hung up the video call
     * @param appointment
     * @param videoVisitKey
     * @param listener
     */
    public static void sendHangupStatus(Appointment appointment, String videoVisitKey, final HangupListener listener) {
        // The caller's listener is optional; with null, as the waiting room passes, the hangup is
        // sent without waiting for a result.
        setConnectionStatus(appointment, videoVisitKey, ConnectionStatus.Hangup, new ConnectionStatusListener() {
            @Override
            public void onSuccess(String xml) {
                if (listener != null)
                    listener.onSuccess(xml);
            }

            @Override
            public void onError(ServerResponse error) {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    private interface ConnectionStatusListener {
        void onSuccess(String xml);
        void onError(ServerResponse error);
    }

    /**
     * AsyncTask to set a video visit status.
     * @param appointment Appointment to start video visit on.
     * @param videoVisitKey Initialized video visit ID.
     * @param status The connection status.
     * @param listener The set connection status callback.
     */
    private static void setConnectionStatus(Appointment appointment, String videoVisitKey, ConnectionStatus status,
                                            final ConnectionStatusListener listener) {
        Callback<String> findCallback = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(String xml) {
                // Any non-null body counts as success; a null body goes to onError with a null
                // error.
                if (xml == null) {
                    listener.onError(null);
                    return;
                }

                listener.onSuccess(xml);
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<>(findCallback);
        task.setShowLoading(false);
        task.setNamespace(Namespace.MyChart_2013_Service);
        try {
            // Build request
            // Note: hard coded operating system
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2013_Service);
            writer.startDocument();
            writer.startDefaultTag("TelemedicineSetConnectionStatus");
            writer.writeElement("Dat", appointment.getCsn());
            writer.writeElement("VideoVisitKey", videoVisitKey);
            // The status is written as its numeric value, so Hangup becomes "2" and WaitRoom
            // becomes "3".
            writer.writeElement("ConnectionStatus", status.getValue() + "");
            writer.writeElement("OperatingSystem", Integer.toString(4));

            OrganizationInfo orgInfo = appointment.getPrimaryOrgInfo();
            String orgId = orgInfo == null ? null : orgInfo.getOrganizationId();

            // The same rule as initialization: the org elements appear only with valid org info
            // and a non-null org ID.
            if (appointment.isOrgInfoValid() && orgId != null) {
                writer.writeElement("IsExternal",  Boolean.toString(true));
                writer.writeElement("OrgID", orgId);
            }

            writer.endDefaultTag("TelemedicineSetConnectionStatus");
            writer.endDocument();

            task.postWithTimeout("Telemedicine/SetConnectionStatus", writer.toString(), Session.getLocalUserIndex());
        } catch (Exception e) {
            // No task is returned, so callers cannot cancel a connection status request.
            listener.onError(new ServerResponse(e));
            return;
        }
    }

    public static void sendWaitRoomStatus(Appointment appointment, String videoVisitKey, final WaitRoomStatusListener listener) {
        // Like sendHangupStatus, this accepts a null listener.
        setConnectionStatus(appointment, videoVisitKey, ConnectionStatus.WaitRoom, new ConnectionStatusListener() {
            @Override
            public void onSuccess(String xml) {
                if (listener != null)
                    listener.onSuccess(xml);
            }

            @Override
            public void onError(ServerResponse error) {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }


    /**
     * Only builds the request body and does not post it; on failure the initial value of temp is
     * returned instead of XML and, when an activity is given, the exception goes to its error
     * handling.
     */
    public static String createStreamingStatusRequest(String dat, String videoVisitKey, String streamingStatusValue,
                                               MyChartActivity activity, boolean isExternal, String organizationId) {
        String temp = "";
        try {
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2013_Service);

            // Build request
            writer.startDocument();
            writer.startDefaultTag("SetStreamingStatus");

            writer.writeElement("Dat", dat);
            writer.writeElement("VideoVisitKey", videoVisitKey);
            writer.writeElement("StreamingStatus", streamingStatusValue);

            // The org elements are added only for an external visit with a non-null organization
            // ID.
            if (isExternal && organizationId != null) {
                writer.writeElement("IsExternal", Boolean.toString(true));
                writer.writeElement("OrgID", organizationId);
            }

            writer.endDefaultTag("SetStreamingStatus");
            writer.endDocument();

            temp = writer.toString();
        }
        catch (Exception e) {
            if (activity != null) {
                ServerResponse errorResponse = new ServerResponse();
                errorResponse.setException(e);
                activity.handleErrorResult(errorResponse, false);
            }
        }

        return temp;
    }

    public static String createDetachedStreamingStatusRequest(String dat, String videoVisitKey, String streamingStatusValue,
                                                              boolean isExternal, String organizationId) {
        // With a null activity the catch block reports nothing, so this form suits callers that
        // have no activity, such as a background service.
        return createStreamingStatusRequest(dat, videoVisitKey, streamingStatusValue, null, isExternal, organizationId);
    }

    /**
     * The int values are the codes setConnectionStatus writes, and getEnum maps codes back.
     */
    public enum ConnectionStatus {
        Unknown(-1),
        Joined(1),
        Hangup(2),
        WaitRoom(3);

        private final int value;
        ConnectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
          return this.value;
        }

        /**
         * Non-numeric text or null yields Unknown, while "2" yields Hangup.
         */
        public static ConnectionStatus getEnum(String status) {
            try {
                return getEnum(Integer.valueOf(status));
            } catch (NumberFormatException ex) {
                return Unknown;
            }
        }

        /**
         * Codes outside 1 to 3 map to Unknown, so Unknown's own -1 also maps back to Unknown.
         */
        public static ConnectionStatus getEnum(int status) {
            switch (status) {
                case 1:
                    return Joined;
                case 2:
                    return Hangup;
                case 3:
                    return WaitRoom;
                default:
                    return Unknown;
            }
        }
    }
}
