/*
 * Decides how links loaded in a medications web view are handled. A provider-mode link opens a
 * provider details fragment that carries the current user context, patient context and
 * organization. A link with orgID builds an organization from the link and opens a medication list
 * in a new fragment, which is again managed by this class. A community update link opens account
 * management, and any other link goes to the base manager. Closing the fragment sends a local
 * completion broadcast before the base close runs, and providerParameters is also used by
 * MedicationsWorkflowManager.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MedicationsLinkManager extends MyChartWebViewFragmentManager {

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment webFragment, Uri uri, boolean isReload) {
        String orgID;
        String orgName;
        String orgLogo;
        String mode;
        ArrayList<Parameter> parameters;

        // The null check swaps in an empty set, so the contains checks below simply fail instead
        // of throwing.
        Set<String> queryParameters = uri.getQueryParameterNames();
        if (queryParameters == null) {
            queryParameters = new HashSet<>();
        }

        if (queryParameters.contains("mode") && "provider".equals(uri.getQueryParameter("mode").toLowerCase())) {
            parameters = providerParameters(uri);

            MyChartWebArgs webArgs = webFragment.getWebArgs();
            // If the web args or the organization info is missing, nothing opens, yet the branch
            // still returns true.
            if (webArgs != null) {
                PEOrganizationInfo organizationInfo = webFragment.getOrganizationInfo();
                mode = uri.getQueryParameter("mode");
                if (organizationInfo != null && mode != null) {
                    // The provider fragment gets a null manager, so links inside it are not routed
                    // through this class.
                    MyChartWebViewFragment webViewFragment2 = MyChartWebViewFragment.newInstance(
                            new MyChartWebArgs(
                                    webArgs.getUserContext(), webArgs.getPatientContext(), mode, parameters, organizationInfo
                            ),
                            null,
                            webFragment.getString(R.string.wp_medications_provider_details),
                            MyChartWebViewFragment.ButtonStyle.CLOSE
                    );

                    webFragment.startActivity(ComponentActivity.createIntent(webFragment.getContext(), webViewFragment2));
                }
            }

            return true;
        } else if (queryParameters.contains("orgID")) {
            // The uri carries organization information; open a web view for that organization.
            orgID = uri.getQueryParameter("orgID");

            // replace spaces in orgID with pluses
            if (orgID != null && orgID.contains(" ")) {
                orgID = orgID.replace(' ', '+');
            }

            // A missing orgName or orgLogo becomes an empty string rather than null, so the
            // organization and the fragment title never get null here.
            if (queryParameters.contains("orgName")) {
                orgName = uri.getQueryParameter("orgName");
            }
            else {
                orgName = "";
            }

            if (queryParameters.contains("orgLogo")) {
                orgLogo = uri.getQueryParameter("orgLogo");
            }
            else {
                orgLogo = "";
            }

            parameters = new ArrayList<>();

            // Any exception stops the adds but is swallowed, so the list keeps whatever entries
            // came before it. selectedPrescriptionIDs is passed as read, which is null when the
            // link lacks it.
            try {
                parameters.add(new Parameter("rx", "1"));
                parameters.add(new Parameter("mode", "medslist"));
                parameters.add(new Parameter("context", "5"));
                parameters.add(new Parameter("selectedPrescriptionIDs", uri.getQueryParameter("selectedPrescriptionIDs")));
            } catch (Exception ignored) {
            }

            MyChartWebArgs webArgs = webFragment.getWebArgs();
            if (webArgs != null) {
                PEOrganizationInfo organizationInfo = new PEOrganizationInfo(orgID, orgName, orgLogo, 0, true);
                // Passing a new MedicationsLinkManager makes links inside the opened list go
                // through this same logic, and orgName, possibly empty, becomes the title.
                MyChartWebViewFragment webViewFragment2 = MyChartWebViewFragment.newInstance(
                        new MyChartWebArgs(
                                webArgs.getUserContext(), webArgs.getPatientContext(), "custommode", parameters, organizationInfo
                        ),
                        new MedicationsLinkManager(),
                        orgName,
                        MyChartWebViewFragment.ButtonStyle.CLOSE
                );

                webFragment.startActivity(ComponentActivity.createIntent(webFragment.getContext(), webViewFragment2));
            }

            return true;
        } else if (uri.toString().contains("/Community/UpdateData")) {
            Intent manageIntent = CommunityUtil.getManageAccountsIntent(webFragment.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MEDICATION);
            webFragment.startActivity(manageIntent);
            return true;
        } else {
            return super.onUriIntercepted(webFragment, uri, isReload);
        }
    }

    @Override
    public void closeFragment(MyChartWebViewFragment webFragment) {
        // The context is null when the fragment is not attached. The broadcast is then skipped,
        // but the base close still runs.
        Context context = webFragment.getContext();
        if (context != null) {
            // Broadcast that the medication refill flow is complete.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        }

        super.closeFragment(webFragment);
    }

    /**
     * The provider page's parameters: the link's widgetmode and id, encoded. One that the link
     * lacks is left out.
     */
    static ArrayList<Parameter> providerParameters(Uri uri) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        try {
            // widgetmode is added before id. Each value is URL-encoded as UTF-8, so id "a b&c"
            // becomes "a+b%26c".
            for (String name : new String[]{"widgetmode", "id"}) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    parameters.add(new Parameter(name, URLEncoder.encode(value, "UTF-8")));
                }
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return parameters;
    }
}
