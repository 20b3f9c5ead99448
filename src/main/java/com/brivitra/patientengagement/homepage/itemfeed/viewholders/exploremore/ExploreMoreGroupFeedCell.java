/*
 * Shows an explore-more group as a header (a title and a person-tinted icon) above a horizontal,
 * snapping carousel with a row of page dots. bindItem sets up the header and installs a
 * LayoutWidthListener. It lays the carousel out at once if the cell already has a width, then
 * rebuilds the dots. layoutItems measures every item at the page width to find the tallest, then
 * installs a new layout manager and adapter with that uniform size. For several items it also adds
 * a snap listener that moves the selected dot. The cell acts as its items' menu listener: menu
 * clicks and link opens go to the view holder's host, and feed actions are audited when the
 * organization supports it.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.AbstractFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EncryptedAuditRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreServiceProvider;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

public class ExploreMoreGroupFeedCell extends AbstractFeedCell implements HomePageMenuListener {
    private TextView title;
    private RecyclerView recyclerView;
    private LinearLayout pageIndicator;
    private ImageLoaderImageView image;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * Package-private so LayoutWidthListener can compare and update it. 0 means the current group
     * has not been laid out yet.
     */
    int lastWidth = 0;
    /**
     * -1 means no dot is selected, so the next setPageIndicatorColor call always repaints.
     */
    private int currentPage = -1;


    public ExploreMoreGroupFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExploreMoreGroupFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing unless the organization exists and has explore-more auditing enabled. Users and
     * patients are audited through different service calls.
     */
    private void auditAction(ExploreMoreItem item, Action action, IPEPerson person, UserContext userContext) {
        if (userContext.getOrganization() != null &&
                userContext.getOrganization().isFeatureAvailable(SupportedFeature.EXPLORE_MORE_AUDITING)) {
            EncryptedAuditRequest auditRequest = new EncryptedAuditRequest(
                    item.getEncryptedLppId(),
                    item.getEncryptedCctId(),
                    item.getActionAuditExtras()
            );
            if (person instanceof IPEUser) {
                // The returned request task is run right away for the user path.
                ExploreMoreServiceProvider.getInstance().getAuditExploreMoreActionForUser(userContext, auditRequest).run();
            } else {
                // Any person that is not an IPEUser is cast to IPEPatient to build a patient
                // context, so other person types would throw here.
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(
                        ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                        userContext.getUser(),
                        (IPEPatient) person);
                ExploreMoreServiceProvider.getInstance().getAuditExploreMoreActionForPatient(patientContext, auditRequest).run();
            }
        }
    }



    /**
     * Called directly from bindItem and later from WidthRunnable when the width changes. It needs
     * a containing view holder with a person.
     */
    final void layoutItems(ExploreMoreGroup group, int width) {
        // Recorded first so the layout listener does not schedule a second layout for the same
        // width.
        this.lastWidth = width;
        if (group.getExploreMoreItems().size() > 1) {
            // With more than one item each page is 87.5% of the width, which leaves room for the
            // next card to show. The int result truncates: 800 becomes 700, and 801 also becomes
            // 700.
            width *= 0.875f;
        }

        // A throwaway holder is inflated without a parent just to measure items off screen.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_explore_more_item, null, false);
        ExploreMoreViewHolder vh = new ExploreMoreViewHolder(v);

        int height = 0;
        for (ExploreMoreItem item : group.getExploreMoreItems()) {
            // A null person and listener are enough here, because this holder is only measured and
            // never shown.
            vh.bind(item, null, null);
            // An exact width with a height spec of 0 (UNSPECIFIED) measures each item's natural
            // height at the page width.
            vh.itemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            // The tallest item sets the height for every card.
            height = Math.max(vh.itemView.getMeasuredHeight(), height);
        }

        // A new layout manager and adapter are made on each call, so a width change rebuilds the
        // whole carousel.
        LinearLayoutManager layoutManager = new LinearLayoutManagerWithSmoothScroller(
                getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new ExploreMoreAdapter(group.getExploreMoreItems(), width, height,
                getContainerViewHolder().getPerson(), this);
        recyclerView.setAdapter(adapter);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)recyclerView.getLayoutParams();
        // The list is padded by two half margins. For example, a tallest item of 300 px with a
        // margin of 8 px gives a list height of 316 px.
        lp.height = height + 2 * getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
        recyclerView.setLayoutParams(lp);

        if (group.getExploreMoreItems().size() > 1) {
            setScroll(width);
        }
    }

    /**
     * Repaints only when the selection changes. Every dot gets its own drawable in the person's
     * colour, with the selected dot fully opaque and the rest at half alpha.
     */
    private void setPageIndicatorColor(int selectedIndex) {
        if (selectedIndex != currentPage) {
            currentPage = selectedIndex;
            for (int i=0; i<pageIndicator.getChildCount(); i++) {
                Drawable indicator = recyclerView.getResources().getDrawable(R.drawable.wp_tutorial_page_indicator_selected, null);
                // mutate gives this dot its own drawable state, so setColor does not change other
                // users of the same resource.
                indicator.mutate();
                ((GradientDrawable)indicator).setColor(getContainerViewHolder().getPerson().getColor(getContext()));
                pageIndicator.getChildAt(i).setBackground(indicator);
                pageIndicator.getChildAt(i).setAlpha(selectedIndex == i ? 1f : 0.5f);
            }
        }

    }

    /**
     * The snap listener works in whole pages of pageWidth and reports the selected index back to
     * update the dots.
     */
    private void setScroll(int pageWidth) {

        PageSelectionListener selectionListener = new PageSelectionListener() {
            @Override
            public void onPageSelected(int index) {
                setPageIndicatorColor(index);
            }
        };
        ExploreMoreSnapListener snapListener = new ExploreMoreSnapListener(
                this.recyclerView, selectionListener, pageWidth);
        // Clearing first keeps repeated layouts and rebinds from stacking several snap listeners
        // on the recycled list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(snapListener);
    }

    @Override
    public void onFeedAction(FeedActionButtonsControl.FeedActionSource actionTarget, Action action) {
        if (actionTarget instanceof ExploreMoreItem) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(
                    ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                    ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));
            if (userContext != null && getContainerViewHolder().getPerson() != null) {
                auditAction((ExploreMoreItem) actionTarget, action, getContainerViewHolder().getPerson(), userContext);
            }
        }
    }


    @Override
    public void onMenuItemClick(Context context, IPEPerson person, MenuFeature feature) {
        getContainerViewHolder().getHost().onMenuItemClick(context, person, feature);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof ExploreMoreGroup) {
            ExploreMoreGroup group = (ExploreMoreGroup)item;

            title.setText(group.getHeaderDisplayText());
            // Needs the holder's person to be set before binding.
            title.setTextColor(getContainerViewHolder().getPerson().getTextColor(getContext()));
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            image.loadImage(
                    HomeImageLoader.createImageDataSource(getContext(), group.getHeaderIconKey()),
                    null,
                    null,
                    null,
                    new ImageLoaderImageView.IImageProcessor() {
                        @Override
                        public Drawable process(BitmapDrawable bitmapDrawable) {
                            UiUtil.tintDrawable(bitmapDrawable,
                                    getContainerViewHolder().getPerson().getColor(getContext()));
                            return bitmapDrawable;
                        }
                    });

            // Resetting the width and removing the old listener means a recycled cell always lays
            // out the new group. It also stops the previous group's listener from re-laying out
            // stale items.
            this.lastWidth = 0;
            if (this.layoutListener != null) {
                removeOnLayoutChangeListener(layoutListener);
                layoutListener = null;
            }

            layoutListener = new LayoutWidthListener(this, group);
            addOnLayoutChangeListener(layoutListener);


            // A recycled cell already has a width, so it lays out now; a new cell waits for the
            // layout listener.
            if (getWidth() > 0) {
                layoutItems(group, getWidth());
            }

            // build the page indicator
            pageIndicator.removeAllViews();
            // Reset so that setPageIndicatorColor(0) below repaints the new dots.
            currentPage = -1;
            // A single item gets no dots and, from layoutItems, no snap listener.
            if (group.getExploreMoreItems().size() <= 1) {
                pageIndicator.setVisibility(GONE);
            } else {
                currentPage = -1;
                pageIndicator.setVisibility(VISIBLE);

                int size = getResources().getDimensionPixelOffset(R.dimen.wp_explore_more_page_indicator_size);
                int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);

                LinearLayout.LayoutParams viewLp = new LinearLayout.LayoutParams(size, size);
                viewLp.setMarginStart(padding);
                viewLp.setMarginEnd(padding);

                // One dot per item; all dots share the same size and margin params.
                for (int i = 0; i < group.getExploreMoreItems().size(); i++) {
                    ImageView v = new ImageView(getContext());
                    pageIndicator.addView(v, viewLp);
                }
                // The first page starts selected.
                setPageIndicatorColor(0);

            }
        }
    }

    @Override
    public void initViews() {
        title = findViewById(R.id.wp_explore_more_title);
        recyclerView = findViewById(R.id.wp_explore_more_recyclerview);
        pageIndicator = findViewById(R.id.wp_explore_more_page_indicator);
        image = findViewById(R.id.wp_explore_more_image);
    }

    @Override
    public void onMenuLinkOpen(Context context, IPEPerson person, String linkName, String linkUrl) {
        getContainerViewHolder().getHost().onMenuLinkOpen(context, person, linkName, linkUrl);
    }


}
