/*
 * Shows the health summary as a tab strip over a pager, with one page per enabled section, and
 * serves as the component host for those pages. onCreate reads the layout direction and an
 * optional "tab" query parameter. prepareContent then builds the tabs, then the pager, picks the
 * starting page and sets the title. The tab listener and the pager's page-change listener keep the
 * selected tab and the visible page in step. A local community-connection broadcast, or a
 * successful result for request code 1, asks every attached HealthSummaryCallback fragment to
 * update.
 */
package epic.mychart.android.library.healthsummary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

public class HealthSummaryActivity extends TitledMyChartActivity implements IComponentHost {
    private LockingViewPager viewPager;
    private TabLayout tabLayout;
    private HealthSummaryType selectedType;
    private boolean rightToLeft;
    private HealthSummaryPagerAdapter pagerAdapter;
    private LinearLayout container;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while the activity
     * exists.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is mapped to "" because a switch on a null String throws.
            String action = (intent.getAction() == null) ? "" : intent.getAction();
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    refreshChildFragments();
                    break;
            }
        }
    };

    @Override
    public void finishComponent(int fragmentId) {/*does nothing*/}
    @Override
    public void setRefreshing(boolean refreshing) {/*does nothing*/}
    @Override
    public void setHostTitle(String title) {/*does nothing*/}

    /**
     * The host stays active until the activity starts finishing.
     */
    @Override
    public boolean isHostActive() {
        return !isFinishing();
    }

    @Override
    public boolean canGoBack() {
        // Going back is allowed only while ComponentHostState reports this host as locked.
        return ComponentHostState.isHostLocked(this);
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout bar, int verticalOffset) {
        super.onOffsetChanged(bar, verticalOffset);

        // The bottom margin is the bar height plus its vertical offset, which is zero when the bar
        // is fully expanded and negative as it collapses. A 200px bar gives a margin of 200 when
        // expanded and 0 when fully collapsed, so the container's bottom moves with the bar.
        if (container != null && bar != null) {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
            param.setMargins(0, 0, 0, bar.getMeasuredHeight() + verticalOffset);
            container.requestLayout();
        }
    }

    /**
     * Returns the starting page in left-to-right order by counting the enabled sections before the
     * chosen one. The chosen section is the requested one if enabled, otherwise the first enabled
     * section, with HealthIssues as the last resort. For example, with Allergies disabled and
     * HealthIssues requested, one enabled section (Immunizations) precedes it, so the result is 1.
     */
    private int getInitialTabIndex() {
        HealthSummaryType type;
        if (selectedType != null && selectedType.isEnabled()) {
            type = selectedType;
        } else if (HealthSummaryType.Allergies.isEnabled()) {
            type = HealthSummaryType.Allergies;
        } else if (HealthSummaryType.Immunizations.isEnabled()) {
            type = HealthSummaryType.Immunizations;
        } else {
            type = HealthSummaryType.HealthIssues;
        }

        if (type != HealthSummaryType.Allergies) {
            if (type == HealthSummaryType.Immunizations) {
                return HealthSummaryType.Allergies.isEnabled() ? 1 : 0;
            } else if (HealthSummaryType.Allergies.isEnabled()) {
                return HealthSummaryType.Immunizations.isEnabled() ? 2 : 1;
            } else if (HealthSummaryType.Immunizations.isEnabled()) {
                return 1;
            }
        }

        return 0;
    }

    private void refreshChildFragments() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null) {
            for (Fragment frag : frags) {
                // The context check skips fragments that are no longer attached, so onUpdate only
                // runs on fragments that can still reach the activity.
                if (frag != null && frag instanceof HealthSummaryCallback && frag.getContext() != null) {
                    HealthSummaryCallback callback = (HealthSummaryCallback)frag;
                    callback.onUpdate();
                }
            }
        }
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException exception) {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException exception) {
        return false;
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        // Acts only when the requested state differs from the bar's current expansion,
        // dismissOnBack is still false and the bar exists. Because dismissOnBack is then set to
        // true, later calls do nothing while it stays true.
        if (isVisible != appBarExpanded && !dismissOnBack && appBarLayout != null) {
            dismissOnBack = true;
            setNavigationEnabled(true);
            appBarLayout.setExpanded(isVisible, true);
        }
    }

    @Override
    public void setNavigationEnabled(boolean enableNavigation) {
        if (appBarLayout != null) {
            if (enableNavigation) {
                appBarLayout.setVisibility(View.VISIBLE);
            } else {
                appBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showSignIn() {
    }

    @Override
    protected void prepareContent(){
        // The tabs must exist first, because setupViewPager attaches a page-change listener built
        // on tabLayout. pagerAdapter is only set by setupViewPager, so the page count is read
        // after it.
        setupTabs();
        setupViewPager();
        container = findViewById(R.id.wp_health_summary_container);

        String title = BaseFeatureType.HEALTH_SUMMARY.getName(this);

        // With a single page the tab strip is hidden. The title becomes the text of the first
        // enabled section in declaration order, unless that text is empty, in which case the
        // feature name stays.
        if (pagerAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
            for (HealthSummaryType type : HealthSummaryType.values()) {
                if (type.isEnabled()) {
                    String customTitle = type.getText(this);
                    if (!StringUtilities.isEmpty(customTitle)) {
                        title = customTitle;
                    }

                    break;
                }
            }
        }

        setTitle(title);
    }

    @Override
    protected void loadContent(){

    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Only DRILLDOWN opens the fragment, in a new ComponentActivity; every other navigation
        // type is ignored.
        switch (navigationType) {
            case DRILLDOWN:
                Intent i = ComponentActivity.createIntent(this, fragment);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {

    }

    @Override
    protected int getLayoutResId(){
        return R.layout.wp_hsu_health_summary;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }

    private void setupTabs() {
        int inactiveColor = AndroidCompat.getColorCompat(this, R.color.wp_TabBarItemColor);
        int activeColor = AndroidCompat.getColorCompat(this, R.color.wp_Black);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            activeColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }

        tabLayout = findViewById(R.id.wp_healthsummary_tab_layout);
        tabLayout.setBackground(ThemeUiUtil.getBackgroundDrawable(this));

        tabLayout.setSelectedTabIndicatorColor(activeColor);

        // The listener below captures this final copy, because activeColor is reassigned above and
        // cannot be captured itself.
        final int newActiveColor = activeColor;

        HealthSummaryType[] types = HealthSummaryType.getOrderedValues(rightToLeft);
        // The active index starts at the first position, or the last one for right-to-left. Each
        // disabled section met in the loop shifts it by one position. For example, in
        // left-to-right with Allergies disabled it moves from 0 to 1, so the Immunizations tab
        // gets the active tint.
        int activeTabIndex = rightToLeft ? (types.length - 1) : 0;

        for (int i = 0; i < types.length; i++) {
            if (!types[i].isEnabled()) {
                activeTabIndex += rightToLeft ? -1 : 1;
                continue;
            }
            TabLayout.Tab tab = tabLayout.newTab();
            View root = LayoutInflater.from(this).inflate(R.layout.wp_hsu_tab_bar, null);
            TextView tabBar = root.findViewById(R.id.wp_healthsumamry_tabbar_textview);
            ImageView tabBarIcon = root.findViewById(R.id.wp_healthsumamry_tabbar_icon);
            tabBar.setText(types[i].getText(this));
            tabBarIcon.setImageResource(types[i].getIcon());
            tab.setCustomView(root);
            
            if (i == activeTabIndex) {
                UiUtil.tintDrawable(tabBarIcon.getDrawable(), activeColor);
                tabBar.setTextColor(activeColor);
            } else {
                UiUtil.tintDrawable(tabBarIcon.getDrawable(), inactiveColor);
                tabBar.setTextColor(inactiveColor);
            }
            tabLayout.addTab(tab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View root = tab.getCustomView();
                ImageView icon = root.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = root.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                int newInactiveColor = AndroidCompat.getColorCompat(HealthSummaryActivity.this, R.color.wp_TabBarItemColor);
                UiUtil.tintDrawable(icon.getDrawable(), newInactiveColor);
                text.setTextColor(newInactiveColor);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View root = tab.getCustomView();
                ImageView icon = root.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = root.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                UiUtil.tintDrawable(icon.getDrawable(), newActiveColor);
                text.setTextColor(newActiveColor);

                // The tab position is used directly as the page index, so tabs and pages have to
                // be built in the same order for the same direction.
                int viewPagerLocation = tab.getPosition();
                if (viewPager != null) {
                    viewPager.setCurrentItem(viewPagerLocation);
                }
            }
        });
    }

    private void setupViewPager() {
        pagerAdapter = new HealthSummaryPagerAdapter(getSupportFragmentManager(), rightToLeft);
        viewPager = findViewById(R.id.wp_healthsummary_pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 pages on each side keeps every page of a three-section summary alive, so
        // switching tabs does not recreate fragments.
        viewPager.setOffscreenPageLimit(2);
        // Page changes drive tab selection, which in turn runs the tab listener's recoloring.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setLocked(true);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            viewPager.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        int tabIndex = getInitialTabIndex();
        if (rightToLeft) {
            // getInitialTabIndex counts from the left, so right-to-left layouts mirror it; with 3
            // pages, index 0 becomes 2.
            tabIndex = pagerAdapter.getCount() - 1 - tabIndex;
        }

        viewPager.setCurrentItem(tabIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 refreshes the child pages; every other
        // result goes to the superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshChildFragments();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rightToLeft and selectedType are set here and later read by setupTabs, setupViewPager
        // and getInitialTabIndex.
        rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);

        List<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");
        if (queryParams != null) {
            for (Parameter current : queryParams) {
                // When several "tab" parameters are present, the last one wins. An unknown value
                // sets selectedType to null, and getInitialTabIndex then falls back to the first
                // enabled section.
                if (current != null && "tab".equals(current.getName())) {
                    selectedType = HealthSummaryType.getFromQueryParameter(current.getValue());
                }
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }
}
