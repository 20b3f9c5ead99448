package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity which displays a web page representing the additional steps for a specific appointment.
 */
public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity {
    // Intent Extras
    private static final String APPOINTMENT_CSN_KEY = WebPostCheckInOnlineActivity.class.getName()
            + "#apptcsnkey";
    private static final String APPOINTMENT_Org_Key = WebPostCheckInOnlineActivity.class.getName()
            + "#apptorgkey";

    /**
     * Constructs an intent for opening the Web Check-In page
     *
     * @param context          The context to use to create the intent.
     * @param checkInCsn       The CSN associated with the appointment.
     * @param organizationInfo Organization info about the appointment organization
     * @return An intent which will open a WebPostCheckInOnlineActivity; null if the context is null or the CSN is blank.
     */
    public static Intent createIntent(Context context, String checkInCsn, OrganizationInfo organizationInfo) {
        // Without a context or CSN there is nothing to open, so callers get null.
        if (context == null || StringUtils.isBlank(checkInCsn)) {
            return null;
        }

        Intent intent;
        intent = new Intent(context, WebPostCheckInOnlineActivity.class);
        intent.putExtra(APPOINTMENT_CSN_KEY, checkInCsn);
        intent.putExtra(APPOINTMENT_Org_Key, organizationInfo);
        return intent;
    }


    @Override
    protected void handleWorkflowUrl(String url) {
        // The base class is not called here, so a workflow URL only ends this page with a result.
        finishWithResult(true);
    }

    @Override
    protected void readIntentExtras(Intent startingIntent) {
        // Unlike the check-in pages, this page uses button type 0.
        buttonType = 0;
        pageTitle = this.getString(R.string.wp_futureappointment_additionalstep_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        String checkInCsn = startingIntent.getStringExtra(APPOINTMENT_CSN_KEY);
        // Get the OrganizationInfo, if available
        organizationInfo = startingIntent.getParcelableExtra(APPOINTMENT_Org_Key);

        // A default non-external OrganizationInfo keeps the request arguments below from seeing
        // null.
        if(organizationInfo == null) {
            // initialize organizationInfo to empty OrganizationInfo passing in false for external
            organizationInfo = new OrganizationInfo(false);
        }

        // A blank CSN shows a short error and closes the page instead of showing an error inside
        // it.
        if (StringUtils.isBlank(checkInCsn)) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<Parameter> requestParameters = new ArrayList<Parameter>();
            requestParameters.add(new Parameter("csn", checkInCsn));
            requestWebSessionWithFlag("ApptDetails", requestParameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    public void onBackPressed() {
        // Back always leaves through webLogout, skipping web view history.
        super.webLogout();
    }
}
