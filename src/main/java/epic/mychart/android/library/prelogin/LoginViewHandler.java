/*
 * Binds one login screen item to a WebServer and drives its login methods. populateView builds or
 * reuses a ViewHolder cached in the view's tag, then sets up either the server's web login page or
 * the native username/password form, plus banner, colors, recovery and sign-up buttons. It ends in
 * configureLoginMethods, which chooses between the passcode keypad and the password form through
 * switchLoginType and wires biometric login. The other View-taking methods read that cached holder
 * and return early without it, so they only act after populateView has run. Passcode failures are
 * counted per server through ThisDeviceUtil, and the web view's show/hide animation state lives in
 * the web view's own tag, where isWebViewHidden and handleBack read it.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.NetworkUtil2;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.WebServerViewBase;

/**
 * Handles the behavior of the login view.
 */
class LoginViewHandler {

    /**
     * Host activity, used as the Context for resources and dialogs and as the target of every
     * login call. The handler also reads and sets its flags (skip keypad, pending biometric login)
     * and toggles its switch-organization button.
     */
    private final LoginActivity activity;
    /**
     * Recomputed at the start of each populateView. When true, the passcode keypad keeps landscape
     * weight 3 and its button container orientation is never changed.
     */
    private boolean isLargeScreen;

    /**
     * Creates a new LoginViewHandler with the given context.
     */
    LoginViewHandler(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets up the keyboard focus order between the username, password and login button.
     */
    private void setupFocusOrder(@NonNull final ViewHolder viewHolder) {
        // Fresh generated ids replace the layout ids so the next-focus links below point at
        // exactly these three views. getViewHolder has already resolved its views by the layout
        // ids and cached them in the tag, so the holder's references stay valid after the ids
        // change.
        final int usernameId = View.generateViewId();
        final int passwordId = View.generateViewId();
        final int loginId = View.generateViewId();

        viewHolder.usernameText.setId(usernameId);
        viewHolder.passwordText.setId(passwordId);
        viewHolder.loginButton.setId(loginId);
        // Both down and right are linked so D-pad or keyboard movement in either direction reaches
        // the next control, and up and left lead back. The order is username, then password, then
        // the login button.
        viewHolder.usernameText.setNextFocusDownId(passwordId);
        viewHolder.usernameText.setNextFocusRightId(passwordId);
        viewHolder.passwordText.setNextFocusUpId(usernameId);
        viewHolder.passwordText.setNextFocusLeftId(usernameId);
        viewHolder.passwordText.setNextFocusDownId(loginId);
        viewHolder.passwordText.setNextFocusRightId(loginId);
        viewHolder.loginButton.setNextFocusUpId(passwordId);
        viewHolder.loginButton.setNextFocusLeftId(passwordId);
    }

    /**
     * Shown when exactly one passcode attempt is left. "Try again" has no listener, so it only
     * dismisses the dialog. The other button does not change the layout for servers that use web
     * view login; it only calls activity.isBackBlocked(). For all other servers it switches to the
     * password form.
     */
    private void showOneAttemptRemainingDialog(@NonNull final ViewHolder viewHolder) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.wp_login_passcode_oneattemptremaining_alert_title)
                .setMessage(activity.getString(R.string.wp_login_alert_passcode_wrong_can_try))
                .setPositiveButton(R.string.wp_login_alert_tryagain, null)
                .setNegativeButton(R.string.wp_login_alert_switch_login_method, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (WebServer.usesWebViewLogin(viewHolder.serverId)) {
                            activity.isBackBlocked();
                        } else {
                            switchLoginType(viewHolder, LoginViewType.PASSWORD);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Used when no banner can be shown: hides the banner and its spinner and centers the server
     * name vertically in its RelativeLayout parent instead.
     */
    private void centerNameView(@NonNull ViewHolder viewHolder) {
        viewHolder.bannerImage.setVisibility(View.GONE);
        viewHolder.imageLoading.setVisibility(View.GONE);
        RelativeLayout.LayoutParams nameLayout = (RelativeLayout.LayoutParams) viewHolder.nameText.getLayoutParams();
        // addRule changes the existing params object. Passing it back through setLayoutParams is
        // what makes the view lay itself out again with the new rule.
        nameLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        viewHolder.nameText.setLayoutParams(nameLayout);
    }

    /**
     * Fills the native form for this server. Field hints come from the server's labels, and the
     * username is prefilled from whatever the activity holds for this server. Text direction is
     * set from the app locale, and the remember-user checkbox shows only when a username was
     * prefilled.
     */
    private void bindServer(@NonNull final WebServer server, @NonNull ViewHolder viewHolder) {
        viewHolder.usernameText.setHint(server.getUsernameLabel(activity));
        viewHolder.passwordText.setHint(server.getPasswordLabel(activity));
        viewHolder.usernameText.setText(activity.getUsernameFor(server));

        // Both layout and text direction are forced from the locale, so the fields follow the
        // app's language rather than the direction of whatever characters are typed. VIEW_END and
        // VIEW_START on the password field are relative to that direction, so both right-to-left
        // and left-to-right input align to the starting edge.
        if (LocaleUtil.isRightToLeft(activity)) {
            viewHolder.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            viewHolder.usernameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            viewHolder.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            viewHolder.passwordText.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            viewHolder.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            viewHolder.usernameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            viewHolder.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            viewHolder.passwordText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // A prefilled username shows the remember-user checkbox; a blank or whitespace-only one
        // hides it with GONE. setRememberUserVisible can change this later from the activity.
        if (!StringUtils.isBlank(viewHolder.usernameText.getText())) {
            applyRememberUserVisibility(viewHolder, true);
        } else {
            applyRememberUserVisibility(viewHolder, false);
        }

        viewHolder.nameText.setText(server.getName());
    }

    private void setClickListeners(@NonNull final WebServer server, @NonNull final ViewHolder viewHolder) {
        // The checkbox writes its new state straight into the server object on each click;
        // refreshRememberUser copies it back from the server when needed.
        viewHolder.rememberUserBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                server.setRememberUser(checkBox.isChecked());
            }
        });

        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards usually send a null event, while a hardware Enter sends a key
                // event with IME_ACTION_UNSPECIFIED. Only ACTION_DOWN counts, so the matching
                // key-up does not start a second login. Returning true consumes the action;
                // anything else falls through to the default handling.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    activity.loginWithPassword(server, viewHolder.usernameText, viewHolder.passwordText);
                    return true;
                }
                return false;
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button and the keyboard action both hand the live field views to the
                // activity, which reads the typed text itself.
                activity.loginWithPassword(server, viewHolder.usernameText, viewHolder.passwordText);
            }
        });

        viewHolder.signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.SignUp);
                activity.startActivity(intent);
            }
        });

        viewHolder.forgotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With both recovery URLs present the user picks one from a dialog, and with one
                // present that page opens directly. With neither, the click does nothing;
                // populateView hides the button in that case anyway.
                if (!StringUtils.isBlank(server.getPasswordRecoveryUrl()) && !StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
                    showRecoverDialog(server);
                } else if (!StringUtils.isBlank(server.getPasswordRecoveryUrl())) {
                    openPasswordRecovery(server);
                } else if (!StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
                    openUsernameRecovery(server);
                }
            }
        });
    }

    private void showLoginControls(@NonNull final ViewHolder viewHolder) {
        // Makes the native login controls container visible; configureLoginMethods and
        // switchLoginType later decide which inner section shows.
        viewHolder.loginControls.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the web view that shows the server's login page, if the server has one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(@NonNull final WebServer server, @NonNull final ViewHolder viewHolder, final int loadAttempt) {
        // Only servers with a custom server URL get the web login page. The device check below
        // switches the web view to software rendering for one specific device model running
        // Android 5.0.
        WebView webView = viewHolder.webView;

        // Use software rendering on the Nexus 7 running Lollipop
        if (isNexus7Lollipop()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Without a custom server URL the native form is used. The web view is made INVISIBLE
        // rather than GONE, so it keeps its place in the layout. Returning here leaves it with no
        // client, settings or URL, which is why isViewBound checks hasCustomServerUrl before
        // touching the web view.
        if (!server.hasCustomServerUrl(activity)) { // Not a custom server - will use manual login
            webView.setVisibility(View.INVISIBLE);
            viewHolder.loginScrollView.setVisibility(View.VISIBLE);
            return;
        }

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage let the server's login page run its scripts and keep session
        // data. LOAD_NO_CACHE makes every load go to the network. Overview mode with a wide
        // viewport fits the page to the screen width. Pinch zoom stays available without on-screen
        // zoom buttons, and mixed content is handled in the platform's compatibility mode.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);

        // The page's geolocation prompts are routed to requestLocationPermission, which answers
        // the callback only after the runtime permission result.
        webView.setWebChromeClient(new WebChromeClient() {

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestLocationPermission(activity, origin, callback);
            }
        });

        // The client is stored in the holder so fallBackToPassword can mark it as redirecting
        // before reloading the login page. loadAttempt is passed through unchanged for the
        // client's own use.
        LoginWebViewClient webViewClient = new LoginWebViewClient(activity, viewHolder, server, loadAttempt);
        viewHolder.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);
        viewHolder.loginScrollView.setVisibility(View.INVISIBLE);

        String loginUrl = server.getLoginUrl(activity);

        // When a SAML session has an identity provider name, that name is appended to the login
        // URL as the samlloggedin query parameter. With a blank name the plain login URL is
        // loaded.
        String idpName = SamlSessionManager.getIdpNameForSAMLSession();
        if (!StringUtils.isBlank(idpName)) {
            loginUrl = WebUtil.appendQueryParam(loginUrl, "samlloggedin", idpName);
        }
        webView.loadUrl(loginUrl);
    }

    private void showBannerBitmap(View view, Bitmap bitmap) {
        // Passes a null server, so the holder must already be cached in the view's tag; a missing
        // one would make getViewHolder dereference the null server. loadBannerImage calls this
        // only after finding a non-null holder.
        ViewHolder holder = getViewHolder(view, null);
        updateBannerImage(holder.bannerImage, holder.loadingContainer, bitmap);
    }

    /**
     * A non-null bitmap replaces the loading indicator. A null bitmap shows the loading container
     * and hides the banner, leaving the area in its loading state.
     */
    private void updateBannerImage(@NonNull ImageView bannerImage, @NonNull final View loadingContainer, Bitmap bitmap) {
        if (bitmap != null) {
            bannerImage.setImageBitmap(bitmap);
            loadingContainer.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.GONE);
        }

    }

    private void addCovidWidget(@NonNull final WebServer server, @NonNull ViewHolder holder) {
        // The widget appears only when both component APIs are registered and the authentication
        // component holds a prelogin restricted-access token of this type for this server's id.
        // Otherwise the method returns and the holder keeps its layout visibility.
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IInfectionControlComponentAPI inffectionControlAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if(authAPI == null || inffectionControlAPI == null || !authAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, server.getServerId())) {
            return;
        }
        View widgetView = inffectionControlAPI.createInfectionControlView(activity, activity, server, MyChartTheme.getInstance());
        // The widget fills the holder in both directions. The holder's own share of the row is set
        // separately by updateLayoutWeights.
        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.covidWidgetHolder.addView(widgetView, containerLayout);
        holder.covidWidgetHolder.setVisibility(View.VISIBLE);
    }

    private void applyPasscodeColors(@NonNull final ViewHolder viewHolder, @NonNull ViewGroup passcodeLayout, @NonNull final WebServer server) {
        // One contrasting text color is derived from the server's login background and applied to
        // every keypad child, so the keypad stays readable on any branded background.
        ServerColors colors = new ServerColors(activity, server);
        int displayColor = ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor());

        final int childCount = passcodeLayout.getChildCount();
        // Only the direct children of the passcode layout are visited; nested views are not
        // reached.
        for (int i = 0; i < childCount; i++) {
            View view = passcodeLayout.getChildAt(i);
            // The order of these checks matters. Button and EditText are both subclasses of
            // TextView, so they must be tested before the TextView branch to get their own
            // handling. ImageButton is not a TextView and gets a color filter instead of a text
            // color. Any other view is colored only if it is the divider.
            if (view instanceof Button) {
                ((Button) view).setTextColor(displayColor);
                // Only the ten digit ids get a click listener. Other Button children are only
                // recolored.
                if ((view.getId() == R.id.Passcode_Button0 || view.getId() == R.id.Passcode_Button1 || view.getId() == R.id.Passcode_Button2
                        || view.getId() == R.id.Passcode_Button3 || view.getId() == R.id.Passcode_Button4 || view.getId() == R.id.Passcode_Button5
                        || view.getId() == R.id.Passcode_Button6 || view.getId() == R.id.Passcode_Button7 || view.getId() == R.id.Passcode_Button8
                        || view.getId() == R.id.Passcode_Button9)) {

                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onPasscodeDigitClicked(viewHolder, v, server);
                        }
                    });
                }
            } else if (view instanceof ImageButton) {
                ((ImageButton) view).setColorFilter(displayColor);
                // The keyboard button, which switches to the password form, is shown only for
                // servers that do not log in through the web view.
                if (view.getId() == R.id.Passcode_Button_Keyboard && !WebServer.usesWebViewLogin(server.getServerId())) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchLoginType(viewHolder, LoginViewType.PASSWORD);
                        }
                    });
                }
            } else if (view instanceof EditText) {
                ((EditText) view).setTextColor(displayColor);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(displayColor);
            } else if (view.getId() == R.id.passcode_divider) {
                view.setBackgroundColor(displayColor);
            }
        }
        // The entry field is colored again here because it may sit outside the passcode layout's
        // direct children. The password input type masks each entered digit.
        viewHolder.passcodeText.setTextColor(displayColor);
        viewHolder.passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        viewHolder.passcodeClearButton.setColorFilter(displayColor);
    }

    private void setBannerResource(@NonNull ImageView bannerImage, @NonNull final View loadingContainer, int bannerResource) {
        // Shows a bundled drawable immediately, so there is no loading state to leave visible.
        bannerImage.setImageResource(bannerResource);
        loadingContainer.setVisibility(View.GONE);
        bannerImage.setVisibility(View.VISIBLE);
    }

    private void loginWithPasscode(@NonNull ViewHolder viewHolder, @NonNull WebServer server) {
        // Hands the activity the stored username key, the device token stored for this server, and
        // this handler with its holder, so the activity can update this same view when the login
        // finishes.
        activity.loginWithSecondaryMethod(server, viewHolder.userKey, LoginActivity.SecondaryLoginMethod.PASSCODE, ThisDeviceUtil.getTokenForUser(server.getServerId()), this, viewHolder);
    }

    private void updateLayoutWeights(@NonNull ViewHolder holder, int orientation) {
        // Width 0 with a weight splits the row's width by ratio. In portrait both are 100, giving
        // a 50/50 split. In landscape both are 3 (also 50/50), except on a non-large screen with
        // the keypad visible: content 100 against the widget's 3 gives the content about 97
        // percent.
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayoutParams.weight = 100.0f;
            widgetLayoutParams.weight = 100.0f;
            // Scrollbars fade in portrait but stay visible in landscape, where the shorter height
            // makes scrolling more likely to be needed.
            holder.loginScrollView.setScrollbarFadingEnabled(true);
        } else {
            if (holder.passcodeRoot.getVisibility() == View.VISIBLE && !isLargeScreen) {
                contentLayoutParams.weight = 100.0f;
            } else {
                contentLayoutParams.weight = 3.0f;
            }
            widgetLayoutParams.weight = 3.0f;
            holder.loginScrollView.setScrollbarFadingEnabled(false);
        }
        holder.contentContainer.setLayoutParams(contentLayoutParams);
        holder.covidWidgetHolder.setLayoutParams(widgetLayoutParams);
    }

    private void updateButtonOrientation(@NonNull ViewHolder holder, int orientation) {
        // Only the keypad on a non-large screen is rearranged; otherwise the container keeps its
        // current orientation.
        if (holder.passcodeRoot.getVisibility() != View.VISIBLE || isLargeScreen) {
            return;
        }
        // Portrait stacks the keypad's parts vertically and landscape places them side by side,
        // matching the weights chosen in updateLayoutWeights.
        int newOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        holder.passcodeContainer.setOrientation(newOrientation);
        holder.passcodeContainer.invalidate();
    }

    private void applyRememberUserVisibility(@Nullable ViewHolder holder, boolean showRememberUser) {
        // A null holder is accepted because setRememberUserVisible passes the view's tag, which is
        // null before populateView has run.
        if(holder != null) {
            holder.rememberUserBox.setVisibility(showRememberUser ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isViewBound(@Nullable View view, @NonNull WebServer server) {
        // True only for a view with a cached holder, a server with a custom URL (so setupWebView
        // configured the web view), and an available network. The back-navigation methods use it
        // as a guard, so with the native form or while offline they report nothing to go back to.
        return view != null && server.hasCustomServerUrl(view.getContext())
                && view.getTag() != null && (view.getTag() instanceof ViewHolder)
                && NetworkUtil2.isNetworkAvailable(activity);
    }

    private void deleteLastPasscodeDigit(@NonNull final ViewHolder viewHolder) {
        // Removes the last character; an empty entry is left unchanged.
        String passcodeValue = viewHolder.passcodeText.getText().toString();
        if (passcodeValue.length() != 0) {
            viewHolder.passcodeText.setText(passcodeValue.substring(0, passcodeValue.length() - 1));
        }
    }

    private void clearPasscodeDelayed(@NonNull final ViewHolder viewHolder) {
        // The Handler binds to the calling thread's looper, which is the UI thread here because
        // the call comes from a click listener. The 300 ms delay lets the fourth masked digit show
        // briefly before the field is emptied.
        Handler handler = new Handler();
        Runnable textClear = new Runnable() {
            @Override
            public void run() {
                viewHolder.passcodeText.setText("");
            }
        };
        handler.postDelayed(textClear, 300);
    }

    private void onPasscodeDigitClicked(@NonNull final ViewHolder viewHolder, @NonNull View digitClicked, @NonNull final WebServer server) {
        // While four digits are showing, before the delayed clear, extra taps are ignored. Any id
        // outside the ten digits appends an empty string and changes nothing.
        if (viewHolder.passcodeText.getText().toString().length() >= 4) {
            return;
        }
        String enteredDigit = "";
        int digitId = digitClicked.getId();
        if (digitId == R.id.Passcode_Button0) {
            enteredDigit = "0";
        } else if (digitId == R.id.Passcode_Button1) {
            enteredDigit = "1";
        } else if (digitId == R.id.Passcode_Button2) {
            enteredDigit = "2";
        } else if (digitId == R.id.Passcode_Button3) {
            enteredDigit = "3";
        } else if (digitId == R.id.Passcode_Button4) {
            enteredDigit = "4";
        } else if (digitId == R.id.Passcode_Button5) {
            enteredDigit = "5";
        } else if (digitId == R.id.Passcode_Button6) {
            enteredDigit = "6";
        } else if (digitId == R.id.Passcode_Button7) {
            enteredDigit = "7";
        } else if (digitId == R.id.Passcode_Button8) {
            enteredDigit = "8";
        } else if (digitId == R.id.Passcode_Button9) {
            enteredDigit = "9";
        }
        viewHolder.passcodeText.append(enteredDigit);

        String passcodeAttemptValue = viewHolder.passcodeText.getText().toString();
        // The check runs only when the fourth digit is typed. A match resets this server's failure
        // counter to 0 and logs in with the stored username key and token.
        if (passcodeAttemptValue.length() == 4) {
            if (passcodeAttemptValue.equals(viewHolder.passcodeValue)) {
                ThisDeviceUtil.setPasscodeAttempts(0, server.getServerId());
                loginWithPasscode(viewHolder, server);
            } else {
                // The failure counter is stored per server id through ThisDeviceUtil. Starting
                // from 3 stored failures, a wrong code stores 4, leaves 1 attempt, updates the
                // prompt and opens the one-attempt dialog. The next wrong code stores 5, shows the
                // no-more-tries message, and falls back to the password form.
                int wrongAttemptCount = ThisDeviceUtil.getPasscodeAttempts(server.getServerId()) + 1;
                ThisDeviceUtil.setPasscodeAttempts(wrongAttemptCount, server.getServerId());
                if (wrongAttemptCount == 5) {
                    activity.showMessage(R.string.wp_login_alert_passcode_wrong_no_try);
                    fallBackToPassword(viewHolder, server);
                } else {
                    int attemptsRemaining = 5 - wrongAttemptCount;
                    String strWrongAttemptCount = String.format(activity.getString(R.string.wp_login_wrongpasscode_attempts_remaining), String.valueOf(attemptsRemaining));
                    viewHolder.passcodePrompt.setText(strWrongAttemptCount);
                    // The focus event and the announcement make screen readers read the updated
                    // remaining-attempts text right away.
                    viewHolder.passcodePrompt.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    viewHolder.passcodePrompt.announceForAccessibility(strWrongAttemptCount);
                    if (attemptsRemaining == 1) {
                        showOneAttemptRemainingDialog(viewHolder);
                    }
                }
            }
            // Runs after both a match and a mismatch, so the field is empty again for the next
            // attempt or when returning to the keypad.
            clearPasscodeDelayed(viewHolder);
        }
    }

    private ViewHolder getViewHolder(@NonNull View view, @Nullable WebServer server) {
        // Views are looked up only once per view; after that the holder cached in the tag is
        // returned, which lets the focus-order ids replace the layout ids safely. The first call
        // for a view needs a non-null server, because its id is read into the holder.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.scrollView = view.findViewById(R.id.wp_Loginitem_Background_Scrollview);
            holder.usernameRoot = view.findViewById(R.id.wp_LoginItem_UsernameRoot);
            holder.usernameText = view.findViewById(R.id.wp_LoginItem_txtUserName);
            // The username filter is installed only when the holder is created, so repeated
            // populateView calls do not stack filters.
            holder.usernameText.setFilters(new InputFilter[]{new CharacterSetInputFilter(activity)});
            holder.passwordText = view.findViewById(R.id.wp_LoginItem_txtPassword);
            holder.nameText = view.findViewById(R.id.wp_LoginItem_Name);
            holder.loginButton = view.findViewById(R.id.wp_LoginItem_btnLogin);
            holder.bannerImage = view.findViewById(R.id.wp_LoginItem_BannerImg);
            holder.loadingContainer = view.findViewById(R.id.wp_LoginItem_LoadingContainer);
            holder.imageLoading = view.findViewById(R.id.wp_LoginItem_ImageLoading);
            holder.rememberUserBox = view.findViewById(R.id.wp_loginitem_rememberuser);
            holder.loginScrollView = view.findViewById(R.id.wp_LoginItem_ScrollView);
            holder.webView = view.findViewById(R.id.wp_LoginItem_WebView);
            holder.contentContainer = view.findViewById(R.id.wp_LoginItem_Container);
            holder.rootContainer = view.findViewById(R.id.wp_LoginItem_Root);
            holder.loginControls = view.findViewById(R.id.wp_loginitem_logincontrols);
            holder.urlLoading = view.findViewById(R.id.wp_LoginItem_UrlLoading);
            // The same view as loginControls, kept typed as a LinearLayout for the visibility
            // switches in switchLoginType and configureLoginMethods.
            holder.loginControlsLayout = (LinearLayout) holder.loginControls;
            holder.passcodeButton = view.findViewById(R.id.wp_LoginItem_btnPasscode);
            holder.fingerprintButton = view.findViewById(R.id.wp_LoginItem_btnFingerprint);
            holder.passcodeFingerprintButton = view.findViewById(R.id.Passcode_Button_FingerPrint);
            holder.passcodeContainer = view.findViewById(R.id.wp_LoginItem_PasscodeContainer);
            holder.passcodeRoot = view.findViewById(R.id.wp_LoginItem_PasscodeRoot);
            holder.passcodeLayout = view.findViewById(R.id.Passcode_Layout);
            holder.passcodeText = view.findViewById(R.id.Passcode_Text);
            holder.passcodeClearButton = view.findViewById(R.id.Passcode_Button_Clear);
            holder.passcodePrompt = view.findViewById(R.id.Passcode_Prompt);
            holder.secondaryLoginDivider = view.findViewById(R.id.wp_sec_login_divider);
            holder.secondaryLoginGroup = view.findViewById(R.id.wp_secondarylogin_btn_group);

            holder.serverId = server.getServerId();
            server.getBrandName();

            view.setTag(holder);

            holder.covidWidgetHolder = view.findViewById(R.id.wp_LoginItem_prelogin_covid_widget_holder);
            holder.signUpButton = view.findViewById(R.id.wp_LoginItem_btnSignUp);
            holder.forgotButton = view.findViewById(R.id.wp_LoginItem_btnForgotUsernamePassword);
            holder.signUpLabel = view.findViewById(R.id.wp_LoginItem_signUpLabel);
            holder.signUpRoot = view.findViewById(R.id.wp_LoginItem_SignUpRoot);
            holder.acctMgmtDivider = view.findViewById(R.id.acct_mgmgt_divider);
        }

        // bannerKey is refreshed on every call with a server. loadBannerImage compares it with the
        // server's image URL so a bitmap that arrives after the view was bound again is not shown.
        if (server != null) {
            holder.bannerKey = server.getLoginImageUrl();
        }

        return holder;
    }

    /**
     * Sets the Banner for a particular server if any.
     */
    private void setBanner(@NonNull WebServer server, @NonNull ViewHolder holder, View view) {
        // A downloaded banner bitmap is saved as the website banner
        if (server.getWebsiteBanner() != null) {
            // Banners are chosen in this order: a bitmap already downloaded for the server; the
            // server's login banner when it has no login image URL or that URL equals its image
            // handle; the bundled default when there is no image handle; and otherwise an
            // asynchronous download. The content description is set in every case.
            updateBannerImage(holder.bannerImage, holder.loadingContainer, server.getWebsiteBanner());
        } else if (server.getLoginBanner() != null &&
                (StringUtils.isBlank(server.getLoginImageUrl())
                    || server.getLoginImageUrl().equalsIgnoreCase(server.getImageHandle()))) {
            updateBannerImage(holder.bannerImage, holder.loadingContainer, server.getLoginBanner());
        } else if (StringUtils.isBlank(server.getImageHandle())) {
            setBannerResource(holder.bannerImage, holder.loadingContainer, R.drawable.branding_login_banner);
        } else {
            loadBannerImage(view, server, holder.bannerImage, holder.loadingContainer);
        }

        holder.bannerImage.setContentDescription(activity.getString(
                R.string.wp_login_orglogo_accessibility_text,
                server.getBrandName(),
                server.getName()));
    }

    private void fallBackToPassword(@NonNull ViewHolder viewHolder, @NonNull final WebServer server) {
        // Resets this device's stored secondary login for the server through ThisDeviceUtil and
        // hides the passcode button, so the keypad is no longer offered. For web view login, the
        // client is marked as redirecting before the login page is reloaded; then the native
        // layout switches to the password form.
        ThisDeviceUtil.resetDeviceForUser(activity, viewHolder.serverId);
        viewHolder.passcodeButton.setVisibility(View.GONE);
        if (WebServer.usesWebViewLogin(viewHolder.serverId)) {
            if (viewHolder.webViewClient != null) {
                viewHolder.webViewClient.setRedirecting(true);
            }
            viewHolder.webView.loadUrl(server.getLoginUrl(activity));
            activity.isBackBlocked();
        }
        switchLoginType(viewHolder, LoginViewType.PASSWORD);
    }


    /**
     * Check if the device is the Nexus 7 using the android version 5.0
     *
     * @return true if the device is the Nexus 7 using the SDK version 5.0, otherwise false.
     */
    private boolean isNexus7Lollipop() {
        // All three device identifiers and API level 21 must match, so other devices and later OS
        // versions keep hardware rendering.
        return "flo".equals(Build.DEVICE)
                && "razor".equals(Build.PRODUCT)
                && "Nexus 7".equals(Build.MODEL)
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    private void openPasswordRecovery(WebServer server) {
        // Opens the account management screen in password-recovery mode for this server.
        Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery);
        activity.startActivity(intent);
    }

    private void showRecoverDialog(final WebServer server) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Item order fixes the indexes used below: 0 is password recovery and 1 is username
        // recovery. Both labels use the same template with the server's own field label.
        final String[] items = new String[]{
                activity.getString(R.string.wp_prelogin_recover_username_or_password, server.getPasswordLabel(activity)),
                activity.getString(R.string.wp_prelogin_recover_username_or_password, server.getUsernameLabel(activity))
        };
        builder.setTitle(activity.getString(R.string.wp_login_recover_usernamepassword_selector_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selected) {
                switch (selected) {
                    case 0:
                        openPasswordRecovery(server);
                        break;
                    case 1:
                        openUsernameRecovery(server);
                }
                // The dialog is dismissed after either choice.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void openUsernameRecovery(WebServer server) {
        // Opens the account management screen in username-recovery mode for this server.
        Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery);
        activity.startActivity(intent);
    }

    private void loadBannerImage(@NonNull View view, @NonNull WebServer server, @NonNull ImageView bannerImage, @NonNull View loadingContainer) {
        // The loading container shows while the download runs. setShowLoading(false) below keeps
        // the task's own loading UI off, so this container is the only indicator.
        loadingContainer.setVisibility(View.VISIBLE);
        bannerImage.setVisibility(View.GONE);

        CustomAsyncTask<Bitmap> task = new CustomAsyncTask<>(activity, new WebServerViewBase<Bitmap>(view, server) {

            @Override
            public void onError(ServerResponse serverResponse) {
                // When the download fails, the server name is centered in place of the banner.
                centerNameView((ViewHolder) view.getTag());
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                boolean bitmapDisplayed = false;
                ViewHolder holder = (ViewHolder) view.getTag();
                // A downloaded bitmap is stored on the server even when it is not shown, so the
                // next setBanner finds it through getWebsiteBanner and skips the download.
                if (bitmap != null) {
                    //if the bitmap is not null, let's cache it
                    server.setWebsiteBanner(bitmap);
                    // The bitmap is shown only if the holder's bannerKey still equals this
                    // server's login image URL. If the view was bound to a server with another
                    // image meanwhile, the name is centered instead.
                    if (holder != null
                            && !StringUtils.isBlank(holder.bannerKey)
                            && holder.bannerKey.equals(server.getLoginImageUrl())) {
                        showBannerBitmap(view, bitmap);
                        bitmapDisplayed = true;
                    }
                }

                if (!bitmapDisplayed) {
                    // Center the name when no banner could be shown
                    centerNameView(holder);
                }
            }
        });

        task.setShowLoading(false);

        // The banner is requested at the dimension resource's pixel height, with -1 passed as the
        // width argument.
        int desiredHeight = view.getContext().getResources().getDimensionPixelSize(R.dimen.wp_server_banner_image_height);
        task.getImage(server.getLoginImageUrl(), -1, desiredHeight);
    }

    /**
     * Handles back functionality.
     *
     * @return True if the back button is blocked.
     */
    public boolean handleBack(@Nullable View view, @NonNull WebServer server) {
        // Returning false lets the activity handle back itself; this happens with the native form,
        // without a holder, or offline.
        if (!isViewBound(view, server)) {
            return false;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        final WebView webView = viewHolder.webView;

        // If the web view is hidden behind the native form, back brings it in again instead of
        // navigating, and the switch-organization button may reappear.
        if (isWebViewHidden(view, server)) {
            // The web view is hidden, so animate it back in
            animateWebViewOut(view);

            // Show the switch organization button for non-branded apps and phonebook servers
            if (!MyChartManager.isBrandedApp() ||
                    MyChartManager.isEpicSubmittedApp()
                            && WebServer.getCustomServerType()
                            == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                activity.switchOrgButton.setVisibility(View.VISIBLE);
            }
            // History navigation is skipped on the SAML logged-in page, so back is not consumed
            // there.
            return true;
        } else if (webView.canGoBack() && !LoginActivity.isSamlLoggedInUrl(webView)) {  // Check if the web view can navigate back
            // Determine if the current page is the first page we navigated to from the login page
            boolean isFirstNavigatedPage = webView.copyBackForwardList().getCurrentIndex() <= 1;
            // Navigate back to the previous page
            webView.goBack();
            if (isFirstNavigatedPage) {
                // Back on the login page
                activity.updateWebViewLock(webView, false);
                // Show the switch organization button for non-branded apps and phonebook servers
                if (!MyChartManager.isBrandedApp() ||
                        (MyChartManager.isEpicSubmittedApp()
                                && WebServer.getCustomServerType()
                                == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
                    activity.switchOrgButton.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }

        return false;
    }

    void scrollToUsername(@Nullable View view, @Nullable WebServer server,
                          boolean setFocus) {
        // Nothing happens unless focus is requested and the view exists.
        if (setFocus && view != null) {
            final ViewHolder holder = getViewHolder(view, server);
            // Posting defers the scroll until after layout, when usernameText.getTop() is valid.
            // The 10 pixel offset leaves a small margin above the field.
            holder.loginScrollView.post(new Runnable() {
                @Override
                public void run() {
                    holder.loginScrollView.scrollTo(0, holder.usernameText.getTop() - 10);
                }
            });
        }
    }

    public void requestLocationPermission(@NonNull final MyChartActivity activity, @NonNull final String origin, @NonNull final GeolocationPermissions.Callback callback) {
        // The web view is answered through callback.invoke(origin, allow, retain). retain is
        // always false, so the web view asks again on the next request. A retry counts as a
        // denial, and a dismissal leaves the callback unanswered.
        PermissionUtil.requestPermissionsSimple(activity, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0, new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                callback.invoke(origin, true, false); // Permission granted
            }

            @Override
            public void onDenied() {
                callback.invoke(origin, false, false); // Permission denied
            }

            @Override
            public void onDismissed() {

            }

            @Override
            public void onRetry() {
                callback.invoke(origin, false, false); // Permission denied
            }
        });
    }

    void clearPasswordField(@Nullable View view) {
        // Null-safe: a missing view or holder leaves nothing to clear.
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        holder.passwordText.setText("");
    }

    /**
     * Controls whether the root container and its descendants are exposed to accessibility services.
     */
    public void setAccessibilityImportant(@Nullable View view, boolean isImportant) {
        // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS removes the root and all its children
        // from accessibility services. AUTO returns the decision to the platform.
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        if (isImportant) {
            holder.rootContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            holder.rootContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void populateView(@NonNull View view, @NonNull final WebServer server, final int loadAttempt) {
        // Masks the size bits out of screenLayout and compares them with XLARGE, so only
        // extra-large screens count as large.
        isLargeScreen = (view.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // The holder must exist before any step below, since each one writes into its views.
        // setupWebView runs first so later steps can check whether the native form or the web view
        // is showing.
        ViewHolder holder = getViewHolder(view, server);
        final ServerColors colors = new ServerColors(activity, server);
        IPETheme theme = MyChartTheme.getInstance();

        setupWebView(server, holder, loadAttempt);
        setClickListeners(server, holder);
        showLoginControls(holder);
        bindServer(server, holder);
        setBanner(server, holder, view);
        setupFocusOrder(holder);
        addCovidWidget(server, holder);
        // The outer background scroll view is disabled, so only the inner login scroll view
        // scrolls.
        holder.scrollView.setEnabled(false);

        // Focus goes to the first empty field: username when blank, otherwise password for a
        // remembered user.
        if (StringUtils.isBlank(holder.usernameText.getText().toString())) {
            holder.usernameText.requestFocus();
        } else {
            holder.passwordText.requestFocus();
        }

        int brandedButtonColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_COLOR);
        int brandedButtonTextColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR);

        UiUtil.tintDrawable(holder.loginButton.getBackground(), brandedButtonColor);
        holder.loginButton.setTextColor(brandedButtonTextColor);
        // ColorStateList uses the first state set that matches. A disabled box gets the disabled
        // color, a checked one gets the brand color, and any other state, including enabled but
        // unchecked, matches the empty set and also gets the disabled color.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}};

        int[] colorsArray = new int[]{view.getResources().getColor(R.color.wp_DisabledButtonColor),
                brandedButtonColor,
                view.getResources().getColor(R.color.wp_DisabledButtonColor),
        };
        ColorStateList checkStates = new ColorStateList(states, colorsArray);
        // Style colors for rememberUser checkbox
        holder.rememberUserBox.setBackgroundTintList(checkStates);
        UiUtil.tintCheckBox(holder.rememberUserBox, brandedButtonTextColor);
        holder.rememberUserBox.setTextColor(brandedButtonTextColor);

        // Without a sign-up URL the sign-up button, its label and the account management divider
        // are all hidden. Otherwise they take the branded sign-up colors and a label color that
        // contrasts with the login background.
        if (StringUtils.isBlank(server.getSignupUrl())) {
            holder.signUpButton.setVisibility(View.GONE);
            holder.signUpLabel.setVisibility(View.GONE);
            holder.acctMgmtDivider.setVisibility(View.GONE);
        } else {
            int brandedSignUpButtonColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR);
            int brandedSignUpButtonTextColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR);
            UiUtil.tintDrawable(holder.signUpButton.getBackground(), brandedSignUpButtonColor);
            holder.signUpButton.setTextColor(brandedSignUpButtonTextColor);
            holder.signUpLabel.setTextColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        }

        Drawable iconRecovery = view.getContext().getDrawable(R.drawable.wp_password_forgot_icon);
        UiUtil.tintDrawable(iconRecovery, ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        // setCompoundDrawables uses the drawable's bounds as given, so the bounds are set first to
        // a square of the card-button size.
        int size = (int) view.getContext().getResources().getDimension(R.dimen.wp_card_button);
        iconRecovery.setBounds(0, 0, size, size);
        holder.forgotButton.setCompoundDrawables(iconRecovery, null, null, null);
        holder.forgotButton.setTextColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        holder.acctMgmtDivider.setBackgroundColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        holder.secondaryLoginDivider.setBackgroundColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));

        // The label follows the same three cases as the click handler: both recovery URLs,
        // password only, or username only. With neither, the button and both dividers are hidden.
        if (!StringUtils.isBlank(server.getPasswordRecoveryUrl()) && !StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
            holder.forgotButton.setText(activity.getString(R.string.wp_login_recover_usernamepassword_button_title, server.getPasswordLabel(activity), server.getUsernameLabel(activity)));
        } else if (!StringUtils.isBlank(server.getPasswordRecoveryUrl())) {
            holder.forgotButton.setText(activity.getString(R.string.wp_prelogin_recover_username_or_password, server.getPasswordLabel(activity)));
        } else if (!StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
            holder.forgotButton.setText(activity.getString(R.string.wp_prelogin_recover_username_or_password, server.getUsernameLabel(activity)));
        } else {
            // No account recovery available, so hide the button and its divider
            holder.forgotButton.setVisibility(View.GONE);
            holder.acctMgmtDivider.setVisibility(View.GONE);
            holder.secondaryLoginDivider.setVisibility(View.GONE);
        }

        holder.rememberUserBox.setChecked(server.isRememberUser());
        // The activity itself is the username watcher. It is added here and detached by
        // removeUsernameWatcher.
        holder.usernameText.addTextChangedListener(activity);

        // Style the image for passcode keypad icon button
        Drawable passcodeIcon = view.getContext().getDrawable(R.drawable.wp_icon_keypad);
        UiUtil.tintDrawable(passcodeIcon, ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        // Both secondary-login icons use the same square size, the minimum touchable dimension, so
        // the passcode and biometric buttons line up.
        int imageWidth = (int) view.getContext().getResources().getDimension(R.dimen.wp_general_mintouchable);
        int imageHeight = imageWidth;
        passcodeIcon.setBounds(0, 0, imageWidth, imageHeight);
        holder.passcodeButton.setCompoundDrawables(null, passcodeIcon, null, null);
        holder.passcodeButton.setTextColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));

        // Style the image for the finger print icon button
        Drawable biometricLoginIcon = view.getContext().getDrawable(R.drawable.wp_icon_biometric);
        UiUtil.tintDrawable(biometricLoginIcon, ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));
        biometricLoginIcon.setBounds(0, 0, imageWidth, imageHeight);
        holder.fingerprintButton.setCompoundDrawables(null, biometricLoginIcon, null, null);
        holder.fingerprintButton.setTextColor(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));

        // Style the finger print button on the passcode keypad
        holder.passcodeFingerprintButton.setColorFilter(ThemeUiUtil.contrastingTextColor(colors.getLoginBackgroundColor()));

        // Weights are set for the current orientation first. configureLoginMethods then sets them
        // again through switchLoginType after the keypad's visibility is known.
        refreshOrientation(view);
        configureLoginMethods(holder, server);

        // Start a pending biometric login when the login controls are shown
        if (activity.isBiometricLoginPending()
                && AccountDeviceManager.canUseBiometricLogin(view.getContext(), server)
                && holder.loginScrollView.getVisibility() == View.VISIBLE) {
            // The pending flag is cleared before the prompt starts, so a later populateView does
            // not open a second prompt. The prompt starts only if the device can use biometric
            // login for this server and the native form is the visible one.
            activity.setBiometricLoginPending(false);
            startBiometricLogin(holder, server);
        }
    }

    void switchLoginType(@NonNull ViewHolder viewHolder, LoginViewType loginViewType) {
        // PASSWORD shows the form, sign-up and secondary-login group and clears any typed
        // password. setSkipKeypad(true) makes a later configureLoginMethods open on the password
        // form instead of the keypad.
        if (loginViewType == LoginViewType.PASSWORD) {
            viewHolder.passcodeRoot.setVisibility(View.GONE);
            viewHolder.loginControlsLayout.setVisibility(View.VISIBLE);
            viewHolder.signUpRoot.setVisibility(View.VISIBLE);

            viewHolder.secondaryLoginGroup.setVisibility(View.VISIBLE);
            viewHolder.passwordText.setText("");

            activity.setSkipKeypad(true);
        } else if (loginViewType == LoginViewType.PASSCODE) {
            // getCurrentFocus() can return null when nothing has focus. The resulting exception is
            // caught, so the switch to the keypad goes ahead with no keyboard to hide.
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                // Ignored; there may be no focused view to hide the keyboard from
            }

            viewHolder.loginControlsLayout.setVisibility(View.GONE);
            viewHolder.passcodeRoot.setVisibility(View.VISIBLE);
            viewHolder.signUpRoot.setVisibility(View.GONE);
            viewHolder.secondaryLoginGroup.setVisibility(View.GONE);

            viewHolder.passcodeText.setText("");

            activity.setSkipKeypad(false);
        }
        // Layout weights and keypad orientation depend on whether the keypad is visible, so they
        // are recomputed only after the visibility changes above.
        updateLayoutWeights(viewHolder, activity.getResources().getConfiguration().orientation);
        updateButtonOrientation(viewHolder, activity.getResources().getConfiguration().orientation);
    }


    /**
     * Refreshes orientation weights for login
     *
     * @param view view whose holder to refresh.
     */
    public void refreshOrientation(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // Reads the orientation from the activity's current configuration and applies both layout
        // updates.
        int orientation = activity.getResources().getConfiguration().orientation;
        updateLayoutWeights(holder, orientation);
        updateButtonOrientation(holder, orientation);
    }

    void refreshRememberUser(@Nullable View view, @NonNull WebServer server) {
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // Copies the server's remember-user flag back into the checkbox, undoing any UI state that
        // differs from it.
        holder.rememberUserBox.setChecked(server.isRememberUser());
    }

    void setRememberUserVisible(View view, boolean shouldRemember) {
        if(view != null) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The tag may be null here; applyRememberUserVisibility then does nothing.
            applyRememberUserVisibility(viewHolder, shouldRemember);
        }
    }

    void configureLoginMethods(@NonNull ViewHolder holder, @NonNull final WebServer server) {
        // Passcode login needs the server to allow secondary login and a passcode stored for this
        // server. Biometric login also needs that permission, plus biometrics available on the
        // device and biometric login enabled for this server.
        boolean passcodeEnabled = !server.isDisableSecondaryLogin() && ThisDeviceUtil.hasPasscodeForUser(server.getServerId());
        boolean fingerprintRegistered = BiometricUtils.isBiometricAvailable(activity);
        boolean fingerprintEnabled = ThisDeviceUtil.hasFingerprintEnabledForUser(server.getServerId());
        boolean fingerprintLoginEnabled = !server.isDisableSecondaryLogin() && fingerprintRegistered && fingerprintEnabled;

        // If biometric login was enabled but the device no longer has usable biometrics, this
        // device's stored credentials for the server are cleared. The enabled flags above were
        // computed before this step.
        if (fingerprintEnabled && !fingerprintRegistered) {
            //If the biometric credentials aren't available on the device anymore,
            // remove the local biometric credentials.
            ThisDeviceUtil.clearDeviceForUser(activity, server.getServerId());
        }

        if (passcodeEnabled) {

            // The decrypted username and the stored passcode are cached in the holder. Digits are
            // compared against passcodeValue locally, and userKey is sent with the login request.
            holder.userKey = ThisDeviceUtil.getDecryptedUsername(server.getServerId());
            holder.passcodeValue = ThisDeviceUtil.getPasscodeForUser(server.getServerId());

            holder.passcodePrompt.setText(R.string.wp_login_passcode_label_text);
            holder.passcodeClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteLastPasscodeDigit(holder);
                }
            });
            holder.passcodeButton.setVisibility(View.VISIBLE);
            holder.passcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchLoginType(holder, LoginViewType.PASSCODE);
                }
            });
            applyPasscodeColors(holder, (ViewGroup)holder.passcodeLayout, server);
            // The activity's skip-keypad flag picks the starting layout; switchLoginType(PASSWORD)
            // sets that flag, so once the user has moved to the password form, later rebinds keep
            // showing it.
            if (!activity.isSkipKeypad()) {
                switchLoginType(holder, LoginViewType.PASSCODE);
            } else {
                switchLoginType(holder, LoginViewType.PASSWORD);
            }
        } else {
            holder.passcodeButton.setVisibility(View.GONE);
            holder.passcodeRoot.setVisibility(View.GONE);
            // Without a passcode, a web view login server reloads its login page, and any other
            // server shows the native form.
            if (WebServer.usesWebViewLogin(server.getServerId())) {
                //If we are here because the passcode is not available then we should proceed
                // to the regular login page
                holder.webView.loadUrl(server.getLoginUrl(activity));
                activity.isBackBlocked();
            } else {
                holder.loginControlsLayout.setVisibility(View.VISIBLE);
            }
        }

        //If fingerprint registered and enabled then show the button
        if (fingerprintLoginEnabled) {
            // userKey may already have been set by the passcode branch; it is looked up only when
            // still missing.
            if (holder.userKey == null) {
                holder.userKey = ThisDeviceUtil.getDecryptedUsername(server.getServerId());
            }
            holder.fingerprintButton.setVisibility(View.VISIBLE);
            holder.fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBiometricLogin(holder, server);
                }
            });

            // The keypad's own biometric button is wired only when the keypad can show.
            if (passcodeEnabled) {
                holder.passcodeFingerprintButton.setVisibility(View.VISIBLE);
                holder.passcodeFingerprintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBiometricLogin(holder, server);
                    }
                });
            }
        } else {
            holder.fingerprintButton.setVisibility(View.GONE);
            holder.passcodeFingerprintButton.setVisibility(View.GONE);

            // The divider and the button group are hidden only when neither passcode nor biometric
            // login is offered.
            if (!passcodeEnabled) {
                //If there is no passcode, remove the layout divider and group
                holder.secondaryLoginDivider.setVisibility(View.GONE);
                holder.secondaryLoginGroup.setVisibility(View.GONE);
            }
        }
    }

    void removeUsernameWatcher(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // Detaches the activity watcher that populateView added to the username field.
        holder.usernameText.removeTextChangedListener(activity);
    }

    /**
     * Animates the login controls out and the web view back in.
     */
    void animateWebViewOut(@Nullable View view) {
        if (view == null) {
            return;
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        // The out animation plays on the native form. The web view is shown when it starts, and
        // the form becomes INVISIBLE when it ends.
        Animation outAnim = AnimationUtils.loadAnimation(activity, R.anim.wp_pseudo_backing_activity);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                holder.webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.loginScrollView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.loginScrollView.startAnimation(outAnim);

        Animation inAnim = AnimationUtils.loadAnimation(activity, R.anim.wp_pseudo_backed_to_activity);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.webView.setTag(WebViewAnimationState.DONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The web view's in animation starts half way through the out animation, so the two
        // overlap.
        inAnim.setStartOffset(outAnim.getDuration() / 2);

        // The tag reads BECOMING_VISIBLE until the in animation ends and sets DONE.
        // isWebViewHidden treats BECOMING_VISIBLE as already shown, so a second back press during
        // the animation is not handled as hidden.
        holder.webView.setTag(WebViewAnimationState.BECOMING_VISIBLE);
        holder.webView.setAnimation(inAnim);

        // The web view is unlocked once it is brought back.
        activity.updateWebViewLock(holder.webView, false);
    }

    /**
     * Returns true if there is some check to determine if the web view can go back. Either
     * determined by web view or by animation.
     */
    boolean canGoBackInWebView(@Nullable View view, @NonNull WebServer server) {
        // Returns false for the native form, for a missing holder, or offline.
        if (!isViewBound(view, server)) {
            return false;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        WebView webView = viewHolder.webView;
        // Back is available when the web view has history or is hidden behind the form, but never
        // while it shows the SAML logged-in page.
        return (webView.canGoBack() || isWebViewHidden(view, server)) && !LoginActivity.isSamlLoggedInUrl(webView);
    }

    /**
     * Returns true if the view state in terms of the animation or the visibility thinks
     * it's hidden or will be shortly.
     */
    boolean isWebViewHidden(View view, @NonNull WebServer server) {
        // Returns false when the guard fails, so a view that was never set up for web login never
        // counts as hidden.
        if (!isViewBound(view, server)) {
            return false;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The web view's tag must be a WebViewAnimationState or null. A state set by an animation
        // wins over the view's actual visibility. DONE or no tag falls back to visibility, so both
        // INVISIBLE and GONE count as hidden.
        WebViewAnimationState webViewState = (WebViewAnimationState) viewHolder.webView.getTag();
        if (webViewState != null) {
            switch (webViewState) {
                case BECOMING_INVISIBLE:
                    return true;
                case BECOMING_VISIBLE:
                    return false;
            }
        }
        return viewHolder.webView.getVisibility() != View.VISIBLE;
    }

    /**
     * Sets the enabled state of the username and password inputs.
     */
    void setFieldsEnabled(@Nullable View view, boolean enabled) {
        // Enables or disables both fields together, for example while a login is in progress.
        // Without a view or holder it does nothing.
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        holder.usernameText.setEnabled(enabled);
        holder.passwordText.setEnabled(enabled);
    }

    /**
     * Navigates the web view back to the first page in its history.
     */
    void goBackInWebView(@Nullable View view, @NonNull WebServer server) {
        // Does nothing when the guard fails.
        if (!isViewBound(view, server)) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        WebView webView = viewHolder.webView;
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        // Stepping by minus the current index lands on entry 0, the first page loaded. At index 3
        // the call is goBackOrForward(-3).
        webView.goBackOrForward(-backForwardList.getCurrentIndex());
        activity.updateWebViewLock(webView, false);
    }

    /**
     * State of the animation
     */
    enum WebViewAnimationState {
        /**
         * Stored in the web view's tag while it is shown or hidden. isWebViewHidden reads it
         * before looking at the view's visibility.
         */
        DONE, BECOMING_VISIBLE, BECOMING_INVISIBLE;
    }

    public void startBiometricLogin(@NonNull final ViewHolder holder, @NonNull final WebServer server) {
        // On success the activity logs in with the stored username key and the device token, using
        // the biometric method. On failure or too many attempts, the device's stored credentials
        // for the server are cleared, the login methods are configured again, the login page is
        // reloaded, and a message explains why.
        BiometricUtils.showBiometricPrompt(activity,
                activity.getString(R.string.app_name),
                new BiometricUtils.IOnBiometricLogin() {
                    @Override
                    public void onSuccess() {
                        activity.loginWithSecondaryMethod(server, holder.userKey, LoginActivity.SecondaryLoginMethod.BIOMETRIC, ThisDeviceUtil.getTokenForUser(server.getServerId()), LoginViewHandler.this, holder);
                    }

                    @Override
                    public void onCancel() {
                        // The user closed the prompt: the regular login stays on the screen.
                    }

                    @Override
                    public void onFailure() {
                        // Disable biometric login and fall back to the regular login
                        ThisDeviceUtil.clearDeviceForUser(activity, server.getServerId());
                        configureLoginMethods(holder, server);
                        holder.webView.loadUrl(server.getLoginUrl(activity));
                        DialogHelper.createMessageDialog(activity, R.string.wp_login_alert_disabled_error);
                    }

                    @Override
                    public void onMaxAttempts() {
                        ThisDeviceUtil.clearDeviceForUser(activity, server.getServerId());
                        configureLoginMethods(holder, server);
                        holder.webView.loadUrl(server.getLoginUrl(activity));
                        DialogHelper.createMessageDialog(activity, R.string.wp_login_new_alert_biometric_changed_error);
                    }
                });
    }

    /**
     * Holds the views of a login item.
     */
    class ViewHolder {
        /**
         * Id of the server this holder was first built for. fallBackToPassword and the one-attempt
         * dialog use it to choose the web view or native path.
         */
        String serverId;
        /**
         * Login image URL from the latest binding; a downloaded banner is shown only while this
         * still matches the server's URL.
         */
        String bannerKey;
        /**
         * Stored passcode for the user, set by configureLoginMethods and compared against the four
         * typed digits.
         */
        String passcodeValue;
        TextView passwordText, nameText;
        Button loginButton;
        ImageView bannerImage;
        View loadingContainer;
        LinearLayout loginControlsLayout;
        LinearLayout passcodeContainer;
        LinearLayout secondaryLoginGroup;
        ProgressBar imageLoading, urlLoading;
        CheckBox rememberUserBox;
        EditText passcodeText;
        ImageButton passcodeClearButton, passcodeFingerprintButton;
        Button passcodeButton, fingerprintButton;
        WebView webView;
        /**
         * Set only when setupWebView configures the web page, so it can be null for native login;
         * fallBackToPassword checks for that.
         */
        LoginWebViewClient webViewClient;
        TextView usernameText;
        TextView passcodePrompt;
        ScrollView scrollView;
        LinearLayout usernameRoot;
        ScrollView loginScrollView;
        ViewGroup loginControls;
        ViewGroup rootContainer;
        ViewGroup contentContainer;
        RelativeLayout passcodeLayout;
        View secondaryLoginDivider;
        LinearLayout passcodeRoot;

        Button signUpButton, forgotButton;
        View acctMgmtDivider;
        ViewGroup covidWidgetHolder;
        TextView signUpLabel;
        LinearLayout signUpRoot;
        /**
         * Decrypted stored username sent with passcode and biometric logins; filled by
         * configureLoginMethods.
         */
        String userKey;

        /**
         * Lets code that holds only the holder reach the handler that created it.
         */
        LoginViewHandler getHandler() {
            return LoginViewHandler.this;
        }
    }

    /**
     * Chooses which part of the item switchLoginType shows: the username/password form or the
     * passcode keypad.
     */
    public enum LoginViewType {
        PASSWORD, PASSCODE
    }
}
