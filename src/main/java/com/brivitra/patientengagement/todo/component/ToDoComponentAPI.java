package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An access point for exposing ToDo functionality.
 */
public class ToDoComponentAPI implements IToDoComponentAPI {

    /**
     * Flags are tested in order: startInChanges wins over startInOverdue, and the task id and
     * instant are added only when both flags are false and both strings are non-empty. Example:
     * (false, true, ...) adds view=tasks and overdue=true; all flags false with a null id adds
     * nothing, so the page opens in its default view.
     */
    private MyChartWebViewFragment createWebViewFragment(PatientContext patientContext, Context context, boolean startInChanges, boolean startInOverdue, String taskId, String taskInstant) {
        ToDoWebViewFragmentManager mgr = new ToDoWebViewFragmentManager(patientContext);
        List<Parameter> params = new ArrayList<>();
        if (startInChanges) {
            params.add(new Parameter("view", "changes"));
        }
        else if(startInOverdue) {
            params.add(new Parameter("view", "tasks"));
            params.add(new Parameter("overdue", "true"));
        } else if (!StringUtils.isNullOrEmpty(taskId) && !StringUtils.isNullOrEmpty(taskInstant)) {
            params.add(new Parameter("taskId", taskId));
            params.add(new Parameter("taskInstant", taskInstant));
        }

        MyChartWebViewFragment webView = MyChartWebViewFragment.newInstanceFull(new MyChartWebArgs(patientContext,
                patientContext, "todo", params, new PEOrganizationInfo()), mgr,
                ToDoUtils.getToDoTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);

        Bundle args = webView.getArguments();
        if(args != null) {
            args.putParcelable("ToDo_PatientContext", patientContext);
        } else {
            Bundle newArgs = new Bundle();
            newArgs.putParcelable("ToDo_PatientContext", patientContext);
            webView.setArguments(newArgs);
        }
        return webView;
    }

    /**
     * Dereferences patientContext, so it must be non-null; a null organization yields false and
     * callers take the native path.
     */
    private boolean isToDoEnabled(PatientContext patientContext) {
        boolean isToDoEnabled = false;
        IPEOrganization organization = patientContext.getOrganization();
        if(organization != null) {
            if(organization.supportsFeature(SupportedFeature.MO_TO_DO) && organization.supportsFeature(SupportedFeature.HOME_PAGE)) {
                isToDoEnabled = true;
            }
        }
        return isToDoEnabled;
    }

    /**
     * Missing context or organization gives NOT_AUTHENTICATED; any non-allowed setup result, or no
     * MO_TO_DO_CHANGE_DETAILS, gives MISSING_SERVER_UPDATE, so a MISSING_SECURITY from setup is
     * reported as MISSING_SERVER_UPDATE here.
     */
    @Override
    public ComponentAccessResult checkToDoAccess(PatientContext patientContext) {
        ComponentAccessResult retVal;

        if (patientContext == null || patientContext.getOrganization() == null) {
            retVal = ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (checkToDoSetupAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED ||
                !patientContext.getOrganization().supportsFeature(SupportedFeature.MO_TO_DO_CHANGE_DETAILS)) {
            retVal = ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            retVal = ComponentAccessResult.ACCESS_ALLOWED;
        }

        return retVal;
    }

    @Override
    public MyChartWebViewFragment createToDoWebFragment(PatientContext patientContext, Context context, String linkTaskID, String linkTaskInstant, int taskPosition) {
        // The task position goes into the manager's saved state so the completed and skipped
        // broadcasts can carry it back.
        ToDoWebViewFragmentManager mgr = new ToDoWebViewFragmentManager(patientContext, taskPosition);
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("ltkID", linkTaskID));
        params.add(new Parameter("ltkInstant", linkTaskInstant));

        // Built with newInstance rather than newInstanceFull and the "linktask" page; the id and
        // instant are passed unencoded.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(patientContext,
                patientContext, "linktask", params, new PEOrganizationInfo()), mgr,
                        ToDoUtils.getToDoTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public Bundle createToDoArgs(PatientContext patientContext, Context context, String changeId, String changeInstant, boolean showChanges) {
        // Id and instant are URL-encoded before use as parameters; UTF-8 is a charset every Java
        // platform must support, so the null return on the exception is not reached in practice.
        try {
            changeId = URLEncoder.encode(changeId, "UTF-8");
            changeInstant = URLEncoder.encode(changeInstant, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("view", "changes"));
        params.add(new Parameter("changeId", changeId));
        params.add(new Parameter("changeDAT", changeInstant));
        // showChanges maps to "1" or "0" for isEncrypted.
        params.add(new Parameter("isEncrypted", showChanges? "1" : "0"));

        // No fragment is created here; the caller receives a bundle holding the web args, the
        // title and the CLOSE style's int value.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, "todochangedetails", params);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", args);
        bundle.putString("MyChartWebViewFragment.KEY_TITLE", ToDoUtils.getToDoTitle(context));
        bundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        return bundle;
    }

    @Override
    public void launchToDo(PatientContext patientContext, Context activityContext, String linkId, String linkInstant, boolean complete) {
        // complete selects COMPLETED or INCOMPLETE and its long value is narrowed to int;
        // resultFlag is fixed at 0. Only a successful response with isSuccess opens the ref, and
        // errors are ignored.
        TodoWebServiceProvider.getInstance().putTaskStatus(patientContext, linkId, linkInstant, (int) (complete ? Task.TaskStatus.COMPLETED : Task.TaskStatus.INCOMPLETE).getLongValue(), 0)
                .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse response) {
                        if (response.isSuccess()) {
                            ToDoUtils.openMyChartRef(activityContext);
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException error) {
                    }
                })
                .run();
    }

    @Override
    public Fragment getToDoFragment(PatientContext patientContext, Context context, String linkTaskId, String linkTaskInstant) {
        // The link task id and instant reach the web view only if both are non-empty (see
        // createWebViewFragment).
        if(isToDoEnabled(patientContext)) {
            return createWebViewFragment(patientContext, context, false, false, linkTaskId, linkTaskInstant);
        } else {
            return ToDoComponentHostFragment.newInstance(patientContext, linkTaskId, linkTaskInstant);
        }
    }

    @Override
    public Fragment getToDoListFragment(PatientContext patientContext, Context context) {
        if(isToDoEnabled(patientContext)) {
            // Starts the web view in the overdue task list.
            return createWebViewFragment(patientContext, context, false, true, null, null);
        } else {
            return ToDoComponentHostFragment.newOverdueInstance(patientContext);
        }
    }

    @Override
    public Fragment getToDoDetailFragment(PatientContext patientContext, Context context, boolean showChanges) {
        if(isToDoEnabled(patientContext)) {
            // showChanges true opens the changes view; false leaves the web view on its default
            // page.
            return createWebViewFragment(patientContext, context, showChanges, false, null, null);
        } else {
            return ToDoComponentHostFragment.newChangesInstance(patientContext, showChanges);
        }
    }

    @Override
    public ComponentAccessResult checkToDoVisibility(PatientContext patientContext) {
        // Builds on the setup check and returns its failure unchanged; past it, patientContext and
        // its organization are known to be non-null.
        ComponentAccessResult result = checkToDoSetupAccess(patientContext);
        if (result != ComponentAccessResult.ACCESS_ALLOWED) {
            return result;
        }

        if (!patientContext.getOrganization().supportsFeature(SupportedFeature.MO_TO_DO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkToDoSetupAccess(PatientContext patientContext) {
        ComponentAccessResult result;

        // Unlike checkToDoAccess, a missing patient also counts as not authenticated.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            result = ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            boolean hasTaskPermission;
            // Task permissions count first; health reminders, appointment review and upcoming
            // orders count only when the organization lacks HOME_PAGE. Example: an organization
            // with HOME_PAGE and a patient who can only view health reminders ends in
            // MISSING_SECURITY.
            hasTaskPermission = ToDoUtils.canViewAssignedTaskList(patientContext) ||
                    ToDoUtils.canCreatePatientCreatedTask(patientContext);

            if(!hasTaskPermission && !patientContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
                hasTaskPermission = ToDoUtils.canViewHealthReminders(patientContext) ||
                        ToDoUtils.canViewAppointmentReview(patientContext) ||
                        ToDoUtils.canViewUpcomingOrders(patientContext);
            }

            // Security is checked before the TO_DO feature, so lacking both reports
            // MISSING_SECURITY.
            if(!hasTaskPermission) {
                result = ComponentAccessResult.MISSING_SECURITY;
            } else if(!patientContext.getOrganization().supportsFeature(SupportedFeature.TO_DO)) {
                result = ComponentAccessResult.MISSING_SERVER_UPDATE;
            } else {
                result = ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        return result;
    }

    @Override
    public MyChartWebViewFragment createToDoWebView(PatientContext patientContext, Context context, String changeId, String changeInstant) {
        // Unlike createToDoArgs, id and instant are passed without URL encoding and no isEncrypted
        // parameter is added.
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("view", "changes"));
        params.add(new Parameter("changeId", changeId));
        params.add(new Parameter("changeDAT", changeInstant));

        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(patientContext, patientContext, "todochangedetails",
                params, new PEOrganizationInfo()),
                new ToDoWebViewFragmentManager(patientContext),
                ToDoUtils.getToDoTitle(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public void updateToDoItem(PatientContext context, final Context activityContext, String taskProcessID, String taskInstant, int action, int resultFlag) {
        // Returns silently, without a toast, when the context or patient is missing.
        if (context == null || context.getPatient() == null) {
            return;
        }

        OnWebServiceCompleteListener<SuccessResponse> doNothingCompleteListener = new OnWebServiceCompleteListener<SuccessResponse>() {
            @Override
            public void onWebServiceComplete(SuccessResponse response) {
                // Nothing to do on success.
            }
        };
        // Success is ignored; a failure toasts only when an activity context was supplied.
        OnWebServiceErrorListener onErrorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                if(activityContext != null) {
                    ToastUtil.makeText(activityContext, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show();
                }
            }
        };

        TodoWebServiceProvider.getInstance().putTaskStatus(context, taskProcessID, taskInstant, action, resultFlag).setCompleteListener(doNothingCompleteListener)
                .setErrorListener(onErrorListener).run();
    }
}
