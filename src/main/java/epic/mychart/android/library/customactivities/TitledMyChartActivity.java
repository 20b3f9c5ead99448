package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.general.PatientAccess;

import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A library activity with a title bar, shown to a signed-in user. The title may carry the name
 * of the patient whose record is shown; the options menu offers logout.
 */
public abstract class TitledMyChartActivity extends MyChartActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Item id of the logout entry. It must differ from the ids of items subclasses add to the same
     * menu, or their items would log out.
     */
    private static final int MENU_ITEM_LOGOUT = 0x4c4f47;

    /** The action bar of the activity (set before prepareContent; null if it has none). */
    protected ActionBar actionBar;

    /** The app bar and tool bar of the content layout (null if it has none). */
    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;
    /** Whether the app bar is fully shown (kept up to date by onOffsetChanged). */
    protected boolean appBarExpanded = true;
    /** Set by screens once they collapsed the app bar themselves (so they do it only once). */
    protected boolean dismissOnBack;

    @Override
    protected boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the field, which is set only in onSetupActivity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (shouldShowActionBar()) {
                actionBar.show();
                // The up arrow reaches onOptionsItemSelected as android.R.id.home, which acts as
                // Back.
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onSetupActivity(@Nullable Bundle savedInstanceState) {
        // Set before super.onSetupActivity, so anything that call triggers already sees the action
        // bar.
        actionBar = getSupportActionBar();
        super.onSetupActivity(savedInstanceState);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            // The whole content tree is searched, and the first view of each type found depth
            // first is taken.
            appBarLayout = findView(content, AppBarLayout.class);
            toolbar = findView(content, Toolbar.class);
        }
        if (appBarLayout != null) {
            // This keeps appBarExpanded current while the bar scrolls; the listener is never
            // removed here.
            appBarLayout.addOnOffsetChangedListener(this);
        }
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme the action bar keeps its default colour.
        if (theme != null) {
            applyTheme(theme);
        }
    }

    @Override
    protected void onStart() {
        // the tool bar is set up once the screen's own onCreate has read its extras, before prepareContent
        if (!contentPrepared && !isFinishing()) {
            setupToolbar();
        }
        super.onStart();
    }

    /** The first view of the type in the tree under view (depth first), or null. */
    private static <T extends View> T findView(View view, Class<T> type) {
        // The root view itself counts, so a root of the type is returned before its children are
        // searched.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout bar, int verticalOffset) {
        // An offset of 0 means fully shown. Any negative offset, even partly collapsed, counts as
        // not expanded.
        appBarExpanded = verticalOffset == 0;
    }

    /** Colours the action bar with the organization's theme. */
    protected void applyTheme(IPETheme theme) {
        if (actionBar != null && theme != null) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR)));
        }
    }

    /**
     * Shows in the action bar whose record the screen shows: the patient's name under the title
     * when it is not the user's own record.
     */
    protected void updateActionBarForAccess(PatientAccess access) {
        if (actionBar == null) {
            return;
        }
        // Patient index 0 is the user's own record. That, a null access or a single-account screen
        // clears the subtitle.
        boolean otherPatient = access != null && access.getPatientIndex() != 0 && shouldDecorateTitle();
        actionBar.setSubtitle(otherPatient ? access.getName() : null);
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

    /** Same as logout. */
    protected void logOut() {
        logout();
    }

    /** Asks the user whether to log out; yes logs out. */
    protected void promptLogout() {
        // A dialog shown while the activity is finishing would outlive its window.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(epic.mychart.android.library.R.string.wp_generic_logout_popup_message)
                .setPositiveButton(epic.mychart.android.library.R.string.wp_titledmychartactivity_logout, (dialog, which) -> logout())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The logout item is added only with a live session. Returning true shows the menu even
        // when it is empty.
        if (SessionUtil.isLoggedIn()) {
            menu.add(Menu.NONE, MENU_ITEM_LOGOUT, Menu.CATEGORY_SECONDARY, epic.mychart.android.library.R.string.wp_titledmychartactivity_logout);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back rather than opening a parent activity.
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_ITEM_LOGOUT) {
            // The menu item logs out at once, with no promptLogout. Either branch consumes the
            // item.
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
