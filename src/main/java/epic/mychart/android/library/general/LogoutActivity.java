/*
 * Shows a themed screen that back presses cannot close while a logout runs, and closes it when the
 * base class reports the logout finished, clearing the logging-out flag first. The other
 * base-class hooks do nothing, and the screen neither reports nor requires a session.
 * getLogoutIntent builds the intent that starts it.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Screen shown while logging out; it finishes when the logout-finish broadcast arrives.
 */
public class LogoutActivity extends PostLoginMyChartActivity {
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        //NOOP
    }

    @Override
    protected void saveState(Bundle outState) {
        //NOOP
    }

    @Override
    protected void prepareContent() {
        //NOOP
    }

    @Override
    protected void loadContent() {
        //NOOP
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void showSignIn() {
        //NOOP
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_logout);
        // Sets the loginRequired flag inherited from the base class.
        loginRequired = true;
        View backgroundView = findViewById(R.id.wp_logout_background);
        IPETheme iPETheme = ContextProvider.getTheme();
        // The branded color is applied only when both the view and a theme exist; otherwise the
        // layout's own background remains.
        if (backgroundView != null && iPETheme != null) {
            backgroundView.setBackgroundColor(iPETheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Finishing depends only on the logout-finish broadcast; back presses are ignored, so the
     * screen stays until logout completes.
     */
    @Override
    protected void onLogoutFinished() {
        // The logging-out flag is cleared before finish(), so it is already off by the time the
        // screen closes.
        SessionUtil.setLoggingOut(false);
        finish();
    }

    /**
     * do nothing
     */
    @Override
    public void onBackPressed() {

    }

    public static Intent getLogoutIntent(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // With CLEAR_TOP, if a LogoutActivity is already in the task, the activities above it are
        // cleared instead of being left beneath a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
