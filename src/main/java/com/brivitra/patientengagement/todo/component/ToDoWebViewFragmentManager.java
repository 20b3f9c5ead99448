package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EscalationProvider;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that manages link intercepts for ToDo web views.
 */
public class ToDoWebViewFragmentManager extends MyChartWebViewFragmentManager {
    private static final String KEY_PATIENT_CONTEXT = "ToDoWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT";
    private static final String KEY_TASK_POSITION = "ToDoWebViewFragmentManager.KEY_TASK_POSITION";

    /**
     * Restored from saved state in onFragmentCreate; stays 0 when the manager was built without a
     * position.
     */
    private int taskPosition;

    /**
     * Leaves the saved state without context or position, so taskPosition stays 0 unless state is
     * restored.
     */
    public ToDoWebViewFragmentManager() {
    }

    public ToDoWebViewFragmentManager(PatientContext patientContext) {
        super();
        getSavedState().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
    }

    public ToDoWebViewFragmentManager(PatientContext patientContext, int taskPosition) {
        super();
        getSavedState().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        getSavedState().putInt(KEY_TASK_POSITION, taskPosition);
    }

    @Override
    public void onFragmentCreate(MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);
        // Read only when the key exists, so a manager built without a position keeps 0.
        if(getSavedState().containsKey(KEY_TASK_POSITION)) {
            taskPosition = getSavedState().getInt(KEY_TASK_POSITION);
        }
    }

    /**
     * The parent fragment is preferred over the activity; null when neither implements
     * IComponentHost.
     */
    private IComponentHost findComponentHost(MyChartWebViewFragment fragment) {
        if(fragment.getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)fragment.getParentFragment();
        } else if (fragment.getActivity() instanceof IComponentHost) {
            return (IComponentHost)fragment.getActivity();
        } else {
            return null;
        }
    }

    /**
     * Returns false only when no deep-link API is registered. A blank recipient opens medadvice
     * with no parameters; otherwise the provider is serialized to JSON and URL-encoded, and on any
     * exception the map is cleared so the link opens without it.
     */
    private boolean launchMedicalAdvice(Context context, String providerRecipient, PEOrganizationInfo organizationInfo) {
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI == null) {
            return false;
        } else {
            HashMap<String, String> map = new HashMap<>();
            if (!StringUtils.isBlank(providerRecipient)) {
                EscalationProvider provider = new EscalationProvider(providerRecipient, organizationInfo, true);
                String provJson = new Gson().toJson(provider);
                try {
                    map.put("provider", URLEncoder.encode(provJson, "UTF-8"));
                } catch (Exception ex) {
                    map.clear();
                }
            }
            // organizationInfo is dereferenced here, so it must be non-null.
            deepLinkAPI.openDeepLink(context, null, deepLinkAPI.buildUrl("medadvice", map), organizationInfo.getOrganizationID());
            return true;
        }
    }

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment fragment, Uri interceptedUri, boolean shouldCloseHost) {
        if (super.onUriIntercepted(fragment, interceptedUri, shouldCloseHost)) {
            return true;
        }

        // A substring match on the whole URI, so the path can appear anywhere in it, including the
        // query.
        if(interceptedUri.toString().contains("communication-center/medical-advice")) {
            String provRecip = interceptedUri.getQueryParameter("provRecip");
            return launchMedicalAdvice(fragment.getContext(), provRecip, fragment.getOrganizationInfo());
        }

        // When the host stays open, the link opens as a drilldown; args is null when the fragment
        // has no allowed hosts. Returns true whether or not a component host was found.
        if(!shouldCloseHost) {
            DirectUrlArgs args = null;
            if(fragment.getAllowedHosts() != null) {
                ArrayList<String> allowedHosts = new ArrayList<>(fragment.getAllowedHosts());
                args = new DirectUrlArgs(interceptedUri.toString(), allowedHosts);
            }

            String title = fragment.getArguments() != null ? fragment.getArguments().getString("MyChartWebViewFragment.KEY_TITLE") : null;
            IComponentHost componentHost = findComponentHost(fragment);
            if(componentHost != null) {
                MyChartWebViewFragment newFragment = MyChartWebViewFragment.newDirectUrlInstanceFull(args, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE);
                componentHost.navigateTo(newFragment, NavigationType.DRILLDOWN);
            }
            return true;
        } else {
            // Broadcast the task result and ask web views to refresh
            final String resultMessage = interceptedUri.getQueryParameter("result");
            // Only "done" and "skip" (case-insensitive) send a task broadcast with the position;
            // any other non-blank result still triggers the refresh broadcast. A blank result or
            // missing context sends nothing, and false is returned either way.
            if (!StringUtils.isBlank(resultMessage) && fragment.getContext() != null) {
                LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(fragment.getContext());
                if (resultMessage.equalsIgnoreCase("done")) {
                    Intent inputIntent = new Intent("LINK_TASK_COMPLETED");
                    inputIntent.putExtra("position", taskPosition);
                    localManager.sendBroadcast(inputIntent);
                } else if (resultMessage.equalsIgnoreCase("skip")) {
                    Intent inputIntent = new Intent("LINK_TASK_SKIPPED");
                    inputIntent.putExtra("position", taskPosition);
                    localManager.sendBroadcast(inputIntent);
                }

                Intent localBroadcastIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                localManager.sendBroadcast(localBroadcastIntent);
            }
            return false;
        }
    }
}
