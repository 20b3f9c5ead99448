package epic.mychart.android.library.appointments.Services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateResponse.Available2017Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2018Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2019Features;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AppointmentService
{
    public enum ChangeAppointmentType
    {
        RESCHEDULE,
        CANCEL,
        NONE
    }

    /**
     * Enum type for describing what type of cancel/reschedule is available for an appt.
     */
    public enum CancelRescheduleAvailability
    {
        /**
         * The appt can only be cancelled.
         */
        CANCEL,
        /**
         * The appt can only be rescheduled.
         */
        RESCHEDULE,
        /**
         * The appt can be both cancelled or rescheduled.
         */
        CANCEL_RESCHEDULE,
        /**
         * Neither cancelling nor rescheduling is available for the appt.
         */
        NONE
    }

    /**
     * Enum type for describing how we can cancel an appt.
     */
    public enum AppointmentCancellationType
    {
        /**
         * Appt can be cancelled by direct request to the server.
         */
        DIRECT,

        /**
         * Appt can be cancelled via sending a cancellation request to someone at the organization.
         */
        REQUEST,

        /**
         * Appt must be cancelled by call.
         */
        CALL,

        /**
         * Appt cannot be cancelled.
         */
        NONE
    }

    public enum WaitListUpdateAction
    {
        ADD(1),
        REMOVE(2);

        private final int _value;

        WaitListUpdateAction(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public interface FutureAppointmentsCallback
    {
        void onSuccess(@NonNull AppointmentListResponse appointments, @NonNull List<OrganizationInfo> organizations);
        void onError(@Nullable ServerResponse error);
    }

    public interface StringResultCallback
    {
        void onSuccess(String result);
        void onError(ServerResponse error);
    }

    public interface FutureAppointmentDetailsCallback
    {
        void onSuccess(Appointment appointment);
        void onError(ServerResponse error);
    }

    public interface PastAppointmentsCallback
    {
        void onSuccess(@NonNull List<Appointment> appointments, List<IncrementalLoadingTracker> tracker, List<OrganizationInfo> organizationInfos, boolean isMoreAvailable);
        void onError(ServerResponse error);
    }

    public interface PastAppointmentsPageCallback
    {
        void onSuccess(List<Appointment> appointments, @Nullable String loadMoreDat);
        void onError(ServerResponse error);
    }

    public interface WaitListUpdateCallback
    {
        void onAddSuccess();
        void onAddError(@Nullable ServerResponse error);

        void onRemoveSuccess();
        void onRemoveError(@Nullable ServerResponse error);
    }

    public interface RespondToOfferCallback
    {
        void onSuccess(RespondToOfferResponse offerResponse);
        void onError(ServerResponse error);
    }

    public interface PastAppointmentDetailsCallback
    {
        void onSuccess(PastAppointment appointment);
        void onError(ServerResponse error);
    }

    public interface VisitGuideCallback
    {
        void onVisitGuideLoaded(@Nullable GetVisitGuideResponse response);
        void onVisitGuideError(ServerResponse error);
    }

    public interface ConfirmAppointmentCallback
    {
        void onSuccess();
        void onError(@Nullable ServerResponse error);
    }

    /**
     * Any failure while writing returns an empty string, which respondToOffer turns into
     * onError(null) instead of a post.
     */
    private static String buildRespondToOfferRequest(boolean isAccept, Offer offer)
    {
        try
        {
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2014_Service);
            writer.startDocument(); // Prepare the XML document.
            writer.startDefaultTag("RespondToOfferRequest");
            writer.writeElement("IsAccept", Boolean.toString(isAccept));

            // Specify the offer.
            writer.startDefaultTag("Offer");
            writer.writeElement("ID", offer.getId());
            // offer.getWaitListEntry() is dereferenced here and below, so an offer without its
            // entry makes the build fail and return "".
            writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endDefaultTag("Offer");

            // Specify the viewed offers.
            writer.startDefaultTag("ViewedOffers");
            writer.startDefaultTag("OfferKey");
            writer.writeElement("ID", offer.getId());
            writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endDefaultTag("OfferKey");
            writer.endDefaultTag("ViewedOffers");

            writer.endDefaultTag("RespondToOfferRequest");
            writer.endDocument(); // Finish the request.
            return writer.toString(); // Make a String from the request.
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Responds to the offer for the provided {@link WaitListEntry waitListEntry}, with the provided
     * user response (either {@code true} or {@code false}).
     * @param waitListEntry The WaitListEntry to which the response corresponds.
     * @param isAccept Whether the offer is accepted.
     * @param callback A callback to be executed after the server has responded.
     */
    public static void respondToOffer(WaitListEntry waitListEntry, final boolean isAccept, final RespondToOfferCallback callback)
    {
        // The offer is taken from the entry's active offer; with no active offer the method
        // returns and the callback is never called.
        final Offer offer = waitListEntry.getActiveOffer();

        // Don't respond to a null offer.
        if (offer == null)
        {
            return;
        }

        // Create the task to send the request.
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                RespondToOfferResponse offerResponse = XmlUtils.parseResponse(result,
                        "RespondToOfferResponse", RespondToOfferResponse.class);

                if (offerResponse != null)
                {
                    callback.onSuccess(offerResponse);
                }
                else
                {
                    // A response that cannot be parsed is reported as an error with no
                    // ServerResponse.
                    callback.onError(null);
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                callback.onError(error);
            }
        });

        // Loading is shown for this request, unlike the background wait list and viewed-offer
        // requests.
        request.setShowLoading(true);
        request.setNamespace(Namespace.MyChart_2014_Service);

        String requestXml = buildRespondToOfferRequest(isAccept, offer);
        if (!StringUtilities.isEmpty(requestXml))
        {
            request.postWithTimeout("Visits/RespondToOffer", requestXml, Session.getLocalUserIndex());
        }
        else
        {
            callback.onError(null);
        }
    }

    public static void updateWaitList(Appointment appt, WaitListUpdateAction action, WaitListUpdateCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new Callback<String>()
        {
            @Override
            public void onSuccess(String responseXml)
            {
                AutoWaitListResponse response = new AutoWaitListResponse();
                try
                {
                    // The response is read under the AddAppointmentToWaitListResponse root for
                    // both ADD and REMOVE, because both actions post to the same endpoint and
                    // differ only in the AddRemove value.
                    response.readFromXml(XmlUtils.createParser(responseXml), "AddAppointmentToWaitListResponse");
                }
                catch (XmlPullParserException | IOException e)
                {
                    switch(action)
                    {
                        case ADD:
                            callback.onAddError(null);
                            break;
                        case REMOVE:
                            callback.onRemoveError(null);
                            break;
                    }
                    return;
                }

                // This line is reached only when parsing succeeded, so the callback gets a single
                // notification based on the response.
                boolean success = response.getSuccess();
                switch(action)
                {
                    case ADD:
                        if (success)
                        {
                            callback.onAddSuccess();
                        }
                        else
                        {
                            callback.onAddError(null);
                        }
                        break;
                    case REMOVE:
                        if (success)
                        {
                            callback.onRemoveSuccess();
                        }
                        else
                        {
                            callback.onRemoveError(null);
                        }
                        break;
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                switch(action)
                {
                    case ADD:
                        callback.onAddError(error);
                        break;
                    case REMOVE:
                        callback.onRemoveError(error);
                        break;
                }
            }
        });
        task.setShowLoading(false);
        task.setNamespace(Namespace.MyChart_2014_Service);

        // Adding and removing share this one endpoint; the action is told apart only by the
        // AddRemove element.
        final String methodName = "Visits/AddAppointmentToWaitList";
        try
        {
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2014_Service);
            writer.startDocument(); // Prepare the XML document.
            writer.startDefaultTag("AddAppointmentToWaitListRequest");
            writer.writeElement("CSN", appt.getVisitName());
            // AddRemove carries the enum's numeric value: 1 for ADD, 2 for REMOVE.
            writer.writeElement("AddRemove", String.valueOf(action.getValue()));
            // IsExternal is taken from whether the appointment's org info is valid, and OrgID from
            // its primary org info.
            writer.writeElement("IsExternal", Boolean.toString(appt.isOrgInfoValid()));
            writer.writeElement("OrgID", appt.getPrimaryOrgInfo().getOrganizationId());
            writer.endDefaultTag("AddAppointmentToWaitListRequest");
            writer.endDocument(); // Finish the request.

            task.postWithTimeout(methodName, writer.toString(), Session.getLocalUserIndex());
        }
        catch(Exception ex)
        {
            switch(action)
            {
                case ADD:
                    callback.onAddError(new ServerResponse(ex));
                    break;
                case REMOVE:
                    callback.onRemoveError(new ServerResponse(ex));
                    break;
            }
        }
    }

    /**
     * Builds an XML request document for the FutureAppointments request in order to allow the
     * task to post it with the appropriate parameters.
     * @param showExternal Whether external appointments should be included.
     * @param excludeEdVisits Whether to exclude ED visits from the response.
     * @param isHelloPatient Value written to the isHelloPatient element.
     * @return The XML request document formatted as a string.
     * @throws IOException if the request cannot be written.
     */
    private static String buildFutureAppointmentsRequest(@NonNull Boolean showExternal,
                                                         @NonNull Boolean excludeEdVisits,
                                                         @NonNull Boolean isHelloPatient)
            throws IOException {
        XmlWriter writer = new XmlWriter(Namespace.MyChart_2017_Service);
        writer.startDocument(); // Prepare the XML document.
        writer.startDefaultTag("GetFutureAppointmentsRequest");
        writer.writeElement("showExternal", showExternal.toString());
        // Category 9 is only requested when ED visits are not excluded.
        String visitCategoryList = excludeEdVisits ? "1,2,7,8" : "1,2,7,8,9";
        writer.writeElement("visitCategoryList", visitCategoryList);
        // groupPanels is always sent as "1" in this request.
        writer.writeElement("groupPanels", "1");
        writer.writeElement("isHelloPatient", isHelloPatient.toString());
        writer.endDefaultTag("GetFutureAppointmentsRequest");
        writer.endDocument(); // Finish the request.

        return writer.toString(); // Make a String from the request.
    }

    /**
     * Create request to confirm an appointment.
     *
     * @param appointment Appointment to update the confirm status of.
     * @return The XML request document formatted as a string.
     * @throws IOException if the request cannot be written.
     */
    private static String buildConfirmAppointmentRequest(Appointment appointment) throws IOException
    {
        // Prepare the XML document.
        XmlWriter writer = new XmlWriter(Namespace.MyChart_2019_Service);
        writer.startDocument();
        writer.startDefaultTag("ConfirmAppointmentRequest");

        // Csn is written only for a non-blank visit name, and Dat only for a non-blank getCsn();
        // the element names differ from the getters' names and are kept as the request expects
        // them.
        if (!StringUtils.isBlank(appointment.getVisitName()))
        {
            writer.writeElement("Csn", appointment.getVisitName());
        }
        // Related appointments are confirmed along with this one exactly when it has component
        // appointments.
        writer.writeElement("ShouldConfirmRelatedAppointments", Boolean.toString(appointment.hasComponentAppointments()));
        writer.writeElement("IsExternal", Boolean.toString(appointment.isOrgInfoValid()));
        writer.writeElement("OrgID", appointment.getPrimaryOrgInfo().getOrganizationId());
        if (!StringUtils.isBlank(appointment.getCsn()))
        {
            writer.writeElement("Dat", appointment.getCsn());
        }

        // Finish the request.
        writer.endDefaultTag("ConfirmAppointmentRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Builds the XML request for the future appointment details.
     * @param csn Encrypted or unencrypted CSN for the appointment.  The method parameter isCSNEncrypted will be set accordingly.
     * @param isCsnEncrypted Flag to indicate if the CSN is encrypted or not.
     * @param orgInfo  OrganizationInfo for the appointment.
     * @return The XML request document formatted as a string.
     * @throws IOException if an IO error occurs
     */
    private static String buildFutureAppointmentDetailsRequest(String csn,
                                                               boolean isCsnEncrypted,
                                                               OrganizationInfo orgInfo) throws IOException
    {
        // A null orgInfo is replaced with a default OrganizationInfo so the IsExternal and OrgID
        // elements are still written.
        orgInfo = orgInfo == null ? new OrganizationInfo() : orgInfo;
        XmlWriter writer = new XmlWriter(Namespace.MyChart_2014_Service);
        writer.startDocument(); // Prepare the XML document.
        writer.startDefaultTag("GetFutureAppointmentDetailsRequest");
        // A null CSN is written as an empty element, so the request always carries the CSN tag.
        writer.writeElement("CSN", (csn == null) ? "" : csn);
        writer.writeElement("IsCSNEncrypted", Boolean.toString(isCsnEncrypted));
        writer.writeElement("IsExternal", Boolean.toString(orgInfo.getExternal()));
        writer.writeElement("OrgID", orgInfo.getOrganizationId());
        writer.writeElement("GroupPanels", "1");
        // The request always says the client can receive wait list offers, so the details can
        // include offer data.
        writer.writeElement("CanReceiveWaitListOffers","1");
        writer.endDefaultTag("GetFutureAppointmentDetailsRequest");
        writer.endDocument(); // Finish the request.

        return writer.toString(); // Make a String from the request.
    }

    /**
     * Helper method for building the past appointment details request xml.
     * @param dat The DAT of the appointment.
     * @param csn The CSN of the appointment.
     * @param organizationInfo The organization of the appointment, if known.
     * @param organizationId The external organization ID, used when no organization info is given.
     * @return the xml string to send to the server
     * @throws IOException if the request cannot be written.
     */
    private static String buildPastAppointmentDetailsRequest(String dat, String csn, OrganizationInfo organizationInfo, String organizationId) throws IOException
    {
        XmlWriter writer = new XmlWriter(Namespace.MyChart_2017_Service);

        writer.startDocument(); // Prepare the XML document.

        writer.startDefaultTag("GetPastAppointmentDetailsRequest");

        // <DAT>
        writer.writeElement("DAT", dat);

        // Org info is chosen in order: the given OrganizationInfo, then a non-blank organizationId
        // (always sent as external), and otherwise not external with a null OrgID.
        if (organizationInfo != null)
        {
            // <IsExternal>
            writer.writeElement("IsExternal", Boolean.toString(organizationInfo.getExternal()));

            // <OrgID>
            writer.writeElement("OrgID", organizationInfo.getOrganizationId());
        }
        else if (!StringUtils.isBlank(organizationId))
        {
            // <IsExternal>
            writer.writeElement("IsExternal", Boolean.toString(true));

            // <OrgID>
            writer.writeElement("OrgID", organizationId);
        }
        else
        {
            writer.writeElement("IsExternal", Boolean.toString(false));
            writer.writeElement("OrgID", null);
        }

        // <CSN>
        writer.writeElement("CSN", csn);

        writer.endDefaultTag("GetPastAppointmentDetailsRequest");

        writer.endDocument(); // Finish the request.

        return writer.toString(); // Make a String from the request.
    }

    /**
     * Helper method for building the past appts request xml.
     * @param trackers The incremental loading trackers per organization, may be null.
     * @return the xml string to send to the server
     * @throws IOException if the request cannot be written.
     */
    private static String buildPastAppointmentsRequest(List<IncrementalLoadingTracker> trackers) throws IOException
    {
        XmlWriter writer = new XmlWriter(Namespace.MyChart_2017_Service);

        writer.startDocument(); // Prepare the XML document.

        writer.startDefaultTag("GetPastAppointmentsRequest");

        // <showExternal>
        writer.writeElement("showExternal", Boolean.toString(true));

        // Admissions are hidden unless the session has the past admissions feature.
        boolean admissionsAvailable = Session.hasFeature2019(Available2019Features.PAST_ADMISSIONS);
        writer.writeElement("hideAdmissions", Boolean.toString(!admissionsAvailable));

        // <nextAppointmentMap>
        writer.startDefaultTag("nextAppointmentMap");

        // A null tracker list sends an empty nextAppointmentMap, which asks for the first page.
        if (trackers != null)
        {
            for (IncrementalLoadingTracker tracker : trackers)
            {
                writer.startDefaultTag("IncrementalLoadingTracker");

                writer.startDefaultTag("Organization");
                writer.writeElement("OrganizationID", tracker.getOrganization().getOrganizationId());
                writer.writeElement("OrganizationName", tracker.getOrganization().getOrganizationName());
                writer.writeElement("IsExternal", Boolean.toString(tracker.getOrganization().getExternal()));
                writer.endDefaultTag("Organization");

                // Each organization's paging position is sent back as received, with a primary and
                // a secondary cursor and done flag for each.
                writer.writeElement("NextItemID", tracker.getNextItemId());
                writer.writeElement("Done", Boolean.toString(tracker.isDone()));
                writer.writeElement("SecondaryNextItemID", tracker.getSecondaryNextItemId());
                writer.writeElement("SecondaryDone", Boolean.toString(tracker.isSecondaryDone()));

                writer.endDefaultTag("IncrementalLoadingTracker");
            }
        }

        writer.endDefaultTag("nextAppointmentMap");

        // <loadCachedH2GData>
        writer.writeElement("loadCachedH2GData", Boolean.toString(true));

        writer.endDefaultTag("GetPastAppointmentsRequest");

        writer.endDocument(); // Finish the request.

        return writer.toString(); // Make a String from the request.
    }

    /**
     * Confirm the appointment.
     *
     * @param appointment The appointment to confirm
     * @param callback Called when success or failure.
     */
    public static void confirmAppointment(@NonNull Appointment appointment, @NonNull final ConfirmAppointmentCallback callback)
    {
        // With the panel appointments feature the full XML request is sent; otherwise the older
        // CSN-only request is used. When neither applies (no feature and a blank CSN) nothing is
        // sent and the callback is never called.
        if (Session.hasFeature2019(Available2019Features.PANEL_APPOINTMENTS))
        {
            sendConfirmAppointment(appointment, callback);
        }
        else if (!StringUtils.isBlank(appointment.getCsn()))
        {
            confirmAppointmentByCsn(appointment.getCsn(), callback);
        }
    }

    /**
     * Confirm the appointment via the CSN.
     * Call this if panel appointments feature is unavailable.
     *
     * @param csn CSN of the appointment.
     * @param callback Called when success or failure.
     */
    private static void confirmAppointmentByCsn(@NonNull String csn, @NonNull final ConfirmAppointmentCallback callback)
    {
        // The CSN is the only path parameter of the GET request.
        String[] params = new String[]{csn};
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                callback.onSuccess();
            }

            @Override
            public void onError(ServerResponse error)
            {
                callback.onError(error);
            }
        });

        request.getWithDefaultTimeout("confirmAppointment", params);
    }

    /**
     * Send the request to confirm an appointment.
     *
     * @param appointment Appointment to be confirmed.
     * @param callback Called when success or failure.
     */
    private static void sendConfirmAppointment(Appointment appointment, final ConfirmAppointmentCallback callback)
    {
        // A blank visit name returns without calling the callback, so a caller waiting on it gets
        // no answer.
        if (StringUtils.isBlank(appointment.getVisitName()))
        {
            return;
        }

        // Create the task to send the request.
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                ConfirmAppointmentResponse appointmentResponse = XmlUtils.parseResponse(result,
                        "ConfirmAppointmentResponse", ConfirmAppointmentResponse.class);

                // A parsed response that reports no success is treated the same as an unparseable
                // one: onError with a null error.
                if (appointmentResponse != null && appointmentResponse.getSuccess())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(null);
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                callback.onError(error);
            }
        });

        request.setNamespace(Namespace.MyChart_2019_Service);

        try
        {
            String requestXml = buildConfirmAppointmentRequest(appointment);
            // An empty request string is never posted, and in that case the callback is not
            // notified.
            if (!StringUtilities.isEmpty(requestXml))
            {
                // Post the request.
                request.postWithTimeout("confirmAppointment", requestXml, Session.getLocalUserIndex());
            }
        }
        catch (IOException e)
        {
            callback.onError(null);
        }
    }

    /**
     * Whether the Wait List feature is enabled.
     */
    public static boolean isWaitListEnabled()
    {
        // Either of the two access keys enables the wait list.
        return (Session.hasAccessForCurrent("AUTOWAITLIST") || Session.hasAccessForCurrent("APPTREVIEW"));
    }

    /**
     * @return Whether or not access has been granted to view past
     * appointments, consults or admissions.
     */
    public static boolean isPastAppointmentsEnabled()
    {
        // Access to any one of the three past-visit kinds enables past appointments.
        return (Session.hasAccessForCurrent("RECENTAPPTS") || Session.hasAccessForCurrent("RECENTVISITS") || Session.hasAccessForCurrent("ADMISSIONS"));
    }

    /**
     * Enum helper method for checking if an appointment should be disabled for rescheduling/cancelling
     *
     * @param appt Appointment object containing fields relevant to cancellation eligibility
     *
     * @return NONE if neither cancel nor reschedule is available; RESCHEDULE if the appt can only
     * be rescheduled; CANCEL if the appt can only be cancelled; CANCEL_RESCHEDULE if the appt can
     * be both cancelled and rescheduled
     */
    public static CancelRescheduleAvailability getCancelRescheduleAvailability(Appointment appt)
    {
        // Both checks are always run; canCancel goes through getCancellationType, so CALL counts
        // as cancellable here.
        boolean canReschedule = canReschedule(appt);
        boolean canCancel = canCancel(appt);

        if (canReschedule && canCancel)
        {
            return CancelRescheduleAvailability.CANCEL_RESCHEDULE;
        }
        else if (canReschedule)
        {
            return CancelRescheduleAvailability.RESCHEDULE;
        }
        else if (canCancel)
        {
            return CancelRescheduleAvailability.CANCEL;
        }

        return CancelRescheduleAvailability.NONE;
    }

    /**
     * @param appt an Appt object to be checked for cancellability
     *
     * @return DIRECT if the appt can be cancelled directly; REQUEST if a cancellation can be
     * requested; CALL if the department can be called; NONE otherwise.
     */
    public static AppointmentCancellationType getCancellationType(Appointment appt)
    {
        boolean hasDeptName             = appt.hasDepartmentName();
        boolean hasPhotos               = Session.hasProviderPhotos();
        boolean hasTelephealthFeature   = Session.hasFeature2018(Available2018Features.XORG_TELEHEALTH);

        /*
         * Direct or requested cancellation needs provider photos and, for external appointments,
         * the cross-organization telehealth feature.
         */
        boolean directTelehealth = hasPhotos &&
                (hasTelephealthFeature || !appt.isOrgInfoValid());

        // Otherwise, or once a cancel request has been sent, only calling remains.
        if (appt.isCancelRequestSent() || !directTelehealth)
        {
            // CALL is offered only when a department name exists; with no name there is no way
            // left to cancel.
            return hasDeptName ? AppointmentCancellationType.CALL : AppointmentCancellationType.NONE;
        }

        // DIRECT is checked before REQUEST, so an appointment allowing both is reported as DIRECT.
        if (appt.canCancelDirect())
        {
            return AppointmentCancellationType.DIRECT;
        }
        else if (appt.canCancelRequest())
        {
            return AppointmentCancellationType.REQUEST;
        }
        else
        {
            // Ended up here because the appointment doesn't allow a direct cancel or a cancel
            // request. Can it be called?
            return hasDeptName ? AppointmentCancellationType.CALL : AppointmentCancellationType.NONE;
        }
    }

    /**
     * @return Date representing the end of the future-appointment window (seven days from now,
     * rounded up)
     */
    public static Date getFutureWindowEnd()
    {
        // Seven days are added to the current local time, then hour and minute are set to their
        // maxima. For example, 10:15 on the 3rd gives 23:59 on the 10th; seconds and milliseconds
        // keep their current values.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 7);

        // Round up.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));

        return cal.getTime();
    }

    /**
     * Fetches a PastAppointment with the provided hnoId.
     * @param hnoId The dat identifying the appointment.
     * @param csn The visit number
     * @param organizationInfo The organization of the appointment, if known.
     * @param organizationId The external organization ID, applied to the loaded appointment if set.
     * @param callback Called on success or error.
     */
    @SuppressWarnings("ConstantConditions")
    public static void getPastAppointmentDetails(String hnoId, String csn, OrganizationInfo organizationInfo, String organizationId, final PastAppointmentDetailsCallback callback)
    {
        // With H2G enabled the details come from a POST whose body is parsed here; otherwise a
        // plain GET by hnoId is used, and csn, organizationInfo and organizationId are not sent on
        // that path.
        if (Session.hasFeature2017(Available2017Features.H2G_ENABLED))
        {
            CustomAsyncTask<ClinicalInfoResponse> request = new CustomAsyncTask<>(new Callback<ClinicalInfoResponse>()
            {
                @Override
                public void onSuccess(ClinicalInfoResponse result) throws Throwable
                {
                    PastAppointment appt = new PastAppointment();
                    XmlPullParser parser = XmlUtils.createParser(result.getBody());
                    appt.readFromXml(parser, "GetPastAppointmentDetailsResponse");

                    // A non-empty organizationId overrides the organization ID parsed from the
                    // response, but only when the response has primary org info.
                    if (!StringUtilities.isEmpty(organizationId) && appt.getPrimaryOrgInfo() != null)
                    {
                        appt.getPrimaryOrgInfo().setOrganizationId(organizationId);
                    }

                    callback.onSuccess(appt);
                }

                @Override
                public void onError(ServerResponse error)
                {
                    callback.onError(error);
                }
            });

            request.setNamespace(Namespace.MyChart_2017_Service);
            try
            {
                request.setResponseClass(ClinicalInfoResponse.class);
                String body = buildPastAppointmentDetailsRequest(hnoId, csn, organizationInfo, organizationId);
                request.postWithTimeout("Visits/PastAppointmentDetails", body, Session.getLocalUserIndex());
            }
            catch (IOException e)
            {
                callback.onError(new ServerResponse(e));
            }
        }
        else
        {
            CustomAsyncTask<PastAppointment> request = new CustomAsyncTask<>(new Callback<PastAppointment>()
            {
                @Override
                public void onSuccess(PastAppointment result)
                {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(ServerResponse error)
                {
                    callback.onError(error);
                }
            });

            // Actually start the request
            request.getObject("encounter", new String[]{hnoId}, PastAppointment.class, "Encounter");
        }
    }

    /**
     * Gets the visit guide so that patients can know how to prepare for an upcoming appointment.
     *
     * @param callback     A callback to be executed after the data has been fetched from the server.
     */
    public static void getVisitGuide(final VisitGuideCallback callback)
    {
        CustomAsyncTask<String> request = new CustomAsyncTask<String>(new Callback<String>()
        {
            @Override
            public void onSuccess(String responseBody)
            {
                GetVisitGuideResponse response = XmlUtils.parseResponse(
                        responseBody,
                        "GetPatientVisitGuideResponse",
                        GetVisitGuideResponse.class);
                callback.onVisitGuideLoaded(response);
            }

            @Override
            public void onError(ServerResponse error)
            {
                callback.onVisitGuideError(error);
            }
        });

        request.setNamespace(Namespace.MyChart_2017_Service);

        String methodName = "visits/guide";

        request.getWithTimeout(methodName, Session.getLocalUserIndex());
    }

    public static SchedulingType getSchedulingType()
    {
        // Native scheduling takes priority over web scheduling when both are allowed.
        if (isNativeSchedulingEnabled())
        {
            return SchedulingType.NATIVE;
        }
        else if (isWebSchedulingEnabled())
        {
            return SchedulingType.WEB;
        }
        else
        {
            return SchedulingType.UNALLOWED;
        }
    }

    public static String getTimeZoneDisplayName(@Nullable TimeZone timeZone, Date apptDate)
    {
        // If no timezone was provided, default to the system's timezone.
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }

        // The daylight name is used only when the zone observes daylight time and the appointment
        // date falls inside it, so the short name matches the appointment date and not today.
        boolean inDst = timeZone.useDaylightTime() && timeZone.inDaylightTime(apptDate);
        return timeZone.getDisplayName(inDst, TimeZone.SHORT, LocaleUtil.getLocale());
    }

    /**
     * @param appointment an Appt object to be checked for cancellability
     *
     * @return {@code true} if the provided appointment can be cancelled and {@code false} otherwise.
     */
    public static boolean canCancel(@NonNull Appointment appointment)
    {
        // Any type other than NONE counts, so an appointment that can only be cancelled by calling
        // still returns true.
        return getCancellationType(appointment) != AppointmentCancellationType.NONE;
    }

    /**
     * Each check can only veto; the appointment's own canReschedule flag decides only when the
     * session, web and appointment conditions all pass.
     */
    private static boolean canReschedule(@NonNull Appointment appt)
    {
        if (appt.isCancelRequestSent())
        {
            return false;
        }
        if (!Session.hasAccessForCurrent("RESCHEDULEAPPT"))
        {
            return false;
        }
        if (!WebLoginTokens.isMobileOptimizedWebAvailable())
        {
            return false;
        }
        // Appointments with component appointments are never reschedulable here.
        if (appt.hasComponentAppointments())
        {
            return false;
        }
        // Appointments with valid org info also require the H2G actions feature.
        if (appt.isOrgInfoValid() && !Session.hasH2GActions())
        {
            return false;
        }

        return appt.canReschedule();
    }

    /**
     * Whether the native appointment scheduling flow should be allowed.
     */
    private static boolean isNativeSchedulingEnabled()
    {
        return Session.hasAccessForCurrent("MOBSCHED");
    }

    /**
     * @return Whether appointment scheduling should be allowed.
     */
    public static boolean isSchedulingEnabled()
    {
        return (isWebSchedulingEnabled() || isNativeSchedulingEnabled());
    }

    /**
     * @return Whether the web schedule appointment flow should be allowed.
     */
    public static boolean isWebSchedulingEnabled()
    {
        // Web scheduling needs one of the three access keys and also the mobile optimized web to
        // be available.
        return (Session.hasAccessForCurrent("APPTSCHEDULE") || Session.hasAccessForCurrent("MAKEAPPT") || Session.hasAccessForCurrent("TKTSCHED"))
                && WebLoginTokens.isMobileOptimizedWebAvailable();
    }

    public static void getFutureAppointmentDetails(String csn,
                                                   boolean isCsnEncrypted,
                                                   int timeout,
                                                   OrganizationInfo orgInfo,
                                                   final FutureAppointmentDetailsCallback callback)
    {
        CustomAsyncTask<ClinicalInfoResponse> request =
                new CustomAsyncTask<>(new Callback<ClinicalInfoResponse>()
                {
                    @Override
                    public void onSuccess(ClinicalInfoResponse result)
                    {
                        Appointment appt = new Appointment();
                        try
                        {
                            XmlPullParser parser = XmlUtils.createParser(result.getBody());
                            appt.readFromXml(parser, "Appointment");
                            callback.onSuccess(appt);
                        }
                        catch (XmlPullParserException | IOException e)
                        {
                            callback.onError(null);
                        }
                    }

                    @Override
                    public void onError(ServerResponse error)
                    {
                        callback.onError(error);
                    }
                });

        // Either of the two 2017 features selects the 2017 namespace for this request; otherwise
        // the 2014 namespace is used.
        if (Session.hasFeature2017(Available2017Features.APPOINTMENT_FDI_LINKS) || Session.hasFeature2017(Available2017Features.H2G_ENABLED))
        {
            request.setNamespace(Namespace.MyChart_2017_Service);
        }
        else
        {
            request.setNamespace(Namespace.MyChart_2014_Service);
        }

        // A negative timeout is replaced by Session.getLocalUserIndex() before posting, so -1 from
        // getFutureAppointmentDetailsDefaultTimeout reaches this line and is swapped; zero and
        // positive values pass through unchanged.
        timeout = (timeout < 0) ? Session.getLocalUserIndex() : timeout;

        try
        {
            request.setResponseClass(ClinicalInfoResponse.class);
            String body = buildFutureAppointmentDetailsRequest(csn, isCsnEncrypted, orgInfo);
            request.postWithTimeout("Visits/FutureAppointmentDetails", body, timeout);
        }
        catch (IOException e)
        {
            callback.onError(new ServerResponse(e));
        }
    }

    public static void getFutureAppointmentDetailsDefaultTimeout(String csn,
                                                                 boolean isCsnEncrypted,
                                                                 OrganizationInfo orgInfo,
                                                                 final FutureAppointmentDetailsCallback callback)
    {
        getFutureAppointmentDetails(csn, isCsnEncrypted, -1, orgInfo, callback);
    }

    /**
     * Fetches the user's future appointments for display in the appointment list.
     *
     * @param callback   From which the results (or error) are delivered.
     */
    public static void getFutureAppointments(final FutureAppointmentsCallback callback)
    {
        if (Session.hasFeature2017(Available2017Features.H2G_ENABLED))
        {
            CustomAsyncTask<ClinicalInfoResponse> request =
                    new CustomAsyncTask<>(new Callback<ClinicalInfoResponse>()
                    {
                    @Override
                    public void onSuccess(ClinicalInfoResponse result)
                        {
                            // Build an AppointmentListResponse object from the result.
                            AppointmentListResponse appts = new AppointmentListResponse();

                            try
                            {
                                XmlPullParser parser = XmlUtils.createParser(result.getBody());
                                appts.readFromXml(parser, "GetFutureAppointmentsResponse");
                                callback.onSuccess(appts, result.getOrganizations());
                            }
                            catch (IOException | XmlPullParserException e)
                            {
                                callback.onError(null);
                            }
                        }

                    @Override public void onError(ServerResponse error)
                        {
                            callback.onError(error);
                        }
                    });

            request.setNamespace(Namespace.MyChart_2017_Service);

            // Include ED visits if the ED visits feature is enabled.
            boolean excludeEdVisits = !Session.hasFeature2019(Available2019Features.UPCOMING_ED_VISITS);
            try
            {
                request.setResponseClass(ClinicalInfoResponse.class);
                // The full list includes external appointments and sends isHelloPatient as false.
                String body = buildFutureAppointmentsRequest(Boolean.TRUE, excludeEdVisits, Boolean.FALSE);
                request.postWithTimeout("Visits/FutureAppointments", body, Session.getLocalUserIndex());
            }
            catch (IOException e)
            {
                callback.onError(new ServerResponse(e));
            }
        }
        else
        {
            final CustomAsyncTask<AppointmentListResponse> request = new CustomAsyncTask<>(new Callback<AppointmentListResponse>()
            {
                @Override
                public void onSuccess(AppointmentListResponse result)
                {
                    // The older endpoints return no organization list, so an empty list is passed
                    // to keep the onSuccess organizations argument non-null.
                    callback.onSuccess(result, new ArrayList<OrganizationInfo>());
                }

                @Override
                public void onError(ServerResponse error)
                {
                    callback.onError(error);
                }
            });

            Namespace namespace;
            String rootTag;

            CustomAsyncTask.Namespace nameSpaceForEndpoint = CustomAsyncTask.Namespace.MyChart_2012_Service;
            String endpoint = "futureAppointments";
            rootTag = "AppointmentListResult";

            // With the auto wait list feature the 2014 endpoint and its root tag replace the 2012
            // futureAppointments endpoint; otherwise the 2012 defaults stay.
            if (Session.hasFeature2014(AuthenticateResponse.Available2014Features.AutoWaitList))
            {
                nameSpaceForEndpoint = CustomAsyncTask.Namespace.MyChart_2014_Service;
                rootTag = "GetFutureAppointmentsResponse";
                endpoint = "Visits/FutureAppointments";
            }
            namespace = nameSpaceForEndpoint;

            // Set up the task to send the request.
            request.setNamespace(namespace);
            // A null parameter array is passed because this GET takes no path parameters.
            request.getObjectWithTimeout(endpoint, null, AppointmentListResponse.class, rootTag, Session.getLocalUserIndex());
        }
    }

    /**
     * Fetches user's future appointments for the purpose of generating a summary.
     *
     * @param timeout  The request timeout; a negative value uses the default.
     * @param callback From which the results (or error) are delivered (as a {@link String}).
     */
    public static void getFutureAppointmentsSummary(int timeout, final StringResultCallback callback)
    {
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                if (callback != null)
                {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                // Dismissible errors are swallowed and never reach the callback; a null callback
                // is allowed everywhere in this method.
                if (callback != null && !error.isDismissible())
                {
                    callback.onError(error);
                }
            }
        });

        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2017_Service;

        // Same rule as in getFutureAppointmentDetails: only a negative timeout is replaced by
        // Session.getLocalUserIndex(); zero is passed to the post as given.
        timeout = timeout < 0 ? Session.getLocalUserIndex() : timeout;

        request.setNamespace(namespace);
        // The request is skipped when the device is offline.
        request.setSkipIfOffline(true);

        try
        {
            // The summary request leaves out external appointments, excludes category 9 regardless
            // of feature flags, and marks the request as isHelloPatient.
            String body = buildFutureAppointmentsRequest(false, true, true);
            request.postWithTimeout("Visits/FutureAppointments", body, timeout);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new ServerResponse(e));
            }
        }
    }

    public static void getPastAppointmentsPage(String loadMoreDat, final PastAppointmentsPageCallback callback)
    {
        CustomAsyncTask<ServerListResult<Appointment>> request = new CustomAsyncTask<>(new Callback<ServerListResult<Appointment>>()
        {
            @Override
            public void onSuccess(ServerListResult<Appointment> result)
            {
                HashMap<String, String> metadata = result.getExtraElements();
                // A missing metadata map or a missing LoadMoreDAT key gives null, which the
                // callback takes as nullable.
                String loadMoreDATValue = metadata != null ? metadata.get("LoadMoreDAT") : null;
                callback.onSuccess(result.getItems(), loadMoreDATValue);
            }

            @Override
            public void onError(ServerResponse error)
            {
                callback.onError(error);
            }
        });

        request.setShowLoading(false);
        // The path parameters are "past" followed by the load-more cursor from the previous page.
        request.getList("appointments", new String[]{"past", loadMoreDat}, Appointment.class, "Appointment");
    }

    public static void getPastAppointments(List<IncrementalLoadingTracker> trackers, final PastAppointmentsCallback callback)
    {
        CustomAsyncTask<ClinicalInfoResponse> request =
                new CustomAsyncTask<>(new Callback<ClinicalInfoResponse>()
                {
                @Override
                public void onSuccess(ClinicalInfoResponse result)
                    {
                        // Build an AppointmentListResponse object from the result.
                        AppointmentListResponse appts = new AppointmentListResponse();

                        try
                        {
                            XmlPullParser parser = XmlUtils.createParser(result.getBody());
                            appts.readFromXml(parser, "GetPastAppointmentsResponse");
                            // Any exception while parsing or inside the callback is turned into an
                            // onError with that exception.
                            callback.onSuccess(appts.getAppointments(), appts.getIncrementalLoadingTrackers(), result.getOrganizations(), result.isMoreAvailable());
                        }
                        catch (Exception e)
                        {
                            callback.onError(new ServerResponse(e));
                        }
                    }

                @Override public void onError(ServerResponse error)
                    {
                        callback.onError(error);
                    }
                });
        request.setNamespace(Namespace.MyChart_2017_Service);

        try
        {
            request.setShowLoading(false);
            request.setResponseClass(ClinicalInfoResponse.class);
            String body = buildPastAppointmentsRequest(trackers);
            request.postWithTimeout("Visits/PastAppointments", body, Session.getLocalUserIndex());
        }
        catch (Exception e)
        {
            callback.onError(new ServerResponse(e));
        }
    }

    /**
     * Mark the provided offers as viewed by the user.
     *
     * @param offers The Offers to mark as viewed.
     */
    public static void markOffersAsViewed(List<Offer> offers)
    {
        // Create the task to send the request.
        CustomAsyncTask<String> request = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // We won't present a success message for this.
            }

            @Override
            public void onError(ServerResponse error)
            {
                // We won't present an error message for this; failures are ignored silently.
            }
        });

        request.setShowLoading(false);
        request.setNamespace(Namespace.MyChart_2014_Service);

        // An empty string means the request could not be built; nothing is posted and, as with any
        // outcome here, the caller is not told.
        String requestXml = buildMarkOffersAsViewedRequest(offers);
        if (!StringUtilities.isEmpty(requestXml))
        {
            request.postWithTimeout("Visits/MarkOffersAsViewed", requestXml, Session.getLocalUserIndex());
        }
    }

    /**
     * Marks the offers associated with the provided wait list entries as viewed.
     *
     * @param waitListEntries The wait list entries associated with the offers to be marked as viewed.
     */
    public static void markWaitListOffersAsViewed(List<WaitListEntry> waitListEntries)
    {
        // Only active offers are collected; an empty list still builds and posts a request with an
        // empty Offers element.
        List<Offer> offers = new ArrayList<>();
        for (WaitListEntry waitListEntry : waitListEntries)
        {
            Offer offer = waitListEntry.getActiveOffer();

            // Don't inform the server we viewed a null offer.
            if (offer == null)
            {
                continue;
            }

            offers.add(offer);
        }

        markOffersAsViewed(offers);
    }

    /**
     * Any failure while writing, including a null offer list or an offer without a wait list
     * entry, returns "".
     */
    private static String buildMarkOffersAsViewedRequest(List<Offer> offers)
    {
        try
        {
            XmlWriter writer = new XmlWriter(Namespace.MyChart_2014_Service);
            writer.startDocument(); // Prepare the XML document.

            writer.startDefaultTag("MarkOffersAsViewedRequest");

            // Add each offer that has been viewed to the request.
            writer.startDefaultTag("Offers");
            for (Offer offer : offers)
            {
                writer.startDefaultTag("OfferKey");
                writer.writeElement("ID", offer.getId());
                writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
                writer.endDefaultTag("OfferKey");
            }
            writer.endDefaultTag("Offers");

            writer.endDefaultTag("MarkOffersAsViewedRequest");
            writer.endDocument(); // Finish the request.
            return writer.toString(); // Make a String from the request.
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
