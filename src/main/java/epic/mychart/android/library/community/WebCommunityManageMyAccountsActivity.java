/*
 * Wraps the community account management web workflow in the JavaScript web view. The intent
 * factories set extras for the toast flag, the link-orgs tab and the update context, and
 * readIntentExtras turns them into query parameters before starting the "communitymanage" web
 * session. Every navigation passes through handleUrlOverride, which handles redirects, stores
 * newly linked FHIR orgs, tracks logout and sends browser-only links outside the app. A local
 * broadcast receiver, live between onCreate and onDestroy, refreshes the landing page when the
 * refresh banner changes. On completion the activity sends a connection update, activates
 * community, logs out of the web session and enables logout handling.
 */
package epic.mychart.android.library.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * App wrapper for the "Link Community Accounts" web workflow.  See {@link JavaScriptWebViewActivity} for more details.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity {

    /*** State Variables ***/
    private boolean initialLoadDone = false;
    // Whether a toast is shown when the workflow completes
    private boolean showToastOnClose = false;
    /**
     * Protected so the update subclass can fill it from its own intent. If the extra is absent it
     * falls back to the MANAGEMYACCOUNT context value, and handleUrlOverride uses it to build the
     * stored deep link.
     */
    protected String communityUpdateContextUrl = "";

    /**
     * Creates an intent for the {@link WebCommunityManageMyAccountsActivity}
     * @param context A context to use to create the intent
     *
     * @return An intent for the {@link WebCommunityManageMyAccountsActivity}
     */
    public static Intent newIntent(Context context) {
        // Carries no extras, so readIntentExtras uses its defaults: no toast, no linked tab, and
        // the MANAGEMYACCOUNT context.
        Intent intent = new Intent(context, WebCommunityManageMyAccountsActivity.class);
        return intent;
    }

    /**
     * Creates an intent for the {@link WebCommunityManageMyAccountsActivity}
     * @param context A context to use to create the intent
     * @param showToast A boolean designating whether or not the toast should be shown when the workflow completes
     *
     * @return An intent for the {@link WebCommunityManageMyAccountsActivity}
     */
    public static Intent newIntentWithToast(Context context, boolean showToast) {
        Intent intent = newIntent(context);
        // The key must match the one read in readIntentExtras; without it the flag defaults to
        // false.
        intent.putExtra("showToastWhenClose", showToast);
        return intent;
    }

    /**
     * @param context A context to use to create the intent
     * @param communityUpdateContext Specifies what context led to this Web Community Activity
     * @return an intent for the {@link WebCommunityManageMyAccountsActivity} that will launch the Link Accounts Page
     */
    public static Intent newLinkOrgIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {
        Intent intent = new Intent(context, WebCommunityManageMyAccountsActivity.class);
        // linkOrg makes readIntentExtras add tab=linked, and the context's value becomes
        // communityUpdateContextUrl.
        intent.putExtra("linkOrg", true);
        intent.putExtra("communityUpdateContextURL", communityUpdateContext.getValue());
        return intent;
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        super.handleWorkflowUrl(url);
        // Every workflow URL passed here is marked handled once the parent method returns.
        setWorkflowUrlHandled(true);
    }

    @Override
    protected boolean usesSingleAccount() {
        // Single-account mode applies when there is no organization context or the current
        // organization lacks HOME_PAGE.
        return ContextProvider.getInstance().getOrganizationContext() == null ||
               !ContextProvider.getInstance().getOrganizationContext().getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);
    }

    @Override
    protected int getOrgId() {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        int orgId;
        // The same condition as usesSingleAccount, plus a null organization. For example, without
        // HOME_PAGE a proxy login gives -1 and any other login gives 0, while an org that supports
        // it defers to the parent's choice.
        if (organizationContext == null || organizationContext.getOrganization() == null || !organizationContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
            orgId = Session.isProxyLoggedIn() ? -1 : 0;
        } else {
            orgId = super.getOrgId();
        }
        return orgId;
    }

    @Override
    protected boolean shouldOpenExternally(String url) {
        return false;
    }


    @Override
    protected boolean isValidPage(String url) {
        return CommunityUtil.isUrlValid(url);
    }

    @Override
    protected void onHelpRequested() {
        // Show the onboarding page as help
        Intent i = CommunityOnboardingActivity.newIntent(this, R.string.wp_community_onboarding_title_generic, 0);
        // Subtitle id 0 keeps the onboarding subtitle hidden, because that screen only shows a
        // non-zero subtitle.
        this.startActivity(i);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // buttonType is set to 3 only when the NewCommunityConnectionAlert feature is missing;
        // otherwise the inherited value is kept.
        if (!Session.hasFeature2019(AuthenticateResponse.Available2019Features.NewCommunityConnectionAlert)) {
            buttonType = 3;
        }
        showToastOnClose = intent.getBooleanExtra("showToastWhenClose", false);
        pageTitle = getString(R.string.wp_community_link_my_accounts_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        boolean shouldLinkOrgs = intent.getBooleanExtra("linkOrg", false);
        communityUpdateContextUrl = intent.getStringExtra("communityUpdateContextURL");
        if (communityUpdateContextUrl == null) {
            communityUpdateContextUrl = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }

        // These parameters go on the workflow's start URL; the refresh receiver appends the same
        // set, plus tab=linked, when it reloads the landing page.
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("showDXROrgInMO", "1"));
        // tell the web page that it can open links in a browser
        params.add(new Parameter("canLaunchLinkInBrowser", "1"));

        if (shouldLinkOrgs) {
            params.add(new Parameter("tab", "linked"));
        }
        // The org id is chosen by getOrgId, so it follows the same HOME_PAGE and proxy rules as
        // usesSingleAccount.
        startWebSessionForOrg("communitymanage", params, true, getOrgId());
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }


    @Override
    protected boolean handleUrlOverride(WebView view, String url) {
        // A handled redirect returns true before any other check, so it never reaches the logout
        // or browser logic.
        if (handleHttpRedirect(url)) {
            return true;
        }

        Uri parsedUrl = Uri.parse(url);
        // With asynchronous loading available, a non-blank linkedFhirOrgId marks a newly linked
        // org. Its id is stored with a deep link built from the update context, the child id and
        // the server URL, and community updates are then refreshed.
        if (Session.hasFeature2019(AuthenticateResponse.Available2019Features.H2GPP_ASYN_LOADING)) {
            String linkedOrgFhirOrgId = parsedUrl.getQueryParameter("linkedFhirOrgId");
            if (!StringUtils.isBlank(linkedOrgFhirOrgId)) {
                String deepLink = CommunityUtil.buildDeepLinkUrl(communityUpdateContextUrl, Session.getChildWprId(), Session.getServer().getUrl());
                CommunityUtil.storeOrRemovePreference(this, true, linkedOrgFhirOrgId, deepLink);
                CommunityStatusManager.refreshCommunityUpdates(this);
                CommunityStatusManager.getInstance().setFeature("-1");
            }
        }

        // The same two-step logout as the initial connection screen: a logout URL sets loggedOut,
        // and the next override finishes.
        didLoadOnce = true;
        if (loggedOut) {
            finish();
        }
        else {
            loggedOut = isLogoutUrl(url);
            handleWorkflowUrl(url);
        }
        String launchInBrowserString = parsedUrl.getQueryParameter("launchInBrowser");
        // Only the exact value "1" opens the system browser, and returning true stops the web view
        // from loading it. Workflow handling above has already run for that URL.
        if (!StringUtils.isBlank(launchInBrowserString) && "1".equals(launchInBrowserString)) {
            WebUtil.openInBrowser(this, url);
            return true;
        }
        return false;
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = "";
            // A null intent or action becomes an empty string, because switching on a null String
            // throws a NullPointerException.
            if(intent != null && null != intent.getAction()) {
                action = intent.getAction();
            }
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = ((CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY"));
                    // if we are loading don't do anything
                    if(status == CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING) {
                        return;
                    }
                    // otherwise
                    // reload the page so they can see their banner complete
                    // as long as we are on the landing page
                    Uri current = Uri.parse(webView.getUrl());
                    // Only a landing page without a query is refreshed. /Community/Manage is
                    // reloaded with the start parameters and the linked tab, /Community/UpdateData
                    // is reloaded as is, and any URL with a query is left alone.
                    if(webView.getUrl().contains("/Community/Manage") && current.getQuery() == null) {
                        webView.loadUrl(webView.getUrl() + "?showDXROrgInMO=1&tab=linked&canLaunchLinkInBrowser=1");
                    } else if (webView.getUrl().contains("/Community/UpdateData") && current.getQuery() == null) {
                        webView.reload();
                    }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so the receiver only runs
        // while this activity exists.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
        manager.registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The receiver is removed before super.onDestroy so it cannot fire against a destroyed web
        // view.
        manager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_community_untrusted_ssl_certificate_title);
        builder.setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text);
        builder.setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected boolean isLogoutUrl(String url) {
        // Stays false until onWorkflowCompleteAndClose sets initialLoadDone, so earlier logout
        // URLs do not end the activity.
        return initialLoadDone && super.isLogoutUrl(url);
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri url) {
        // The update is sent and community activated before the web logout. Logout handling is
        // enabled only afterwards, and the toast shows only for intents built with showToast set
        // to true.
        CommunityUtil.sendConnectionUpdate(this);
        CommunityUtil.activateCommunity(this);
        // log out of the web session
        webLogout();
        // logout URLs are only handled once the workflow has completed
        initialLoadDone = true;
        if (showToastOnClose) {
            Toast.makeText(this,
                    getString(R.string.wp_community_onboarding_go_to_link_my_accounts),
                    Toast.LENGTH_LONG).show();
        }
    }
}
