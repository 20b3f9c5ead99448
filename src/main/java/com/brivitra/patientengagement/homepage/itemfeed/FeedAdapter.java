/*
 * Feeds the home page RecyclerView from a flat list of items built out of feed groups. The list is
 * framed by fixed spacer items, with a loading placeholder shown until data arrives. setFeedItems
 * or resetItems rebuild the list. getItemViewType gives each item class an index, and
 * onCreateViewHolder turns that index back into a class, instantiates it to learn its layout, and
 * wraps the inflated cell in a FeedCellViewHolder. onBindViewHolder gives each holder its item,
 * the person who owns it, a side bar style and, when accessibility is on, a tag and a reading
 * order that chains each row after the one above. removeItem, setSpacerHeights and
 * updateFooterHeight change items in place and send only the matching row notifications.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.AbstractFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.LoadingFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedCellViewHolder> {

    /**
     * Only grows and is never cleared, so an item class keeps the same view type index for the
     * adapter's lifetime. onCreateViewHolder depends on every index it receives being present
     * here.
     */
    @NonNull
    private List<Class<? extends AbstractFeedItem>> feedItemTypes = new ArrayList<>();
    @Nullable
    private HomePageMenuListener feedListener;
    @Nullable
    private FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;
    /**
     * Held weakly and passed as-is to each view holder created in onCreateViewHolder.
     */
    @NonNull
    private WeakReference<FeedView> feedViewRef;
    @NonNull
    private List<AbstractFeedItem> items;
    /**
     * The four fixed items are created once and reused by every rebuild, so indexOf on them always
     * finds their current row.
     */
    @NonNull
    private SpacerFeedItem topSpacer;
    @NonNull
    private SpacerFeedItem bottomSpacer;
    @NonNull
    private LoadingFeedItem loadingItem;
    @NonNull
    private SpacerFeedItem footerSpacer;
    /**
     * Set by setFeedItems and null before that. findPersonAt falls back to this owner for rows
     * above any person header and for the explore-more group.
     */
    @Nullable
    private IPEPerson currentPerson;
    /**
     * Null until setUserContext is called. It is passed as-is to ItemFeedGroup.getPerson in
     * setFeedItems and removeItem.
     */
    private UserContext userContext;

    public FeedAdapter(@Nullable HomePageMenuListener feedListener, @Nullable FastPassFeedItem.IFeedCellPostResponseListener postResponseListener, @NonNull FeedView feedRecyclerView) {
        this.feedListener = feedListener;
        this.postResponseListener = postResponseListener;
        feedViewRef = new WeakReference<>(feedRecyclerView);
        items = new ArrayList<>();
        topSpacer = new SpacerFeedItem();
        bottomSpacer = new SpacerFeedItem();
        loadingItem = new LoadingFeedItem();
        footerSpacer = new SpacerFeedItem();
        // Leaves the list as top spacer, bottom spacer, loading item, footer spacer, so a loading
        // cell shows before any feed data is set.
        resetItems(true);
    }

    @ColorInt
    private int getColorForPosition(@NonNull Context context, int position) {
        // Uses the color of the person owning the row, or black when findPersonAt yields no one.
        IPEPerson person = findPersonAt(position);
        if (person != null) {
            return person.getColor(context);
        }
        return Color.BLACK;
    }

    /**
     * Walks upward from position. A person header returns its person, an explore-more group
     * returns currentPerson, and running off the top also returns currentPerson. Example: for
     * [top, bottom, header A, item1, item2], position 4 checks 4 and 3, then returns A at 2;
     * position 1 checks 1 and 0, then returns currentPerson. Out-of-range positions read as null
     * from getItem and keep walking.
     */
    private IPEPerson findPersonAt(int position) {
        while (true) {
            AbstractFeedItem item = getItem(position);
            if (item instanceof PersonFeedItem) {
                return ((PersonFeedItem)item).getPerson();
            } else if (item instanceof ExploreMoreGroup) {
                return currentPerson;
            }

            if (--position < 0) {
                return currentPerson;
            }
        }
    }

    @NonNull
    private View getRootOf(@NonNull View v) {
        // Recurses until getRootView returns the view itself or null, giving the topmost view of
        // the window.
        return (v.getRootView() != null && v.getRootView() != v) ? getRootOf(v.getRootView()) : v;
    }

    /**
     * Side bars are turned off entirely unless at least one person header is in the list.
     */
    private boolean hasPersonItems() {
        if (items == null) {
            return false;
        } else {
            for (AbstractFeedItem item : items) {
                if (item instanceof PersonFeedItem) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasH2gErrorBanner(@NonNull View currentView) {

        // The tag is searched from the window root, so the banner can sit outside the
        // RecyclerView. A missing or hidden banner counts as absent.
        View banner = getRootOf(currentView).findViewWithTag("ACCESSIBILITY_H2G_ERROR_BANNER");

        if (banner == null) {
            return false;
        } else {
            return banner.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Out-of-range positions give false, so the first and last rows see their missing neighbours
     * as having no bar.
     */
    private boolean shouldShowSideBar(int position) {
        if (!hasPersonItems()) {
            return false;
        } else {
            AbstractFeedItem item = getItem(position);
            if (item == null) {
                return false;
            } else {
                return item.shouldShowSideBar();
            }
        }
    }

    /**
     * Returns null outside 0..size-1 instead of throwing; findPersonAt and the neighbour checks in
     * onBindViewHolder rely on this.
     */
    public AbstractFeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int indexOfItem(AbstractFeedItem item) {
        return items != null ? items.indexOf(item) : -1;
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void setFeedListener(@Nullable HomePageMenuListener feedListener) {
        this.feedListener = feedListener;
    }

    public void setPostResponseListener(@Nullable FastPassFeedItem.IFeedCellPostResponseListener postResponseListener) {
        this.postResponseListener = postResponseListener;
    }

    /**
     * Rebuilds the list in this order: top spacer, bottom spacer, then for each group an optional
     * person header followed by its items or a single zero-state item, then the first group's
     * explore-more entry if any, and finally the footer spacer. Headers appear only when there are
     * several groups or accessibility is on, and only if the group resolves to a person. Example:
     * group A with 3 items and group B with none gives top, bottom, header A (total 3), 3 items,
     * header B (total 0), zero-state, footer.
     */
    public void setFeedItems(@NonNull Context context, @NonNull List<ItemFeedGroup> feedGroups, @NonNull IPEPerson currentPerson) {
        this.currentPerson = currentPerson;
        items.clear();
        items.add(topSpacer);
        items.add(bottomSpacer);

        for (ItemFeedGroup feed : feedGroups) {
            boolean isCurrentPerson = currentPerson.getIdentifier().equals(feed.getAccountId());
            IPEPerson person = feed.getPerson(userContext);
            if ((feedGroups.size() > 1 || AccessibilityUtil.isAccessibilityEnabled(context))&& person != null) {
                items.add(new PersonFeedItem(person, feed.getFeedItems().size()));
            }

            if (feed.getFeedItems() != null && feed.getFeedItems().size() > 0) {
                items.addAll(feed.getFeedItems());
            } else {
                items.add(new ZeroStateFeedItem(feed.getZeroStateIconKey()));
            }
        }
        // Only the first group's explore-more entry is used, and it is placed after every group's
        // items.
        if(feedGroups.size() > 0 && feedGroups.get(0).getExploreMoreGroupItem() != null) {
            items.add(feedGroups.get(0).getExploreMoreGroupItem());
        }

        items.add(footerSpacer);
        refreshAll();
    }

    public void setSpacerHeights(int topSpacerHeight, int bottomSpacerHeight) {
        // The top spacer gets the difference. setSpacerHeights(300, 100) gives top 200 and bottom
        // 100, so the two stacked spacers together span 300.
        topSpacer.setHeight(topSpacerHeight - bottomSpacerHeight);
        bottomSpacer.setHeight(bottomSpacerHeight);
        // Only the two spacer rows are rebound, not the whole list.
        refreshItem(items.indexOf(topSpacer));
        refreshItem(items.indexOf(bottomSpacer));
    }

    /**
     * With refreshAll false no change is reported, so the RecyclerView keeps its old rows until
     * the caller sends a notification.
     */
    void resetItems(boolean refreshAll) {
        items.clear();
        items.add(topSpacer);
        items.add(bottomSpacer);
        items.add(loadingItem);
        items.add(footerSpacer);
        if (refreshAll) {
            refreshAll();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Each feed item class gets its own view type, numbered in the order the classes are first seen.
    @Override
    public int getItemViewType(int position) {
        // Example: if the first rows seen are a spacer, then the loading item, the spacer class
        // gets 0 and the loading class gets 1. Any later spacer is 0 again.
        Class<? extends AbstractFeedItem> type = getItem(position).getClass();
        int idx = feedItemTypes.indexOf(type);
        if (idx < 0) {
            feedItemTypes.add(type);
            idx = feedItemTypes.size() - 1;
        }
        return idx;
    }

    /**
     * Removes feedItem, found by equals, and reports the removal, then rebinds the row that slid
     * into its slot and the row above it. If the group owning the row above now reports zero feed
     * items, a zero-state item is inserted in the freed slot. Counts come from allFeedGroups, not
     * from this list, so the zero-state and header total reflect whatever those groups hold at
     * call time. Returns false when the item is not in the list.
     */
    public boolean removeItem(@NonNull List<ItemFeedGroup> allFeedGroups, @NonNull FeedItem feedItem) {
        if (items == null) {
            return false;
        } else {
            int indexToRemove = items.indexOf(feedItem);
            if (indexToRemove != -1) {
                items.remove(indexToRemove);
                notifyItemRemoved(indexToRemove);

                // The row now at this index was the next one down. It is rebound so its side bar
                // ends are worked out again against its new neighbour.
                if (indexToRemove < items.size()) {
                    notifyItemChanged(indexToRemove);
                }

                int indexToRefresh = indexToRemove - 1;
                // Skips index 0, the top spacer, and the -1 that results when row 0 is removed.
                if (indexToRefresh > 0) {
                    notifyItemChanged(indexToRefresh);
                }

                if (indexToRefresh > 0) {
                    int total = 0;
                    IPEPerson person = findPersonAt(indexToRefresh);
                    for (ItemFeedGroup group : allFeedGroups) {
                        // A group matches only when getPerson returns the very same instance that
                        // findPersonAt found.
                        if (group.getPerson(userContext) == person) {
                            total = group.getFeedItems().size();
                            if (total == 0) {
                                items.add(indexToRemove, new ZeroStateFeedItem(group.getZeroStateIconKey()));
                                notifyItemInserted(indexToRemove);
                            }
                        }
                    }

                    // The header total is updated only when the row directly above is the person
                    // header, meaning the removed item was first in its group.
                    if (hasPersonItems() && items.get(indexToRefresh) instanceof PersonFeedItem) {
                        ((PersonFeedItem)items.get(indexToRefresh)).setFeedTotal(total);
                        notifyItemChanged(indexToRefresh);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Negative heights are clamped to 0. The footer is rebound when the requested height differs
     * from the stored one or, if the footer row is laid out, from its view's layout height. A
     * footer that is not laid out keeps footerViewHeight at -1 and is compared only with the
     * stored value. Example: stored 120, view laid out at 80, request 120 leads to a rebind
     * because 120 differs from 80.
     */
    public void updateFooterHeight(int newFooterHeight, @NonNull RecyclerView recyclerView) {
        int footerViewHeight = -1;

        if (newFooterHeight < 0) {
            newFooterHeight = 0;
        }

        int footerPosition = items.indexOf(footerSpacer);
        if (footerPosition != -1) {
            RecyclerView.ViewHolder footerViewHolder = recyclerView.findViewHolderForAdapterPosition(footerPosition);
            if (footerViewHolder != null && footerViewHolder.itemView != null) {
                ViewGroup.LayoutParams footerLayoutParams = footerViewHolder.itemView.getLayoutParams();
                footerViewHeight = footerLayoutParams.height;
            }
        }

        if (newFooterHeight != footerSpacer.getHeight() || (footerViewHeight != -1 && newFooterHeight != footerViewHeight)) {
            footerSpacer.setHeight(newFooterHeight);
            if (footerPosition != -1) {
                refreshItem(footerPosition);
            }
        }

    }

    @Override
    public void onBindViewHolder(final FeedCellViewHolder holder, final int position) {
        // The person is set before bindItem so cells such as ConversationFeedCell can read it from
        // their container holder while binding.
        holder.setPerson(findPersonAt(position));
        // A failing bind is logged so the side bar and accessibility setup below still run.
        try {
            holder.bindItem(getItem(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int color = getColorForPosition(holder.itemView.getContext(), position);
            // Passes this row's flag, plus whether the row above and the row below lack a bar,
            // which marks where a run of bars starts and ends.
            holder.setSideBarStyle(shouldShowSideBar(position), !shouldShowSideBar(position - 1), !shouldShowSideBar(position + 1), color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AccessibilityUtil.isAccessibilityEnabled(holder.itemView.getContext())) {
            // The position tag lets the next row's delegate find this row. Tags follow the adapter
            // position at bind time.
            holder.itemView.setTag("ACCESSIBILITY_FEED_" + position);
            // Each bind installs a new delegate that captures the position at bind time.
            ViewCompat.setAccessibilityDelegate(holder.itemView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The item at position 2 is read after the H2G error banner's dismiss button if the banner
                    // is showing, otherwise after the last quick link; every other item follows the item above it.
                    if (position == 2) {
                        // Check to see if the current view has an H2G error banner.
                        if (hasH2gErrorBanner(holder.itemView)) {
                            View dismissButton = getRootOf(holder.itemView).findViewWithTag("ACCESSIBILITY_H2G_ERROR_BANNER_DISMISS");
                            info.setTraversalAfter(dismissButton);
                        } else {
                            View outside = getRootOf(holder.itemView).findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
                            info.setTraversalAfter(outside);
                        }
                    } else {
                        View aboveItem = getRootOf(holder.itemView).findViewWithTag("ACCESSIBILITY_FEED_" + (position - 1));
                        info.setTraversalAfter(aboveItem);
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public FeedCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType indexes feedItemTypes as filled in by getItemViewType. The item class is built
        // with its public no-arg constructor only to read its layout id. Returns null, after
        // logging any exception, if construction fails, the layout id is 0, or the inflated root
        // is not an AbstractFeedCell.
        Class<? extends AbstractFeedItem> clz = feedItemTypes.get(viewType);

        try {
            AbstractFeedItem item = clz.getConstructor().newInstance();
            int layoutId = item.getViewHolderLayoutId();
            if (layoutId != 0) {
                // Every cell is inflated into the content frame of one shared outer layout. It is
                // inflated unattached, then added below with match-parent width and wrap-content
                // height (-1, -2).
                View newItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_feed_item, parent, false);
                FrameLayout feedContent = newItemView.findViewById(R.id.wp_feed_item_content);
                View innerView = LayoutInflater.from(parent.getContext()).inflate(layoutId, feedContent, false);
                AbstractFeedCell feedCell = null;
                if (innerView instanceof AbstractFeedCell) {
                    feedCell = (AbstractFeedCell)innerView;
                }
                if (feedCell != null) {
                    feedContent.addView(innerView, new FrameLayout.LayoutParams(-1, -2));
                    FeedCellViewHolder viewHolder = new FeedCellViewHolder(newItemView, feedCell, feedListener, postResponseListener, feedViewRef);
                    // The cell keeps only a weak reference back to this holder.
                    feedCell.setContainerViewHolder(viewHolder);
                    return viewHolder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setUserContext(UserContext userContext){
        this.userContext = userContext;
    }
}
