/*
 * Hosts PreferencesFragment in a themed activity. Before the fragment is attached, it applies the
 * locale for signed-out users. It also colors the action bar and status bar from the context
 * theme, falling back to MyChartTheme when none is provided.
 */
package epic.mychart.android.library.preferences;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;

public class PreferencesFragmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WPAPIUserManager.AuthenticationStatus authenticationStatus = WPAPIUserManager.getAuthenticationStatus();
        // Locale is applied here only for signed-out users.
        if (authenticationStatus == WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
            //set locale if not authenticated
            LocaleUtil.applyLocale(this, true);
        }

        //Set the theme based on the ContextProvider. If that returned null default to MyChartTheme.
        IPETheme iPETheme = ContextProvider.getTheme();
        if (iPETheme == null) {
            iPETheme = MyChartTheme.getInstance(); //fallback on mychart theme
        }

        // The action bar can be absent under some activity themes, so it is tinted only when
        // present.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            int barTintColor = iPETheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(barTintColor));
        }

        int statusBarTintColor = iPETheme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR);
        ThemeUiUtil.setStatusBarColor(this, statusBarTintColor);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever is already in the content container. When the activity is
        // recreated, the new fragment takes the old one's place rather than stacking on top of it.
        transaction.replace(android.R.id.content, new PreferencesFragment());
        transaction.commit();
    }
}
