/*
 * Intercepts URIs loaded in billing web views and routes some of them to native screens. A mode
 * query parameter naming a statement or account view opens the recent-statement screen, the
 * paperless mode opens paperless sign-up, and anything else goes to the base manager. Detaching a
 * web view fragment clears the device override flag before the base detach runs.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class BillingWebViewFragmentManager extends MyChartWebViewFragmentManager {
    @Override
    public void onFragmentDetach(final MyChartWebViewFragment fragment) {
        // Clear the override flag before detaching
        if (DeviceUtil.getOverrideFlag()) {
            DeviceUtil.setOverrideFlag(false);
        }

        super.onFragmentDetach(fragment);
    }

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment fragment, Uri uri, boolean isScript) {
        // The mode is matched after lowercasing, e.g. mode=SBOStatementImage becomes
        // sbostatementimage and takes the statement branch.
        String queryParam = uri.getQueryParameter("mode");
        if (!StringUtils.isBlank(queryParam)) {
            switch (queryParam.toLowerCase()) {
                case "hbstatementimage":
                case "accountdetail":
                case "hbstatementdetail":
                case "sbostatementimage":
                case "sbostatementdetail":
                    String accountID = uri.getQueryParameter("id");
                    String billingAccountContext = uri.getQueryParameter("context");

                    // Both id and context must be non-blank for the activity to start and true to
                    // be returned; if either is missing, false is returned without calling super.
                    if (!StringUtils.isBlank(accountID) && !StringUtils.isBlank(billingAccountContext)) {
                        fragment.startActivity(
                                RecentStatementActivity.createWebIntent(fragment.getContext(),
                                                                        accountID,
                                                                        billingAccountContext));
                        return true;
                    }
                    return false;
                case "paperless":
                    fragment.startActivity(new Intent(fragment.getContext(), PaperlessSignupActivity.class));
                    return true;
                // Unknown modes fall through to the base handling, as do URIs with a blank or
                // missing mode.
                default:
                    break;
            }
        }

        return super.onUriIntercepted(fragment, uri, isScript);
    }
}
