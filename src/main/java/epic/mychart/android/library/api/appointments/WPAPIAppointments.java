package epic.mychart.android.library.api.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.Date;

/**
 * A public API class for handling requests surrounding the Appointments functionality of WebPatient Android. This functionality allows users to view details about their upcoming and past appointments. This functionality also allows users to initiate the scheduling of new appointments.
 * */
public final class WPAPIAppointments {
    //region Constructors
        private WPAPIAppointments() {
        }
    //endregion

    //region Static Methods
        //region Deprecated
            /**
             * Determines if the user can access the schedule an appointment functionality.
             *
             * @deprecated use accessResultForScheduling instead
             */
            @Deprecated
            private static WPAccessResult accessResultForScheduleAppointment() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.SCHEDULE_APPOINTMENT.isServerSupported()) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                if (!BaseFeatureType.SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access Appointment After Visit Summaries.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForAppointmentAVS() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.PAST_APPOINTMENT.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access the appointment check-in functionality.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForAppointmentCheckIn() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!Session.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN)) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access the Appointments List.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForAppointmentsList() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.APPOINTMENTS_LIST.isServerSupported()) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                if (!BaseFeatureType.APPOINTMENTS_LIST.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access eCheck-in.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForECheckIn() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }


                if (!WebLoginTokens.isMobileOptimizedWebAvailable()) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                if (!Session.hasAccessForCurrent("ECHECKIN")) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;

            }

            /**
             * Determines if the user can access future appointment details.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForFutureAppointment() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.FUTURE_APPOINTMENT.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access on-demand video visits.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForOnDemandVideoVisit() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.QUICKSCHEDULE.isServerSupported()) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                if (!BaseFeatureType.QUICKSCHEDULE.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            /**
             * Determines if the user can access scheduling functionality.
             *
             * @deprecated
             */
            @Deprecated
            public static WPAccessResult accessResultForScheduling() {
                //Check WebScheduling perms if Classic Scheduling returns false
                WPAccessResult scheduleAppointmentAccess = accessResultForScheduleAppointment();
                // Classic scheduling wins when allowed. Web scheduling is the fallback, and if
                // both are denied the classic result is returned, so callers see the classic
                // denial reason rather than the web one.
                if (scheduleAppointmentAccess == WPAccessResult.ACCESS_ALLOWED) {
                    return WPAccessResult.ACCESS_ALLOWED;
                }
                if (accessResultForWebScheduleAppointment() == WPAccessResult.ACCESS_ALLOWED) {
                    return WPAccessResult.ACCESS_ALLOWED;
                }
                return scheduleAppointmentAccess;
            }

            /**
             * Determines if the user can access web-based scheduling functionality.
             *
             * @deprecated use accessResultForScheduling instead
             */
            @Deprecated
            private static WPAccessResult accessResultForWebScheduleAppointment() {
                if (!SessionUtil.isLoggedIn()) {
                    return WPAccessResult.NOT_AUTHENTICATED;
                }

                if (!BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.isServerSupported()) {
                    return WPAccessResult.MISSING_SERVER_UPDATE;
                }

                if (!BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
                    return WPAccessResult.MISSING_SECURITY;
                }

                return WPAccessResult.ACCESS_ALLOWED;
            }

            @Deprecated
            private static Intent makeCheckInIntent(Context packageContext, String csn, Date appointmentDate, IWPPatient patient, boolean bluetoothMode, boolean isManualArrival) {
                // Any missing input (a blank CSN, null date or null patient) or denied access
                // yields null instead of an intent.
                if (accessResultForAppointmentCheckIn() != WPAccessResult.ACCESS_ALLOWED ||
                        StringUtils.isBlank(csn) || appointmentDate == null || patient == null) {
                    return null;
                }

                // The patient is cast to PatientAccess, so an IWPPatient of any other
                // implementation would fail here.
                return AppointmentLocationManager.createCheckInIntent(
                        packageContext,
                        csn, appointmentDate,
                        (PatientAccess) patient,
                        bluetoothMode,
                        isManualArrival);
            }

            /**
             * Retrieves an {@link Intent} which can launch the {@code Activity} that allows the user to self-arrive for the appointment with the given CSN.
             *
             * <p>In order to ascertain if the user has access to this functionality, use {@link #accessResultForAppointmentCheckIn()}</p>
             *
             * @param packageContext The {@code Context} in which the {@code Activity} will run.
             * @param appointmentCSN The CSN of the appointment for which self-arrival will be enabled.
             * @param appointmentDate The {@code Date} on which the appointment will occur.
             * @param patient The Patient whose appointment this is.
             * @param selfArrivalMechanism The automated self-arrival mechanism (if any) associated with this appointment
             * @return An {@link Intent} which can launch the activity in which the user may self-arrive or
             *     {@code null} if they may not.
             *
             * @deprecated
             */
            @Deprecated
            @SuppressWarnings("deprecation")
            public static Intent getCheckInIntentForCSN(Context packageContext, String appointmentCSN, Date appointmentDate, IWPPatient patient, WPAppointmentSelfArrivalMechanism selfArrivalMechanism) {

                // Only BLUETOOTH_BEACONS and USER_INITIATED set flags. Any other mechanism,
                // including null, passes both flags as false.
                final boolean bluetoothEnabled = selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
                final boolean isManualArrival = selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.USER_INITIATED;

                return makeCheckInIntent(packageContext, appointmentCSN, appointmentDate, patient, bluetoothEnabled, isManualArrival);
            }

            /**
             * Retrieves an {@link Intent} which can launch the {@code Activity} that allows the user to self-arrive for the given appointment.
             *
             * <p>In order to ascertain if the user has access to this functionality, use {@link #accessResultForAppointmentCheckIn()}</p>
             *
             * @param packageContext The {@code Context} in which the {@code Activity} will run.
             * @param appointment The appointment (monitored to be at an organization for which self arrival is possible) for which self arrival will be enabled.
             * @return An {@link Intent} which can launch the activity in which the user may self-arrive or
             *     {@code null} if they may not.
             *
             * @deprecated
             */
            @Deprecated
            public static Intent getCheckInIntentForMonitoredAppointment(Context packageContext, IWPAppointment appointment) {
                // The appointment must not be null, since its fields are read before any check.
                return getCheckInIntentForCSN(packageContext, appointment.getCsn(), appointment.getDisplayTime(), appointment.getPatient(), appointment.getSelfArrivalMechanism());
            }

            /**
             * Create a intent to view after visit summary for an appointment.
             *
             * @param context Package Context from the activity/fragment
             * @param csn     The appointment csn.
             * @return Intent
             * @deprecated
             */
            @Deprecated
            public static Intent makeAppointmentAVSIntent(Context context, String csn) {
                if (StringUtils.isBlank(csn)) {
                    return null;
                }
                // When the homepage is accessible, the request goes through the deep-link route
                // and this method returns whatever that gives, possibly null, without falling back
                // to the dedicated activity. The per-feature check applies only when the homepage
                // is not accessible.
                if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
                    return DeepLinkManager.getIntentForUrlIfAllowed(WPAPIActivity.AppointmentAVS(csn), context);
                }

                if (accessResultForAppointmentAVS() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }
                return AppointmentAfterVisitSummaryActivity.createIntent(context, csn);
            }

            /**
             * Get the intent for the appointments list.
             *
             * @param packageContext - Package Context from the activity/fragment
             * @return Intent for the appointments list, or null if the user may not access it
             * @deprecated
             */
            @Deprecated
            public static Intent makeAppointmentsListIntent(Context packageContext) {
                if (accessResultForAppointmentsList() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }
                return AppointmentsListFragment.createIntent(packageContext);
            }

            /**
             * Create a intent to view eCheckIn for an appointment.
             *
             * @param context Package Context from the activity/fragment
             * @param csn     The appointment csn.
             * @return Intent
             * @deprecated
             */
            @Deprecated
            public static Intent makeECheckInIntent(Context context, String csn, boolean mobileExperience) {
                if (StringUtils.isBlank(csn)) {
                    return null;
                }

                // Same ordering as the AVS intent: the deep-link path is tried first, and the
                // eCheck-in access check only guards the fallback activity.
                if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
                    return DeepLinkManager.getIntentForUrlIfAllowed(WPAPIActivity.ECheckIn(csn, mobileExperience), context);
                }

                if (accessResultForECheckIn() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }
                // The organization info is built with false and the trailing flag is FALSE, so the
                // fallback activity always starts without those options.
                return WebCheckInOnlineActivity.createIntent(context, csn, new OrganizationInfo(false), null, mobileExperience, Boolean.FALSE);
            }

            /**
             * Create a intent to a future appointment detail.
             *
             * @param context Package Context from the activity/fragment
             * @param csn     The appointment csn.
             * @return Intent for the future appointment detail, or null if the user may not access it
             * @deprecated
             */
            @Deprecated
            public static Intent makeFutureAppointmentDetailIntent(Context context, String csn) {
                if (StringUtils.isBlank(csn)) {
                    return null;
                }
                // Deep-link first when the homepage is available; otherwise the future appointment
                // access check guards the fragment intent.
                if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
                    return DeepLinkManager.getIntentForUrlIfAllowed(WPAPIActivity.FutureAppointmentDetails(csn), context);
                }

                if (accessResultForFutureAppointment() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }
                return FutureAppointmentFragment.createIntentWithDetails(context, csn, false, null, null, null);
            }

            /**
             * Creates an ondemand video visit {@link Intent} which launches on the user's device
             *
             * @param packageContext Package Context from the activity/fragment
             * @return an {@link Intent} representing the QS activity
             * @deprecated
             */
            @Deprecated
            public static Intent makeOnDemandVideoVisitIntent(final Context packageContext) {
                if (accessResultForOnDemandVideoVisit() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }

                Intent intent = new Intent(packageContext, BaseFeatureType.QUICKSCHEDULE.getActivityClass());

                BaseFeatureType.QUICKSCHEDULE.modifyIntent(intent, packageContext);

                return intent;
            }

            /**
             * Create schedule appointment intent that will open either web scheduling or standard appointment scheduling based on access privileges granted to patient.
             *
             * @param packageContext Package Context for creating the intent
             * @return {@link Intent} to schedule an appointment, or {@code null} if we could not create one
             * @deprecated
             */
            @Deprecated
            public static Intent makeSchedulingIntent(Context packageContext) {
                //Open Scheduling based on access perms
                Intent intent;
                // The order matches accessResultForScheduling: classic scheduling is preferred
                // over web scheduling, and null is returned only when both are denied.
                if (accessResultForScheduleAppointment() == WPAccessResult.ACCESS_ALLOWED) {
                    intent = ScheduleStartActivity.createStartIntent(packageContext, ScheduleStartActivity.Origin.LIBRARY);
                    return intent;
                }

                if (accessResultForWebScheduleAppointment() == WPAccessResult.ACCESS_ALLOWED) {
                    intent = new Intent(packageContext, WebSchedulingActivity.class);
                    return intent;
                }
                return null;
            }

            /**
             * Creates an ondemand video visit {@link Intent} which launches on the user's device
             *
             * @param packageContext Package Context from the activity/fragment
             * @return an {@link Intent} representing the QS activity
             * @deprecated
             */
            @Deprecated
            public static Intent makeOnDemandVideoVisitIntent(final Context packageContext, String rfvId) {
                if (accessResultForOnDemandVideoVisit() != WPAccessResult.ACCESS_ALLOWED) {
                    return null;
                }

                Intent intent = new Intent(packageContext, BaseFeatureType.QUICKSCHEDULE.getActivityClass());

                BaseFeatureType.QUICKSCHEDULE.modifyIntent(intent, packageContext);

                // Extra parameters set by modifyIntent are kept and appended to, not replaced; the
                // list is created only when modifyIntent left none.
                ArrayList<Parameter> extraParameters = intent.getParcelableArrayListExtra("extraParameters");
                if (extraParameters == null) {
                    extraParameters = new ArrayList<>();
                }
                // The same reason-for-visit id is sent under both keys. A null rfvId is passed
                // through unchecked.
                extraParameters.add(new Parameter("rfvId", rfvId));
                extraParameters.add(new Parameter("selRfvId", rfvId));

                intent.putParcelableArrayListExtra("extraParameters", extraParameters);

                return intent;
            }

            /**
             * Create a intent to view eCheckIn for an appointment.
             *
             * @param context     Package Context from the activity/fragment
             * @param appointment The appointment.
             * @return Intent
             * @deprecated
             */
            @Deprecated
            public static Intent makeECheckInIntent(Context context, IWPAppointment appointment) {
                if (appointment == null) {
                    return null;
                }

                // The appointment form always requests the non-mobile experience.
                return makeECheckInIntent(context, appointment.getCsn(), false);
            }
        //endregion
    //endregion

}
