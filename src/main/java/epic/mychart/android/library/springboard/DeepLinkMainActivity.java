package epic.mychart.android.library.springboard;

import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 *
 * A {@code TitledMyChartActivity} class that is the Main Activity to attempt to launch any deep links found.
 *
 */
public class DeepLinkMainActivity extends TitledMyChartActivity
{
    /**
     * Index of the local user captured in onCreate, written back to Session before the main
     * activity starts so it opens for that same user.
     */
    private int sessionId;
    /**
     * Set only after a successful deep link launch, and kept across recreation through saveState
     * and onRestoreState.
     */
    private boolean launched = false;
    private static String launchedKey = "DeepLinkMainActivity_launched";

    /**
     * Required for TitledMyChartActivity.
     *
     * @return the web view layout
     */
    @Override
    protected int getLayoutResId() {return R.layout.wp_web_view;}

    /**
     * Save the current state of the app. At the moment just indicates whether we have launched or not, which is
     * used when we resume to determine which page to navigate/redirect to.
     *
     * @param outState state data to save into.
     */
    @Override
    protected void saveState(Bundle outState)
    {
        // Writing the flag here lets a recreated instance know a deep link already launched, so
        // the main activity then opens without the homepage overlay.
        outState.putBoolean(launchedKey, launched);
    }

    /**
     * Store the session so we can load it when the resume happens (see onResume() in this class).
     *
     * @param savedInstanceState state data to restore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read once at creation, so later changes to the session's user index do not alter which
        // user the main activity is restored to.
        sessionId = Session.getLocalUserIndex();
    }

    /**
     * If a deep link is available, attempts to launch it. If it launches successfully, the launched flag is set
     * and nothing else happens. Otherwise the deep link state is reset and the user is sent to the main activity.
     * If the launched flag is set, no homepage overlay is shown; otherwise the default overlay logic is used.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //If a deep link is available, attempt to handle it
        if (DeepLinkManager.isDeepLinkAvailable())
        {
            // On LaunchSuccess the method returns early and this activity stays open, so the deep
            // link target runs on top of it.
            DeepLinkManager.DeepLinkLaunchResult result = DeepLinkManager.launchPendingDeepLink(this, true);
            if (result == DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
                launched = true;
                return;
            }
        }
        // Reached when no deep link is pending or the launch did not succeed, so stale deep link
        // state is dropped before the normal navigation.
        DeepLinkManager.reset();

        /*
         * We didn't launch the deep link, navigate to the main activity.
         * The homepage overlay type depends on the launched flag.
         */
        // The user index is restored before the patient access is read, so the intent carries the
        // access of the user captured in onCreate.
        Session.setLocalUserIndex(this, sessionId);
        PatientAccess access = Session.getCurrentPatientAccess();
        startActivity(MyChartManager.getMainActivityIntentInternal(this,
                launched ? IHomePageComponentAPI.HomepageOverlayType.NONE :
                        IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC,
                access));
        // Finishing removes this activity from the back stack, so back from the main activity
        // never returns here.
        finish();
    }

    /**
     * Reloads the saved launched flag, used to determine which page we navigate to on resume.
     *
     * @param savedInstanceState state data to restore.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // getBoolean gives false when the key is absent, so a bundle lacking the flag restores as
        // not launched.
        launched = savedInstanceState.getBoolean(launchedKey);
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected Object getActivityData()
    {
        return null;
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected boolean handleRestoredData(Object data) {return false;}

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected boolean hasSession()
    {
        return false;
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected void prepareContent()
    {
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected void loadContent()
    {
    }

    /**
     * Required for TitledMyChartActivity.
     * Not used for this class.
     */
    @Override
    protected void showSignIn()
    {

    }
}
