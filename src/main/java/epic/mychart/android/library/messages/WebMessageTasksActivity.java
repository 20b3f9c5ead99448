package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity to display and handle pages for native Messages workflows related tasks and questionnaires.
 *
 */
public class WebMessageTasksActivity extends JavaScriptWebViewActivity {

    /**
     * createIntent and handleIntent must use these same keys for the extras to round-trip.
     */
    private static final String INTENT_KEY_WF_MODE_TYPE = "epic.mychart.android.library.appointments.WebMessageTasksActivity#modekey";
    private static final String INTENT_KEY_WF_MSGID = "epic.mychart.android.library.appointments.WebMessageTasksActivity#messageidkey";
    private static final String INTENT_KEY_WF_USERTASK = "epic.mychart.android.library.appointments.WebMessageTasksActivity#taskidkey";
    private static final String INTENT_KEY_WF_ORG = "epic.mychart.android.library.appointments.WebMessageTasksActivity#orgkey";

    private static final String TICKET_MODE = "Ticket";
    private static final String QUESTIONNAIRE_MODE = "Questionnaire";
    private static final String HISTORY_QUESTIONNAIRE_MODE = "HistoryQuestionnaire";

    protected String mode = null;

    /**
     * Creates an intent to be used to launch this activity which will load the web page for the given mode.
     *
     * @param context The context to use for creating the intent.
     * @param mode The mode for the web page
     * @param organization The organizationInfo
     * @return Returns an intent for this activity, or null if no context is provided.
     */
    public static Intent createIntent(Context context, final String mode, final String messageId, final String userTaskId, OrganizationInfo organization) {
        // Returns null with no context, so callers must check before starting the activity.
        if (context == null) {
            return null;
        }

        Intent i = new Intent(context, WebMessageTasksActivity.class);
        i.putExtra(INTENT_KEY_WF_MODE_TYPE, mode);
        i.putExtra(INTENT_KEY_WF_MSGID, messageId);
        i.putExtra(INTENT_KEY_WF_USERTASK, userTaskId);
        i.putExtra(INTENT_KEY_WF_ORG, organization);
        return i;
    }

    @Override
    protected void onWorkflowCancelled() {
        // With web history, cancelling steps back a page and clears actionPending so a later
        // action can run. With no history it calls webLogout.
        if (webView.canGoBack()) {
            webView.goBack();
            actionPending.set(false);
        } else {
            webLogout();
        }
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        super.handleWorkflowUrl(url);
        // In either questionnaire mode, any workflow URL finishes the activity with a true result.
        // Ticket mode keeps the page open.
        if (mode.equalsIgnoreCase(QUESTIONNAIRE_MODE) || mode.equalsIgnoreCase(HISTORY_QUESTIONNAIRE_MODE)) {
            finishWithResult(true);
        }
    }

    @Override
    protected void goBackInWebView() {
        dismissPopups();
    }

    /**
     * Case-insensitive mapping: Questionnaire and HistoryQuestionnaire give 2, Ticket gives 1, and
     * anything else, null included, gives 0.
     */
    protected int getModeType(String mode) {
        int modeType;

        if (QUESTIONNAIRE_MODE.equalsIgnoreCase(mode) || HISTORY_QUESTIONNAIRE_MODE.equalsIgnoreCase(mode)) {
            modeType = 2;
        } else if (TICKET_MODE.equalsIgnoreCase(mode)) {
            modeType = 1;
        } else {
            modeType = 0;
        }
        return modeType;
    }

    /**
     * An unrecognised or null mode gets an empty title.
     */
    protected String getModeTitle(String mode) {
        String title = "";
        if (QUESTIONNAIRE_MODE.equalsIgnoreCase(mode) || HISTORY_QUESTIONNAIRE_MODE.equalsIgnoreCase(mode)) {
            title = BaseFeatureType.QUESTIONNAIRES.getName(this);
        } else if (TICKET_MODE.equalsIgnoreCase(mode)) {
            title = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }
        return title;
    }

    @Override
    protected void handleIntent(Intent intent) {
        mode = intent.getStringExtra(INTENT_KEY_WF_MODE_TYPE);
        String msgId = intent.getStringExtra(INTENT_KEY_WF_MSGID);
        String userTaskId = intent.getStringExtra(INTENT_KEY_WF_USERTASK);
        organizationInfo = intent.getParcelableExtra(INTENT_KEY_WF_ORG);

        //if no orgInfo was passed in the intent, create a default org info to pass to the hybrid service
        if (organizationInfo == null) {
            // Fallback organization with empty IDs and external set to false, so the session
            // request below always has an organization.
            organizationInfo = new OrganizationInfo("", "", false);
        }

        modeType = getModeType(mode);
        title = getModeTitle(mode);

        loadingContainer = findViewById(R.id.Loading_Container);
        // A blank mode shows the load error instead of requesting a web session.
        if (StringUtils.isNullOrWhiteSpace(mode)) {
            showLoadError();
        } else {
            List<Parameter> additionalParameters = new ArrayList<>();
            // mid and task are sent only when they are non-empty. Otherwise the page loads with no
            // extra parameters.
            if (!StringUtilities.isNullOrEmpty(msgId)) {
                additionalParameters.add(new Parameter("mid", msgId));
            }
            if (!StringUtilities.isNullOrEmpty(userTaskId)) {
                additionalParameters.add(new Parameter("task", userTaskId));
            }
            requestWebSessionWithFlag(mode, additionalParameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
        }
    }

    @Override
    protected void prepareContent() {
        // Uses the title computed from the mode in handleIntent.
        setTitle(title);
    }
}
