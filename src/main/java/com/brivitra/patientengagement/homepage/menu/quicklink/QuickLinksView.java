package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class ties together all of the quick links and handles the display.
 */

public class QuickLinksView extends FrameLayout implements View.OnLayoutChangeListener {

    private List<QuickLinkButton> buttons = new ArrayList<>();
    private float lastHeight;
    private QuickLinksListener listener;

    private MenusLiveModel menusModel;
    private IPEPerson person;
    private UserContext userContext;

    private LayoutState layoutState;
    private Animation.AnimationListener animationListener;

    private float buttonSpacing = HomePageDimens.getDefaultMargin(getContext()) * 2;

    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public QuickLinksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Calculates the layout and spacing for the 5 buttons.
     * @param size Button width or height
     * @param preferSpaceBelowGap If true, the buttons may wrap into two rows when they do not fit. If false, they are shrunk to fit one row.
     * @return A {@link QuickLinkLayout} that specifies the button width and positions to evenly spread in the view.
     */
    private QuickLinkLayout computeLayout(float size, boolean preferSpaceBelowGap) {
        float containerWidth = getMeasuredWidth();
        // Three buttons per row leave four gaps, one at each edge and two between. With a width of
        // 400 and size 80, gap = (400 - 240) / 4 = 40.
        float gap = (containerWidth - (size * 3)) / 4;
        float gapRimCenter = gap / 2;
        float buttonRadius = size / 2;
        float padding = buttonSpacing;
        boolean multiRow = false;
        // Half a gap sits between neighbouring slots in the five-position sequence, so a collision
        // means that half gap is smaller than a button radius plus half the spacing.
        if (gapRimCenter < padding / 2 + buttonRadius) {
            // collision between 3 items
            if (preferSpaceBelowGap) {
                if (gap < padding) {
                    // Once wrapped into two rows, three buttons plus four paddings must fill the
                    // width. With width 400 and padding 20, size = (400 - 80) / 3 ≈ 106.7.
                    size = (containerWidth - (padding * 4)) / 3;
                    gapRimCenter = padding / 2;
                    gap = padding;
                }
                // Only rows 1 and 3 move to a second row, and that happens in layoutRow when this
                // flag is set.
                multiRow = true;
            } else {
                // The amount by which the half gap falls short; adding it to gapRimCenter and
                // taking twice it from the edge gap keeps the total width unchanged.
                float overlap = buttonRadius + padding / 2 - gapRimCenter;
                gapRimCenter += overlap;
                gap -= overlap * 2;
                if (gap < padding) {
                    // Fallback when the edge gap would drop below the padding: five buttons share
                    // one row. With width 400 and padding 20, size = (400 - 80) / 5 = 64.
                    size = (containerWidth - (padding * 4)) / 5;
                    gapRimCenter = size / 2 + padding / 2;
                    gap = padding;
                }
            }
        }
        // Left edges step by half a button plus one half gap, so buttons 0, 2 and 4 form the
        // three-slot row, and 1 and 3 fall between them.
        float[] positions = new float[] {
                (0.0f * size) + gap,
                (gapRimCenter * 1.0f) + gap + (0.5f * size),
                (gapRimCenter * 2.0f) + gap + (1.0f * size),
                (3.0f * gapRimCenter) + gap + (1.5f * size),
                gap + (gapRimCenter * 4.0f) + (2.0f * size)
        };
        return new QuickLinkLayout(size, positions, multiRow);
    }

    /**
     * The button size and positions of a computed layout.
     */
    private class QuickLinkLayout {
        private float buttonWidth;

        private float[] positions;

        private boolean multiRow;

        private float getButtonWidth() {
            return buttonWidth;
        }

        private float[] getPositions() {
            return positions;
        }

        private boolean isMultiRow() {
            return multiRow;
        }

        private QuickLinkLayout(float buttonWidth, float[] positions, boolean multiRow) {
            this.buttonWidth = buttonWidth;
            this.positions = positions;
            this.multiRow = multiRow;
        }
    }

    /**
     * Recursively finds the root view of the supplied {@link View}.
     * @param v The {@link View} in which to Find the root.
     * @return The {@link View} that is the root of {@code v}
     */
    private View findRootView(View v) {
        // Climbs until getRootView returns null or the view itself, so a view already at the root
        // is returned as it is.
        return v.getRootView() == null || v.getRootView() == v ? v : findRootView(v.getRootView());
    }

    /**
     * Stores layout state so that the view can be relayed out when the quick links are rebound.
     */
    private class LayoutState {
        private float rowTop;
        private float radius;
        private float offset;

        private LayoutState(float rowTop, float radius, float offset) {
            this.rowTop = rowTop;
            this.radius = radius;
            this.offset = offset;
        }
    }

    /**
     * Calculate the vertical position of a button on an arc given its horizontal distance from the arc's center.
     * @param deltaX The difference between the center of the circle and the x-coordinate of the point.
     * @param height The size of the button
     * @param radius The radius of the arc
     * @param r The scale applied to the arc's height
     * @return The vertical position of the button relative to the arc.
     */
    private float computeArcOffset(float deltaX, float height, float radius, float r) {
        // sin(acos(x / radius)) * r - height + min(marginDefault, height / 5)
        return (float) (r * Math.sin(Math.acos(deltaX / radius)) - height +
                Math.min(HomePageDimens.getDefaultMargin(getContext()), height / 5));
    }

    /**
     * Create and add each of the button views into the layout.
     */
    private void initViews() {
        for (int i = 0; i < 5; i++) {
            QuickLinkButton button = new QuickLinkButton(getContext());
            buttons.add(button);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(button, params);
            button.labelView.addOnLayoutChangeListener(this);
        }
        // Stays hidden until animateVisibility(true) fades it in.
        this.setVisibility(INVISIBLE);
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // Sets screen-reader order to header, 0, 1, 3, 4, 2, so the centre "More" slot is read
            // last and tagged for later lookup.
            ViewCompat.setAccessibilityDelegate(buttons.get(0).circleView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // findViewWithTag may return null when no header carries the tag.
                    View headView = findRootView(QuickLinksView.this).findViewWithTag("ACCESSIBILITY_HEADER_LAST_ITEM");
                    info.setTraversalAfter(headView);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(1).circleView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(0).circleView);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(3).circleView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(1).circleView);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(4).circleView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(3).circleView);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(2).circleView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(4).circleView);
                }
            });
            buttons.get(2).circleView.setTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
        }
        // Registered on this view and on each label, so a size change in either triggers a rebind
        // through onLayoutChange.
        addOnLayoutChangeListener(this);
    }

    /**
     * Update each of the quick link buttons according to the supplied person and user context.
     * @param person The person.
     * @param userContext The user context.
     */
    private void bindQuickLinks(IPEPerson person, UserContext userContext) {
        MenuItem[] featureResources = menusModel.getQuickLinks(person.getIdentifier());
        if (featureResources != null) {
            List<MenuFeature> menuFeatures = new ArrayList<>();
            for (MenuItem feature : featureResources) {
                menuFeatures.add(feature);
            }

            // "More" goes into the middle slot (index 2), or earlier when fewer than two quick
            // links exist. With one link, it lands at index 1.
            int moreLocation = Math.min(2, menuFeatures.size());
            menuFeatures.add(moreLocation, HomeMenuItems.createMoreMenuItem(getContext()));
            for (int i = 0; i < buttons.size(); i++) {
                if (i < menuFeatures.size()) {
                    MenuFeature feature = menuFeatures.get(i);
                    // "More" is recognised by its launch URI and gets inverted colours: the
                    // person's colour as primary and white as secondary.
                    if (feature.getLaunchUri().equalsIgnoreCase(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri())) {
                        QuickLinkModel model = new QuickLinkModel(feature, person.getColor(getContext()), Color.WHITE);
                        buttons.get(i).bind(model);
                    } else {
                        QuickLinkModel model = new QuickLinkModel(feature, Color.WHITE, person.getColor(getContext()));
                        buttons.get(i).bind(model);
                    }
                } else {
                    buttons.get(i).clear();
                }
            }
            // Swaps the list so index 2 refers to the "More" button. Each bind repeats this swap
            // on the list as it stands, so order depends on earlier binds.
            Collections.swap(buttons, 2, moreLocation);
        } else {
            for (QuickLinkButton button : buttons) {
                button.clear();
            }
            // With no quick links, only the centre button shows, and it shows "More".
            QuickLinkModel model = new QuickLinkModel(HomeMenuItems.createMoreMenuItem(getContext()), person.getColor(getContext()), Color.WHITE);
            buttons.get(2).bind(model);
        }
        if (layoutState != null) {
            // Rebinding can change label sizes, so the last layout is applied again.
            layoutAll(layoutState.rowTop, layoutState.radius, layoutState.offset);
        }
    }

    /**
     * For each button, calculate its end position and layout.
     * @param radius The radius of the arc.
     * @param offset The offset of the buttons from the arc.
     */
    private void layoutButtons(float radius, float offset) {
        final float buttonWidth =
                HomePageDimens.getQuicklinkMenuSmallSize(getContext());
        QuickLinkLayout quickLinkLayout = computeLayout(buttonWidth, false);
        float viewMidpointX = getMeasuredWidth() / 2.0f;

        for (int i = 0; i < 5; i++) {
            float buttonMidpointX = quickLinkLayout.getPositions()[i] + quickLinkLayout.getButtonWidth() / 2;

            float deltaX = viewMidpointX - buttonMidpointX;
            float y =
                    computeArcOffset(deltaX, quickLinkLayout.getButtonWidth(), radius, offset) + quickLinkLayout.getButtonWidth() / 2;
            buttons.get(i).setEndPosition(quickLinkLayout.getPositions()[i], y, quickLinkLayout.getButtonWidth());
        }
    }

    /**
     * For each button, calculate its start position and layout.
     * @param rowTop The top of the row.
     */
    private void layoutRow(float rowTop) {
        final float buttonWidth =
                HomePageDimens.getQuicklinkMenuExpandedSize(getContext()) +
                        getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2;
        // Wrapping into two rows is allowed only on tall screens; otherwise the buttons shrink to
        // fit one row.
        QuickLinkLayout quickLinkLayout = computeLayout(buttonWidth, HomePageDimens.isTallScreen());
        for (int i = 0; i < 5; i++) {
            buttons.get(i).setStartPosition(quickLinkLayout.getPositions()[i], rowTop,
                    quickLinkLayout.getButtonWidth());
        }
        if (quickLinkLayout.isMultiRow()) {
            // The second row starts below the tallest button of the first row plus a margin.
            float maxRowHeight = Math.max(buttons.get(0).getStartFrameHeight(),
                    Math.max(buttons.get(2).getStartFrameHeight(), buttons.get(4).getStartFrameHeight()));
            buttons.get(1).setStartPosition(quickLinkLayout.getPositions()[1], rowTop + maxRowHeight +
                            HomePageDimens.getGeneralMargin(getContext()),
                    quickLinkLayout.getButtonWidth());
            buttons.get(3).setStartPosition(quickLinkLayout.getPositions()[3], rowTop + maxRowHeight +
                            HomePageDimens.getGeneralMargin(getContext()),
                    quickLinkLayout.getButtonWidth());
        }
    }

    /**
     * Sets the progress of all of the quicklinks buttons to the same value.
     * @param alpha The value to set on the buttons;
     */
    public void setButtonsAlpha(float alpha) {
        for (QuickLinkButton button : buttons) {
            button.setProgress(alpha);
        }
    }

    /**
     * Set a {@link MenusLiveModel} on which to operate and initialize based on the model.
     * @param menusModel The {@link MenusLiveModel} to display.
     */
    public void setMenus(Context context, UserContext userContext, MenusLiveModel menusModel) {
        this.menusModel = menusModel;
        this.userContext = userContext;
        // Binds only when a person is set and quick-link data has arrived; otherwise binding waits
        // for setSelectedPerson or a layout change.
        if (person != null && menusModel != null && menusModel.getQuickLinkMenus(
                context, userContext) != null && this.menusModel.getQuickLinkMenus(context, userContext).getValue() != null) {
            bindQuickLinks(person, this.userContext);
        }
    }

    /**
     * Animate the visibility of the quick links.
     * @param visible If true, make the view visible.
     */
    public void animateVisibility(boolean visible) {
        // When the model is missing or failed to load, visibility is left unchanged.
        if (menusModel != null && menusModel.getLoadingStatus() != LiveModel.LoadingStatus.FAILURE) {
            if (getAnimation() != null && !getAnimation().hasEnded()) {
                // The running animation is cancelled without its listener, and its end handler is
                // run by hand, so a fade-out in progress still ends hidden.
                getAnimation().setAnimationListener(null);
                getAnimation().cancel();
                if (animationListener != null) {
                    animationListener.onAnimationEnd(getAnimation());
                }
            }
            animationListener = null;
            if (visible && getVisibility() != VISIBLE) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(300L);
                // Visible before the fade-in starts; a fade-out only hides the view once it ends.
                setVisibility(VISIBLE);
                startAnimation(animation);
            } else if (!visible && getVisibility() != INVISIBLE) {
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300L);
                animationListener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
                animation.setAnimationListener(animationListener);
                startAnimation(animation);
            }
        }
    }

    /**
     * Layout all of the buttons.
     * @param rowTop Top of the buttons' row.
     * @param radius Radius of the arc.
     * @param offset Offset of the buttons from the arc.
     */
    public void layoutAll(float rowTop, float radius, float offset) {
        // Saved so bindQuickLinks can repeat this layout after a rebind.
        layoutState = new LayoutState(rowTop, radius, offset);
        layoutRow(rowTop);
        layoutButtons(radius, offset);
        float largestHeight = 0;
        for (QuickLinkButton button : buttons) {
            largestHeight = Math.max(button.getStartFrameBottom(), largestHeight);
        }
        // The listener is notified only when the lowest start-frame bottom actually changes.
        if (lastHeight != largestHeight) {
            lastHeight = largestHeight;
            if (listener != null) {
                listener.onHeightChanged(largestHeight);
            }
        }
    }


    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
            oldRight, int oldBottom) {
        // Rebinds only when the width or height changes, not on a plain move.
        if (Math.abs(left - right) != Math.abs(oldLeft - oldRight) || Math.abs(bottom - top) != Math.abs(oldBottom - oldTop)) {
            if (menusModel != null && person != null && userContext != null && menusModel.getQuickLinkMenus(
                    getContext(), userContext) != null && menusModel.getQuickLinkMenus(getContext(), userContext).getValue() != null) {
                bindQuickLinks(person, userContext);
            }
        }
    }

    /**
     * Sets the listener by which the view listens to button presses.
     * @param listener The listener for quick links.
     */
    public void setQuickLinksListener(QuickLinksListener listener) {
        this.listener = listener;
        for (QuickLinkButton button : buttons) {
            button.setFeatureSelectionListener(this.listener);
        }
    }

    /**
     * @param person Sets the person to display results for.
     */
    public void setSelectedPerson(IPEPerson person) {
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey
                .Application, IApplicationComponentAPI.class);
        // When the application API is present and online, the person is ignored and nothing is
        // rebound.
        if (appAPI != null && !appAPI.isOfflineMode()) {
            return;
        }
        this.person = person;
        if (menusModel != null) {
            bindQuickLinks(person, userContext);
        }
    }
}
