/*
 * Binds SpringboardItems to springboard button views and launches an item when its view is tapped.
 * getView reuses a passed-in view and caches its children in a ViewHolder stored as a view tag. It
 * also stores the item itself under another tag, so getItemFromView, updateContentDescription and
 * refreshBadge can recover it later. The badge number comes from the item's sort order.
 * refreshBadge recomputes that number for feature items, writes it back to the item, and redraws
 * both the badge and the accessibility text. Each bind also starts staggered icon and title
 * animations.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;
import java.util.Map;

/**
 * An adapter for a list of SpringboardItems.
 */
class SpringboardMenuAdapter {
    private final Activity activity;
    private final List<SpringboardItem> items;

    private class ViewHolder {
        ImageView icon;
        TextView badge;
        TextView title;
    }

    SpringboardMenuAdapter(Activity activity, List<SpringboardItem> items) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * A positive count shows the number formatted for the current locale, and -1 shows a fixed
     * string resource with no count; anything else hides the badge with GONE. In both visible
     * cases the end margin is a negative quarter of the badge width; a width of 40 px, for
     * example, gives a margin of -10 px, so the badge hangs past the icon's end edge.
     */
    private void updateBadge(ViewHolder viewHolder, int count) {
        if(count > 0) {
            viewHolder.badge.setText(String.format(LocaleUtil.getCurrentLocale(), "%d", count));
            viewHolder.badge.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.badge.getLayoutParams();
            params.setMarginEnd(-params.width / 4);
            viewHolder.badge.setLayoutParams(params);
        } else if(count == -1) {
            viewHolder.badge.setText(R.string.wp_general_bang);
            viewHolder.badge.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.badge.getLayoutParams();
            params.setMarginEnd(-params.width / 4);
            viewHolder.badge.setLayoutParams(params);
        } else {
            viewHolder.badge.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the item stored on the view by getView, or null for a view that getView has not
     * bound.
     */
    static SpringboardItem getItemFromView(View view) {
        return (SpringboardItem) view.getTag(R.id.wp_key_tag_button);
    }

    /**
     * CustomFeature items launch themselves. Other items go through SessionUtil.launchIntent with
     * their title and the fixed arguments shown.
     */
    private void launchItem(final SpringboardItem item, @NonNull final Intent intent) {
        if (item instanceof CustomFeature) {
            ((CustomFeature) item).launchDirect(activity, intent);
        } else {
            SessionUtil.launchIntent(activity, intent, item.getTitle(), false, 423, CustomFeature.WPFeatureType.UNKNOWN);
        }
    }

    @NonNull
    public View getView(int position, View view, final ViewGroup parent) {
        // A null view is inflated fresh; on API 17 only, a separate layout is used. A recycled
        // view is rebound as it is.
        if (view == null) {
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 ? R.layout.wp_spr_main_menu_button_v17 : R.layout.wp_spr_main_menu_button, parent, false);
        }

        // The child lookups happen once per view; later binds reuse the cached holder.
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.wp_key_tag_viewholder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder();

            viewHolder.icon = view.findViewById(R.id.MainMenuButton_Image);
            viewHolder.badge = view.findViewById(R.id.MainMenuButton_Badge);
            viewHolder.title = view.findViewById(R.id.MainMenuButton_Text);

            view.setTag(R.id.wp_key_tag_viewholder, viewHolder);
        }

        final SpringboardItem item = items.get(position);;
        view.setTag(R.id.wp_key_tag_button, item);

        final Drawable drawable = item.getIcon(activity);
        final ImageView iconView;

        // When the item has no drawable, the icon is cleared first so a recycled view does not
        // show the previous item's image. It is then filled asynchronously only if the item is an
        // ImageRequest that ImageLoader2 can load; on failure it stays empty.
        if (drawable != null) {
            viewHolder.icon.setImageDrawable(drawable);
        } else {
            viewHolder.icon.setImageDrawable(null);
            iconView = viewHolder.icon;
            if (item instanceof ImageRequest && ImageLoader2.canLoad((ImageRequest)item)) {
                ImageLoader2.loadImage(viewHolder.icon.getContext(), ((ImageRequest) item), new ImageCallback() {
                    @Override
                    public void onSuccess(BitmapDrawable result, ImageRequest request) {
                        if (iconView != null) {
                            iconView.setImageDrawable(result);
                        }
                    }

                    @Override
                    public void onFailure(ImageRequest request) {
                        // Do nothing.
                    }
                });
            }
        }

        // The sort order value is read as the badge number: above 0 is a count, and -1 is an alert
        // without a count.
        int badgeNumber = item.getSortOrder();
        updateBadge(viewHolder, badgeNumber);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is created at tap time, not at bind time, so it reflects the session
                // as it is then.
                final Intent intent = item.createIntent(activity);

                if (intent != null) {
                    launchItem(item, intent);
                } else if (item instanceof CustomFeature) {
                    // An item without an intent is opened only if it is an FDI custom feature; any
                    // other such tap does nothing.
                    if (((CustomFeature)item).getFeatureType() == CustomFeature.WPFeatureType.FDI) {
                        ((CustomFeature) item).open(activity, null, null);
                    }
                }
            }
        });

        viewHolder.title.setText(item.getTitle());

        updateContentDescription(view, badgeNumber);

        Animation boopAnimation = AnimationUtils.loadAnimation(activity, R.anim.wp_boop);
        // Each position starts 50 ms after the previous one, so position 3 starts after 150 ms.
        // Tension 4.0 makes the icon overshoot before settling.
        int offset = position * 50;
        boopAnimation.setStartOffset(offset);
        boopAnimation.setInterpolator(new OvershootInterpolator(4.0f));
        viewHolder.icon.setAnimation(boopAnimation);

        Animation appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.wp_appear);
        appearAnimation.setDuration(activity.getResources().getInteger(R.integer.wp_main_animationduration));
        appearAnimation.setStartOffset(offset);
        viewHolder.title.setAnimation(appearAnimation);

        return view;
    }

    /**
     * The title is followed by a line that announces new notifications. A positive number selects
     * a plural string with that count, -1 selects a string without a count, and 0 adds nothing.
     */
    void updateContentDescription(View view, int badgeNumber) {
        SpringboardItem item = getItemFromView(view);
        String contentDescription = item.getTitle();
        if (badgeNumber > 0) {
            contentDescription += "\n" + activity.getResources().getQuantityString(R.plurals.wp_springboard_new_notifications_accessibility_text, badgeNumber, badgeNumber);
        } else if (badgeNumber == -1) {
            contentDescription += "\n" + activity.getString(R.string.wp_springboard_new_notifications_no_count_accessibility_text);
        }

        view.setContentDescription(contentDescription);
    }

    /**
     * Updates the springboard view badge with the current badge count
     *
     * @param view The view of a single SpringboardItem
     * @param badgeCounts Map of feature badge counts for the current patient
     */
    void refreshBadge(View view, Map<String, Integer> badgeCounts) {
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.wp_key_tag_viewholder);
        SpringboardItem item = getItemFromView(view);

        // Only SpringboardFeatureItem badges are recomputed from the map; other items keep their
        // badge. The new number is saved through setSortOrder so a later getView shows the same
        // value.
        if (item instanceof SpringboardFeatureItem) {
            final SpringboardFeatureItem featureItem = (SpringboardFeatureItem) item;
            BaseFeatureType featureType = featureItem.getFeatureType();
            int badgeNumber = featureType.makeBadgeNum(badgeCounts);
            // Update the feature item with the new badge number
            featureItem.setSortOrder(badgeNumber);
            updateBadge(viewHolder, badgeNumber);
            updateContentDescription(view, badgeNumber);
        }
    }
}
