/*
 * Shows a circular quick link with an icon and a label below it, which shrinks and moves between
 * two points as FloatingButton progress runs from 0 to 1. The superclass constructor inflates the
 * layout and calls bindViews, which caches child views and default sizes, and then refresh.
 * setStartPosition and setEndPosition replace those sizes from the caller's geometry, and bind
 * attaches a model and tints the circle. refresh fills the label, loads the icon and sets the
 * accessibility text. updateLayout, run by setProgress and refresh, resizes the circle and icon
 * margins and slides and fades the label, while taps on the circle go to the listener.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;

public class QuickLinkButton extends FloatingButton implements View.OnClickListener {

    @SuppressWarnings("unused")
    public QuickLinkButton(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public QuickLinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public QuickLinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The superclass no-argument constructor inflates nothing, so every view field stays null
     * after this constructor.
     */
    @Deprecated()
    public QuickLinkButton() {
    }

    /**
     * These fields have no initializers, so values set by bindViews during the superclass
     * constructor survive; an initializer here would overwrite them once super returns.
     */
    protected ImageLoaderImageView iconView;
    protected TextView labelView;

    protected QuickLinkModel item;
    protected IImageDataSource iconSource;
    protected Drawable circleBackground;
    protected FrameLayout circleView;

    /**
     * True when the bound feature launches the same URI as the more-menu item; only the shadow
     * tint in setProgress reads it.
     */
    private boolean isViewAllItem;

    protected int iconMarginStart;
    protected int iconMarginEnd;
    private int textMargin;

    private int textWidth;
    private int expandedSize;
    private int collapsedSize;
    private int marginSize;

    private HomePageMenuListener selectionListener;

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isViewAllItem){
                int startColor = Color.DKGRAY;
                int endColor = Color.WHITE;
                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                // The shadow blends from dark gray at progress 0 to white at 1, so 0.5 gives the
                // gray halfway between them.
                int evaluatedColor = (int)argbEvaluator.evaluate(progress, startColor, endColor);
                this.circleView.setOutlineAmbientShadowColor(evaluatedColor);
                this.circleView.setOutlineSpotShadowColor(evaluatedColor);
            }
        }
    }

    @Override
    protected void bindViews(View view) {
        iconView = view.findViewById(R.id.wp_quicklink_icon);
        labelView = view.findViewById(R.id.wp_quicklink_text);
        circleView = view.findViewById(R.id.wp_quicklink_circle);

        // This drawable draws a circle.
        circleBackground = getResources().getDrawable(R.drawable.wp_menu_circle_background);
        UiUtil.tintDrawable(circleBackground, getResources().getColor(R.color.wp_White));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Full hyphenation, on API 23 and later, lets long labels break inside the fixed text
            // width.
            labelView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }

        textWidth = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_width);
        expandedSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
        collapsedSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);
        marginSize = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);

        iconMarginStart = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        iconMarginEnd = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);

        textMargin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
    }

    @Override
    protected void updateLayout(float progress) {
        super.updateLayout(progress);

        // The circle goes from expandedSize at progress 0 to collapsedSize at 1, truncated to int;
        // with 96 and 40, progress 0.5 gives 68.
        int size = interpolate(progress, expandedSize, collapsedSize);
        FrameLayout.LayoutParams circleParams = (FrameLayout.LayoutParams) circleView.getLayoutParams();
        circleParams.height = size;
        circleParams.width = size;
        circleView.setLayoutParams(circleParams);

        // Reposition the icon and text
        int iconMargin = interpolate(progress, iconMarginStart, iconMarginEnd);
        ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
        iconParams.setMargins(iconMargin,iconMargin,iconMargin,iconMargin);
        iconView.setLayoutParams(iconParams);

        float textProgress = progress * 3; // Get the text to move faster.
        // Clamping makes the label finish moving and become fully transparent from progress 1/3
        // onward; progress 0.2 gives textProgress 0.6 and alpha 0.4.
        if (textProgress > 1) {
            textProgress = 1;
        }
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) labelView.getLayoutParams();
        int margin = textMargin;
        int top = circleParams.topMargin;

        textParams.width = textWidth;

        // The label starts one margin below the circle and ends one margin inside it; with top 0,
        // size 96 and margin 8 it moves from 104 to 88.
        top = interpolate(textProgress,
                top + size + margin,
                top + size - margin);
        textParams.setMargins(textParams.leftMargin, top, textParams.rightMargin, textParams.bottomMargin);
        labelView.setLayoutParams(textParams);

        labelView.setAlpha(1 - textProgress);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_hmp_quicklink;
    }

    /**
     * The starting distance, in pixels, from the top of the view to the bottom of the start frame.
     */
    public float getStartFrameBottom() {
        return getStartLocationFrameY() + getStartFrameHeight();
    }

    /**
     * The starting height of the frame in pixels.
     */
    public float getStartFrameHeight() {
        // The label height comes from layout, so before the first layout pass it is 0 and the
        // result is only expandedSize plus marginSize.
        return expandedSize + labelView.getHeight() + marginSize;
    }

    @Override
    protected void refresh() {
        super.refresh();

        if (item != null && item.getFeature() != null) {
            labelView.setText(item.getFeature().getDisplayText());
        } else {
            labelView.setText("");
        }

        if (iconSource != null) {
            // The processor reads the item field when the image arrives, so it tints with the
            // secondary color of whichever model is bound at that moment.
            iconView.loadImage(iconSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable process(BitmapDrawable loadedImage) {
                    if (item != null && loadedImage != null) {
                        UiUtil.tintDrawable(loadedImage, item.getSecondaryColor());
                    }
                    return loadedImage;
                }
            });
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        circleView.setBackground(circleBackground);

        // A feature whose launch URI matches a newly created more-menu item, ignoring case, gets
        // the view-all description; any other circle is described by its label text.
        if (item != null && item.getFeature().getLaunchUri().equalsIgnoreCase(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri())) {
            circleView.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options));
        } else {
            circleView.setContentDescription(labelView.getText());
        }
    }

    public void bind(QuickLinkModel item) {
        // Computed before the item field is set, and compared case-sensitively, unlike the check
        // in refresh.
        isViewAllItem = item != null && item.getFeature().getLaunchUri().equals(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri());
        if (item != null) {
            // A bound item tints the circle with its primary color; a null item tints it grey,
            // drops the icon and removes the click listener.
            UiUtil.tintDrawable(circleBackground, item.getPrimaryColor());
        }
        this.item = item;
        if (item != null) {
            iconSource = item.getFeature().getIcon(getContext());
            circleView.setOnClickListener(this);
        } else {
            iconSource = null;
            UiUtil.tintDrawable(circleBackground, getContext().getResources().getColor(R.color.wp_Grey));
            circleView.setOnClickListener(null);
        }

        refresh();
    }

    /**
     * Unlike bind(null), clear neither refreshes nor removes the click listener or resets the
     * view-all flag. The null check on item in onClick makes taps do nothing, and the icon stays
     * until the next refresh.
     */
    public void clear() {
        item = null;
        labelView.setText("");
        iconSource = null;
        UiUtil.tintDrawable(circleBackground, Color.LTGRAY);
    }

    public void setEndPosition(float x, float y, float size) {
        // x is shifted by half the gap between the current textWidth and the size, and y by half
        // the size; with x 200, y 300, width 120 and size 40 the end location is 160, 280.
        // collapsedSize changes after the refresh in setEndLocation, so it applies from the next
        // layout update.
        int endX = ((int) x) - ((int) (textWidth - size)) / 2;
        int endY = ((int) y) - ((int) size) / 2;
        setEndLocation(endX, endY);
        collapsedSize = (int) size;
    }

    public void setStartPosition(float x, float y, float size) {
        // The text takes the given width; the circle is inset by the text padding on each side.
        textWidth = (int) size;
        setStartLocation((int) x, (int) y);

        // A size of 120 with padding 12 gives a circle of 96. expandedSize is assigned after the
        // refresh in setStartLocation, so it applies from the next layout update.
        expandedSize = textWidth - getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2;
    }

    public void onClick(View view) {
        if (selectionListener != null && item != null && item.getFeature() != null) {
            // Passes the clicked view's context, null as the second argument, and the bound
            // feature.
            selectionListener.onMenuItemClick(view.getContext(), null, item.getFeature());
        }
    }

    public void setFeatureSelectionListener(HomePageMenuListener menuSelectionListener) {
        this.selectionListener = menuSelectionListener;
    }
}
