/*
 * Asks the logged-in patient to re-enter their password and checks it with the authentication
 * service. Submitting from the keyboard calls tryVerify, which rejects an empty field, switches to
 * the loading view and calls verifyPassword. On success the activity finishes with RESULT_OK and a
 * result intent built from the password. On failure it restores the form and shows an alert,
 * except that the third failure in one instance shows a dialog that logs the user out. The base
 * activity's data and state hooks are no-ops, so nothing is saved or restored through them.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.Session;

/**
 * Activity associated with the wp_act_verify_password layout file.
 * Prompts patient for their password.
 *
 **/
public class VerifyPasswordActivity extends TitledMyChartActivity {
    private EditText passwordField;
    private TextView promptView;
    private LinearLayout passwordContent;
    private View loadingContainer;
    private RelativeLayout rootLayout;

    private String title;
    private String username;
    /**
     * Counts failed checks for this instance; reaching 3 brings up the logout dialog.
     */
    private int failedAttempts = 0;

    /**
     * Both the OK button and cancelling the dialog log out, so the user cannot go back to the form
     * after the third failure.
     */
    private void showTooManyAttemptsDialog() {
        AlertDialog.Builder tooManyDialog = new AlertDialog.Builder(this);
        tooManyDialog.setTitle(R.string.wp_verifypassword_dialogtitle);
        tooManyDialog.setMessage(getString(R.string.wp_settings_password_error_too_many_attempts));
        tooManyDialog.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VerifyPasswordActivity.this.logOut();
            }
        });
        tooManyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VerifyPasswordActivity.this.logOut();
            }
        });
        tooManyDialog.create().show();
    }

    /**
     * onCreate reads the title back under the same key; a null title falls back to the default
     * title in initializeViews.
     */
    public static Intent createIntent(Context context, String title) {
        Intent returnIntent = new Intent(context, VerifyPasswordActivity.class);
        returnIntent.putExtra(".device.VerifyPasswordActivity#title", title);
        return returnIntent;
    }

    @Override
    protected int getLayoutResId() {
        return  R.layout.wp_act_verify_password;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        //no-op
    }

    @Override
    protected boolean restoreRetainedObject(Object args) {
        return false;
    }

    @Override
    protected Object getRetainedObject() {
        return null;
    }

    @Override
    protected void refreshDisplay() {
        //no-op
    }

    @Override
    protected void loadData() {
        //no-op
    }

    /**
     * Returning false keeps the base activity from loading data, matching the no-op loadData.
     */
    @Override
    protected boolean shouldLoadData() {
        return false;
    }

    @Override
    protected boolean isDataLoaded(){
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        //no-op
    }

    /**
     * Tests the password of the currently logged in user.
     *
     * @param username - username of currently logged in user.
     * @param password - password entered by currently logged in user.
     */
    private void verifyPassword(String username, final String password)
    {
        AuthenticationService.authenticate(username, password, new AuthenticationService.LoginCallback() {
            @Override
            public void onSucceeded() {
                // The verified password goes back to the caller inside the result intent built by
                // AccountSettingsActivity.
                Intent returnIntent = AccountSettingsActivity.createPasswordResultIntent(password);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onError(AuthenticationService.LoginResult loginResult) {
                failedAttempts += 1;
                // Checks for exactly 3, so the dialog appears on the third failure; before that
                // the form is restored.
                if (failedAttempts == 3) {
                    showTooManyAttemptsDialog();
                } else {
                    // Undoes tryVerify's view switch and clears the field before the alert is
                    // shown.
                    loadingContainer.setVisibility(View.GONE);
                    passwordContent.setVisibility(View.VISIBLE);
                    passwordField.setText("");
                    if (loginResult == AuthenticationService.LoginResult.PasswordExpired) {
                        int promptStringResId;
                        // If password change services available display prompt to change password. If not display
                        // prompt to relogin in order to change password
                        promptStringResId = AccountDeviceManager.isPasswordChangeAvailable() ?
                                R.string.wp_verifypassword_expired_change : R.string.wp_verifypassword_expired_relogin;
                        showAlert(promptStringResId, R.string.wp_verifypassword_dialogtitle, false);
                    } else {
                        showAlert(R.string.wp_verifypassword_dialogmessage, R.string.wp_verifypassword_dialogtitle, false);
                    }
                }
            }
        });
    }

    @Override
    protected void initializeViews() {
        // A title passed in the intent replaces the default one.
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(R.string.wp_verifypassword_title);
        }
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = findViewById(R.id.verify_root);
        // Inflating with a root attaches the loading layout to verify_root and returns that root,
        // so Loading_Container is looked up inside it.
        View dialog_layout = inflater.inflate(R.layout.wp_loading_dialog, root);
        loadingContainer = dialog_layout.findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        rootLayout = findViewById(R.id.verify_root);
        passwordContent = findViewById(R.id.verify_password_content);
        promptView = findViewById(R.id.verify_prompt);
        passwordField = findViewById(R.id.verify_password);
        // The hint puts the patient username into the format string.
        passwordField.setHint(String.format(getString(R.string.wp_verifypassword_hint), username));
        passwordField.setFilters(new InputFilter[]{new CharacterSetInputFilter(this)});
        promptView.setText(R.string.wp_verifypassword_prompt);
        passwordField.setImeActionLabel(getString(R.string.wp_settings_password_change_submit_button), KeyEvent.KEYCODE_ENTER);
        // Any editor action, whatever its action id, submits; returning true marks the event as
        // handled.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                tryVerify(v);
                return true;
            }
        });

        // The branded background color is applied only when a theme is provided.
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            rootLayout.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra(".device.VerifyPasswordActivity#title");
        username = Session.getPatientUsername();
    }

    /**
     * Verifies the entered password, or shows an error if none was entered.
     * @param v the view that triggered the verification
     */
    public void tryVerify(View v){
        // An empty field shows a toast and sends nothing; otherwise the form is hidden behind the
        // loading view while the request runs.
        String pw = passwordField.getText().toString();
        if(pw.length() == 0){
            Toast.makeText(this, getString(R.string.wp_verifypassword_error), Toast.LENGTH_SHORT).show();
        }
        else
        {
            loadingContainer.setVisibility(View.VISIBLE);
            passwordContent.setVisibility(View.GONE);
            verifyPassword(username, pw);
        }
    }
}
