/*
 * Reuses the account management screen for the "communityrefresh" workflow. It replaces
 * readIntentExtras entirely, so no query parameters, linked tab or toast flag apply, and it keeps
 * the parent's URL, logout and completion handling.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CommunityUtil;

public class WebCommunityUpdateMyAccountsActivity extends WebCommunityManageMyAccountsActivity{

    public static Intent newUpdateIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {
        Intent intent = new Intent(context, WebCommunityUpdateMyAccountsActivity.class);
        intent.putExtra("communityUpdateContextURL", communityUpdateContext.getValue());
        return intent;
    }

    /**
     * Each web logout also sends a connection update. On completion this follows the update that
     * the parent's onWorkflowCompleteAndClose already sends.
     */
    @Override
    protected void webLogout() {
        super.webLogout();
        CommunityUtil.sendConnectionUpdate(this);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // Set to 1 on every launch, with no feature check.
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        pageTitle = getString(R.string.wp_community_update_my_account_title);
        communityUpdateContextUrl = intent.getStringExtra("communityUpdateContextURL");

        if (communityUpdateContextUrl == null) {
            communityUpdateContextUrl = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        startWebSessionForOrg("communityrefresh", null, true, getOrgId());
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }
}
