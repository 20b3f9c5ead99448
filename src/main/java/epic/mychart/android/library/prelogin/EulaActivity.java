/*
 * Shows the bundled legal agreement in a web view. Tapping the accept button stores acceptance in
 * app preferences, returns RESULT_OK and closes the screen. isEulaAccepted reads that same
 * preference key, so callers can check it before deciding to launch this screen. A branding
 * boolean can bypass the check entirely.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * An Activity that displays the legal agreement from the assets folder to the user to
 * accept.
 *
 */

public class EulaActivity extends PreLoginMyChartActivity
{
    /**
     * Returns true if the user has accepted the EULA or the EULA is skipped.
     * @param context the base context
     */
    public static boolean isEulaAccepted(Context context)
    {
        // When this branding resource skips the agreement, acceptance is reported without reading
        // preferences.
        boolean isEulaSkipped = context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA);
        if(isEulaSkipped){
            return true;
        }
        // Defaults to false, so an install with no stored value counts as not accepted until the
        // accept button writes true under this same key.
        return AppPreferences.getBooleanWithDefault("Preference_EULAAccepted_01", false);
    }

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void loadContent()
    {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }


    @Override
    protected void saveState(Bundle outState)
    {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void showSignIn()
    {
    }

    @Override
    protected void prepareContent()
    {
        // Set up view.
        setContentView(R.layout.wp_eula);

        // Populate web view.
        WebView myWebView = findViewById(R.id.EULA_Text);

        // The null checks let a branded layout leave out the web view or the accept button without
        // crashing.
        if (myWebView != null)
        {
            myWebView.loadUrl("file:///android_asset/branding_EULA.html");
        }

        // Set up accept button.
        View myView = findViewById(R.id.EULA_Accept);
        if (myView != null)
        {
            myView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Store the fact that the user has accepted the EULA, and close.
                    setResult(Activity.RESULT_OK);
                    AppPreferences.putBoolean("Preference_EULAAccepted_01", true);
                    EulaActivity.this.finish();
                }
            });
        }

        IPETheme theme = MyChartTheme.getInstance();

        ActionBar myActionBar = getSupportActionBar();
        if (myActionBar != null)
        {
            int color = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            myActionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        // The status bar colour is applied even when there is no action bar, unlike the bar tint
        // above.
        ThemeUiUtil.setStatusBarColor(this, theme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
    }
}
