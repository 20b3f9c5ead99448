/*
 * Binds a MyChartNowFeedItem into a themed card and opens the card's target through a menu item
 * that shares some of the card's views. initViews finds the child views. bindItem fills them from
 * the item and from an optional theme supplied by the IMyChartNowComponentAPI component, and it
 * keeps the item's now-context id. onMenuLinkOpen writes that id onto the patient. Unless
 * accessibility is on, it then hands a MyChartNowMenuItem to onMenuItemClick; that item holds the
 * cell weakly and exposes four of its views as shared elements. While the cell is attached to an
 * Activity window, a listener on the window's shared-element reenter transition fades the card's
 * text back in.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.app.Activity;
import android.content.Context;
import android.transition.Transition;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

import java.lang.ref.WeakReference;

public class MyChartNowFeedCell extends FeedCell {

    private ImageView headerBackground;
    private ImageView headerBackgroundStart;
    private ImageView headerBackgroundEnd;
    private TextView primaryProblemText;
    private TextView locationText;
    private TextView startDateText;
    private TextView endDateText;
    private View whatsNewContainer;
    private TextView whatsNewText;
    private ImageView whatsNewIcon;
    private LinearLayout detailsContainer;
    private ImageView locationIcon;
    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow, and only when the context
     * is an Activity. The same instance is kept so that exactly this listener can be removed
     * later.
     */
    private FadeInTransitionListener transitionListener;
    private ImageView startDateIcon;
    private ImageView endDateIcon;
    private CardView cardView;
    private LinearLayout endDateContainer;

    /**
     * Copied from the bound item in bindItem and written onto the patient in onMenuLinkOpen. It
     * stays null until an item of the right type has been bound.
     */
    private String nowContextId;

    /**
     * Listener for the shared element reenter transition of the window.
     * When the transition starts, the text contained within the MyChart Now
     * feed cell fades in.
     */
    private class FadeInTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {
            // All three views must be bound, including actionButtons from the superclass;
            // otherwise nothing fades. Each view is set fully transparent and then animated to
            // opaque over 150 ms, so the three fade in together as the transition starts.
            if (primaryProblemText != null && detailsContainer != null && actionButtons != null) {
                primaryProblemText.setAlpha(0.0f);
                primaryProblemText.animate().alpha(1.0f).setDuration(150);
                detailsContainer.setAlpha(0.0f);
                detailsContainer.animate().alpha(1.0f).setDuration(150);
                actionButtons.setAlpha(0.0f);
                actionButtons.animate().alpha(1.0f).setDuration(150);
            }
        }

        /**
         * The other callbacks do nothing; only the start of the transition is acted on.
         */
        @Override
        public void onTransitionEnd(Transition transition) {

        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }

    /**
     * Menu feature which launches the MyChart Now view.
     * It supplies the shared elements between this view and the MyChart Now
     * view, and the launch URI to load the MyChart Now view.
     */
    public class MyChartNowMenuItem implements MenuFeature {
        /**
         * Weak, so keeping this menu item does not keep the cell alive; getSharedElements returns
         * null once the cell has been collected.
         */
        private final WeakReference<MyChartNowFeedCell> cellReference;

        @Override
        public String getId() {
            return "mychart_now_home_id";
        }

        /**
         * No display text, no icon and an empty synonym list: the item supplies only its id, its
         * launch URI and the shared elements.
         */
        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public String getLaunchUri() {
            return "epichttp://MyChartNow/Home";
        }

        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        public Pair<View, String>[] getSharedElements() {
            MyChartNowFeedCell cell = cellReference.get();
            // Returns the card, the header background and the header's start and end images, each
            // paired with a transition name string. It returns null if the cell is gone or if any
            // of these four views was never found, for example before initViews.
            if (cell != null && cell.cardView != null && cell.headerBackground != null &&
                    cell.headerBackgroundStart != null && cell.headerBackgroundEnd != null) {
                return new Pair[] {
                        new Pair(cell.cardView, "myChartNowCardExpansion"),
                        new Pair(cell.headerBackground, "myChartNowHeaderBackgroundTransition"),
                        new Pair(cell.headerBackgroundStart, "myChartNowHeaderStartImageTransition"),
                        new Pair(cell.headerBackgroundEnd, "myChartNowHeaderEndImageTransition")};
            }
            else {
                return null;
            }
        }

        /**
         * Private, so only the enclosing cell creates these, passing itself.
         */
        private MyChartNowMenuItem(MyChartNowFeedCell cell) {
            this.cellReference = new WeakReference<>(cell);
        }
    }

    public MyChartNowFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyChartNowFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(AbstractFeedItem feedItem) {
        super.bindItem(feedItem);
        // Items of another type get only the superclass binding; this cell's views and
        // nowContextId stay as they were.
        if (!(feedItem instanceof MyChartNowFeedItem)) {
            return;
        }
        MyChartNowFeedItem myChartNowItem = (MyChartNowFeedItem)feedItem;

        this.nowContextId = myChartNowItem.getNowContextId();
        // The component may be absent. Then feedTheme stays null and the card keeps the look from
        // its layout.
        IMyChartNowComponentAPI myChartNowComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

        IMyChartNowComponentAPI.IMyChartNowItemFeedTheme feedTheme = null;
        if (myChartNowComponent != null) {
            feedTheme = myChartNowComponent.getMyChartNowItemFeedTheme(myChartNowItem.getNowContextId());
        }

        if (feedTheme != null) {
            // We have a custom theme. Overwrite the defaults.
            headerBackground.setBackgroundColor(feedTheme.getCardColor(getContext()));
            headerBackground.setImageDrawable(feedTheme.getBackgroundDrawable(getContext()));
            primaryProblemText.setTextColor(feedTheme.getAccentColor(getContext()));
            // The theme gives colors and a corner radius in dp, not drawable ids: the colors
            // tint the images and the radius rounds the card.
            headerBackgroundStart.setColorFilter(feedTheme.getBackgroundColor());
            headerBackgroundEnd.setColorFilter(feedTheme.getTitleTextColor());
            // The corner radius is converted from dp to pixels for the current display before the
            // card uses it.
            cardView.setRadius(UiUtil.dpToPx(getContext(), feedTheme.getCornerRadius()));
            startDateIcon.setColorFilter(feedTheme.getSubtitleTextColor());
            endDateIcon.setColorFilter(feedTheme.getDividerColor());
        }

        // The what's-new icon is tinted with the color of the person on the container view holder.
        // With no holder, person or context, the icon's tint is left unchanged.
        if (getContainerViewHolder() != null && getContainerViewHolder().getPerson() != null &&
                getContext() != null) {
            whatsNewIcon.setColorFilter(getContainerViewHolder().getPerson().getColor(getContext()));
        }

        // These four texts are set on every bind, even when they are empty; only the what's-new
        // block and the end-date row are ever hidden.
        primaryProblemText.setText(myChartNowItem.getEncounterReasonDisplayText());
        startDateText.setText(myChartNowItem.getStartDateDisplayText());
        endDateText.setText(myChartNowItem.getEndDateDisplayText());
        locationText.setText(myChartNowItem.getDepartmentDisplayText());

        // Blank what's-new text hides the whole container rather than showing an empty row. Both
        // branches set visibility, so a reused cell does not keep the previous item's state.
        if (StringUtils.isBlank(myChartNowItem.getWhatsNewDisplayText())) {
            whatsNewContainer.setVisibility(View.GONE);
        }
        else {
            whatsNewText.setText(myChartNowItem.getWhatsNewDisplayText());
            whatsNewContainer.setVisibility(View.VISIBLE);
        }

        // The end-date text was already set above. A blank value hides the whole row, icon
        // included, by hiding its container.
        if (StringUtils.isBlank(myChartNowItem.getEndDateDisplayText())) {
            endDateContainer.setVisibility(View.GONE);
        }
        else {
            endDateContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        // The superclass runs first so its views are found too. bindItem needs every lookup here
        // to be done before it runs, or its field access fails with a null pointer.
        super.initViews();
        cardView = findViewById(R.id.wp_feed_mychart_now_cardview);
        headerBackground = findViewById(R.id.wp_feed_mychart_now_header_background);
        headerBackgroundStart = findViewById(R.id.wp_feed_mychart_now_header_background_start);
        headerBackgroundEnd = findViewById(R.id.wp_feed_mychart_now_header_background_end);
        primaryProblemText = findViewById(R.id.wp_feed_mychart_now_primary_problem_text);
        detailsContainer = findViewById(R.id.wp_feed_mychart_now_details);
        locationText = findViewById(R.id.wp_feed_mychart_now_location_text);
        startDateText = findViewById(R.id.wp_feed_mychart_now_start_date_text);
        endDateText = findViewById(R.id.wp_feed_mychart_now_end_date_text);
        whatsNewContainer = findViewById(R.id.wp_feed_mychart_now_whats_new_container);
        whatsNewText = findViewById(R.id.wp_feed_mychart_now_whats_new_text);
        whatsNewIcon = findViewById(R.id.wp_feed_mychart_now_whats_new_icon);
        locationIcon = findViewById(R.id.wp_feed_mychart_now_location_icon);
        startDateIcon = findViewById(R.id.wp_feed_mychart_now_start_date_icon);
        endDateIcon = findViewById(R.id.wp_feed_mychart_now_end_date_icon);
        endDateContainer = findViewById(R.id.wp_feed_mychart_now_end_date_container);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Create the transition listener and add it to the set of reenter listeners on the window
        if (getContext() instanceof Activity) {
            // A fresh listener is created on each attach. When the context is not an Activity, no
            // fade-in is set up.
            transitionListener = new FadeInTransitionListener();
            ((Activity) getContext()).getWindow().getSharedElementReenterTransition().addListener(transitionListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Remove the listener at this point so it doesn't build up
        if (getContext() instanceof Activity && transitionListener != null) {
            ((Activity) getContext()).getWindow().getSharedElementReenterTransition().removeListener(transitionListener);
            // Cleared so that a second detach without an attach in between does nothing.
            transitionListener = null;
        }
        // The superclass detach runs only after the listener has been removed.
        super.onDetachedFromWindow();
    }

    @Override
    public void onMenuLinkOpen(Context context, IPEPerson person, String linkUri, String linkText) {
        // Update the NowContextId of the patient
        if (person instanceof IPEPatient) {
            ((IPEPatient)person).setNowContextId(nowContextId);
        }
        // With accessibility off, the click goes through onMenuItemClick with a menu item that
        // carries this cell's shared elements. On that path the given linkUri and linkText are not
        // used, because the item supplies its own launch URI.
        if (!AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            onMenuItemClick(context, person, new MyChartNowMenuItem(this));
        }
        else {
            // Open the menu link normally if accessibility is enabled.
            super.onMenuLinkOpen(context, person, linkUri, linkText);
        }
    }
}
