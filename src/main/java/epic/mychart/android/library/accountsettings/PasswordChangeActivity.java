/*
 * Builds a form for the password change, checks it on submit and sends it through
 * PasswordResetManager, then closes itself with a result and a broadcast. A tap on submit runs
 * trySubmit, which validates the fields, shows the loading view and makes one of two server calls
 * depending on changeType. The reply comes back to onChangeResponse or onChangeError. A success
 * sets workflowComplete, runs the COVID status check and then finishChange. The finish override
 * reads workflowComplete, so it is the single place that reports the outcome to the waiting login
 * workflow.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Activity associated with the wp_act_password_change layout file.
 * Changes the password of the signed-in user: from account settings (PasswordReset: the current
 * password is asked for and checked by the server) or during login when the password has expired
 * (PasswordExpiry: only the new password is asked for; the login workflow waits for the
 * "passwordChangeFinished" broadcast this activity sends when it closes).
 */
public class PasswordChangeActivity extends TitledMyChartActivity {

    /**
     * Why the password is being changed.
     */
    public enum PasswordChangeType {
        PasswordExpiry,
        PasswordReset
    }

    /**
     * Key for the change type, which is stored as a Serializable enum extra and read back in
     * onCreate.
     */
    private static final String EXTRA_CHANGE_TYPE = ".accountsettings.PasswordChangeActivity#changeType";

    /**
     * Stays PasswordReset when the intent has no change type, so the current password field is
     * shown and required.
     */
    private PasswordChangeType changeType = PasswordChangeType.PasswordReset;
    /**
     * Becomes true only once the server accepts the new password. Leaving the screen earlier, for
     * example with back, broadcasts false.
     */
    private boolean workflowComplete = false;
    /**
     * Keeps finish from broadcasting more than once if it is called again.
     */
    private boolean finishedBroadcastSent = false;

    private View passwordContent;
    private View loadingContainer;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    public static Intent createIntent(Context context, PasswordChangeType changeType) {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        putChangeType(intent, changeType);
        return intent;
    }

    /**
     * Lets a caller add the change type to an intent it has already built, instead of using
     * createIntent.
     */
    public static void putChangeType(Intent intent, PasswordChangeType changeType) {
        intent.putExtra(EXTRA_CHANGE_TYPE, changeType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Is null when no change type was put on the intent, and the PasswordReset default is then
        // kept.
        PasswordChangeType type = (PasswordChangeType) getIntent().getSerializableExtra(EXTRA_CHANGE_TYPE);
        if (type != null) {
            changeType = type;
        }
        // changeType is settled before the base class runs its own creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_act_password_change;
    }

    /**
     * Nothing is saved or restored here. After recreation changeType comes back from the intent,
     * but workflowComplete starts again as false.
     */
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
     * No data is fetched, so the form does not wait for the server before it is shown.
     */
    @Override
    protected boolean shouldLoadData() {
        return false;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        //no-op
    }

    @Override
    protected void initializeViews() {
        setTitle(CustomStrings.lookupString(this, changeType == PasswordChangeType.PasswordExpiry
                ? CustomStrings.StringType.EXPIRED_PASSWORD_TITLE
                : CustomStrings.StringType.PASSWORD_RESET_TITLE));

        ViewGroup root = findViewById(R.id.wp_password_change_root);
        // Because a root is passed, the loading layout is attached to the root and the root is
        // returned, so the container is looked up inside it.
        View loadingLayout = getLayoutInflater().inflate(R.layout.wp_loading_dialog, root);
        loadingContainer = loadingLayout.findViewById(R.id.Loading_Container);
        // Stays hidden until a submit starts a server call.
        loadingContainer.setVisibility(View.GONE);

        passwordContent = (LinearLayout) findViewById(R.id.wp_password_change_content);
        TextView requirementsView = findViewById(R.id.wp_password_change_requirements);
        requirementsView.setText(CustomStrings.lookupString(this, CustomStrings.StringType.PASSWORD_REQUIREMENTS));

        currentPasswordField = findViewById(R.id.wp_password_change_current);
        newPasswordField = findViewById(R.id.wp_password_change_new);
        confirmPasswordField = findViewById(R.id.wp_password_change_confirm);
        // An expired password was just entered at login, so only the new one is asked for.
        if (changeType == PasswordChangeType.PasswordExpiry) {
            currentPasswordField.setVisibility(View.GONE);
        }

        Button submitButton = findViewById(R.id.wp_password_change_submit);
        submitButton.setText(R.string.wp_settings_password_change_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySubmit();
            }
        });
    }

    /**
     * Checks the entered passwords and, when they are complete and the new one is typed the same
     * twice, sends the change to the server.
     */
    private void trySubmit() {
        String currentPassword = currentPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        // With PasswordExpiry an empty current password passes, since that field is hidden. With
        // PasswordReset it fails. An empty new password is checked before the mismatch, so new ""
        // with confirm "x" shows the empty message.
        if ((changeType == PasswordChangeType.PasswordReset && StringUtilities.isEmpty(currentPassword))
                || StringUtilities.isEmpty(newPassword)) {
            showMessage(getString(R.string.wp_password_change_error_empty));
            return;
        }
        // A new "abc1" with confirm "abc2" stops here and nothing is sent.
        if (!newPassword.equals(confirmPassword)) {
            showMessage(getString(R.string.wp_password_change_error_mismatch));
            return;
        }

        // Hides the form while the call is pending, so the submit button cannot be tapped again.
        setLoading(true);
        // An expired password has no current password to send, so only the new one goes to the
        // server.
        if (changeType == PasswordChangeType.PasswordExpiry) {
            PasswordResetManager.setNewPassword(newPassword, new PasswordResetManager.SetPasswordCallback() {
                @Override
                public void onPasswordSet(@NonNull PasswordResetResponse response) {
                    onChangeResponse(response, newPassword);
                }

                @Override
                public void onError(@NonNull ServerResponse error) {
                    onChangeError();
                }
            });
        } else {
            PasswordResetManager.resetPassword(currentPassword, newPassword, new PasswordResetManager.ResetPasswordCallback() {
                @Override
                public void onPasswordReset(@NonNull PasswordResetResponse response) {
                    onChangeResponse(response, newPassword);
                }

                @Override
                public void onError(@NonNull ServerResponse error) {
                    onChangeError();
                }
            });
        }
    }

    /**
     * A rejected password shows the server's reason; an accepted one re-registers this device and
     * the saved COVID status token with the new password before the activity closes.
     */
    private void onChangeResponse(PasswordResetResponse response, String newPassword) {
        // A null or unsuccessful response brings the form back. The server's message is shown, or
        // the generic failure text when that message is null or empty.
        if (response == null || !response.isSuccess()) {
            setLoading(false);
            String message = response == null ? null : response.getErrorMessage();
            showMessage(StringUtilities.isEmpty(message) ? getString(R.string.wp_password_change_error_failed) : message);
            return;
        }

        // Set before the COVID check, so the broadcast reports completion even if that check
        // fails.
        workflowComplete = true;
        // Both outcomes finish the activity, so a failed token check never holds back a password
        // change the server has already accepted.
        PasswordResetManager.checkCovidStatus(this, Session.getPatientUsername(), newPassword, new PasswordResetManager.RestrictedTokenCallback() {
            @Override
            public void onSuccess() {
                finishChange();
            }

            @Override
            public void onFailure() {
                finishChange();
            }
        });
    }

    /**
     * Brings the form back so the user can try again after a failed call.
     */
    private void onChangeError() {
        setLoading(false);
        showMessage(getString(R.string.wp_password_change_error_failed));
    }

    private void finishChange() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Shows exactly one of the loading view and the form at a time.
     */
    private void setLoading(boolean loading) {
        loadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        passwordContent.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_password_change_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .create()
                .show();
    }

    /**
     * Tells the login workflow waiting on a password change whether it was completed.
     */
    @Override
    public void finish() {
        // When finish is called twice, for instance by finishChange and again by the system, only
        // the first call broadcasts.
        if (!finishedBroadcastSent) {
            finishedBroadcastSent = true;
            Intent finishedIntent = new Intent("passwordChangeFinished");
            finishedIntent.putExtra("passwordChangeWorkflowComplete", workflowComplete);
            LocalBroadcastManager.getInstance(this).sendBroadcast(finishedIntent);
        }
        // Called after the broadcast, so the listener learns the result whether the close came
        // from success or from the user leaving.
        super.finish();
    }
}
