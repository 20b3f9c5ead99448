/*
 * Shows onboarding pages as fragments in a ViewPager, with a header above and one dot indicator
 * per page. The fragment list must be set with setAdapterFragmentList before initialize or
 * initializeWithFragmentManager, and those run only once the layout's header, pager and dot
 * container exist. For right-to-left locales the fragment order is reversed and paging starts on
 * the last adapter position. As a result, "next" and "previous" move the pager index in opposite
 * directions there, and dot indexes are mirrored. Page changes refill the dots and rewrite their
 * accessibility text, while back, skip and complete requests are passed on to every registered
 * listener.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own pager listener, header listener and page fragment listener, so every navigation
 * path ends in next, onPreviousRequested or onCompleteRequested.
 */
public class OnboardingView extends RelativeLayout implements ViewPager.OnPageChangeListener, IOnboardingHeaderListener, IOnboardingPageFragmentListener {

    /**
     * Created only in initialize, so addListener must be called after it; initialize also drops
     * any listeners added before.
     */
    private List<IOnboardingListener> listeners;
    private ViewPager viewPager;
    private OnboardingHeaderView header;
    protected OnboardingAdapter adapter;
    /**
     * Holds a ViewPager adapter position, not the logical page. In RTL with 3 pages, logical page
     * 1 is position 2.
     */
    private int currentPage = 0;
    private ViewGroup dotContainer;
    /**
     * Kept as the caller's list object; in RTL it is reversed in place the first time the adapter
     * is built.
     */
    private List<Fragment> fragments;
    protected UserContext userContext;
    /**
     * Optional; when null, setUpAdapter falls back to the hosting activity's support fragment
     * manager.
     */
    protected FragmentManager fragmentManager;

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setComponentHost(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setComponentHost(context);
    }

    public void addListener(IOnboardingListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Clamps the stored position to the last page, e.g. 3 pages with currentPage 5 gives 2; with
     * no pages the result is -1.
     */
    public int getCurrentPosition() {
        if (currentPage >= adapter.getCount()) {
            currentPage = adapter.getCount() - 1;
        }
        return currentPage;
    }

    public void setHeaderTitle(String headerTitle) {
        header.showSkipButton(headerTitle);
    }

    /**
     * Returns false on the logical first page (position 0 in LTR, last position in RTL) so the
     * caller can handle back itself. Otherwise it moves one logical page back and returns true.
     */
    public boolean tryGoBack() {
        if (viewPager == null)
            return false;

        if (LocaleUtil.isRightToLeft(getContext())) {
            if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                return false;
            }
        } else if (viewPager.getCurrentItem() == 0) {
            return false;
        }
        onPreviousRequested();
        return true;
    }

    public void setHeaderPadding(int left, int top, int right, int bottom) {
        header.setContentPadding(left, top, right, bottom);
    }

    /**
     * Replaces the listener list with one holding only this listener, then builds the views,
     * adapter and dots.
     */
    public void initialize(UserContext uc, IOnboardingListener listener) {
        this.userContext = uc;
        this.listeners = new ArrayList<>();
        listeners.add(listener);
        initViews();
    }

    public void initializeWithFragmentManager(UserContext uc, IOnboardingListener listener, FragmentManager fragmentManager){
        // Stored before initialize because setUpAdapter reads it while initialize runs.
        this.fragmentManager = fragmentManager;
        initialize(uc, listener);
    }

    /**
     * Moves one logical page forward: position +1 in LTR, -1 in RTL. ViewPager clamps an index
     * past either end.
     */
    @Override
    public void next() {
        if(LocaleUtil.isRightToLeft(getContext())){
            viewPager.setCurrentItem(currentPage - 1);
        }else{
            viewPager.setCurrentItem(currentPage + 1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes false so the already reversed list is not reversed again; a second reversal would
        // restore LTR order in an RTL layout.
        setUpAdapter(false);
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Reversing mutates the list passed to setAdapterFragmentList, which later calls then reuse as
     * is.
     */
    private void arrangeFragments(boolean shouldReverse) {
        if (LocaleUtil.isRightToLeft(getContext()) && shouldReverse) {
            Collections.reverse(fragments);
        }

        for (Fragment fragment : fragments) {
            adapter.addFragment(fragment);
        }
    }

    public void setAdapterFragmentList(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * Leaves the background untouched when there is no user context, organization or theme.
     */
    private void applyBackgroundColor() {
        OrganizationContext orgContext = this.userContext;

        if (orgContext != null && orgContext.getOrganization() != null) {
            IPETheme mTheme = orgContext.getOrganization().getTheme();

            if (mTheme == null) {
                return;
            }

            int headerColor = mTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
            setBackgroundColor(headerColor);
        }
    }

    /**
     * Always sets the spoken page count, but tints the dots only when a theme is present. In RTL
     * dot i is the current one when i == count-1-currentPage, e.g. 4 pages at position 3 darkens
     * dot 0.
     */
    private void updateIndicators() {
        // Reports the logical page number of the count. In RTL currentPage is an adapter position,
        // so it is mirrored before being spoken.
        int logicalPage = LocaleUtil.isRightToLeft(getContext()) ? adapter.getCount() - currentPage : currentPage + 1;
        dotContainer.setContentDescription(getResources().getString(R.string.wp_core_accessibility_onboarding_page_control,
                Integer.toString(logicalPage),
                Integer.toString(adapter.getCount())));

        OrganizationContext orgContext = this.userContext;

        if (orgContext != null && orgContext.getOrganization() != null) {
            IPETheme mTheme = orgContext.getOrganization().getTheme();

            if (mTheme == null) {
                return;
            }

            for (int i = 0; i < adapter.getCount(); ++i) {
                // Assumes createDots has made exactly one ImageView child per adapter page.
                ImageView icon = (ImageView) dotContainer.getChildAt(i);
                if (LocaleUtil.isRightToLeft(getContext())) {
                    if (i == (adapter.getCount() - 1 - currentPage)) {
                        icon.setColorFilter(Color.DKGRAY);
                    } else {
                        icon.setColorFilter(Color.GRAY);
                    }
                } else {
                    if (i == currentPage) {
                        icon.setColorFilter(Color.DKGRAY);
                    } else {
                        icon.setColorFilter(Color.GRAY);
                    }
                }
            }
        }
    }

    private void initViews() {

        header = findViewById(R.id.wp_onboarding_header);
        viewPager = findViewById(R.id.wp_onboarding_pager);
        dotContainer = findViewById(R.id.wp_dot_container);
        applyBackgroundColor();

        // True is passed only here, so fragments are reversed once for RTL.
        setUpAdapter(true);

        if (LocaleUtil.isRightToLeft(getContext())) {
            // In RTL the logical first page is the last adapter position, so both the pager and
            // currentPage start there.
            viewPager.setCurrentItem(adapter.getCount() - 1);
            currentPage = adapter.getCount() - 1;
        }

        createDots();
        // Registered after the initial jump, so that jump does not go through onPageSelected;
        // currentPage was set directly instead.
        viewPager.addOnPageChangeListener(this);
        header.setVisibility(View.VISIBLE);
        if (userContext != null) {
            header.bind(userContext, this);
        }
    }

    /**
     * Rebuilds all dots from scratch and fills the one matching the current logical page. It must
     * run after currentPage has its starting value.
     */
    private void createDots() {
        dotContainer.removeAllViews();
        dotContainer.setVisibility(View.VISIBLE);

        final double SCALE = getResources().getDisplayMetrics().density;
        // For density 2.75 this gives (int) 2.75 * 2 = 4 pixels on every side.
        final int TOTAL_PADDINGS = (int) SCALE * 2; // 2 * integer part of the density

        for (int i = 0; i < adapter.getCount(); ++i) {

            ImageView icon = new ImageView(getContext());

            if (LocaleUtil.isRightToLeft(getContext())) {

                if (i == (adapter.getCount() - 1 - currentPage)) {
                    icon.setImageResource(R.drawable.wp_dot_indicator_full);
                } else {
                    icon.setImageResource(R.drawable.wp_dot_indicator_empty);
                }

            } else {
                if (i == currentPage) {
                    icon.setImageResource(R.drawable.wp_dot_indicator_full);
                } else {
                    icon.setImageResource(R.drawable.wp_dot_indicator_empty);
                }
            }
            icon.setPadding(TOTAL_PADDINGS, TOTAL_PADDINGS, TOTAL_PADDINGS, TOTAL_PADDINGS);
            dotContainer.addView(icon);
        }

        updateIndicators();
    }

    private void setComponentHost(Context context) {
        IComponentHost host = null;
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        }
    }

    /**
     * Builds a fresh adapter each call. Without a stored manager, the context must be an
     * AppCompatActivity or the cast fails.
     */
    private void setUpAdapter(boolean arrangeFragments) {
        FragmentManager fm = this.fragmentManager;
        if (fm == null) {
            fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }

        this.adapter = new OnboardingAdapter(fm);
        arrangeFragments(arrangeFragments);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Ignores reselection of the current position. The old dot is emptied, the new one filled,
     * then updateIndicators retints all dots and rewrites their description.
     */
    @Override
    public void onPageSelected(int position) {
        if (position != currentPage) {

            // Read before currentPage is overwritten, and clamped in case the page count shrank.
            int oldPageIndex = getCurrentPosition();

            // Unfill the Old Indicator Dot
            if (LocaleUtil.isRightToLeft(getContext())) {
                // Converts the adapter position to a dot index, e.g. 4 pages at position 1 becomes
                // dot 2.
                oldPageIndex = adapter.getCount() - 1 - oldPageIndex;
            }
            ImageView oldDot = (ImageView) dotContainer.getChildAt(oldPageIndex);
            if (oldDot != null) {
                oldDot.setImageResource(R.drawable.wp_dot_indicator_empty);
            }

            currentPage = position;
            int newPageIndex = getCurrentPosition();

            // Fill the New Indicator
            if (LocaleUtil.isRightToLeft(getContext())) {
                newPageIndex = adapter.getCount() - 1 - newPageIndex;
            }
            ImageView newDot = (ImageView) dotContainer.getChildAt(newPageIndex);
            if (newDot != null) {
                newDot.setImageResource(R.drawable.wp_dot_indicator_full);

            }
            updateIndicators();

            // Lets the header react to the page change, for example for accessibility focus.
            header.sendFocusEvent();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * On the logical first page there is nowhere to go back to, so onboarding ends unsaved instead
     * of paging.
     */
    @Override
    public void onPreviousRequested() {
        if (LocaleUtil.isRightToLeft(getContext())) {
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                onCompleteRequested(false);
                return;
            }
        } else if (viewPager.getCurrentItem() == 0) {
            onCompleteRequested(false);
            return;
        }

        if (LocaleUtil.isRightToLeft(getContext())) {
            viewPager.setCurrentItem(currentPage + 1);
        } else {
            viewPager.setCurrentItem(currentPage - 1);
        }
    }

    @Override
    public void onSkip() {
        // Skipping ends onboarding without asking listeners to save.
        onCompleteRequested(false);
    }

    @Override
    public void onCompleteRequested(boolean shouldSave) {
        // Listeners are called in the order added, each with the same shouldSave flag.
        if (!this.listeners.isEmpty()) {
            for (IOnboardingListener listener : listeners)
                listener.onOnboardingComplete(shouldSave);
        }
    }
}
