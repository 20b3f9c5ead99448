package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity which displays a web page representing an online questionnaire associated with an appointment.
 */
public class WebAppointmentQuestionnairesActivity extends JavaScriptWebViewActivity {
    /**
     * Keys carry the class name so they cannot clash with extras from other activities.
     */
    private static final String APPOINTMENT_CSN_KEY = WebAppointmentQuestionnairesActivity.class.getName() + "#apptcsnkey";
    private static final String QUESTIONNAIREORGKEY = WebAppointmentQuestionnairesActivity.class.getName() + "#apptorgkey";

    /**
     * Constructs an intent for opening the Web Questionnaires page
     *
     * @param context The context to use to create the intent.
     * @param checkInCsn The CSN associated with the appointment.
     * @param organizationInfo The Organization which manages the appointment.
     * @return An intent which will open a WebAppointmentQuestionnairesActivity; null if the context is null or the CSN is blank.
     */
    public static Intent createIntent(Context context, String checkInCsn, OrganizationInfo organizationInfo) {
        // Callers must handle a null intent, since without a CSN there is no questionnaire to
        // load.
        if (context == null || StringUtils.isBlank(checkInCsn)) {
            return null;
        }
        Intent intent = new Intent(context, WebAppointmentQuestionnairesActivity.class);
        intent.putExtra(APPOINTMENT_CSN_KEY, checkInCsn);
        intent.putExtra(QUESTIONNAIREORGKEY, organizationInfo);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent startingIntent) {
        // The title and loading container are set before any web request starts, so they exist
        // when the page begins loading.
        buttonType = 2;
        pageTitle = BaseFeatureType.QUESTIONNAIRES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Get the OrganizationInfo, if available
        organizationInfo = startingIntent.getParcelableExtra(QUESTIONNAIREORGKEY);

        // A missing organization falls back to a default OrganizationInfo, so the later
        // getExternal and getOrganizationId calls never see null.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }

        String apptcsn = startingIntent.getStringExtra(APPOINTMENT_CSN_KEY);

        if (!StringUtils.isBlank(apptcsn)) {
            String urlname = "AppointmentQuestionnaires";
            List<Parameter> parameters = new ArrayList<Parameter>();
            parameters.add(new Parameter("csn", apptcsn));

            // MO web release has questionnaire specific web urls
            // If external doesn't use the new questionnaire feature, revert to previous method of loading pages by workflow urls in general launch method
            if (!Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_DIRECT_URL) || organizationInfo.getExternal()) {
                // The same csn parameter list is sent whichever URL is chosen.
                requestWebSessionWithFlag(urlname, parameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
            }
            else {
                // Check web patient tag G: GENERALQUESTIONNAIRE to determine if web or MO legacy questionnaire
                // If web, launch apptquestionnaire otherwise, revert to appthistques
                String directUrl = Session.hasPatientTag("GENERALQUESTIONNAIRE", Session.getPatientAccess(getOrgId())) ?
                        "apptquestionnaire" : "appthistques";

                requestWebSessionWithFlag(directUrl, parameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
            }
        } else {
            // A blank CSN shows an error and sends no web request.
            showServerError();
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        // The result is recorded before the base class handles the URL.
        finishWithResult(true);
        super.handleWorkflowUrl(url);
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri url) {
        setResult(Activity.RESULT_OK, new Intent());
        super.onWorkflowCompleteAndClose(url);
    }

    @Override
    protected void onWorkflowCancelled() {
        // Cancel steps back through web history first; the pending action flag is cleared so later
        // back or cancel actions are not blocked.
        if (webView.canGoBack()) {
            webView.goBack();
            actionPending.set(false);
        } else {
            // With no history left, cancelling leaves the page through webLogout.
            webLogout();
        }
    }

    @Override
    protected void goBackInWebView() {
        dismissPopups();
    }
}
