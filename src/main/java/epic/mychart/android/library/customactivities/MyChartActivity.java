package epic.mychart.android.library.customactivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The base of the library's activities. It holds the content lifecycle the activities fill in:
 * <ul>
 * <li>{@link #getLayoutResId()} is set as the content view, then {@link #prepareContent()} sets up
 * the views;</li>
 * <li>data kept over a configuration change ({@link #getActivityData()}) is given back to
 * {@link #handleRestoredData(Object)}; data saved to a Bundle ({@link #saveState(Bundle)}) is given
 * back to {@link #onRestoreState(Bundle)};</li>
 * <li>then, if the data is not loaded ({@link #isSessionRequired()} false), {@link #showSignIn()}
 * loads it; if it is loaded but not shown ({@link #hasSession()} false), {@link #loadContent()}
 * shows it. Activities that load their data call loadContent themselves once it arrives.</li>
 * </ul>
 * Each hook can be overridden under any of its names (e.g. loadData for showSignIn); each name
 * hands over to the next one.
 * It also shows the progress dialog of CustomAsyncTask, the errors of failed requests, and
 * finishes when the user logs out.
 */
public abstract class MyChartActivity extends AppCompatActivity {

    /** Broadcast (local) by the logout: every open activity finishes. */
    public static final String ACTION_LOGOUT_FINISH_ACTIVITY = "epic.mychart.android.library.general.LOGOUT_FINISH_ACTIVITY";

    /** Whether the activity can only be shown to a signed-in user (see isLoginRequired). */
    protected boolean loginRequired;

    private ProgressDialog progressDialog;
    private boolean contentStarted;
    /** Whether prepareContent has run (once, at the first onStart). */
    boolean contentPrepared;
    private Bundle createdState;
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogoutFinished();
        }
    };

    // region lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter(ACTION_LOGOUT_FINISH_ACTIVITY));
        if (isLoginRequired() && !SessionUtil.isLoggedIn()) {
            // The session is gone (the process was restarted): nothing can be shown.
            finish();
            return;
        }
        onSetupActivity(savedInstanceState);
        onAfterCreate();
        // The activities read their extras in onSetupActivity or in their own onCreate after calling
        // super, and some set their layout there (e.g. PreferredProvidersActivity); their prepareContent
        // relies on both: it runs once onCreate is done, as the activity starts (see onStart).
        createdState = savedInstanceState;
    }

    @Override
    protected void onStart() {
        if (!contentPrepared && !isFinishing()) {
            contentPrepared = true;
            prepareContent();
            restoreData(createdState);
            createdState = null;
        }
        super.onStart();
    }

    /** Sets the content view (prepareContent and the kept data follow once onCreate is done). */
    protected void onSetupActivity(@Nullable Bundle savedInstanceState) {
        int layout = getLayoutResId();
        if (layout != 0) {
            setContentView(layout);
        }
    }

    /** Gives back the data kept over a configuration change or saved to the Bundle. */
    private void restoreData(@Nullable Bundle savedInstanceState) {
        @SuppressWarnings("deprecation")
        Object retained = getLastCustomNonConfigurationInstance();
        // The Bundle comes first: some activities read its values in handleRestoredData (e.g. the
        // selected date of SlotsViewActivity).
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        if (retained != null) {
            handleRestoredData(retained);
        }
    }

    /** Runs at the end of the base onCreate, after onSetupActivity. */
    protected void onAfterCreate() {
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!contentStarted && !isFinishing()) {
            contentStarted = true;
            if (!isSessionRequired()) {
                showSignIn();
            } else if (!hasSession()) {
                loadContent();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getActivityData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onAppResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        dismissProgressDialog();
        super.onDestroy();
    }

    /** Whether the activity can only be shown to a signed-in user. */
    protected boolean isLoginRequired() {
        return loginRequired;
    }

    /** Called when the logout-finish broadcast arrives; finishes the activity. */
    protected void onLogoutFinished() {
        finish();
    }

    // endregion

    // region content hooks

    /** The layout of the activity's content (0 for none). */
    protected int getLayoutResId() {
        return getLayoutResourceId();
    }

    protected int getLayoutResourceId() {
        return 0;
    }

    /** Sets up the views of the content layout. */
    protected void prepareContent() {
        initializeViews();
    }

    protected void initializeViews() {
    }

    /** Whether the activity's data is loaded (restored or fetched). */
    protected boolean isSessionRequired() {
        return shouldLoadData();
    }

    protected boolean shouldLoadData() {
        return canShowContent();
    }

    protected boolean canShowContent() {
        return isDataDisplayed();
    }

    protected boolean isDataDisplayed() {
        return isLoadRequired();
    }

    protected boolean isLoadRequired() {
        return false;
    }

    /** Whether the loaded data is shown. */
    protected boolean hasSession() {
        return isDataLoaded();
    }

    protected boolean isDataLoaded() {
        return hasLoadedData();
    }

    protected boolean hasLoadedData() {
        return hasData();
    }

    protected boolean hasData() {
        return isRefreshRequired();
    }

    protected boolean isRefreshRequired() {
        return false;
    }

    /** Loads the activity's data (it then calls loadContent to show it). */
    protected void showSignIn() {
        loadData();
    }

    protected void loadData() {
    }

    /** Shows the loaded data. */
    protected void loadContent() {
        refreshContent();
    }

    protected void refreshContent() {
        refreshDisplay();
    }

    protected void refreshDisplay() {
        refreshData();
    }

    protected void refreshData() {
        displayData();
    }

    protected void displayData() {
        reloadData();
    }

    protected void reloadData() {
    }

    /** Saves the activity's data to the Bundle. */
    protected void saveState(Bundle outState) {
    }

    /** Reads the data saved by saveState. */
    protected void onRestoreState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    /** The data to keep over a configuration change. */
    protected Object getActivityData() {
        return getRetainedData();
    }

    protected Object getRetainedData() {
        return getRetainedObject();
    }

    protected Object getRetainedObject() {
        return null;
    }

    /** Takes back the data of getActivityData; returns whether it was used. */
    protected boolean handleRestoredData(Object data) {
        return restoreRetainedData(data);
    }

    protected boolean restoreRetainedData(Object data) {
        return restoreRetainedObject(data);
    }

    protected boolean restoreRetainedObject(Object data) {
        return false;
    }

    /** The result of an activity this one started. */
    protected void onAppResult(int requestCode, int resultCode, @Nullable Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    /** Closes the screen (another one has already taken over). */
    public void requestFinish() {
        finish();
    }

    // endregion

    // region permissions

    private static final int REQUEST_PERMISSIONS = 0x7e11;
    private epic.mychart.android.library.utilities.PermissionUtil.ExtendedPermissionCallback permissionCallback;

    /** Asks the system for the permissions; the callback is told whether all were granted. */
    public void requestPermissionsFor(String[] permissions,
                                      epic.mychart.android.library.utilities.PermissionUtil.ExtendedPermissionCallback callback) {
        permissionCallback = callback;
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionCallback == null) {
            return;
        }
        epic.mychart.android.library.utilities.PermissionUtil.ExtendedPermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (grantResults.length == 0) {
            callback.onDismissed();
            return;
        }
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                callback.onShowError();
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }

    // endregion

    // region progress and errors

    /** Shows a progress dialog with the message (not cancellable). */
    public void showSimpleProgress(String message) {
        showProgressDialog(message, null, false, null, false);
    }

    /** Shows a message; the screen closes when it is dismissed if finishOnDismiss. */
    public void showAlertDialog(String message, String title, final boolean finishOnDismiss) {
        showTextAlertDialog(message, title, finishOnDismiss, true);
    }

    /** Shows the error of a failed request. */
    public void showServerError(ServerResponse response) {
        handleErrorResult(response, true);
    }

    /** Shows the (single) progress dialog of the activity's requests. */
    @SuppressWarnings("deprecation")
    public void showProgressDialog(CharSequence message, @Nullable CharSequence title, boolean determinate,
                                   @Nullable DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(!determinate);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles a failed request: shows the server's message (or the general error) when
     * showError.
     */
    public void handleErrorResult(ServerResponse response, boolean showError) {
        dismissProgressDialog();
        if (!showError || isFinishing()) {
            return;
        }
        String message = response == null ? null : response.getServerMessage();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.wp_generic_alert_servererror);
        }
        showTextAlertDialog(message, null, false, true);
    }

    // endregion

    // region messages and dialogs the screens show

    /** Shows a short message (a toast). */
    public void showMessage(int messageResId) {
        if (!isFinishing()) {
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows a message with a title (titleResId 0: none); the screen closes on dismiss if finishOnDismiss. */
    public void showAlert(int messageResId, int titleResId, boolean finishOnDismiss) {
        showAlertDialog(messageResId, titleResId, finishOnDismiss, true);
    }

    public void showAlertDialog(int messageResId, int titleResId, boolean finishOnDismiss, boolean cancelable) {
        showTextAlertDialog(getString(messageResId), titleResId == 0 ? null : getString(titleResId), finishOnDismiss, cancelable);
    }

    public void showAlertFromResources(int messageResId, int titleResId, boolean finishOnDismiss, boolean cancelable) {
        showAlertDialog(messageResId, titleResId, finishOnDismiss, cancelable);
    }

    public void showAlert(String message, String title, boolean finishOnDismiss, boolean cancelable) {
        showTextAlertDialog(message, title, finishOnDismiss, cancelable);
    }

    public void showTextAlert(String message, String title, boolean finishOnDismiss) {
        showTextAlertDialog(message, title, finishOnDismiss, true);
    }

    /**
     * Shows a message with an OK button; cancelable: back or a tap outside closes it too. The
     * screen closes when it is dismissed if finishOnDismiss.
     */
    public void showTextAlertDialog(String message, String title, final boolean finishOnDismiss, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(cancelable);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setOnDismissListener(dialog -> {
            if (finishOnDismiss) {
                finish();
            }
        });
        builder.show();
    }

    /** Shows a warning the user only acknowledges. */
    public void showWarningDialog(int messageResId) {
        showAlert(messageResId, R.string.wp_generic_alert_title, false);
    }

    /** Like showAlert, the message formatted with the brand name (MyChart or the organization's). */
    public void showFormattedDialog(int messageResId, int titleResId, boolean finishOnDismiss) {
        String brandName = epic.mychart.android.library.utilities.Session.getBrandName();
        showTextAlertDialog(getString(messageResId, brandName == null ? "" : brandName),
                titleResId == 0 ? null : getString(titleResId), finishOnDismiss, true);
    }

    /**
     * Asks the user a question: the buttons call onConfirmDialog / onDeclineDialog, closing it
     * otherwise onCancelDialog (titleResId, negativeButton 0: none).
     */
    public void showConfirmDialog(int messageResId, int titleResId, int positiveButton, int negativeButton) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageResId)
                .setPositiveButton(positiveButton, (dialog, which) -> onConfirmDialog())
                .setOnCancelListener(dialog -> onCancelDialog());
        if (negativeButton != 0) {
            builder.setNegativeButton(negativeButton, (dialog, which) -> onDeclineDialog());
        }
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.show();
    }

    /** The positive button of showConfirmDialog was chosen. */
    public void onConfirmDialog() {
    }

    /** The negative button of showConfirmDialog was chosen. */
    public void onDeclineDialog() {
    }

    /** The showConfirmDialog dialog was closed without a choice. */
    public void onCancelDialog() {
    }

    /**
     * Asks whether to leave the app for the url (the message is formatted with appName and url);
     * yes opens it outside the app.
     */
    public void showConfirmDialog(int messageResId, int titleResId, int positiveButton, int negativeButton,
                                  final String url, String appName) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(messageResId, appName, url))
                .setPositiveButton(positiveButton, (dialog, which) -> SessionUtil.openUrl(MyChartActivity.this, url))
                .setNegativeButton(negativeButton, null);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.show();
    }

    /** A request failed: same as handleErrorResult. */
    public void onServerError(ServerResponse response, boolean showError) {
        handleErrorResult(response, showError);
    }

    public void handleServerError(ServerResponse response, boolean showError) {
        onServerError(response, showError);
    }

    // endregion
}
