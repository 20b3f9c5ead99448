package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A library activity with a title bar, shown to a signed-in user. The title may carry the name
 * of the patient whose record is shown; the options menu offers logout.
 */
public abstract class TitledMyChartActivity extends MyChartActivity {

    private static final int MENU_ITEM_LOGOUT = 0x4c4f47;

    /** The action bar of the activity (set before prepareContent; null if it has none). */
    protected ActionBar actionBar;

    @Override
    protected boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (shouldShowActionBar()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onSetupActivity(@Nullable Bundle savedInstanceState) {
        actionBar = getSupportActionBar();
        super.onSetupActivity(savedInstanceState);
        setupToolbar();
    }

    /** The request code the app preferences are opened with (see openPreferences). */
    protected int getPreferencesRequestCode() {
        return 0;
    }

    /** Opens the app preferences (screenshots, language, test settings). */
    protected void openPreferences() {
        startActivityForResult(new android.content.Intent(this, epic.mychart.android.library.preferences.PreferencesFragmentActivity.class),
                getPreferencesRequestCode());
    }

    /** Sets up the tool bar of the content layout, if it has one. */
    protected void setupToolbar() {
    }

    /** Whether the action bar is shown. */
    protected boolean shouldShowActionBar() {
        return true;
    }

    /** Whether the title carries the current patient's name. */
    protected boolean shouldDecorateTitle() {
        return !usesSingleAccount();
    }

    /** Whether the activity works with the signed-in user's own account only (no patient switch). */
    protected boolean usesSingleAccount() {
        return false;
    }

    /** Whether the user may log out from here now; if not, onOptionsFallback is called instead. */
    protected boolean allowLogout() {
        return true;
    }

    /** Called when the user asks to log out but allowLogout is false. */
    protected void onOptionsFallback() {
    }

    /** Logs the user out. */
    protected void logout() {
        SessionUtil.logout(this, true, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (SessionUtil.isLoggedIn()) {
            menu.add(Menu.NONE, MENU_ITEM_LOGOUT, Menu.CATEGORY_SECONDARY, epic.mychart.android.library.R.string.wp_titledmychartactivity_logout);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_ITEM_LOGOUT) {
            if (allowLogout()) {
                logout();
            } else {
                onOptionsFallback();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
