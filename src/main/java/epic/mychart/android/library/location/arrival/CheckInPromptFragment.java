/*
 * Presents the prompt that asks whether the patient has arrived for an appointment, reading its
 * appointment from a parcelled CheckInData argument, and acts on the user's choice.
 * populateContent validates the data and wires the three buttons. Check in posts an XML request
 * through requestCheckIn and branches on the callback: the outcome is either an error path that
 * finishes the activity, an error dialog with a blacklisted CSN, or navigation to
 * CheckInResultFragment. The other two buttons cancel and blacklist the appointment, or either
 * schedule a snooze or report a cancel, and then finish the hosting activity. The CheckInListener
 * from AppointmentLocationManager is fetched fresh at each step and may be absent.
 */
package epic.mychart.android.library.location.arrival;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.Services.CheckInAppointmentResponse;
import epic.mychart.android.library.appointments.Services.ResponseCallback;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Displays the prompt for auto check-in functionality
 *
 */
public class CheckInPromptFragment extends ArrivalInfoFragment
{
    //region Properties

    /**
     * The Check In data
     */
    private CheckInData getCheckInData()
    {
        // With no arguments at all, the component is asked to finish and null is returned, so
        // callers receive null rather than an exception.
        if (getArguments() == null)
        {
            host.finishComponent(getId());
            return null;
        }
        // Read under the same key that newInstance writes; a bundle that lacks it also yields null
        // here.
        return getArguments().getParcelable("checkInData");
    }

    //endregion

    //region Fragment Construction

    /**
     * Creates a new instance of the `CheckInPromptFragment`
     *
     * @param userContext The context for the user
     * @param checkInData The check in data for the fragment's appointment
     *
     * @return A new instance of the `CheckInPromptFragment`
     */
    public static CheckInPromptFragment newInstance(UserContext userContext, CheckInData checkInData)
    {
        CheckInPromptFragment fragment = new CheckInPromptFragment();

        Bundle bundle = ArrivalInfoFragment.createArguments(userContext);
        // The check-in data sits in the same bundle as the user context, so both survive the
        // fragment being recreated from its arguments.
        bundle.putParcelable("checkInData", checkInData);

        fragment.setArguments(bundle);
        return fragment;
    }

    //endregion

    //region Helper Functions

    /**
     * Cancel the current request to check in and blacklist the appointment
     */
    private void cancelCheckIn()
    {
        // The listener is notified before the blacklist is written and the activity finishes.
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();

        if (listener != null)
        {
            listener.didCancelCheckInWorkflow();
        }

        // Blacklisting by CSN is what the "don't ask again" button leads to, since populateContent
        // wires this method to the negative button, which is only visible when the appointment
        // allows it.
        AppointmentLocationManager.blacklistAppointment(getContext(), getCheckInData().getCsn());
        finishActivity();
    }


    /**
     * Handles behaviour of arrival buttons
     *
     * @param confirmingArrival whether a later reminder should be scheduled
     */
    private void handleArrivalChoice(final boolean confirmingArrival)
    {
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();

        // The flag is isEligibleForCheckIn from populateContent: when true the prompt is snoozed
        // for a later reminder and the listener is not told of a cancel; when false only the
        // cancel is reported.
        if (confirmingArrival)
        {
            AppointmentArrivalMonitoringManager.scheduleSnooze(getContext(), getCheckInData().getArrivalAppointment());
        }
        else if(listener != null)
        {
            listener.didCancelCheckInWorkflow();
        }

        finishActivity();
    }

    /**
     * Checks the patient into the department
     */
    private void checkIn()
    {
        // start monitoring if it isn't already active
        if (!getCheckInData().isActive())
        {
            // Monitoring is restored only when the check-in data is not already active, so an
            // arrival detected by monitoring does not restart it.
            AppointmentArrivalMonitoringManager.restoreMonitoring(getContext());
        }

        // The loading dialog is shown here and dismissed in every callback branch before any
        // further UI is shown.
        LoadingDialog.show(this);

        // Cache the activity for the broadcasts sent after the response
        final FragmentActivity activity = getActivity();

        // requestCheckIn routes a failed request to onResponse and the raw result XML to onError,
        // so in this callback onResponse is the transport-failure path and onError parses the
        // server's answer.
        requestCheckIn(getCheckInData(), new ResponseCallback()
        {
            @Override
            public void onResponse (ServerResponse response){
                // On failure the workflow is reported as ERROR, monitoring for this CSN stops and
                // the activity finishes, so the prompt does not reappear for this appointment.
                AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                if (listener != null) {
                    listener.didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus.ERROR);
                }

                LoadingDialog.dismissExisting(CheckInPromptFragment.this);
                AppointmentArrivalMonitoringManager.stopMonitoringForCsn(getContext(), getCheckInData().getCsn());

                // The server error toast is shown only when the user is not fully authenticated.
                boolean isFullyAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
                if (!isFullyAuthenticated) {
                    Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }
                finishActivity();
            }

            @Override
            public void onError (@NonNull String response){

                // refresh the home page component, if one is registered
                IHomePageComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                // The home page is refreshed before parsing, so it happens whatever status the
                // server returns.
                if (component != null) {
                    component.refreshHomePage(getContext());
                }

                LoadingDialog.dismissExisting(CheckInPromptFragment.this);

                CheckInAppointmentResponse checkInResponse = new CheckInAppointmentResponse();
                try
                {
                    // The root tag name passed here must match the element the server wraps its
                    // answer in for parsing to succeed.
                    checkInResponse.readFromXml(XmlUtils.createParser(response), "CheckInAppointmentResponse");
                    // An ERROR arrival status keeps the activity open to show a dialog, unlike the
                    // other outcomes, which finish or navigate away.
                    if (checkInResponse.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.ERROR)
                    {
                        // Blacklist the appointment's CSN
                        Set<String> blacklistedCSNs = AppPreferences.getStringSet("wp_arrival_blacklist");
                        // The CSN is added to the stored string set and the set is written back
                        // under the same preference key.
                        blacklistedCSNs.add(getCheckInData().getCsn());
                        AppPreferences.putStringSet("wp_arrival_blacklist", blacklistedCSNs);

                        // Notify listeners that a check-in with an error ended.
                        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                        if (listener != null)
                        {
                            listener.didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus.ERROR);
                        }

                        // Server-supplied next steps are shown when present; a blank value falls
                        // back to the generic check-in error text.
                        String errorInstructions = checkInResponse.getPatientNextStepInstructions();
                        if (StringUtils.isBlank(errorInstructions))
                        {
                            // use the generic error message
                            errorInstructions = getString(R.string.wp_appointment_arrival_check_in_error);
                        }
                        // The dialog is built on the fragment's context; its only button dismisses
                        // it without further action.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle(getString(R.string.wp_appointment_arrival_check_in_error_title));
                        dialogBuilder.setMessage(errorInstructions);

                        dialogBuilder.setPositiveButton(getString(R.string.wp_generic_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        // After the dialog, two local broadcasts tell appointment lists and
                        // arrival status views to reload, sent only when an activity was captured
                        // when the request began.
                        dialogBuilder.create().show();

                        // Force refresh future appointment list
                        if (activity != null)
                        {
                            Intent refreshIntent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshIntent);
                            Intent statusChangedIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(statusChangedIntent);
                        }
                    }
                    else
                    {
                        //call the listener
                        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                        if (listener != null)
                        {
                            // Only FRONT_DESK and SIT_DOWN are mapped, to SIGNED_IN and
                            // CHECKED_IN; any other non-error status reaches the result screen
                            // without notifying the listener.
                            if (checkInResponse.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.FRONT_DESK)
                            {
                                listener.didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus.SIGNED_IN);
                            }
                            else if (checkInResponse.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.SIT_DOWN)
                            {
                                listener.didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus.CHECKED_IN);
                            }
                        }

                        // The parsed response is handed to the result fragment, which replaces
                        // this prompt.
                        showCheckInResult(checkInResponse);
                    }
                }
                catch (XmlPullParserException | IOException e)
                {
                    // A response that cannot be parsed is handled like a transport failure, except
                    // that the loading dialog has already been dismissed above.
                    AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                    if (listener != null) {
                        listener.didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus.ERROR);
                    }
                    AppointmentArrivalMonitoringManager.stopMonitoringForCsn(getContext(), getCheckInData().getCsn());

                    boolean isFullyAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
                    if (!isFullyAuthenticated) {
                        Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                    }
                    finishActivity();
                }
            }
        });
    }

    /**
     * Generate the actual XML request to be sent for checking in
     */
    private static String buildCheckInRequest(CheckInData checkInData) throws IOException
    {
        // The document is built with the same service namespace that requestCheckIn sets on the
        // task.
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xmlWriter.startDocument();
        xmlWriter.startDefaultTag("CheckInAppointmentRequest");
        // A null CSN is written as an empty element rather than omitted.
        xmlWriter.writeElement("CSN", checkInData.getCsn() == null ? "" : checkInData.getCsn());
        xmlWriter.writeElement("PatientIndex", String.valueOf(checkInData.getPatient().getPatientIndex()));

        // Active takes priority over checked in: data that is both active and checked in sends
        // "3", checked in alone sends "2", neither sends "1".
        String selfArrivalMechanism = "1";
        if (checkInData.isActive())
        {
            selfArrivalMechanism = "3";
        }
        else if (checkInData.isCheckedIn())
        {
            selfArrivalMechanism = "2";
        }

        xmlWriter.writeElement("SelfArrivalMechanism", selfArrivalMechanism);
        xmlWriter.endDefaultTag("CheckInAppointmentRequest");
        xmlWriter.endDocument();
        return xmlWriter.toString();
    }

    /**
     * Show arrival result
     *
     * @param checkInResponse Check-in response
     */
    private void showCheckInResult(CheckInAppointmentResponse checkInResponse)
    {
        // The prompt is replaced rather than stacked, so navigating back from the result does not
        // return to it.
        CheckInResultFragment checkInResultFragment = CheckInResultFragment.newInstance(getUserContext(), getCheckInData(), checkInResponse);
        host.navigateTo(checkInResultFragment, NavigationType.REPLACEMENT);
    }

    /**
     * Request that the user is checked-in to their upcoming appointment.
     *
     * @param checkInData Check-in data
     * @param callback    Response callback
     */
    public static void requestCheckIn(CheckInData checkInData, final ResponseCallback callback)
    {
        // A null callback is allowed; every branch below checks it before use.
        CustomAsyncTask task = new CustomAsyncTask(new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onSuccess(String resultXml) {
                // A successful request passes the raw result XML to onError, which is where
                // checkIn parses it.
                if (callback != null) {
                    callback.onError(resultXml);
                }
            }
        });

        // The namespace must agree with the one used to build the request body.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try
        {
            // buildCheckInRequest runs before the post, so a failure while writing the XML means
            // no request is sent.
            task.postDefault("Visits/CheckInAppointment", buildCheckInRequest(checkInData));
        }
        catch (IOException e)
        {
            // The IOException is wrapped in a ServerResponse and sent through onResponse, the same
            // path a failed request takes.
            if (callback != null)
            {
                Log.d("Geofence Test", "IO Exception");
                callback.onResponse(new ServerResponse(e));
            }
        }
    }

    /**
     * Helper function to finish the activity
     */
    private void finishActivity()
    {
        // A fragment that is no longer attached returns null here, so finishing is skipped rather
        // than failing.
        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }

    //endregion Helper Functions

    //region ArrivalInfoFragment Overrides

    @Override
    public int getAnnouncementResId()
    {
        // Read by the base class when the logo has loaded, to announce the check-in prompt for
        // accessibility.
        return R.string.wp_appointment_arrival_checkin_announcement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void populateContent()
    {
        CheckInData checkInData = getCheckInData();
        // Without a CSN, an arrival window start and a patient the prompt cannot be built, so the
        // activity finishes and the views keep their layout defaults.
        if (checkInData == null || StringUtils.isBlank(checkInData.getCsn()) || checkInData.getArrivalWindowStart() == null || checkInData.getPatient() == null)
        {
            if (getActivity() != null)
            {
                getActivity().finish();
            }
            return;
        }

        // The "don't ask again" button is offered only when an arrival appointment exists and
        // allows it; otherwise null text hides it in setContent.
        boolean isDontAskAgainVisible = checkInData.getArrivalAppointment() != null && checkInData.getArrivalAppointment().allowsDontAskAgain();
        final boolean isReminderEligible = checkInData.isEligibleForCheckIn();

        // Change the prompt according to the type of reminder.
        String title = getString(R.string.wp_appointment_arrival_notification_title);
        String messageDescription;
        String acceptButtonText;
        String declineButtonText;
        // An empty formatted time selects the message variants without a time below.
        String appointmentTime = DateUtil.formatDateOfType(getContext(), checkInData.getArrivalWindowStart(), DateUtil.DateFormatType.TIME);
        //get the type of user
        String arrivalUser = Session.getUser().getAccountId();
        String appointmentOwner = checkInData.getPatient().getAccountId();

        // The first-person wording is used when the signed-in account owns the appointment or the
        // patient is marked as self; otherwise the patient's nickname is inserted, as for a proxy.
        if (arrivalUser.equals(appointmentOwner) || checkInData.getPatient().isSelf())
        {
            messageDescription = !StringUtils.isBlank(appointmentTime) ? getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long, appointmentTime) : getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_no_time);
            acceptButtonText = getString(R.string.wp_appointment_arrival_alert_yes);
        }
        else
        {
            // other proxy mode
            messageDescription = !StringUtils.isBlank(appointmentTime) ? getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_other, checkInData.getPatient().getNickname(), appointmentTime) : getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_other_no_time, checkInData.getPatient().getNickname());
            acceptButtonText = getString(R.string.wp_appointment_arrival_alert_subject_yes, checkInData.getPatient().getNickname());
        }
        // Eligibility picks the neutral button text: eligible shows "remind me later" and its
        // click schedules a snooze, ineligible shows "no" and its click reports a cancel.
        declineButtonText = checkInData.isEligibleForCheckIn() ? getString(R.string.wp_appointment_arrival_remind_me_later_button) : getString(R.string.wp_appointment_arrival_alert_no);

        // Argument order maps accept to the positive button, "don't ask again" to the negative one
        // and the decline text to the neutral one.
        setContent(title, messageDescription, acceptButtonText, isDontAskAgainVisible ? getString(R.string.wp_appointment_arrival_dont_ask_button) : null, declineButtonText);
        setPrimaryImage(R.drawable.calendar_with_shadow);
        setOverlayImage(R.drawable.locationpin_with_shadow);
        // The listeners follow the same positive, negative, neutral order as setContent, so each
        // handler matches the text shown on its button.
        setButtonListeners(new View.OnClickListener()
                           {
                               @Override
                               public void onClick(View v)
                               {
                                   checkIn();
                               }
                           },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only reachable when the "don't ask again" button is visible.
                        cancelCheckIn();
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // isReminderEligible was captured when the prompt was built, so the click
                        // uses the same eligibility that chose the button text.
                        handleArrivalChoice(isReminderEligible);
                    }
                });
    }

    //endregion ArrivalInfoFragment Overrides
}
