/*
 * Shows one explore-more card: an optional icon, a title tinted with the organization theme color,
 * a body text, and the item's action buttons. bind hides the icon when no image source can be made
 * from the item's icon key. It also sets accessibility so that the title alone announces both
 * title and body. The body and the card container are skipped by accessibility, while the action
 * buttons stay reachable.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem;

public class ExploreMoreViewHolder extends RecyclerView.ViewHolder {

    private ImageLoaderImageView imageView;
    private TextView titleView;
    private TextView bodyView;
    private FeedActionButtonsControl actionButtons;

    public ExploreMoreViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.wp_hmp_explore_more_item_image);
        titleView = itemView.findViewById(R.id.wp_hmp_expre_more_item_title);
        bodyView = itemView.findViewById(R.id.wp_hmp_explore_more_item_body);
        actionButtons = itemView.findViewById(R.id.wp_feed_buttons_control);
    }

    public void bind(ExploreMoreItem item, IPEPerson currentPerson, HomePageMenuListener menuListener) {
        // A null data source hides the image, so a recycled card does not keep a previous icon on
        // screen.
        IImageDataSource iconDataSource = HomeImageLoader.createImageDataSource(itemView.getContext(), item.getIconKey());
        if (iconDataSource != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.loadImage(iconDataSource, null, null, null, null);
        } else {
            imageView.setVisibility(View.GONE);
        }

        titleView.setText(item.getTitleDisplayText());
        titleView.setTextColor(ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme()
                                .getBrandedColor(titleView.getContext(), IPETheme.BrandedColor.TINT_COLOR));
        bodyView.setText(item.getBodyDisplayText());
        // The item is both the action source and the source passed to click handling. The link
        // source is null. Passing true makes the button container vertical on every bind.
        actionButtons.bind(item, null, currentPerson, menuListener, item, true);

        // The title carries the body text too, so the body is marked not important below and is
        // not read twice.
        titleView.setContentDescription(item.getTitleDisplayText() + ".  " + item.getBodyDisplayText());
        titleView.setFocusable(true);
        bodyView.setFocusable(false);
        // The container is not focusable, so focus moves straight to the title and then to the
        // buttons.
        itemView.setFocusable(false);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        bodyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        actionButtons.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
