package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * This is the view that's used for each row in the menus page. It has items details like the
 * feature icon and feature label.
 */
public class MenuRowView extends LinearLayout {
    /**
     * Basic interface for row items displayed in row views.
     */
    public interface RowItem {
        /**
         * Get the display text.
         * 
         * @return The CharSequence being displayed.
         */
        CharSequence getDisplayText();

        /**
         * Get the sub display text.
         * 
         * @return The CharSequence being displayed.
         */
        CharSequence getSubDisplayText();

        /**
         * Get the icon for the context.
         * 
         * @param context The context in which to show the icon.
         * @return An {@link IImageDataSource} that holds the image data for the icon.
         */
        IImageDataSource getIcon(Context context);

        MenuFeature getFeature();

        String getMatchedDescription();
    }

    private TextView titleText;
    private TextView subText;
    private ImageLoaderImageView icon;
    private View spacer;

    public MenuRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindViews() {
        titleText = findViewById(R.id.wp_menu_row_text);
        icon = findViewById(R.id.wp_menu_row_image);
        spacer = findViewById(R.id.wp_menu_row_spacer);
        subText = findViewById(R.id.wp_menu_row_subtext);
    }

    /**
     * Binds a row item in the view.
     * 
     * @param item The {@link RowItem} which holds the content to be displayed.
     * @param isInRoot True if the spacer should be hidden.
     * @param person The person whose color is used to tint the icon.
     */
    public void bind(
        RowItem item,
        boolean isInRoot,
        final IPEPerson person) {
        // Children are looked up once, on the first bind, and then reused when rows are recycled.
        if (titleText == null) {
            bindViews();
        }
        titleText.setText(
                item.getDisplayText());
        // A blank subtitle removes the view from layout with GONE, so the row shrinks.
        if (StringUtils.isBlank(
                item.getSubDisplayText())) {
            subText.setVisibility(
                    View.GONE);
        } else {
            subText.setVisibility(
                    VISIBLE);
            subText.setText(
                    item.getSubDisplayText());
        }
        IImageDataSource imageSource = item.getIcon(
                icon.getContext());
        if (imageSource == null) {
            // INVISIBLE rather than GONE, so titles stay aligned whether or not a row has an icon.
            icon.setVisibility(
                    INVISIBLE);
        } else {
            icon.setVisibility(
                    VISIBLE);
            icon.loadImage(
                    imageSource,
                    null,
                    null,
                    null,
                    new ImageLoaderImageView.IImageProcessor() {
                        @Override
                        public Drawable process(
                                BitmapDrawable image) {
                            // Tints the loaded bitmap in place with the person's colour. person
                            // must not be null when the image loads.
                            UiUtil.tintDrawable(
                                    image,
                                    person.getColor(
                                            getContext()));
                            return image;
                        }
                    });
        }
        // Rows in the root menu hide the spacer; nested rows show it.
        spacer.setVisibility(
                isInRoot ? View.GONE : View.VISIBLE);
    }

}
