/*
 * Customizes the web view fragment manager for the preventive care page. The patient context is
 * kept in the base class's saved state, and the home page component is refreshed whenever the
 * fragment refreshes. A page script is re-run on every detach after the first. Links are offered
 * to the base class first; any it leaves unhandled whose query has mode=scheduling start an
 * activity through the component registered under ComponentAPIKey.MyChartRef.
 */
package com.brivitra.patientengagement.preventivecare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Set;

/**
 * This implementation of WebViewFragmentManager allows us to define our own behavior when hitting certain links in the preventive care web view
 */
public class PreventiveCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Bundle key for the patient context in getSavedState(); onUriIntercepted reads it back from
     * there when starting scheduling.
     */
    private static final String ARGS_KEY_PATIENT_CONTEXT = "PreventiveCareWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT";
    /**
     * False until the first onFragmentDetach call, which sets it; from then on each detach runs
     * the page script.
     */
    private boolean initialized;

    /**
     * Stores no patient context in the saved state, unlike the other constructor.
     */
    public PreventiveCareWebViewFragmentManager(){

    }
    public PreventiveCareWebViewFragmentManager(PatientContext patientContext){
        // The patient context is kept only in the saved state, not in a field, and
        // onUriIntercepted reads it from there.
        getSavedState().putParcelable(ARGS_KEY_PATIENT_CONTEXT, patientContext);
        initialized = false;
    }
    @Override
    public void onFragmentRefresh(MyChartWebViewFragment lastWebViewFragment) {
        super.onFragmentRefresh(lastWebViewFragment);
        // The home page component may not be registered; the check below then skips the refresh,
        // as it does when the fragment has no context.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context activity = lastWebViewFragment.getContext();
        if (activity != null && homePageComponentAPI != null) {
            homePageComponentAPI.refreshHomePage(activity);
        }
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment lastWebViewFragment) {
        // a page was already loaded in the webview, so re-create the controller by running the script directly
        if (initialized) {
            lastWebViewFragment.evaluateScript(
                    "_ = new Epic.PatientAccess.HealthAdvisories.HealthAdvisoriesController($afe.select(\"#hm-list-activity\"), \"\", true);", null);
        } else {
            // The first detach only records that a page has been loaded, so the controller script
            // runs from the second detach onward.
            initialized = true;
        }
    }

        @Override
    public boolean onUriIntercepted(MyChartWebViewFragment webViewFragment, Uri uri, boolean didPrompt) {
        // The base class gets the first chance; the scheduling rule below applies only to URIs it
        // left unhandled.
        boolean handled = super.onUriIntercepted(webViewFragment, uri, didPrompt);
        if(!handled) {
            Set<String> params = uri.getQueryParameterNames();

            // The mode value is compared case-insensitively, so both mode=scheduling and
            // mode=Scheduling match.
            if (params.contains("mode") && "scheduling".equals(uri.getQueryParameter("mode").toLowerCase())) {
                String rfvIenString = uri.getQueryParameter("rfvId");
                // The decoded topic is re-encoded before it is passed on; for example, a decoded
                // value of flu shot becomes flu%20shot.
                String topic = Uri.encode(uri.getQueryParameter("topic"));
                // start scheduling through the MyChart ref component
                IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

                // If the component is not registered, no activity starts and the fragment stays
                // open.
                if(myChartRefComponentAPI != null) {
                    Intent responseIntent = myChartRefComponentAPI.createMyChartRefActivityIntent((PatientContext) getSavedState().getParcelable(ARGS_KEY_PATIENT_CONTEXT),
                            webViewFragment.getContext(), rfvIenString, topic, true);
                    webViewFragment.startActivity(responseIntent);

                    // close the fragment if the mobilekeep parameter was not specified
                    if (!params.contains("mobilekeep")) {
                        // Closes unless the link carries a mobilekeep parameter, whatever its
                        // value.
                        super.closeFragment(webViewFragment);
                    }
                }
                // Set whether or not an activity was started, so a scheduling link is always
                // reported as handled.
                handled = true;
            }
        }

        return handled;
    }
}
