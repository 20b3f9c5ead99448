/*
 * Binds a login form, made of username and password fields, a show-password toggle, a
 * remember-username checkbox and a login button, to an OrganizationLogin. bindOrganization has to
 * be called first: it looks up the child views through getViews, which also registers a local
 * broadcast receiver that empties the password on each login event, then applies the
 * organization's labels and colors and installs the listeners. Text changes drive the button's
 * look, and a tap on the button or the Go or Enter key runs attemptLogin, which hands valid input
 * to LoginHelper.loginWithPassword. The receiver is dropped on detach and registered again on
 * attach, and restoreFocus later returns focus to the control that started the attempt.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class UsernameAndLoginContainer extends LinearLayout {

    private CollapsibleLabels usernameLabels;
    private CollapsibleLabels passwordLabels;
    private EditText usernameField;
    private EditText passwordField;
    private ImageView showPasswordButton;
    private CheckBox rememberUsernameCheckBox;
    private TextView rememberUsernameText;
    private View rememberUsernameGroup;
    private TextView loginButton;

    private OrganizationLogin organizationLogin;
    /**
     * Created in getViews; listens for the login event action and empties the password field.
     */
    private BroadcastReceiver clearPasswordReceiver;

    private boolean showingPassword = false;
    /**
     * Tracks whether the username was empty at the last change, so the remember box is
     * auto-checked only on an empty-to-filled transition.
     */
    private boolean usernameWasEmpty = true;

    /**
     * The button or password field that last started a login; read and cleared by restoreFocus.
     */
    private View lastFocusedView = null;

    public UsernameAndLoginContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public UsernameAndLoginContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unregisters before registering so a reattach never leaves the receiver registered twice;
     * nothing happens until getViews has created it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(clearPasswordReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.unregisterReceiver(clearPasswordReceiver);
            manager.registerReceiver(clearPasswordReceiver, new IntentFilter(LoginHelper.loginEventAction));
        }
    }

    /**
     * Unregistered here so a detached view stops receiving login events; onAttachedToWindow
     * registers it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(clearPasswordReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(clearPasswordReceiver);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs its lookups only until the username field has been found; later calls return at once.
     * The receiver is also registered here, so it works even before the view is attached.
     */
    private void getViews(){
        if(usernameField != null){
            return;
        }

        usernameLabels = findViewById(R.id.wp_username_labels);
        passwordLabels = findViewById(R.id.wp_password_labels);
        usernameField = findViewById(R.id.wp_username);
        passwordField = findViewById(R.id.wp_password);
        showPasswordButton = findViewById(R.id.wp_show_password);
        rememberUsernameCheckBox = findViewById(R.id.wp_remember_username_checkbox);
        rememberUsernameText = findViewById(R.id.wp_remember_username_text);
        rememberUsernameGroup = findViewById(R.id.wp_remember_username_group);

        loginButton = findViewById(R.id.wp_login_button);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        if(clearPasswordReceiver != null) {
            manager.unregisterReceiver(clearPasswordReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(LoginHelper.loginEventAction);
        // Clears the password field whenever a login event is broadcast
        clearPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(passwordField != null) {
                    passwordField.setText("");
                }
            }
        };
        manager.registerReceiver(clearPasswordReceiver, filter);
    }

    /**
     * Checks the username, then the password, showing a toast that names the first blank one and
     * stopping there; the button is never actually disabled, so this is the real guard. The
     * password is cleared from the field before the login call, which uses the copy already read
     * into a local.
     */
    private void attemptLogin(){
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if(StringUtils.isBlank(username)){
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, organizationLogin.getUsernameText(getContext())), 0).show();
            return;
        }
        if(StringUtils.isBlank(password)){
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, organizationLogin.getPasswordText(getContext())), 0).show();
            return;
        }

        passwordField.setText("");
        // Turning the toggle off hides the next entry again, and updateLoginButtonState then shows
        // the disabled look because the password is now empty.
        setShowingPassword(false);
        updateLoginButtonState();

        LoginHelper.loginWithPassword(organizationLogin, username, password, rememberUsernameCheckBox.isChecked());
    }

    /**
     * Checks the remember box automatically when the field goes from empty to non-empty. Example:
     * with the box unchecked, typing "a" into an empty field checks it; typing "b" does not,
     * because usernameWasEmpty is now false, so a user who unchecks the box keeps it unchecked
     * until the field is emptied again.
     */
    private void onUsernameChanged(){
        if(usernameField.getText().toString().length() == 0){
            usernameWasEmpty = true;
        } else {
            if(usernameWasEmpty && !rememberUsernameCheckBox.isChecked()){
                setRememberUsernameChecked(true);
            }
            usernameWasEmpty = false;
        }
        updateLoginButtonState();
    }

    /**
     * Only changes the button's tint and text color; clicks still reach attemptLogin, which checks
     * both fields itself. The enabled look needs both username and password to be non-blank.
     */
    private void updateLoginButtonState(){
        String usernameText = usernameField.getText().toString();
        String passwordText = passwordField.getText().toString();

        boolean isEnabled = true;
        if(StringUtils.isBlank(usernameText)){
            isEnabled = false;
        }
        if(StringUtils.isBlank(passwordText)){
            isEnabled = false;
        }

        Drawable buttonBackground = getContext().getResources().getDrawable(R.drawable.wp_login_button);
        // mutate gives this drawable its own state, so tinting it does not recolor other drawables
        // loaded from the same resource.
        buttonBackground.mutate();
        buttonBackground.setTint(isEnabled ? organizationLogin.getPositiveButtonColor() : getResources().getColor(R.color.wp_DisabledButtonColor));
        loginButton.setTextColor(isEnabled ? getResources().getColor(R.color.wp_White) : getResources().getColor(R.color.wp_contrasting_disabled_button_text_color));
        loginButton.setBackground(buttonBackground);
    }

    /**
     * setChecked fires the checkbox listener once bindOrganization has installed it, which saves
     * the choice and, on unchecking, clears the saved username. The group's description names the
     * action a tap would take, so it reads as the opposite of the current state.
     */
    private void setRememberUsernameChecked(boolean checked){
        rememberUsernameCheckBox.setChecked(checked);
        int stringId = checked ? R.string.wp_login_accessibility_do_not_remember_username : R.string.wp_login_accessibility_remember_username;
        rememberUsernameGroup.setContentDescription(getResources().getString(stringId, organizationLogin.getUsernameText(getContext())));
    }

    /**
     * Updates the eye icon, its description and the field's input type, and reinstalls the click
     * listener that flips the state on each tap.
     */
    private void setShowingPassword(boolean showing){
        showingPassword = showing;

        int resId = showing ? R.drawable.wp_eye_crossed_out : R.drawable.wp_eye;
        Drawable buttonBackground = getResources().getDrawable(resId);
        UiUtil.tintDrawable(buttonBackground, getResources().getColor(R.color.wp_Grey));
        showPasswordButton.setImageDrawable(buttonBackground);
        int stringId = showing ? R.string.wp_login_accessibility_hide_password : R.string.wp_login_accessibility_show_password;
        showPasswordButton.setContentDescription(getResources().getString(stringId, organizationLogin.getPasswordText(getContext())));

        // Saved because changing the input type can move the cursor; a negative value means no
        // selection, so nothing is restored then.
        int selectionEnd = passwordField.getSelectionEnd();

        if(showingPassword){
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Reset after each input type change so both states show the same default typeface.
        passwordField.setTypeface(Typeface.DEFAULT);
        if(selectionEnd >= 0){
            passwordField.setSelection(selectionEnd);
        }

        showPasswordButton.setOnClickListener(v -> {
            setShowingPassword(!showingPassword);
        });

    }

    public View getUsernameTextField(){
        return usernameField;
    }

    /**
     * Must run before any other method that touches the fields, since it finds the views and sets
     * organizationLogin. If the hosting application is missing it returns after those two steps,
     * leaving labels, listeners and the button look unset.
     */
    public void bindOrganization(OrganizationLogin organizationLogin){
        getViews();
        this.organizationLogin = organizationLogin;

        IAuthenticationComponentHostingApplication hostingApplication = AuthComponentLocator.getHostingApplication();
        if(hostingApplication == null){
            return;
        }

        // Each label set gets the other as its sister, in both directions.
        usernameLabels.setSisterView(passwordLabels);
        passwordLabels.setSisterView(usernameLabels);

        // The forgot-link text stays null when the host cannot launch that workflow; the launch
        // lambda is passed either way.
        String forgotUsername = null;
        if(hostingApplication.canLaunchForgotUsernameWorkflow(getContext(), organizationLogin.getPhonebookEntry())){
            forgotUsername = getContext().getResources().getString(R.string.wp_login_forgot_username, organizationLogin.getUsernameText(getContext()));
        }
        usernameLabels.setLabels(organizationLogin.getUsernameText(getContext()), forgotUsername, organizationLogin.getLinkColor(), () -> {
            hostingApplication.launchForgotUsernameWorkflow(getContext(), organizationLogin.getPhonebookEntry());
            return null;
        });

        String forgotPassword = null;
        if(hostingApplication.canLaunchForgotPasswordWorkflow(getContext(), organizationLogin.getPhonebookEntry())){
            forgotPassword = getContext().getResources().getString(R.string.wp_login_forgot_password, organizationLogin.getPasswordText(getContext()));
        }
        passwordLabels.setLabels(organizationLogin.getPasswordText(getContext()), forgotPassword, organizationLogin.getLinkColor(), () -> {
            hostingApplication.launchForgotPasswordWorkflow(getContext(), organizationLogin.getPhonebookEntry());
            return null;
        });

        usernameField.setContentDescription(organizationLogin.getUsernameText(getContext()));
        passwordField.setContentDescription(organizationLogin.getPasswordText(getContext()));

        // One drawable instance, with a 4dp corner and a 1dp border, serves as the background of
        // both fields.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(UiUtil.dpToPx(getContext(), 4));
        drawable.setStroke((int)UiUtil.dpToPx(getContext(), 1), usernameField.getContext().getResources().getColor(R.color.wp_SubtleTextColor));
        usernameField.setBackground(drawable);
        passwordField.setBackground(drawable);

        setShowingPassword(false);

        rememberUsernameText.setText(getContext().getString(R.string.wp_login_use_remember_username, organizationLogin.getUsernameText(getContext())));
        CompoundButtonCompat.setButtonTintList(rememberUsernameCheckBox, ColorStateList.valueOf(organizationLogin.getPrimaryColor()));
        // The saved username is used only when the entry asks to remember it; the box starts
        // checked only when that flag is set and the saved name is not blank.
        String rememberedUsername = "";
        if(organizationLogin.getPhonebookEntry().shouldRememberUsername()) {
            rememberedUsername = organizationLogin.getPhonebookEntry().getSavedUsername();
        }
        // Called before the checkbox listener below is attached, so setting the initial state does
        // not write back to the phonebook entry or clear the saved name.
        setRememberUsernameChecked(organizationLogin.getPhonebookEntry().shouldRememberUsername() && !StringUtils.isBlank(rememberedUsername));
        // Set before the text watcher is added, so filling in the saved name does not run
        // onUsernameChanged.
        usernameField.setText(rememberedUsername);


        // Persists each change of the box on the phonebook entry; unchecking also deletes the
        // saved username.
        rememberUsernameCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            organizationLogin.getPhonebookEntry().setRememberUsername(isChecked);
            if(!isChecked){
                organizationLogin.getPhonebookEntry().clearSavedUsername();
            }
        });

        // A tap anywhere in the group toggles through setRememberUsernameChecked, so the
        // description updates along with the box.
        rememberUsernameGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRememberUsernameChecked(!rememberUsernameCheckBox.isChecked());
            }
        });

        loginButton.setOnClickListener(v -> {
            // Recorded so restoreFocus can return focus to the control that started the attempt.
            lastFocusedView = loginButton;
            attemptLogin();
        });
        // Sets the initial button look for the prefilled username and the empty password.
        updateLoginButtonState();

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                onUsernameChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
                updateLoginButtonState();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for plain IME actions; it is only read after the IME_ACTION_GO
                // test fails, and only when it is not null.
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    lastFocusedView = passwordField;
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Text direction follows the locale, while the password field is aligned to the view start
        // in both cases.
        if(LocaleUtil.isRightToLeft(getContext())){
            usernameField.setTextDirection(View.TEXT_DIRECTION_RTL);
            passwordField.setTextDirection(View.TEXT_DIRECTION_RTL);
            passwordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            usernameField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    // After a short delay, gives focus back to the view that last started a login attempt
    public void restoreFocus(){
        // Waits 500 ms, then clears lastFocusedView whether or not it was set, so a second call
        // does nothing until another login attempt records a view.
        postDelayed(() -> {
            if(lastFocusedView != null){
                lastFocusedView.requestFocus();
                lastFocusedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
            lastFocusedView = null;
        }, 500);
    }
}
