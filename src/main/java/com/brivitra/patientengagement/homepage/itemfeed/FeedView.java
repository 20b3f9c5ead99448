/*
 * Shows the home-page feed as a RecyclerView inside a FrameLayout, fed by a FeedLiveModel whose
 * LiveData of ItemFeedGroup lists is observed once initialize() runs and is handed to the adapter
 * only after setReadyForDisplay(true). Scrolling turns the scroll offset into a collapse value
 * between 0 and 1, which is reported to the FeedHost; when a user scroll goes idle, the list snaps
 * to position 0 or position 1. A banner appears when organizations fail to load, and it is moved
 * up to the top-level layout. FastPass offer replies come back through the post-response callbacks
 * and update, unhide or remove items through the live model. initialize() must come first, because
 * setReadyForDisplay does nothing while the live model is null and onItemRemoved calls the host
 * without a null check.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.FeedActionHandlers;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FastPassFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

import java.util.List;

public class FeedView extends FrameLayout implements FeedLiveModel.FeedItemRemovedObserver<List<ItemFeedGroup>, FeedItem>, H2GErrorBannerView.IH2GErrorBannerListener, FastPassFeedItem.IFeedCellPostResponseListener, HomePageMenuListener {

    /**
     * Callbacks the containing screen supplies: collapse progress from 0 to 1 and requests to move
     * accessibility focus to the feed, plus the menu callbacks it inherits.
     */
    public interface FeedHost extends HomePageMenuListener {
        void onCollapseProgress(float amount);
        void announceFocus(FeedView feedView);
    }

    /**
     * Fallback host that ignores collapse progress, focuses the feed view for accessibility, and
     * sends menu items either to a home-page refresh or to a deep link.
     */
    public static class DefaultFeedHost implements FeedHost {
        @Override
        public void onCollapseProgress(float amount) {
            //No-op. Host takes no action on collapse
        }

        @Override
        public void announceFocus(FeedView feedView) {
            // A focus event lets accessibility services land on the feed after content changes, as
            // in onItemRemoved and onDismissClicked.
            feedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        @Override
        public void onMenuItemClick(Context context, IPEPerson person, MenuFeature item) {
            // Reload items refresh the home page and ignore their launch URI. Every other item
            // opens its launch URI with no fallback title. Because the reload check comes first, a
            // reload with a null person still works.
            if (item instanceof FeedActionButtonsControl.ReloadActionItem) {
                launchHomePage(context);
            } else {
                onMenuLinkOpen(context, person, item.getLaunchUri(), null);
            }
        }

        @Override
        public void onMenuLinkOpen(Context context, IPEPerson person, String launchUri, String fallbackTitle) {
            // Without a person there is no account to open the link under, so the request is
            // dropped without feedback.
            if (person == null) {
                // TODO - Unable to choose account
                return;
            }

            // The deep-link API is looked up from the Application component on every call.
            IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
            api.openDeepLink(context, person, launchUri, fallbackTitle);
        }

        @Override
        public void onFeedAction(FeedActionButtonsControl.FeedActionSource source, Action action) {
            // Feed actions go to the shared static handler, with this host passed as the listener.
            FeedActionHandlers.handleFeedAction(this, source, action);
        }

        private void launchHomePage(Context context) {
            // If no HomePage component is registered, the reload is skipped.
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.refreshHomePage(context);
            }
        }
    }

    /**
     * Direction of the last scroll. A positive dy (content moving up) is UP. It picks which snap
     * threshold applies.
     */
    private enum SwipeDirection {
        UP,
        DOWN
    }

    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;

    private FeedLiveModel liveModel;

    /**
     * Pixel offsets supplied by initialize(). Their difference is the scroll distance over which
     * the collapse value goes from 0 to 1.
     */
    private int collapsedOffset;
    private int expandedOffset;
    private UserContext userContext;

    /**
     * Null until the first scroll or offset change. While it is null, neither snap threshold
     * matches, so a snap always goes to position 0.
     */
    private SwipeDirection scrollDirection;

    /**
     * Set by programmatic smooth scrolls so that the idle callback does not snap against them.
     * Only a user drag clears it, so idle snapping stays off until the next drag.
     */
    private boolean autoScrolling;

    private H2GErrorBannerView errorBanner;

    private FeedHost host;

    /**
     * Feed lists are dropped while this is false. pendingOffset keeps the last expanded offset
     * requested before readiness and is replayed, if positive, when readiness changes.
     */
    private boolean readyForDisplay;
    private int pendingOffset;

    public FeedView(Context context) {
        super(context);
        initViews();
    }

    public FeedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The layout is inflated without a parent and then added with explicit MATCH_PARENT params,
     * because inflating with a null root discards the layout root's own params.
     */
    private void initViews() {
        FrameLayout container = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_feed, null);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        errorBanner = container.findViewById(R.id.wp_hmp_h2g_banner);
        errorBanner.setTag("ACCESSIBILITY_H2G_ERROR_BANNER");
        // Placeholder text with a count of 1 and no format argument. onChanged replaces it with
        // the real count and organization name.
        errorBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error, 1));
        errorBanner.setListener(this);
        // Starts hidden. This also installs the delegate that clears the traversal link.
        setH2GErrorBannerVisibility(false);

        recyclerView = container.findViewById(R.id.wp_home_recycler_view);
        adapter = new FeedAdapter(this, this, this);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // When a fling or drag ends, the list snaps so it is not left half
                        // collapsed. This is skipped after scrollToTop or expandFeed until the
                        // user drags again.
                        if (!autoScrolling) {
                            // Scroll finished, double check we're not in an intermediate state
                            snapToCollapsedState(true);
                        }
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        // Any drag gives control back to the user and turns idle snapping back on.
                        autoScrolling = false;
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        break;
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0, as on a layout pass, counts as DOWN.
                scrollDirection = (dy > 0) ? SwipeDirection.UP : SwipeDirection.DOWN;

                // Posting defers the footer resize until this scroll callback has returned. It
                // then reads the visible positions and cell heights left by this scroll, rather
                // than changing the adapter inside the scroll pass.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateFeedPadding();
                    }
                });

                // The host is told the collapse value on every scroll event, not only when the
                // list comes to rest.
                notifyCollapseChanged();
            }
        });
    }

    public FeedLiveModel getLiveModel() {
        return liveModel;
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    /**
     * Stores the offsets and host, wires the adapter's listeners, and starts observing the feed.
     * This must be called before setReadyForDisplay or onItemRemoved.
     */
    public void initialize(@NonNull LifecycleOwner lifecycleOwner, UserContext userContext, int collapsedOffset, int expandedOffset, FeedLiveModel liveModel, @NonNull FeedHost host) {
        this.collapsedOffset = collapsedOffset;
        this.expandedOffset = expandedOffset;
        adapter.setSpacerHeights(expandedOffset, collapsedOffset);
        this.userContext = userContext;
        this.host = host;

        adapter.setUserContext(userContext);
        adapter.setFeedListener(this);
        adapter.setPostResponseListener(this);

        this.liveModel = liveModel;
        // setReadyForDisplay and handleOfferResponse later read the same feed through observeFeed
        // again with this context and user.
        LiveData<List<ItemFeedGroup>> data = liveModel.observeFeed(getContext(), this.userContext);
        data.observe(lifecycleOwner, this);
        // A non-empty current value is pushed at once, instead of waiting for LiveData to dispatch
        // it when the owner becomes started.
        if (data.getValue() != null && data.getValue().size() > 0) {
            onChanged(data.getValue());
        }
    }

    private float getCalculatedCollapseValue() {
        // Scroll progress between the expanded and collapsed offsets, clamped to [0, 1]
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        // With expanded 600 and collapsed 200, the delta is 400. A scroll offset of 100 gives
        // 0.25, and 500 is clamped to 1. Once position 0 has scrolled off, the result is always 1.
        // A delta of 0 gives 0, and a negative delta is clamped to 0.
        if (firstVisiblePos == 0) {
            float calculatedVal;
            if (getOffsetDelta() != 0) {
                calculatedVal = (float)recyclerView.computeVerticalScrollOffset() / (float)getOffsetDelta();
            } else {
                calculatedVal = 0;
            }

            if (calculatedVal < 0) {
                calculatedVal = 0;
            } else if (calculatedVal > 1) {
                calculatedVal = 1;
            }

            return calculatedVal;
        } else {
            return 1;
        }
    }

    private int getOffsetDelta() {
        return expandedOffset - collapsedOffset;
    }

    /**
     * Sizes the footer so the feed can still scroll far enough to put position 1 at the top when
     * the cells are short. Positions 0 and 1 come before the cells, and the last position is the
     * footer.
     */
    private void updateFeedPadding() {
        int measuredHeight = getMeasuredHeight();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // Once the list has scrolled past the first two positions, no footer is needed.
        if (firstVisibleItemPosition != 0 && firstVisibleItemPosition != 1) {
            // No extra padding needed
            adapter.updateFooterHeight(0, recyclerView);
        } else {
            // The footer is computed only when the last cell, at count minus 2, is on screen.
            // Otherwise real content fills the space.
            if (lastVisibleItemPosition < (adapter.getItemCount() - 2)) {
                // No extra padding needed
                adapter.updateFooterHeight(0, recyclerView);
            } else {
                // Pad the feed so the bottom of the last cell lines up with the bottom of the view
                int totalFeedHeight = 0;

                // Sum the measured heights of the feed cells
                for (int i = 2; i < adapter.getItemCount() - 1; i++) {
                    // findViewHolderForAdapterPosition returns null for positions that are not
                    // laid out, so off-screen cells add nothing to the total.
                    RecyclerView.ViewHolder existingHolder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (existingHolder != null && existingHolder instanceof FeedCellViewHolder && ((FeedCellViewHolder)existingHolder).getCell() != null) {
                        totalFeedHeight += ((FeedCellViewHolder)existingHolder).getCell().getMeasuredHeight();
                    }
                }
                // With a height of 1000, a collapsed offset of 200 and cells of 300 and 200, the
                // footer is 1000 - 200 - 500 = 300. The value is passed without clamping.
                adapter.updateFooterHeight(measuredHeight - collapsedOffset - totalFeedHeight, recyclerView);
            }
        }
    }

    /**
     * Pass in an offset to show the feed in a fully expanded state
     * @param expandedOffset - The offset of the feed when it is fully expanded.
     */
    public void setFullyExpandedOffset(int expandedOffset) {
        // Before the view is ready, only the latest offset is kept. setReadyForDisplay replays it
        // if it is positive.
        if (!readyForDisplay) {
            this.pendingOffset = expandedOffset;
            return;
        }

        if (this.expandedOffset != expandedOffset && adapter != null) {
            // A larger offset counts as DOWN, so snapping needs a value above 0.8 to go to
            // position 1. For example, moving from 400 to 600 with a collapsed offset of 200 snaps
            // with DOWN.
            SwipeDirection direction = (expandedOffset > this.expandedOffset) ? SwipeDirection.DOWN : SwipeDirection.UP;
            this.expandedOffset = expandedOffset;
            adapter.setSpacerHeights(expandedOffset, collapsedOffset);
            scrollDirection = direction;
            // The jump has no animation, so the layout settles on the new spacer heights at once.
            snapToCollapsedState(false);
        }
    }

    private void snapToCollapsedState(boolean animate) {
        float curValue = getCalculatedCollapseValue();
        // Nothing happens at 1, when fully collapsed. Below 1, the list snaps to position 1 or
        // position 0. At 0.5, an UP scroll snaps to 1 and a DOWN scroll snaps to 0. At 0 with UP,
        // 0 > 0.2 is false, so it scrolls to position 0, where it already is.
        if (curValue < 1) {
            // Those values at which we 'snap open' and 'snap closed'
            // Based on the direction of the scroll
            if (scrollDirection == SwipeDirection.UP && curValue > 0.2f || scrollDirection == SwipeDirection.DOWN && curValue > 0.8f) {
                if (animate) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            // SNAP_TO_START lines the target's top up with the RecyclerView's top,
                            // so position 1 or 0 ends flush with the top edge.
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // TODO - what should this speed be?
                            return super.calculateSpeedPerPixel(displayMetrics) * 2;
                        }
                    };
                    smoothScroller.setTargetPosition(1);

                    layoutManager.startSmoothScroll(smoothScroller);
                } else {
                    layoutManager.scrollToPosition(1);
                }
            } else {
                if (animate) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // TODO - what should this speed be?
                            return super.calculateSpeedPerPixel(displayMetrics) * 2;
                        }
                    };
                    smoothScroller.setTargetPosition(0);

                    layoutManager.startSmoothScroll(smoothScroller);
                } else {
                    layoutManager.scrollToPosition(0);
                }
            }
        }
    }

    public void setReadyForDisplay(boolean readyForDisplay) {
        // Ignored until initialize() has set the live model, and a repeated value does nothing.
        // Setting false also runs this block, but onChanged then acts only while the model is
        // loading.
        if (this.readyForDisplay != readyForDisplay && liveModel != null) {
            this.readyForDisplay = readyForDisplay;

            // This runs after the flag is set, so setFullyExpandedOffset gets past its readiness
            // check. pendingOffset is not cleared, so later readiness changes replay it again.
            if (pendingOffset > 0) {
                setFullyExpandedOffset(pendingOffset);
            }

            // Replays the current non-empty feed, since lists delivered before readiness were
            // dropped.
            if (liveModel != null && liveModel.observeFeed(getContext(), userContext) != null && liveModel.observeFeed(getContext(), userContext).getValue() != null && liveModel.observeFeed(getContext(), userContext).getValue().size() > 0) {
                onChanged(liveModel.observeFeed(getContext(), userContext).getValue());
            }
        }
    }

    @Override
    public void onItemRemoved(@Nullable List<ItemFeedGroup> topLevelObject, @NonNull FeedItem itemThatWasRemoved) {
        // Only items the adapter still held trigger the scroll and focus. The host must already be
        // set by initialize().
        boolean presentBeforeRemoval = adapter.removeItem(topLevelObject, itemThatWasRemoved);
        if (presentBeforeRemoval && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            scrollToTop();
            host.announceFocus(this);
        }
    }

    public void clearAdapterCache() {
        if (adapter != null) {
            // Forwards to the adapter's refreshAll. Nothing happens when there is no adapter.
            adapter.refreshAll();
        }
    }

    public void respondToItem(FeedItem item, String newAction) {
        // The item is removed through the live model, not directly from the adapter.
        liveModel.removeFeedItem(item, newAction);
    }

    @Override
    public void onMenuItemClick(Context context, IPEPerson epicUser, MenuFeature menuItem) {
        // Menu callbacks that arrive before initialize() has set a host are dropped.
        if (host != null) {
            host.onMenuItemClick(context, epicUser, menuItem);
        }
    }

    @Override
    public void onMenuLinkOpen(Context context, IPEPerson epicUser, String launchUri, String fallbackTitle) {
        if (host != null) {
            host.onMenuLinkOpen(context, epicUser, launchUri, fallbackTitle);
        }
    }

    @Override
    public void onFeedAction(FeedActionButtonsControl.FeedActionSource source, Action action) {
        // Unlike the menu callbacks, feed actions go to the shared handler with this view as the
        // listener, not to the host.
        FeedActionHandlers.handleFeedAction(this, source, action);
    }

    @Override
    public void onChanged(List<ItemFeedGroup> homePageItemFeedList) {
        // While loading, the adapter is reset even before the view is ready, and the list argument
        // is not used.
        if (liveModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            adapter.resetItems(true);
            return;
        }

        // Lists that arrive before readiness are dropped. setReadyForDisplay replays the current
        // value later.
        if (!readyForDisplay) {
            return;
        }

        if (homePageItemFeedList != null) {
            adapter.setFeedItems(getContext(), homePageItemFeedList, liveModel.getPerson());
        }

        // The banner shows only when at least one organization failed and the user has not
        // dismissed it.
        if (liveModel.getFailedOrganizations() != null && liveModel.getFailedOrganizations().size() > 0 && !liveModel.isH2GErrorDismissed()) {
            setH2GErrorBannerVisibility(true);
            // The banner is moved to the nearest ancestor FrameLayout with the wp_top_level id,
            // keeping its layout params. On later calls it is removed from that same parent and
            // added again. With no such ancestor, it stays in place.
            FrameLayout container = findTopLevelLayout(this);
            if (container != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)errorBanner.getLayoutParams();
                ViewGroup parent = (ViewGroup)errorBanner.getParent();
                parent.removeView(errorBanner);
                container.addView(errorBanner, params);
            }

            String orgname = "";
            if (liveModel.getFailedOrganizations().size() > 0) {
                orgname = liveModel.getFailedOrganizations().get(0).getOrganizationName();
            }
            // The plural form follows the failure count, and the first failed organization's name
            // is the format argument. For example, 3 failures use the count-3 form with the first
            // organization's name.
            errorBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error, liveModel.getFailedOrganizations().size(), orgname));
        } else {
            setH2GErrorBannerVisibility(false);
        }

        // Every delivered list scrolls the feed to the top, which also turns off idle snapping
        // until the next drag.
        scrollToTop();
    }

    @Override
    public void onDismissClicked() {
        setH2GErrorBannerVisibility(false);

        // The dismissal is kept in the live model, so later onChanged calls leave the banner
        // hidden.
        liveModel.setH2GErrorDismissed(true);

        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            scrollToTop();
            host.announceFocus(this);
        }
    }

    @Override
    public void onBannerTapped() {
        // Builds a popup of the failed organizations with a count-based title. It is shown only
        // when the context is an AppCompatActivity; otherwise the dialog is dropped.
        String title = getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error_title, liveModel.getFailedOrganizations().size());
        IH2GOrgPopupComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
        DialogFragment dialog = api.createOrgPopupFragment(liveModel.getFailedOrganizations(), title, false);

        FragmentManager manager = null;
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity fragActivity = (AppCompatActivity)getContext();
            manager = fragActivity.getSupportFragmentManager();
        }

        if (manager != null) {
            dialog.show(manager, "h2g_error");
        }
    }

    public void expandFeed() {
        // Scrolls to position 1, which moves the collapse value toward 1. Nothing happens if the
        // value is already 1.
        float curValue = getCalculatedCollapseValue();
        if (curValue < 1) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(1);
            autoScrolling = true;

            // A 3000dp footer gives enough room below the cells for position 1 to reach the top.
            // The posted padding update in onScrolled then recomputes the footer.
            adapter.updateFooterHeight((int)UiUtil.dpToPx(getContext(), 3000), recyclerView);

            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    public void scrollToTop() {
        // Smooth-scrolls position 0 to the top and sets autoScrolling, so the idle snap does not
        // pull the list away.
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(0);
        autoScrolling = true;
        layoutManager.startSmoothScroll(smoothScroller);
    }

    public void notifyCollapseChanged() {
        //Notifying host of the collapse change
        if (host != null) {
            // Sends the current collapse value. Nothing happens while no host is set.
            host.onCollapseProgress(getCalculatedCollapseValue());
        }
    }

    private void setH2GErrorBannerVisibility(boolean visible) {
        if (visible) {
            errorBanner.setVisibility(VISIBLE);
            // The banner is placed after the view tagged ACCESSIBILITY_QUICKLINK_LAST_ITEM in
            // accessibility traversal. The lookup starts from the window root each time node info
            // is built, so it finds the tagged view even if that view was added after the banner
            // appeared.
            AccessibilityDelegateCompat errorHelper = new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat context) {
                    super.onInitializeAccessibilityNodeInfo(host, context);
                    View lastItem = findRootView(errorBanner).findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
                    context.setTraversalAfter(lastItem);
                }
            };
            ViewCompat.setAccessibilityDelegate(errorBanner, errorHelper);
        } else {
            errorBanner.setVisibility(GONE);
            ViewCompat.setAccessibilityDelegate(errorBanner, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat context) {
                    super.onInitializeAccessibilityNodeInfo(host, context);
                    // Clear the link that was set while the banner was visible
                    context.setTraversalAfter(null);
                }
            });
        }
    }

    /**
     * Walks up the parents recursively and returns the first FrameLayout ancestor with the
     * wp_top_level id. A matching id on a non-FrameLayout is skipped. It returns null when the
     * chain ends at a parent that is not a ViewGroup.
     */
    private static FrameLayout findTopLevelLayout(ViewGroup startView) {
        if (startView != null && startView.getParent() != null && startView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)startView.getParent();
            if (parent.getId() == R.id.wp_top_level && startView.getParent() instanceof FrameLayout) {
                return (FrameLayout) startView.getParent();
            } else {
                return findTopLevelLayout((ViewGroup)startView.getParent());
            }
        }

        return null;
    }

    /**
     * getRootView gives the top of the view tree, so this usually stops after one step, once the
     * view is its own root.
     */
    private View findRootView(View startView) {
        if (startView.getRootView() != null && startView.getRootView() != startView) {
            return findRootView(startView.getRootView());
        } else {
            return startView;
        }
    }

    @UiThread
    @Override
    public void handlePostFailure(@NonNull AbstractFeedItem feedItem) {
        // Only FastPass items are handled. The user gets an error toast, the on-screen cell loses
        // its loading state, and the item is rebound.
        if (feedItem instanceof FastPassFeedItem) {
            ToastUtil.makeErrorToastFromResource(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();

            // An item that is not found gives -1, and findViewByPosition returns null for that, so
            // the cell step is skipped.
            int itemPosition = adapter.indexOfItem(feedItem);

            // Remove loading state from the cell
            View view = layoutManager.findViewByPosition(itemPosition);
            if (view != null) {
                ViewGroup feedCellContainer = view.findViewById(R.id.wp_feed_item_content);
                // The first child of the content container is taken to be the feed cell.
                if (feedCellContainer.getChildCount() > 0) {
                    View feedCellView = feedCellContainer.getChildAt(0);
                    if (feedCellView instanceof FastPassFeedCell) {
                        ((FastPassFeedCell) feedCellView).hideLoading();
                    }
                }
            }

            // RecyclerView.NO_POSITION and NO_ID are both -1, so this skips the rebind when the
            // item is not found.
            if (itemPosition != RecyclerView.NO_POSITION && itemPosition != RecyclerView.NO_ID) {
                adapter.notifyItemChanged(itemPosition);
            }
        }
    }

    @UiThread
    @Override
    public void handlePostResponse(Object response, @NonNull AbstractFeedItem feedItem) {
        // Other item or response types are ignored.
        if (feedItem instanceof FastPassFeedItem && response instanceof RespondToOfferResponse) {
            RespondToOfferResponse result = (RespondToOfferResponse)response;
            handleOfferResponse((FastPassFeedItem) feedItem, result);
        }
    }

    /**
     * On SUCCESS, a declined offer is removed, while an accepted one is unhidden, rebound, and the
     * upcoming visit with the existing appointment CSN is removed. On failure, an active offer is
     * shown again and any other offer reloads the home page. The status text is then toasted.
     */
    private void handleOfferResponse(@NonNull FastPassFeedItem feedItem, @NonNull RespondToOfferResponse responseObj) {
        // Get the position of the item to make sure it's in the adapter's list
        int itemPosition = adapter.indexOfItem(feedItem);
        // Items no longer in the adapter are ignored, and that also skips the status toast.
        if (itemPosition == RecyclerView.NO_POSITION) {
            // If the item isn't in the adapter, do nothing
            return;
        }

        if (responseObj.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
            if (responseObj.getRequestType() == FastPassFeedItem.RequestType.DECLINE) {
                liveModel.removeFeedItem(feedItem, null);
            } else if (responseObj.getRequestType() == FastPassFeedItem.RequestType.ACCEPT) {
                feedItem.setHidden(false);
                // The position is read again after unhiding, before the rebind.
                itemPosition = adapter.indexOfItem(feedItem);
                if (itemPosition != RecyclerView.NO_POSITION && itemPosition != RecyclerView.NO_ID) {
                    adapter.notifyItemChanged(itemPosition);
                }

                // The visit search runs only when the offer names an existing appointment CSN.
                if (responseObj.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && !StringUtils.isNullOrEmpty(feedItem.getExistingAppointmentCsn())) {
                    LiveData<List<ItemFeedGroup>> groups = liveModel.observeFeed(getContext(), userContext);
                    FeedItem visitItem = null;
                    if (groups.getValue() != null) {
                        for (ItemFeedGroup group : groups.getValue()) {
                            // The flag lets a match in the inner loop end the outer loop too, so
                            // the first matching visit in group order is removed.
                            boolean breakOut = false;
                            for (FeedItem item : group.getFeedItems()) {
                                // Match on CSN
                                if (item instanceof UpcomingVisitFeedItem && ((UpcomingVisitFeedItem)item).getCsn() != null && ((UpcomingVisitFeedItem)item).getCsn().equals(feedItem.getExistingAppointmentCsn())) {
                                    visitItem = item;
                                    breakOut = true;
                                    break;
                                }
                            }

                            if (breakOut) {
                                break;
                            }
                        }
                    }
                    if (visitItem != null) {
                        liveModel.removeFeedItem(visitItem, null);
                    }
                }
            }
        } else {
            // If there was an error, figure out what we should do
            if (feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                // If the offer is still active, then present the item in the feed again
                feedItem.setHidden(false);
                itemPosition = adapter.indexOfItem(feedItem);
                // NO_ID equals NO_POSITION (-1), so this is the same check that the item was
                // found.
                if (itemPosition != RecyclerView.NO_ID) {
                    adapter.notifyItemChanged(itemPosition);
                }
            } else {
                // If the offer is no longer active, then reload the home feed
                onMenuItemClick(getContext(), null, new FeedActionButtonsControl.ReloadActionItem());
            }
        }

        // Display the message from the response, if there is one
        if (!StringUtils.isNullOrEmpty(responseObj.getStatusDisplayText())) {
            // Success text is shown as a success toast and failure text as an error toast. Empty
            // text shows nothing.
            String errorString = responseObj.getStatusDisplayText();
            if (responseObj.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
                ToastUtil.makeSuccessToast(getContext(), errorString, Toast.LENGTH_LONG).show();
            } else {
                ToastUtil.makeErrorToast(getContext(), errorString, Toast.LENGTH_LONG).show();
            }
        }
    }
}
