package epic.mychart.android.library.location.arrival;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.listeners.LocationStateListener;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;

/**
 * Fragment that displays an overview of the auto check in/arrival tracking functionality
 *
 */

public class ArrivalOnboardingFragment extends ArrivalInfoFragment
{
    //region Fields

    private LocationStateListener arrivalListener;

    //endregion

    //region Helper Functions

    /**
     * Finish the activity with a result indicating whether the onboarding was completed
     * @param didOnboard whether the onboarding was completed
     */
    private void finishWithResult(boolean didOnboard)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // The listener hears the outcome before the activity result is set and the activity
        // finishes.
        if (arrivalListener != null)
        {
            arrivalListener.onStateChanged(didOnboard);
        }

        // RESULT_OK only when onboarding was completed; a cancel returns RESULT_CANCELED.
        activity.setResult(didOnboard ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }

    //endregion

    //region Fragment Construction

    /**
     * Creates a new instance of the `ArrivalOnboardingFragment`
     *
     * @param userContext userContext
     * @return A new instance of the `ArrivalOnboardingFragment`
     */
    public static ArrivalOnboardingFragment newInstance(UserContext userContext)
    {
        ArrivalOnboardingFragment fragment = new ArrivalOnboardingFragment();

        Bundle bundle = ArrivalInfoFragment.createArguments(userContext);

        fragment.setArguments(bundle);
        return fragment;
    }

    //endregion

    //region Control Event Handlers

    /**
     * Shows the arrival tracking permissions screen
     */
    private void openArrivalDetails()
    {
        // With no component host the permissions screen cannot be shown, and the tap does nothing.
        if (host == null)
        {
            return;
        }

        ArrivalPermissionsFragment permissionsFragment = ArrivalPermissionsFragment.newInstance(getUserContext());
        // DRILLDOWN keeps this overview beneath the permissions screen.
        host.navigateTo(permissionsFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Called to notify that the user canceled the onboarding flow
     */
    private void cancelOnboarding()
    {
        finishWithResult(false);
    }

    //endregion Control Event Handlers

    //region Overrides

    @Override
    public int getAnnouncementResId()
    {
        return R.string.wp_appointment_arrival_onboarding_announcement;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof LocationStateListener)
        {
            // Held alongside the host set by the base class's onAttach; stays null if the activity
            // does not implement LocationStateListener.
            arrivalListener = (LocationStateListener)context;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every onStart, so it fires again each time the fragment becomes visible.
        ArrivalFeatureUtil.onOnboardingStarted();
    }

    //endregion Overrides


    /**
     * Override from ArrivalInfoFragment
     */
    @Override
    void populateContent()
    {
        // This assumes the user context and organization exist; either being missing throws here.
        final String linkName = getUserContext().getOrganization().getOrganizationName();
        setContent(
                getString(R.string.wp_appointment_arrival_onboarding_activity_title),
                getString(R.string.wp_appointment_arrival_onboarding_activity_explanation, linkName),
                getString(R.string.wp_appointment_arrival_begin_button),
                null,
                getString(R.string.wp_appointment_arrival_decline_button)
        );

        setPrimaryImage(R.drawable.appointmentarrival_onboardingimage);

        setButtonListeners(new View.OnClickListener()
                           {
                               @Override
                               public void onClick(final View v)
                               {
                                   openArrivalDetails();
                               }
                           },
                null,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        cancelOnboarding();
                    }
                });
    }
}
