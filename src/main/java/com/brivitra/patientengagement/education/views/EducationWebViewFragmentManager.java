/*
 * Keeps the education launch values in the fragment's saved state, restores them into fields in
 * onFragmentCreate, and then handles URIs the web view intercepts. A URI that is not an Epic URI
 * opens in a new drill-down web view. An Epic URI's "result" parameter becomes a numeric status
 * that is broadcast locally with task extras, and its "moworkflow" parameter can trigger a refresh
 * broadcast and close. The constructors must write saved state before onFragmentCreate reads it
 * back, and the deep-link helpers rely on the patientContext field that onFragmentCreate restores.
 */
package com.brivitra.patientengagement.education.views;

import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.education.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EducationWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * Stays false unless the five-argument constructor stored the flag. When it is false, a
     * "questions" result only broadcasts its status and opens neither a deep link nor the fallback
     * alert.
     */
    public boolean shouldLaunchMedAdvice;
    private String educationName;
    private PatientContext patientContext;
    private String taskId;
    private String taskInstant;


    /**
     * Keys under which the constructor arguments are held in getSavedState() until
     * onFragmentCreate copies them into the fields.
     */
    private static final String KEY_SHOULD_LAUNCH_MED_ADVICE = "EducationWebViewFragmentManager.KEY_SHOULD_LAUNCH_MED_ADVICE";
    private static final String KEY_EDUCATION_NAME = "EducationWebViewFragmentManager.KEY_EDUCATION_NAME";
    private static final String KEY_PATIENT_CONTEXT = "EducationWebViewFragmentManager.KEY_PATIENT_CONTEXT";
    private static final String KEY_TASK_ID = "EducationWebViewFragmentManager.KEY_TASK_ID";
    private static final String KEY_TASK_INSTANT = "EducationWebViewFragmentManager.KEY_TASK_INSTANT";

    /**
     * Nothing is stored here, so onFragmentCreate leaves shouldLaunchMedAdvice false and every
     * other field null.
     */
    public EducationWebViewFragmentManager() {
    }

    /**
     * Creates a EducationWebViewFragmentManager and stores its values in the saved state.
     * @param launchMedAdvice whether a Questions result should launch a message to the care team
     * @param educationName education name to use when filling out a pre-populated Questions to my Care Team message
     */
    public EducationWebViewFragmentManager(boolean launchMedAdvice, String educationName, PatientContext patientContext,
                                           String taskId, String taskInstant) {
        // The values go only into saved state; the matching fields stay unset until
        // onFragmentCreate runs.
        getSavedState().putBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE, launchMedAdvice);
        getSavedState().putString(KEY_EDUCATION_NAME, educationName);
        getSavedState().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        getSavedState().putString(KEY_TASK_ID, taskId);
        getSavedState().putString(KEY_TASK_INSTANT, taskInstant);
    }

    /**
     * Only the patient context is stored, so the medical-advice flag stays false and the task
     * extras sent later are null.
     */
    public EducationWebViewFragmentManager(PatientContext patientContext) {
        getSavedState().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
    }
    
    @Override
    public void onFragmentCreate(MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);

        // The containsKey check keeps the field's current value when the key was never written.
        if (getSavedState().containsKey(KEY_SHOULD_LAUNCH_MED_ADVICE)) {
            shouldLaunchMedAdvice = getSavedState().getBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE);
        }
        // A stored null is skipped rather than copied, so the field keeps whatever value it
        // already had.
        if (getSavedState().containsKey(KEY_EDUCATION_NAME) && getSavedState().getString(KEY_EDUCATION_NAME) != null) {
            educationName = getSavedState().getString(KEY_EDUCATION_NAME);
        }
        if (getSavedState().containsKey(KEY_PATIENT_CONTEXT) && getSavedState().getParcelable(KEY_PATIENT_CONTEXT) != null) {
            patientContext = getSavedState().getParcelable(KEY_PATIENT_CONTEXT);
        }
        if (getSavedState().containsKey(KEY_TASK_ID) && getSavedState().getString(KEY_TASK_ID) != null) {
            taskId = getSavedState().getString(KEY_TASK_ID);
        }
        if (getSavedState().containsKey(KEY_TASK_INSTANT) && getSavedState().getString(KEY_TASK_INSTANT) != null) {
            taskInstant = getSavedState().getString(KEY_TASK_INSTANT);
        }
    }

    @Override
    public void onFragmentDestroy(MyChartWebViewFragment fragment) {
        // Runs the page's pause-media script as the fragment goes away; the null second argument
        // means no result is awaited.
        fragment.evaluateScript("$$WP.Education.Utilities.PauseMedia()", null);
    }

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment fragment, Uri uri, boolean isEpicUri) {
        // If addTaskExtras cannot find a context, web args or parameters, it returns null and
        // sendIntent below does nothing, so the status broadcast is silently dropped.
        Intent laurelIntent = new Intent("EDUCATION_POINT_STATUS_UPDATE");
        LocalBroadcastManager localBroadcastManager = addTaskExtras(fragment, laurelIntent);

        IComponentHost componentHost = getComponentHost(fragment);
        // Not an Epic URI; open it in a new web view.
        if (!isEpicUri) {
            DirectUrlArgs args = null;

            if (fragment.getAllowedHosts() != null) {
                ArrayList<String> hosts = new ArrayList<>(fragment.getAllowedHosts());
                args = new DirectUrlArgs(uri.toString(), hosts, null, fragment.getWebArgs() == null ? null : fragment.getWebArgs().getUserContext());
            }
            MyChartWebViewFragment frag = MyChartWebViewFragment.newDirectUrlInstanceFull(args, null, fragment.getArguments() != null ? fragment.getArguments().getString("MyChartWebViewFragment.KEY_TITLE") : null, MyChartWebViewFragment.ButtonStyle.CLOSE);
            if (componentHost != null) {
                componentHost.navigateTo(frag, NavigationType.DRILLDOWN);
            }
        // Processing moworkflow
        } else {
            // Process the result param to see if Message clicked or not
            String resultParam = uri.getQueryParameter("result");
            // A missing or blank result returns false before any broadcast and before the
            // moworkflow parameter is read.
            if (StringUtils.isBlank(resultParam)) {
                return false;
            }
            // Result values map to status codes: "questions" is 4, "understand" is 2 and "read" is
            // 1, all compared case-insensitively. Any other value broadcasts nothing but still
            // goes on to the moworkflow check.
            if (resultParam.equalsIgnoreCase("questions")) {
                laurelIntent.putExtra("status", 4);
                sendIntent(localBroadcastManager, laurelIntent);

                boolean deepLinked = false;
                // A non-empty "task" parameter opens the question deep link for that task; without
                // it a pre-filled medical-advice message is opened instead.
                if (shouldLaunchMedAdvice) {
                    String task = uri.getQueryParameter("task");
                    if (!StringUtils.isNullOrEmpty(task)) {
                        deepLinked = launchQuestionDeepLink(fragment, task);
                    } else {
                        deepLinked = launchMedAdvice(fragment);
                    }
                }

                // The alert appears only when a launch was wanted and failed, which happens when
                // the deep-link API or the patient is missing. The alert also needs a context and
                // a component host.
                if (shouldLaunchMedAdvice && !deepLinked && fragment.getContext() != null && componentHost != null) {
                    AlertUtil.AlertDialogFragment alert = AlertUtil.createAlertForOrganization(fragment.getContext(),
                            patientContext,
                            fragment.getString(R.string.wp_education_web_questions_title),
                            fragment.getString(R.string.wp_education_web_questions_message),
                            true);
                    alert.setOkButton(fragment.getContext(), null);
                    componentHost.navigateTo(alert, NavigationType.ALERT);
                }
            } else if (resultParam.equalsIgnoreCase("understand")) {
                laurelIntent.putExtra("status", 2);
                sendIntent(localBroadcastManager, laurelIntent);
            } else if (resultParam.equalsIgnoreCase("read")) {
                laurelIntent.putExtra("status", 1);
                sendIntent(localBroadcastManager, laurelIntent);
            }
            // Process complete command
            String command = uri.getQueryParameter("moworkflow");
            // Example: result=read&moworkflow=complete broadcasts status 1, then the refresh
            // intent, then closes, and returns true. A blank command returns true; any command
            // other than complete or completeandclose returns false.
            if (StringUtils.isBlank(command)) {
                return true;
            } else if (command.equalsIgnoreCase("complete") || command.equalsIgnoreCase("completeandclose")) {
                // The refresh intent gets the same task extras through its own addTaskExtras call,
                // and it is dropped in the same cases as the status broadcast.
                Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                LocalBroadcastManager refreshBroadcastManager = addTaskExtras(fragment, refreshIntent);
                sendIntent(refreshBroadcastManager, refreshIntent);
                closeOnComplete(fragment);
            }
            else { return false; }
        }

        return true;
    }


    /**
     * Opens a pre-populated medical advice message about this education.
     * @param frag the hosting MyChartWebViewFragment
     * @return whether the deep link could be opened
     */
    private boolean launchMedAdvice(MyChartWebViewFragment frag){
        // Returns false when the deep-link API or the patient is missing, which leads
        // onUriIntercepted to show the fallback alert.
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager,
                        IDeepLinkComponentAPI.class);
        IPEPatient patient = patientContext.getPatient();
        if (deepLinkAPI != null && patient != null) {
            String pffMessage = frag.getString(R.string.wp_todo_education_question_subject, educationName);
            HashMap<String, String> map = new HashMap<>();
            map.put("subject", pffMessage);
            // Both deep links send the same "fromActivity" value of "4".
            map.put("fromActivity", "4");

            deepLinkAPI.openDeepLink(frag.getContext(), patient, deepLinkAPI.buildUrl("medadvice", map), null);
            return true;
        }
        return false;
    }

    /**
     * Opens the education question deep link for the given task.
     * @param frag the hosting MyChartWebViewFragment
     * @param task the task id passed to the deep link
     * @return whether the deep link could be opened
     */
    private boolean launchQuestionDeepLink(MyChartWebViewFragment frag, String task){
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager,
                        IDeepLinkComponentAPI.class);
        IPEPatient patient = patientContext.getPatient();
        if (deepLinkAPI != null && patient != null) {
            HashMap<String, String> args = new HashMap<>();
            args.put("fromActivity", "4");
            args.put("ltkId", task);
            deepLinkAPI.openDeepLink(frag.getContext(), patient, deepLinkAPI.buildUrl("eduquestion", args), null);
            return true;
        }
        return false;
    }

    /**
     * Helper method for getting component host, used in onUriIntercepted
     * @param fragment
     * @return component host from either parent fragment or from activity
     */
    private IComponentHost getComponentHost(MyChartWebViewFragment fragment) {
        IComponentHost componentHost = null;
        // A parent fragment that is a host takes priority over the activity; when neither is a
        // host the result is null and no navigation happens.
        if (fragment.getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost)fragment.getParentFragment();
        } else if (fragment.getActivity() instanceof IComponentHost) {
            componentHost = (IComponentHost)fragment.getActivity();
        }
        return componentHost;
    }

    /**
     * Helper method for adding task ID, iedID and taskInstant to the intent.
     * @param fragment
     * @return the broadcast manager to send the intent with, or null if the extras could not be added
     */
    private LocalBroadcastManager addTaskExtras(MyChartWebViewFragment fragment, Intent intent) {
        final String IEDEXTRA = "iedID";
        LocalBroadcastManager broadcastManager = null;
        // When it returns early the intent gets no extras at all, not even the task ID.
        if (fragment.getContext() == null || fragment.getWebArgs() == null || fragment.getWebArgs().getParameters() == null) {
            return broadcastManager;
        }

        broadcastManager = LocalBroadcastManager.getInstance(fragment.getContext());

        String iedID = null;
        // The first web parameter named iedID supplies the value; if none matches, the extra is
        // put as null.
        for (Parameter p: fragment.getWebArgs().getParameters()) {
            if (IEDEXTRA.equals(p.getName())) {
                iedID = p.getValue();
                break;
            }
        }

        // These come from the fields restored in onFragmentCreate and are null when the
        // single-argument or no-argument constructor was used.
        intent.putExtra("taskID", taskId);
        intent.putExtra("taskInstant", taskInstant);
        intent.putExtra(IEDEXTRA, iedID);
        return broadcastManager;
    }

    /**
     * Helper for sending an intent object in Android
     *
     * @param localBroadcastManager local broadcast manager to use for sending the intent
     * @param intent represents a set of statuses about an asynchronous operation
     */
    private void sendIntent(LocalBroadcastManager localBroadcastManager, Intent intent) {
        // A null manager, as addTaskExtras returns when it has no context or web parameters, makes
        // this a no-op.
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

}
