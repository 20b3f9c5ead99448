/*
 * Runs the initial community connection web workflow inside the JavaScript web view, always for a
 * single account. readIntentExtras starts the "communityinitial" web session for the current user.
 * Each URL the page navigates to passes through handleUrlOverride, which finishes the activity on
 * the override after a logout URL. When the workflow completes, onWorkflowCompleteAndClose either
 * opens the onboarding screen or shows a toast, then sends a connection update and logs out of the
 * web session. Only after that does it let logout URLs count, so logout URLs seen earlier do not
 * close the activity.
 */
package epic.mychart.android.library.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

public class WebCommunityInitialConnectionActivity extends JavaScriptWebViewActivity {

    private boolean connectionCompleted = false;

    @Override
    protected boolean usesSingleAccount() {
        return true;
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
    protected int getOrgId() {
        // A proxy login uses -1; otherwise the local user index selects the org.
        int orgId = Session.isProxyLoggedIn() ? -1 : Session.getLocalUserIndex();
        return orgId;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // The intent is not read, and the page title is a single space, which prepareContent later
        // applies as the title.
        buttonType = 0;
        pageTitle = " ";
        loadingContainer = findViewById(R.id.Loading_Container);
        startWebSessionForOrg("communityinitial", null, true, getOrgId());
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }


    @Override
    protected boolean handleUrlOverride(WebView view, String url) {
        // Logout detection takes two steps: a logout URL sets loggedOut, and the next override
        // finishes the activity. Returning false lets the web view load the URL itself.
        didLoadOnce = true;

        if (loggedOut) {
            finish();
        }
        else {
            loggedOut = isLogoutUrl(url);
            handleWorkflowUrl(url);
        }

        return false;
    }

    @Override
    protected void onSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_community_untrusted_ssl_certificate_title);
        builder.setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text);
        builder.setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the handler stops the load that hit the certificate error, and the
                // load stays paused until the dialog is closed.
                handler.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected boolean isLogoutUrl(String url) {
        // Returns false for every URL until the workflow has completed.
        return connectionCompleted && super.isLogoutUrl(url);
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri url) {
        super.onWorkflowCompleteAndClose(url);

        String shouldLinkAccountsString = url.getQueryParameter("nextstep");
        // Only the exact value "true" opens onboarding. For example, nextstep=true starts it with
        // the connection-update title and the link-accounts subtitle, while a missing value or
        // nextstep=TRUE shows the toast instead. Community is activated before the new activity
        // starts.
        if (!StringUtilities.isEmpty(shouldLinkAccountsString) && shouldLinkAccountsString.equals("true")) {
            Intent i = CommunityOnboardingActivity.newIntent(this, R.string.wp_community_onboarding_title_connection_update, R.string.wp_community_onboarding_go_to_link_my_accounts);
            CommunityUtil.activateCommunity(this);
            startActivity(i);
        }
        else {
            Toast.makeText(this,
                    getString(R.string.wp_community_onboarding_go_to_link_my_accounts),
                    Toast.LENGTH_LONG).show();
        }

        CommunityUtil.sendConnectionUpdate(this);

        // log out of the web session
        webLogout();
        // logout URLs are only handled once the workflow has completed
        connectionCompleted = true;
    }
}
