/*
 * Handles links in a medications workflow web view and tracks whether a workflow has started. A
 * completion or logout link closes the fragment. Provider-mode links and community manage links
 * open separate screens. A moworkflow=start link sets the started flag and is left to load. After
 * that, other links open in a separate web view activity, until the flag is cleared by completion
 * or by the fragment pausing. The order of the checks decides which branch a link takes.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.CustomWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

import java.util.ArrayList;
import java.util.Set;

public class MedicationsWorkflowManager extends MyChartWebViewFragmentManager {

    /**
     * The started flag is set only by a start link and cleared on pause and on completion.
     */
    private boolean m_workflowStarted = false;

    @Override
    public void onFragmentPause(MyChartWebViewFragment webViewFragment) {
        super.onFragmentPause(webViewFragment);

        m_workflowStarted = false;
    }

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment webFragment, Uri uri, boolean isReload) {
        Context context = webFragment.getContext();
        // Without an attached context, no link is intercepted.
        if (context == null) {
            return false;
        }

        String workflowAction = "";
        String mode = null;
        Set<String> params = uri.getQueryParameterNames();
        // Both values are lowercased, so later comparisons ignore case, and the provider fragment
        // receives the lowercase mode.
        if (params.contains("moworkflow")) {
            workflowAction = uri.getQueryParameter("moworkflow");
            if (workflowAction != null) {
                workflowAction = workflowAction.toLowerCase();
            }
        }

        if (params.contains("mode")) {
            mode = uri.getQueryParameter("mode");
            if (mode != null) {
                mode = mode.toLowerCase();
            }
        }

        // Completion is checked first, so a completion or logout link closes the fragment even
        // while a workflow is running, and the flag is reset.
        if ("completeandclose".equalsIgnoreCase(workflowAction)
            || uri.toString().contains("/Home/Logout")
            || uri.toString().contains("bye.asp")) {
            closeOnComplete(webFragment);
            m_workflowStarted = false;
            return false;
        } else if ("provider".equals(mode)) {
            ArrayList<Parameter> parameters = MedicationsLinkManager.providerParameters(uri);

            MyChartWebArgs webArgs = webFragment.getWebArgs();
            if (webArgs != null) {
                PEOrganizationInfo organizationInfo = webFragment.getOrganizationInfo();
                // Unlike MedicationsLinkManager, a missing organization is replaced by a default
                // PEOrganizationInfo, so the provider fragment still opens.
                if (organizationInfo == null) {
                    organizationInfo = new PEOrganizationInfo();
                }

                MyChartWebViewFragment webViewFragment2 = MyChartWebViewFragment.newInstance(new MyChartWebArgs(webArgs.getUserContext(), webArgs.getPatientContext(), mode, parameters, organizationInfo), null, webFragment.getString(R.string.wp_medications_provider_details), MyChartWebViewFragment.ButtonStyle.CLOSE);
                webFragment.startActivity(ComponentActivity.createIntent(context, webViewFragment2));
            }

            return true;
        } else if (uri.toString().contains("/Community/Manage")) {
            Intent i = WebCommunityManageMyAccountsActivity.newIntent(context);
            webFragment.startActivity(i);
            return true;
        } else if (m_workflowStarted && !"start".equalsIgnoreCase(workflowAction)) {
            // Once a workflow has started, any further link that does not start a workflow
            // opens in a separate web view activity.
            webFragment.startActivity(CustomWebViewActivity.makeIntent(context, uri.toString(), ContextProvider.getTheme(), BaseFeatureType.MEDICATIONS_LIST.getName(context), isReload));
            return true;
        } else if ("start".equalsIgnoreCase(workflowAction)) {
            m_workflowStarted = true;
            return false;
        }

        // Before any workflow has started, links that match no branch return false.
        return false;
    }
}
