/*
 * Builds a row of tabs from TabItem data and keeps exactly one marked as selected. setItems
 * inflates one child view per item and wraps each in a TabItemHolder, which binds icon, label and
 * badge and handles clicks. A click goes from the holder to this view's onValueSelected, which
 * first forwards the id to the external listener and then flips only the holders whose state must
 * change, animating label size and icon margin. setTintColor must be called before setItems for
 * the ripple background, because that is chosen only when each holder is built.
 */
package com.brivitra.patientengagement.todo.shared;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils.DrawableTintUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements IntValueListener {
    private IntValueListener listener;
    /**
     * One holder per tab, in the order given to setItems; null until setItems runs.
     */
    private List<TabItemHolder> items;
    /**
     * White acts as "no tint": holders then get no ripple background.
     */
    private int tintColor = Color.WHITE;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // region Public Interface
    public void setItems(List<TabItem> items, int selectedItem) {
        // Each child is inflated with attachToRoot false and then added with the shared weight-1
        // params, so every tab gets an equal share of the row along the layout's orientation.
        this.items = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int i = 0; i < items.size(); i++) {
            View inflatedView = inflater.inflate(R.layout.wp_todo_bottom_navigation_item, this, false);
            addView(inflatedView, params);
            // The holder whose id equals selectedItem starts selected without animation; if no id
            // matches, none is selected.
            this.items.add(new TabItemHolder(items.get(i), inflatedView, items.get(i).id == selectedItem, this));
        }
    }

    /**
     * Does nothing before setItems; otherwise rebinds every holder whose item id matches, so
     * duplicate ids all get the count.
     */
    public void setBadgeCount(int id, int count) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem().id == id) {
                items.get(i).setBadge(count);
            }
        }
    }
    // endregion

    // region IntValueListener
    @Override
    public void onValueSelected(int newValue) {
        // The external listener is told before the tab states change, and it is called even when
        // the tapped tab was already selected.
        if (listener != null) {
            listener.onValueSelected(newValue);
        }
        // Only tabs whose state actually differs are touched. Example: ids 1, 2, 3 with 1 selected
        // and 3 tapped: tab 1 animates to inactive, tab 3 to active, tab 2 is left alone.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected && items.get(i).item.id != newValue) {
                items.get(i).setSelected(false);
            } else if (!items.get(i).selected && items.get(i).item.id == newValue) {
                items.get(i).setSelected(true);
            }
        }
    }

    /**
     * Binds one inflated tab view to its TabItem and remembers whether it is selected, so
     * updateState can tell a real change from a repeat.
     */
    protected class TabItemHolder implements OnClickListener {
        private TabItem item;
        private boolean selected;
        /**
         * This is the enclosing view, so clicks go through its onValueSelected rather than
         * straight to the external listener.
         */
        private IntValueListener listener;
        private ImageView iconView;
        private TextView labelView;
        private TextView badgeView;

        TabItemHolder(TabItem item, View view, boolean selected, IntValueListener listener) {
            this.item = item;
            this.selected = selected;
            this.listener = listener;
            iconView = view.findViewById(R.id.wp_icon);
            labelView = view.findViewById(R.id.wp_label);
            badgeView = view.findViewById(R.id.wp_count);
            if (tintColor != Color.WHITE) {
                ColorStateList currentState = ColorStateList.valueOf(tintColor);
                RippleDrawable rippleDrawable = new RippleDrawable(currentState, null, null);
                view.setBackground(rippleDrawable);
            }
            view.setOnClickListener(this);
            bindViews();
            // Passing false applies the initial colours without running the size and margin
            // animations.
            updateState(this.selected, false);
        }

        /**
         * Values come from getDimension, which returns pixels, so the text size is applied in px
         * units.
         */
        private void animateTextSize(float from, float to) {
            ValueAnimator anim = ValueAnimator.ofFloat(from, to);
            anim.setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float yValue = (float) animation.getAnimatedValue();
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, yValue);
                }
            });
            anim.start();
        }

        /**
         * Despite the name, this animates the icon's top margin, so the icon's parent must use
         * RelativeLayout params or the cast fails.
         */
        private void animateTopPadding(float from, float to) {
            ValueAnimator anim = ValueAnimator.ofFloat(from, to);
            anim.setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float yValue = (float) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    newParams.topMargin = (int) yValue;
                    iconView.setLayoutParams(newParams);
                }
            });
            anim.start();
        }

        private void bindViews() {
            iconView.setImageDrawable(item.icon);
            labelView.setText(item.label);
            // Any count of zero or less hides the badge, including the -1 the TabItem docs
            // mention.
            if (item.badgeCount > 0) {
                RelativeLayout.LayoutParams newLayout = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
                // The end margin becomes minus three quarters of the badge's measured width, for
                // example 40 px wide gives -30, pushing the badge partly past its anchor.
                newLayout.setMarginEnd(-(badgeView.getMeasuredWidth() * 3 / 4));
                badgeView.setLayoutParams(newLayout);
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(item.badgeCount + "");
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                badgeView.setVisibility(View.INVISIBLE);
            }
        }

        TabItem getItem() {
            return item;
        }

        public void setSelected(boolean selected) {
            updateState(selected, true);
        }

        /**
         * Animation runs only when animated is true and the state really changes; colours are
         * always reapplied. this.selected is updated last because both animation checks compare
         * against the old value.
         */
        void updateState(boolean selected, boolean animated) {
            if (selected) {
                if (animated && !this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                }
                if (tintColor != 1) {
                    labelView.setTextColor(tintColor);
                    iconView.setImageDrawable(DrawableTintUtils.tintDrawable(item.icon, tintColor));
                }
            } else {
                if (animated && this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }
                // Unselected tabs always use the resource colour, whatever tintColor is.
                int color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.wp_TabBarItemColor);
                labelView.setTextColor(color);
                iconView.setImageDrawable(DrawableTintUtils.tintDrawable(item.icon, color));
            }
            this.selected = selected;
        }

        /**
         * Stores the count on the shared TabItem and rebinds the icon, label and badge.
         */
        void setBadge(int badge) {
            item.badgeCount = badge;
            bindViews();
        }

        // region OnClickListener
        @Override
        public void onClick(View v) {
            listener.onValueSelected(item.id);
        }
        // endregion
    }

    public void setListener(IntValueListener listener) {
        this.listener = listener;
    }

    public void setTintColor(int color) {
        tintColor = color;
    }
    // endregion

    /**
     * Represents a single tab item in the bottom navigation view
     */
    public static class TabItem {
        private int id;
        private Drawable icon;
        private String label;
        private int badgeCount;

        /**
         * Constructor
         *
         * @param id          Unique identifier
         * @param icon        Icon to display
         * @param label       Label to display
         * @param badgeNumber Badge number to display, or -1 to not display a badge
         */
        public TabItem(int id, Drawable icon, String label, int badgeNumber) {
            this.id = id;
            this.icon = icon;
            this.label = label;
            this.badgeCount = badgeNumber;
        }
    }
}
