package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

/**
 * The login screen of the library: one page per chosen organization (swiped through), each with
 * its banner and its login (username and password, passcode, fingerprint or the organization's
 * own web login). A successful login opens the home screen; a failed one shows the server's
 * message.
 */
public class LoginActivity extends PreLoginMyChartActivity implements AuthenticationService.LoginHost, android.text.TextWatcher {

    /** Secondary login methods (a way to log in again without the password). */
    public enum SecondaryLoginMethod {
        /**
         * These numbers are stored and read back through toSecondaryLoginMethod, so existing ones
         * must not be renumbered or reused.
         */
        NONE(0),
        PASSCODE(1),
        BIOMETRIC(2);

        private final int value;

        SecondaryLoginMethod(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        /** The method of the stored number; NONE for an unknown one. */
        public static SecondaryLoginMethod toSecondaryLoginMethod(int value) {
            // An unknown stored number falls back to NONE, so no secondary login is offered
            // instead of failing.
            for (SecondaryLoginMethod method : values()) {
                if (method.value == value) {
                    return method;
                }
            }
            return NONE;
        }
    }

    /** Set when the organization list changed, so the pages are made again when shown. */
    public static boolean pendingOrgReload;

    /**
     * onActivityResult reads these same keys from the organization list's answer, so whatever
     * fills that answer must use them (putOrgExtras does).
     */
    private static final String EXTRA_POSITION = "epic.mychart.android.library.prelogin.LoginActivity.POSITION";
    private static final String EXTRA_SERVERS = "epic.mychart.android.library.prelogin.LoginActivity.SERVERS";
    /**
     * Tells login answers from organization-list answers in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_SWITCH_ORGANIZATION = 2;

    /** The button opening the organization list (in the action bar). */
    Button switchOrgButton;

    private LockingViewPager pager;
    private LoginPagerAdapter adapter;
    private ArrayList<WebServer> servers = new ArrayList<>();
    private boolean loginPending;
    private boolean skipKeypad;
    private boolean biometricLoginPending;
    private boolean menuItemsVisible = true;
    private String pendingUrl;

    // region intents

    public static Intent createLoginIntent(Context context, int position, ArrayList<WebServer> servers) {
        Intent intent = new Intent(context, LoginActivity.class);
        putOrgExtras(intent, position, servers);
        return intent;
    }

    /** Puts the organizations to show and the one to show first into the intent. */
    public static void putOrgExtras(Intent intent, int position, ArrayList<WebServer> servers) {
        intent.putExtra(EXTRA_POSITION, position);
        intent.putParcelableArrayListExtra(EXTRA_SERVERS, servers);
    }

    /** Whether the web view shows the page after a SAML (single sign-on) login. */
    public static boolean isSamlLoggedInUrl(WebView webView) {
        // A missing web view or URL counts as not logged in.
        String url = webView == null ? null : webView.getUrl();
        if (url == null) {
            return false;
        }
        // Locale.US keeps lowercasing stable under locales such as Turkish. Both parts may appear
        // anywhere and in any case, e.g. ".../SAML/LoggedIn?x=1" matches.
        String lowered = url.toLowerCase(java.util.Locale.US);
        return lowered.contains("/saml/") && lowered.contains("loggedin");
    }

    // endregion

    // region lifecycle

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_prelogin_login_activity;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected void prepareContent() {
        Intent intent = getIntent();
        // Without the extra the list stays empty, which opens the organization list below.
        ArrayList<WebServer> fromIntent = intent.getParcelableArrayListExtra(EXTRA_SERVERS);
        if (fromIntent != null) {
            servers = fromIntent;
        }
        ActionBar actionBar = getSupportActionBar();
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.wp_prelogin_login_actionbar, null);
        switchOrgButton = actionBarView.findViewById(R.id.wp_switchorganization_button);
        switchOrgButton.setText(R.string.wp_switch_organizations_button);
        switchOrgButton.setOnClickListener(v -> showSwitchOrganizations());
        // Only a branded app with at most one organization hides the switch button.
        switchOrgButton.setVisibility(MyChartManager.isBrandedApp() && servers.size() <= 1 ? View.GONE : View.VISIBLE);
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(actionBarView);
        }
        pager = findViewById(R.id.wp_login_pager);
        adapter = new LoginPagerAdapter(this, servers);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.onItemSelected(position);
            }
        });
        int position = intent.getIntExtra(EXTRA_POSITION, 0);
        // An out-of-range position, e.g. 3 with two organizations, is ignored and the first page
        // stays.
        if (position >= 0 && position < servers.size()) {
            pager.setCurrentItem(position, false);
        }
        // With no organization there is nothing to log in to, so the organization list opens at
        // once.
        if (servers.isEmpty()) {
            showSwitchOrganizations();
        }
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingOrgReload) {
            // Cleared before the reload so one change remakes the pages only once.
            pendingOrgReload = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item follows menuItemsVisible; a change to the flag takes effect only the next
        // time the menu is prepared.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(menuItemsVisible);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a login runs, so the screen is not left with the request open.
        if (isBackBlocked()) {
            return;
        }
        super.onBackPressed();
    }

    // endregion

    // region LoginHost

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            onLoginResult(resultCode, data);
        } else if (requestCode == REQUEST_SWITCH_ORGANIZATION && data != null) {
            // The answer becomes this activity's intent, so later reads of getIntent see its
            // extras.
            setIntent(data);
            ArrayList<WebServer> chosen = data.getParcelableArrayListExtra(EXTRA_SERVERS);
            if (chosen != null) {
                // Refilled in place rather than reassigned: the adapter was created with this list
                // object.
                servers.clear();
                servers.addAll(chosen);
                adapter.notifyDataSetChanged();
                int position = data.getIntExtra(EXTRA_POSITION, 0);
                if (position >= 0 && position < servers.size()) {
                    pager.setCurrentItem(position, false);
                }
            }
        }
    }

    private void onLoginResult(int resultCode, @Nullable Intent data) {
        // Cleared first so back works again whatever the result.
        loginPending = false;
        int position = getCurrentPosition();
        adapter.setItemBusy(position, false);
        // a login that went through answers RESULT_OK without data
        AuthenticationService.LoginResult result = resultCode == RESULT_OK ? AuthenticationService.LoginResult.Success
                : data == null ? null : AuthenticationService.getLoginResultFromIntent(data);
        if (result == AuthenticationService.LoginResult.Success) {
            startActivity(MyChartManager.getMainActivityIntentInternal(this));
            // Finished so back from the home screen does not return here.
            finish();
            return;
        }
        // Reached only on failure; a failed answer without data shows the generic server error.
        adapter.resetItem(position);
        String message = result == null ? getString(R.string.wp_generic_servererror) : result.getErrorMessage(this);
        // A result with an empty message shows no dialog, but the page is still reset.
        if (!StringUtilities.isEmpty(message)) {
            showAlertDialog(message, "", false);
        }
    }

    // endregion

    // region login

    /** Logs in to the organization with the typed username and password. */
    public void loginWithPassword(WebServer server, TextView usernameView, TextView passwordView) {
        // The username is trimmed, the password is not: spaces in a password count.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Empty fields never reach the server; a toast reports the failure instead.
        if (username.isEmpty() || password.isEmpty()) {
            showMessage(R.string.wp_login_alertloginfailed);
            return;
        }
        startLogin();
        AuthenticationService.loginWithServer(this, username, password, server, REQUEST_LOGIN);
    }

    /** Logs in with a secondary method (passcode or fingerprint) and its stored token. */
    public void loginWithSecondaryMethod(WebServer server, String username, SecondaryLoginMethod method, String token,
                                         LoginViewHandler viewHandler, Object viewHolder) {
        startLogin();
        AuthenticationService.loginWithSecondaryMethod(this, username, token, server, method, REQUEST_LOGIN);
    }

    /** Logs in with the username and token of the organization's own (SAML) login. */
    public void loginWithCredentials(WebServer server, String username, String token, boolean logNewIn) {
        startLogin();
        AuthenticationService.loginWithServerFlag(this, username, token, server, REQUEST_LOGIN, logNewIn);
    }

    /**
     * Back stays blocked and the current page busy until onLoginResult clears both.
     */
    private void startLogin() {
        loginPending = true;
        adapter.setItemBusy(getCurrentPosition(), true);
    }

    /** The username saved for the organization ("" if none). */
    public String getUsernameFor(WebServer server) {
        return ThisDeviceUtil.getUsernameForUser(server.getOrgId());
    }

    /** Whether going back is blocked now (a login is running). */
    public boolean isBackBlocked() {
        return loginPending;
    }

    public boolean isSkipKeypad() {
        return skipKeypad;
    }

    public void setSkipKeypad(boolean skipKeypad) {
        this.skipKeypad = skipKeypad;
    }

    public boolean isBiometricLoginPending() {
        return biometricLoginPending;
    }

    public void setBiometricLoginPending(boolean pending) {
        biometricLoginPending = pending;
    }

    // endregion

    // region pages

    public int getCurrentPosition() {
        // Before prepareContent sets the pager, the first page is assumed.
        return pager == null ? 0 : pager.getCurrentItem();
    }

    /** Keeps the pages from being swiped while a web login page has left its first page. */
    public void updateWebViewLock(WebView webView, boolean locked) {
        if (pager != null) {
            pager.setLocked(locked);
        }
    }

    public void setPageAccessible(boolean accessible) {
        // NO_HIDE_DESCENDANTS hides the pager and every page in it from accessibility services.
        pager.setImportantForAccessibility(accessible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public void setCurrentPageEnabled(boolean enabled) {
        pager.setEnabled(enabled);
    }

    public void setMenuItemsVisible(boolean visible) {
        menuItemsVisible = visible;
    }

    /** Opens the organization list (to choose, add or order organizations). */
    public void showSwitchOrganizations() {
        startActivityForResult(new Intent(this, PreferredProvidersActivity.class), REQUEST_SWITCH_ORGANIZATION);
    }

    /** Shows once how to switch organizations. */
    public void showSwitchOrgOnboarding() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && switchOrgButton != null) {
            SwitchOrganizationOnboardingView.show(this, this, switchOrgButton, actionBar);
        }
    }

    // endregion

    // region username

    /** A typed username that differs from the saved one ends a pending fingerprint login. */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the flag, whatever the new text.
        setBiometricLoginPending(false);
    }

    @Override
    public void afterTextChanged(android.text.Editable s) {
    }

    // endregion

    // region messages

    public void showMessage(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    /** Keeps a link the login page asked to open outside the app, until the user confirms. */
    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /** Asks whether to leave the app for the link (in the app appName). */
    public void showConfirmDialog(int messageResId, int titleResId, int positiveButton, int negativeButton,
                                  final String url, String appName) {
        // The message's format arguments are filled in order: appName first, then url.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(messageResId, appName, url))
                .setPositiveButton(positiveButton, (dialog, which) -> {
                    // A url given to the dialog wins over the kept one; either button clears
                    // pendingUrl so it is never opened twice.
                    String target = url != null ? url : pendingUrl;
                    pendingUrl = null;
                    SessionUtil.openUrl(LoginActivity.this, target);
                })
                .setNegativeButton(negativeButton, (dialog, which) -> pendingUrl = null);
        // 0 means no title.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.show();
    }

    // endregion
}
