/*
 * Shows the outcome of an arrival check-in and the patient's next step. populateContent, an
 * override of ArrivalInfoFragment's hook, reads the CheckInData and CheckInAppointmentResponse
 * from the arguments, picks title, message, button text and result image from the arrival status,
 * and offers eCheckIn when allowed. The button runs onNextStepAction, which opens web check-in or
 * restarts the arrival workflow and broadcasts a status change, then finishes the activity. If
 * that action never ran, onDestroy restarts the workflow and broadcasts instead. hasAnimated is
 * saved across recreation so the pin-to-result animation plays only once.
 */
package epic.mychart.android.library.location.arrival;

import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.CheckInAppointmentResponse;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginTokens;

/**
 * A {@link Fragment} which appears after a user has checked in and informs them of their next steps.
 */
@SuppressWarnings("WeakerAccess")
public class CheckInResultFragment extends ArrivalInfoFragment {
    /**
     * Key under which onSaveInstanceState stores hasAnimated for onCreate to restore.
     */
    static final String HAS_ANIMATED_KEY = "hasAnimatedKey";

    private boolean hasAnimated;
    /**
     * Set on any next-step press, in both branches, so onDestroy restarts the workflow only when
     * the button was never used.
     */
    private boolean launchedWebCheckIn;

    private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private CheckInData getCheckInData() {
        // Missing arguments make the host finish this component, and the null return makes
        // populateContent finish the activity.
        if (getArguments() == null) {
            host.finishComponent(getId());
            return null;
        }
        return getArguments().getParcelable("checkInData");
    }

    private CheckInAppointmentResponse getCheckInResponse() {
        if (getArguments() == null) {
            host.finishComponent(getId());
            return null;
        }
        return getArguments().getParcelable("checkInResponse");
    }

    /**
     * Creates an instance of this fragment.
     *
     * @param userContext The user for which arrival check in was performed.
     * @param checkInDetails The details of the user's check in event.
     * @param checkInResponse The web service response information related to the user's successful checkin.
     * @return An instance of {@link CheckInResultFragment}
     */
    public static CheckInResultFragment newInstance(UserContext userContext, CheckInData checkInDetails, CheckInAppointmentResponse checkInResponse) {
        CheckInResultFragment instance = new CheckInResultFragment();
        Bundle args = createArguments(userContext);
        args.putParcelable("checkInData", checkInDetails);
        args.putParcelable("checkInResponse", checkInResponse);
        instance.setArguments(args);

        return instance;
    }

    private void onNextStepAction(boolean isWebCheckIn) {
        launchedWebCheckIn = true;

        if (isWebCheckIn) {
            // The web check-in is built from the appointment's csn and the patient's index.
            startActivity(WebCheckInOnlineActivity.createArrivalIntent(getContext(), getCheckInData().getCsn(), getCheckInData().getPatient().getPatientIndex()));
        } else {
            AppointmentLocationManager.startWorkflow(getContext());

            if (getActivity() != null) {
                Intent broadcastIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
            }
        }

        finishActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flag keeps a rotation from replaying the overlay animation.
        if (savedInstanceState != null && savedInstanceState.containsKey(HAS_ANIMATED_KEY)) {
            hasAnimated = savedInstanceState.getBoolean(HAS_ANIMATED_KEY);
        }
    }

    /**
     * Restarts the arrival workflow unless web check-in was launched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!launchedWebCheckIn){
            AppointmentLocationManager.startWorkflow(getContext());

            if (getActivity() != null) {
                Intent broadcastIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_ANIMATED_KEY, hasAnimated);
    }

    @Override
    void populateContent() {
        CheckInData checkInDetails = getCheckInData();
        CheckInAppointmentResponse checkInResponse = getCheckInResponse();

        if (checkInDetails == null || checkInResponse == null) {
            // Data is missing so there is no starting point...
            finishActivity();
            return;
        }

        // Offer eCheckIn when the response asks for it and the patient can use it.
        final boolean isOfferingWebCheckin = checkInResponse.isPromptForECheckIn()
                && Session.hasAccessAt("ECHECKIN", checkInDetails.getPatient().getPatientIndex())
                && WebLoginTokens.isMobileOptimizedWebAvailable()
                // only show when not sitting down yet
                && checkInResponse.getArrivalStatus() != CheckInAppointmentResponse.ArrivalStatus.SIT_DOWN;
        String title;
        String message;
        String buttonText;
        int imageResId;
        // Only SIT_DOWN counts as fully checked in; any other status shows the extra-steps title,
        // with the eCheckIn wording only when it is offered.
        switch (checkInResponse.getArrivalStatus()) {
            case SIT_DOWN:
                imageResId = R.drawable.greencheck_with_shadow;
                message = getString(R.string.wp_appointment_arrival_nextstep_checkedin_message);
                buttonText = getString(R.string.wp_generic_ok);
                title = getString(R.string.wp_appointment_arrival_nextstep_title);
                break;

            default:
                imageResId = R.drawable.bluearrow_with_shadow;
                title = getString(R.string.wp_appointment_arrival_next_step_extra_steps_title);
                if (isOfferingWebCheckin) {
                    message = getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.lookupString(getContext(), CustomStrings.StringType.ECHECKIN));
                    buttonText = getString(R.string.wp_appointment_arrival_echeckin_yes, CustomStrings.lookupString(getContext(), CustomStrings.StringType.ECHECKIN));
                } else {
                    message = getString(R.string.wp_appointment_arrival_nextstep_default_message);
                    buttonText = getString(R.string.wp_generic_ok);
                }
                break;
        }

        // Server-provided instructions replace the local message whenever they are not blank.
        String nextStepMessage = !StringUtils.isBlank(checkInResponse.getPatientNextStepInstructions()) ? checkInResponse.getPatientNextStepInstructions() : message;

        // Set the message and title
        setContent(title, nextStepMessage, buttonText, null, null);

        // Set the images, animating the overlay only once
        setPrimaryImage(R.drawable.calendar_with_shadow);
        // The first time through, the pin animates into the result image and the flag is set;
        // later calls set the final image directly.
        if (hasAnimated) {
            setOverlayImage(imageResId);
        } else {
            playOverlayAnimation(R.drawable.locationpin_with_shadow, imageResId);
            hasAnimated = true;
        }

        // The listener captures the eCheckIn decision made above, so the press follows the same
        // branch that chose the button text.
        setButtonListeners(v -> onNextStepAction(isOfferingWebCheckin), null, null);
    }
}
