/*
 * Builds a row of tappable navigation items, each inflated from one item layout and wrapped by a
 * NavigationItemViewHolder that binds its icon, label and badge and keeps its selection flag.
 * populateItems, or setItems which fills in resource defaults, must run before badges can be set
 * or clicks handled, and each call replaces the earlier items. A tap on an unselected item reaches
 * this view's onItemClick through its holder. onItemClick first notifies the external listener and
 * then moves the selection, animating label size and icon margin only for the holders whose state
 * changes.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements INavigationItemClickListener{
    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One entry of the bar, built either with a ready Drawable or with an image source that the
     * icon view loads; loadIcon checks the Drawable first. badgeCount is changed in place by the
     * holder's setBadgeCount.
     */
    public static class NavigationItem {
        private int itemId;
        private Drawable icon;
        private String title;
        private int badgeCount;
        private IImageDataSource imageSource;

        public NavigationItem(int itemId, Drawable icon, String title, int badgeCount) {
            this.itemId = itemId;
            this.icon = icon;
            this.title = title;
            this.badgeCount = badgeCount;
        }

        public NavigationItem(int itemId, IImageDataSource imageSource, String title, int badgeCount) {
            this.itemId = itemId;
            this.imageSource = imageSource;
            this.title = title;
            this.badgeCount = badgeCount;
        }
    }

    /**
     * One holder per item, in display order; it stays null until populateItems runs, which is why
     * setBadgeCount checks for null.
     */
    List<NavigationItemViewHolder> viewHolders;
    /**
     * Outside receiver of clicked item ids; it is set through setListener and may stay null.
     */
    INavigationItemClickListener listener;

    /**
     * Sets the initial items for the navigation bar with a selected item
     * @param items The navigation items for the menu
     * @param selectedItemId The item to be selected by default
     */
    public void setItems(List<NavigationItem> items, int selectedItemId, int selectedItemColor){
        int inactiveColor = getContext().getResources().getColor(R.color.wp_TabBarItemColor);
        int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.wp_bottom_navigation_icon_size);
        // Defaults that setItems supplies: inactive tint from the tab bar color resource, ripple
        // on, label colored by selection state rather than by theme, and icon size from the
        // dimension resource.
        populateItems(items, selectedItemId, selectedItemColor, inactiveColor, true, false, iconSize);
    }

    /**
     * Builds a fresh holder list and replaces the item views, so calling this again shows only the
     * new items.
     */
    public void populateItems(List<NavigationItem> items, int activeItemId, int activeColor, int inactiveColor, boolean showRipple, boolean labelTextUsesThemeColor, int iconSizePx){
        // Holders from an earlier call are dropped together with their views, so old selection and
        // badge state never carry over.
        removeAllViews();
        viewHolders = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // All items share these params, MATCH_PARENT in both dimensions with weight 1, so the
        // layout divides its space among items in equal weights.
        int wrapContent = LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        layoutParams.weight = 1;

        for(int i = 0; i< items.size(); i++){
            // Inflated without attaching so that super.addView can add it with the weighted params
            // above.
            View itemView = inflater.inflate(R.layout.wp_gen_bottom_navigation_item, this, false);
            super.addView(itemView, layoutParams);
            // An item starts selected when its id equals activeItemId; if no id matches, none
            // starts selected, and duplicate ids would all start selected.
            viewHolders.add(new NavigationItemViewHolder(items.get(i), itemView, items.get(i).itemId == activeItemId, activeColor, inactiveColor, showRipple, labelTextUsesThemeColor, iconSizePx, this));
        }
    }

    /**
     * Sets the notification badge on a nav item
     * @param itemId The item id to update
     * @param badgeCount The number of notifications to show (zero to clear the value)
     */
    public void setBadgeCount(int itemId, int badgeCount){
        // Before populateItems this does nothing; every holder whose item has the id is updated,
        // not just the first.
        if(viewHolders != null){
            for(int i = 0; i<viewHolders.size(); i++){
                if(viewHolders.get(i).getItem().itemId == itemId){
                    viewHolders.get(i).setBadgeCount(badgeCount);
                }
            }
        }
    }

    /**
     * Reached from a holder's onClick. The outside listener hears about the click before the
     * selection changes. The loop deselects only selected holders with another id and selects only
     * an unselected holder with this id, so holders already in the right state are not
     * re-animated: with items 1, 2, 3 and 1 selected, tapping 3 deselects 1, leaves 2 alone and
     * selects 3.
     */
    @Override
    public void onItemClick(int itemId) {
        if(listener != null){
            listener.onItemClick(itemId);
        }
        for(int i = 0; i< viewHolders.size(); i++){
            if(viewHolders.get(i).selected && viewHolders.get(i).item.itemId != itemId){
                viewHolders.get(i).setSelected(false);
            } else if(!viewHolders.get(i).selected && viewHolders.get(i).item.itemId == itemId){
                viewHolders.get(i).setSelected(true);
            }
        }
    }

    public void setListener(INavigationItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Ties one inflated item view to its NavigationItem and keeps the selection flag, colors and
     * click receiver that later restyling needs.
     */
    protected class NavigationItemViewHolder implements View.OnClickListener {
        private ImageLoaderImageView icon;
        private TextView labelView;
        private TextView countView;

        private NavigationItem item;
        private boolean selected;
        private INavigationItemClickListener listener;

        private int activeColor;
        private int inactiveColor;
        private boolean useThemeTextColor;

        public NavigationItemViewHolder(NavigationItem item, View itemView, boolean selected, int activeColor, int inactiveColor, boolean showRipple, boolean labelTextUsesThemeColor, int iconSizePx, INavigationItemClickListener listener) {
            this.item = item;
            this.selected = selected;
            this.listener = listener;

            this.activeColor = activeColor;
            this.inactiveColor = inactiveColor;
            this.useThemeTextColor = labelTextUsesThemeColor;

            // The icon is forced to a square of iconSizePx before any image is set.
            icon = itemView.findViewById(R.id.wp_icon);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = iconSizePx;
            params.height = iconSizePx;
            icon.setLayoutParams(params);

            labelView = itemView.findViewById(R.id.wp_label);
            countView = itemView.findViewById(R.id.wp_count);

            // The ripple is tinted with the active color; without showRipple the item layout's own
            // background stays.
            if(showRipple){
                ColorStateList color = ColorStateList.valueOf(this.activeColor);
                Drawable rippleDrawable = new RippleDrawable(color, null, null);
                itemView.setBackground(rippleDrawable);
            }

            // Clicks go to onClick, which forwards only for unselected items.
            itemView.setOnClickListener(this);

            // The initial state is applied with animate false, so label size and icon margin keep
            // the item layout's values until the first change.
            bindContent();
            updateSelection(this.selected, false);
        }


        /**
         * Animates the label over 300 ms between two pixel sizes; getDimension returns pixels,
         * hence COMPLEX_UNIT_PX.
         */
        private void animateTextSize(float fromSize, float toSize){
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromSize, toSize);
            valueAnimator.setDuration(300);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);
                }
            });
            valueAnimator.start();
        }

        /**
         * Moves the icon's top margin over 300 ms, truncating each frame to whole pixels; the cast
         * requires the icon's parent in the item layout to be a RelativeLayout.
         */
        private void animateTopMargin(float fromSize, float toSize){
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromSize, toSize);
            valueAnimator.setDuration(300);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
                    layoutParams.topMargin = (int)animatedValue;
                    icon.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.start();
        }

        /**
         * A Drawable icon is tinted and shown directly; otherwise the image source is loaded with
         * a processor that tints the bitmap before display; with neither, the icon is cleared.
         * Callers pass the color that matches the selection state.
         */
        private void loadIcon(final int colorToSet){
            if(this.item.icon != null){
                Drawable toUse = this.item.icon;
                UiUtil.tintDrawable(toUse, colorToSet);
                icon.setImage(toUse);

            } else if(this.item.imageSource != null) {
                icon.loadImage(this.item.imageSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable sourceImage) {
                        UiUtil.tintDrawable(sourceImage, colorToSet);
                        return sourceImage;
                    }
                });
            } else {
                icon.setImage(null);
            }
        }

        /**
         * Loads the icon in the color of the item's current selection state, so a badge change
         * keeps an unselected item in the inactive tint.
         */
        private void bindContent(){
            loadIcon(this.selected ? this.activeColor : this.inactiveColor);

            this.labelView.setText(this.item.title);

            // The badge shows only above zero; zero or a negative count hides it with INVISIBLE,
            // so the badge view keeps its layout space.
            if(this.item.badgeCount > 0){
                this.countView.setVisibility(VISIBLE);
                this.countView.setText("" + this.item.badgeCount);
            } else {
                this.countView.setVisibility(View.INVISIBLE);
            }
        }

        public NavigationItem getItem() {
            return item;
        }

        public void setSelected(boolean selected) {
            updateSelection(selected, true);
        }

        /**
         * The new state is compared with the stored one before it is overwritten, so animation
         * runs only when the state changes and animate is true. With theme text color on, the
         * label uses the theme's secondary text color in both states and only the icon tint
         * differs.
         */
        public void updateSelection(boolean selected, boolean animate) {
            int fallbackTextColor = UiUtil.resolveColor(this.labelView.getContext(), android.R.attr.textColorSecondary);
            if(selected){
                if(animate && !this.selected) {
                    animateTextSize(this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopMargin(this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                }
                this.labelView.setTextColor(this.useThemeTextColor ? fallbackTextColor : this.activeColor);
                loadIcon(this.activeColor);
            } else {
                if(animate && this.selected) {
                    animateTextSize(this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopMargin(this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            this.labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }
                this.labelView.setTextColor(this.useThemeTextColor ? fallbackTextColor : this.inactiveColor);
                loadIcon(this.inactiveColor);
            }

            // This assignment must stay last, because the checks above read the old value.
            this.selected = selected;
        }

        /**
         * Writes the count into the item and rebinds icon, label and badge.
         */
        public void setBadgeCount(int badgeCount) {
            this.item.badgeCount = badgeCount;
            bindContent();
        }

        /**
         * Tapping the already selected item does nothing; the listener here is the bar itself,
         * passed in by populateItems.
         */
        @Override
        public void onClick(View v) {
            if(!selected){
                listener.onItemClick(item.itemId);
            }
        }
    }
}
