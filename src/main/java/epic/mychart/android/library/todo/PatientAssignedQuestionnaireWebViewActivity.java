/*
 * Shows a patient-assigned questionnaire in a web session and reacts to the status the page
 * reports back. The launch intent carries a questionnaire id, a task id and a task instant.
 * readIntentExtras checks them and starts the web session with the URL parameters.
 * handleWorkflowUrl reads qtnStatus from each workflow URL. On "finished" it updates the to-do
 * item, returns RESULT_OK with a persistence flag, logs out of the web session and finishes. On
 * "cancelled" it only logs out and finishes.
 */
package epic.mychart.android.library.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity {
    private String questionnaireId;
    private String taskId;
    private String taskInstant;

    /**
     * The extra keys written here must match the ones readIntentExtras reads back.
     */
    public static Intent newIntent(Context context, String questionnaireID, String taskID, String taskInstant){
        Intent intent = new Intent(context,PatientAssignedQuestionnaireWebViewActivity.class);
        intent.putExtra("svyQtn", questionnaireID);
        intent.putExtra("taskID", taskID);
        intent.putExtra("taskInstant", taskInstant);
        return intent;
    }

    /**
     * Builds the same intent as newIntent, with the same arguments.
     */
    public static Intent createIntent(Context context, String questionnaireID, String taskID, String taskInstant){
        return newIntent(context, questionnaireID, taskID, taskInstant);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 2;
        pageTitle = BaseFeatureType.QUESTIONNAIRES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Read the questionnaire and task identifiers and start the web session.
        Intent launchingIntent = intent;
        questionnaireId = launchingIntent.getStringExtra("svyQtn");
        taskId = launchingIntent.getStringExtra("taskID");
        taskInstant = launchingIntent.getStringExtra("taskInstant");
        // The questionnaire id must be non-blank and the task id non-empty, but the task instant
        // only has to be non-null. An empty instant such as "" passes this check, and
        // submitQuestionnaire later reports it as a persistent questionnaire.
        if (StringUtils.isBlank(questionnaireId) || StringUtilities.isEmpty(taskId) || taskInstant == null) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            // These parameters, with "custommode", decide which web page the session opens. The
            // questionnaire id goes in as svyQtn.
            List<Parameter> urlParams = new ArrayList<>();
            urlParams.add(new Parameter("mode", "questionnaire"));
            urlParams.add(new Parameter("link", "1"));
            urlParams.add(new Parameter("src", "list"));
            urlParams.add(new Parameter("svyQtn", questionnaireId));
            urlParams.add(new Parameter("sourceActivity", "ToDo"));
            startWebSession("custommode", urlParams, true);
        }
    }

    private void submitQuestionnaire() {
        // Update the to do item for this questionnaire
        IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (componentAPI != null) {
            componentAPI.updateToDoItem(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()), this, taskId, taskInstant, 1, 0);
        }

        // Set the result isPersistent flag and finish
        Intent returnIntent = new Intent();
        // The flag is true exactly when taskInstant is empty. For example, an instant of "" sends
        // true, and any other non-null instant sends false.
        returnIntent.putExtra("RESULT_EXTRA_IS_PERSISTENT_QUESTIONNAIRE", taskInstant.isEmpty());
        setResult(Activity.RESULT_OK, returnIntent);
        webLogout();
        finish();
    }

    /**
     * Handles a workflow URL from the webpage and acts on the questionnaire status it carries.
     *
     * @param path The path sent over
     */
    @Override
    protected void handleWorkflowUrl(String path) {
        // Once loggedOut is set, any later workflow URL is ignored.
        if (loggedOut) {
            return;
        }

        Uri url = Uri.parse(path);

        // Only the qtnStatus query parameter matters. A URL such as "...?qtnStatus=finished"
        // triggers submission, while a missing parameter or any value other than "finished" or
        // "cancelled" does nothing.
        String qtnStatus = url.getQueryParameter("qtnStatus");

        if (qtnStatus != null) {
            if (qtnStatus.equals("finished")) {
                // finishWithResult(true) runs first, and then submitQuestionnaire sets its own
                // RESULT_OK intent and finishes.
                finishWithResult(true);
                submitQuestionnaire();
            } else if (qtnStatus.equals("cancelled")) {
                // Cancelling sets no result here, so the caller gets whatever result was already
                // set.
                webLogout();
                finish();
            }
        }
    }

    /**
     * Sets the page title.
     */
    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }
}
