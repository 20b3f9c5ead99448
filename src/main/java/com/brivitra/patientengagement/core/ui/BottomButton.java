/*
 * Draws a bottom button that morphs between a wide rounded bar with icon and text and a compact
 * shape holding only the icon, driven by a progress value from 0 to 1. Scroll callbacks from a
 * list, recycler or nested scroll view feed onScrolled, which calls show or hide; these start an
 * ObjectAnimator whose setAnimation setter updates progress, reruns layoutContent to recompute the
 * shape and fit the text, and redraws. onMeasure and setText also rerun layoutContent, and onDraw
 * places text and icon inside the bounds it computed. Touches count only inside those bounds, and
 * colors come from the theme held by ContextProvider.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.concurrent.TimeUnit;

/**
 * Displays a button at the bottom of the screen.
 */
public class BottomButton extends View {

    /**
     * Defines the different styles available for BottomButton.
     * POSITIVE - Filled with the positive button color.
     * SECONDARY_NEGATIVE - White with a negative colored border and text.
     */
    public enum BottomButtonStyle {
        POSITIVE,
        SECONDARY_NEGATIVE
    }

    /**
     * Main fill color of the current style; setStyle overwrites it, and setEnabled and the end of
     * a touch restore the background to it.
     */
    private int positiveColor;
    private int pressedColor;
    private int disabledColor;
    private String text;
    /**
     * The text actually drawn: equal to text, or an ellipsized copy when even the smallest text
     * size does not fit.
     */
    private String displayText;
    private Drawable icon;
    private int imageSize;
    private int imageMargin;
    private int imageLeft;
    private int imageTop;
    private TextPaint textPaint;
    /**
     * Vertical center of the text bounds relative to the baseline, used by updateTextBaseline to
     * center the glyphs.
     */
    private float textCenterOffset;
    private float textBaseline;
    private float textWidth;
    /**
     * The visible rounded shape inside the view; it drives the outline clip, touch hit-testing and
     * the placement of text and icon.
     */
    private RectF bounds;
    /**
     * Includes the margin on both sides, so a 48px button with a 16px margin measures 80px.
     */
    private int buttonHeight;
    /**
     * Animated corner radius used by the outline, unlike cornerRadius, which is the fully expanded
     * radius.
     */
    private float cornerRadiusPx;
    private Paint backgroundPaint;
    private Paint spinnerPaint;
    private Paint strokePaint;
    private BottomButtonStyle style;
    private float spinnerAngle;
    private boolean showSpinner;
    private int margin;
    private int cornerRadius;
    private boolean rightToLeft;
    private ObjectAnimator animator;
    /**
     * 0 means collapsed to the compact shape with transparent text; 1 means fully expanded.
     */
    private float progress;
    private Rect textBounds;
    /**
     * Kept so a later setScrollView call can remove the previous listener before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Animates progress through the "animation" property, which ObjectAnimator resolves to
     * setAnimation; a running animation is cancelled first so a quick hide then show restarts from
     * the current progress instead of both fighting over the value.
     */
    private void animateProgress(float from, float to) {
        if (from == to) {
            return;
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(this, "animation", from, to);
        animator.setDuration(300);
        animator.setStartDelay(50);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Each frame advances the arc by 30 degrees, draws a 240 degree stroke where the icon would
     * be, pauses 50 ms and requests another draw, so the arc keeps turning for as long as onDraw
     * chooses the spinner over the icon.
     */
    private void drawSpinner(Canvas canvas) {
        spinnerAngle += 30;
        final RectF oval = new RectF(imageLeft - 8, imageTop,
                imageLeft + imageSize - 8, imageTop + imageSize);
        canvas.drawArc(oval, spinnerAngle, 240, false, spinnerPaint);
        try {
            TimeUnit.MILLISECONDS.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /**
     * Reads size, style and color from a text style resource; the indices 0, 1 and 2 follow the
     * order of textStyleAttrs, with defaults of size 0, normal weight and opaque black.
     */
    private static TextPaint createTextPaint(Context context, int style) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        final int[] textStyleAttrs = new int[]{
                android.R.attr.textSize,
                android.R.attr.textStyle,
                android.R.attr.textColor
        };
        TypedArray a = context.obtainStyledAttributes(style, textStyleAttrs);
        p.setTextSize(a.getDimensionPixelSize(0, 0));
        p.setTypeface(Typeface.create(Typeface.DEFAULT, a.getInt(1, Typeface.NORMAL)));
        p.setColor(a.getColor(2, 0xff000000));
        return p;
    }

    /**
     * Gathers dimensions and theme colors, builds the paints, sets up the rounded outline, then
     * applies the XML text and icon; without a theme the colors stay 0 until setStyle finds one.
     */
    private void initialize(Context context, AttributeSet attrs) {
        rightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        margin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + (margin * 2);
        imageMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        imageSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);

        bounds = new RectF();
        textBounds = new Rect();
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            positiveColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
            pressedColor = positiveColor;
            disabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor);
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(positiveColor);
        backgroundPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(positiveColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Only the SECONDARY_NEGATIVE style draws with this paint, as the border in onDraw.
        strokePaint.setStrokeWidth(UiUtil.dpToPx(getContext(), 20));

        textPaint = createTextPaint(getContext(), R.style.WP_Text_Button_Big);

        spinnerPaint = new Paint();
        spinnerPaint.setAntiAlias(true);
        spinnerPaint.setStyle(Paint.Style.STROKE);
        spinnerPaint.setStrokeJoin(Paint.Join.ROUND);
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        spinnerPaint.setStrokeWidth(10);
        spinnerPaint.setPathEffect(new CornerPathEffect(50));
        if (theme != null) {
            spinnerPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        }

        // Sets the colors of the POSITIVE style again, after the paints it writes to exist.
        setStyle(BottomButtonStyle.POSITIVE);

        // Clip to the rounded bounds and enable shadow
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            @TargetApi(21)
            public void getOutline(View view, Outline outline) {
                // Follows bounds and cornerRadiusPx, so the clip and shadow shrink with the
                // button; this is why onDraw can fill the whole view and still show a rounded
                // shape.
                outline.setRoundRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, cornerRadiusPx);
            }
        });
        setClipToOutline(true);
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        // The icon is read from the android:src attribute; a missing text attribute gives an empty
        // text until the screen sets one.
        if (attrs != null) {
            int imageResId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "src", 0);
            CharSequence label = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.text
            }).getText(0);
            setText(label == null ? "" : label.toString());
            setDrawable(imageResId);
        }

        // The button starts expanded, so a show call before any hide does nothing; the layout here
        // runs after setDrawable, so it uses the final icon size.
        expanded = true;
        setProgress(1.0f, false);
    }

    private boolean expanded;

    /**
     * An offset of 0 (the content at its top) always shows the button; scrolling down hides it
     * only past the threshold offset, and scrolling up anywhere else leaves it as it is.
     */
    private void onScrolled(int dy, int verticalOffset) {
        if (verticalOffset == 0) {
            show();
        } else if (dy > 0) {
            if (verticalOffset > getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
                hide();
            }
        }
    }

    /**
     * Text fades with progress, so 0.5 gives an alpha of 127; only animated calls redraw and
     * refresh the outline, while the calls from initialize and measurement leave that to the next
     * draw.
     */
    private void setProgress(float progress, boolean animate) {
        this.progress = progress;
        textPaint.setAlpha((int) (progress * 255));
        layoutContent();
        if (animate) {
            this.invalidate();
            invalidateOutline();
        }
    }

    /**
     * Interpolates the shape between minSize and maxSize and anchors it to the trailing side: with
     * w=400, h=80, margin=16 and progress 0.5, the size is 48 + 0.5*320 = 208, giving left 176 and
     * right 384, or 16 and 224 when right to left; text must be set already, since its length is
     * read.
     */
    private void layoutContent() {
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        int minSize = h - (margin * 2);
        int maxSize = w - (margin * 2);
        int currentSize = (int) (minSize + (progress * (maxSize - minSize)));
        float left = rightToLeft ? margin : w - (currentSize + margin);
        float right = rightToLeft ? margin + currentSize : w - margin;
        bounds.set(left, margin, right, h - margin);
        // At progress 0 the radius is half of minSize, so the compact shape is a circle; at 1 it
        // reaches the general button corner radius.
        cornerRadiusPx = minSize / 2 + progress * ((float) cornerRadius - minSize / 2);

        // Room left for the text after the icon, its gap and a margin on each side.
        float maxTextWidth = bounds.width() - imageSize - imageMargin - (margin * 2);
        float textSize = 16.0f;
        displayText = text;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, getResources().getDisplayMetrics()));
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textWidth = textBounds.width();
        // Shrink the text down to a minimum size of 8sp until it fits
        while (textWidth > maxTextWidth && textSize > 8) {
            textSize -= 1.0f;
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    textSize, getResources().getDisplayMetrics()));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            textWidth = textBounds.width();
        }
        // Still too wide at 8sp: ellipsize at the end and treat the width as exactly the available
        // space so centering in onDraw stays inside the bounds.
        if (textWidth > maxTextWidth) {
            displayText = TextUtils.ellipsize(text, textPaint, maxTextWidth,
                    TextUtils.TruncateAt.END).toString();
            textWidth = maxTextWidth;
        }
        // Taken from the bounds of the full text, so an ellipsized label is centered by the same
        // offset.
        textCenterOffset = textBounds.exactCenterY();
        imageTop = (int) (bounds.centerY() - (imageSize / 2));
        updateTextBaseline();
    }

    private void updateTextBaseline() {
        // Text bounds are measured relative to the baseline, so their center is above it; with
        // bounds from -30 to 6 the center is -12, and a bounds center of 40 puts the baseline at
        // 52.
        textBaseline = bounds.centerY() - textCenterOffset;
    }

    /**
     * Animation setter used by the ObjectAnimator to animate progress.
     *
     * @param progress The current progress of the animation.
     */
    @Keep
    private void setAnimation(float progress) {
        // Called through reflection by the ObjectAnimator in animateProgress, so the name must
        // match the "animation" property and the method is kept from being stripped.
        setProgress(progress, true);
    }

    /**
     * Shows the button if it is not already visible.
     */
    public void show() {
        if (this.expanded) {
            return;
        }
        this.expanded = true;
        this.animateProgress(progress, 1.0f);
    }

    /**
     * Approximates the scroll offset as firstVisibleItem times rowHeight, so the offset only
     * changes when a whole row leaves the top; with 60px rows, moving from row 2 to 3 gives offset
     * 180 and dy 60.
     */
    private class ListViewScrollListener implements AbsListView.OnScrollListener {

        private int rowHeight;
        private int previousOffset;

        ListViewScrollListener(int rowHeight) {
            this.rowHeight = rowHeight;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int verticalOffset = firstVisibleItem * rowHeight;
            int dy = verticalOffset - previousOffset;
            onScrolled(dy, verticalOffset);
            previousOffset = verticalOffset;
        }
    }

    /**
     * Attaches the button to the given list view so that it will be shown/hidden with scroll
     * up/down.
     *
     * @param listView The list view to attach the button to.
     * @param rowHeight The height of each row in the list view.
     */
    @Deprecated
    public void attachToListView(ListView listView, int rowHeight) {
        // With accessibility enabled no listener is attached, so the button stays expanded and
        // reachable.
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            return;
        }

        if (listView != null) {
            // This replaces any scroll listener already set on the list view.
            listView.setOnScrollListener(new ListViewScrollListener(rowHeight));
        }
    }

    /**
     * Attaches the button to the given recycler view so that it will be shown/hidden with scroll
     * up/down.
     *
     * @param recyclerView The recycler view to attach to this button.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            return;
        }

        if (recyclerView != null) {
            // Each call adds another listener; none are removed here.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    BottomButton.this.onScrolled(dy, recyclerView.computeVerticalScrollOffset());
                }
            });
        }
    }

    /**
     * Sets the button to be attached to the supplied NestedScrollView.
     * @param nestedScrollView The nestedScrollView to attach to this button.
     */
    public void setScrollView(final NestedScrollView nestedScrollView) {
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            return;
        }

        if (nestedScrollView != null) {
            if (scrollChangedListener != null) {
                nestedScrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            }

            scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Scroll Y is passed as both delta and offset, so any non-zero position counts
                    // as scrolling down: the button hides past the threshold and shows again only
                    // at the top.
                    BottomButton.this.onScrolled(nestedScrollView.getScrollY(), nestedScrollView.getScrollY());
                }
            };

            nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    /**
     * Hides the button if it is not already hidden.
     */
    public void hide() {
        if (!this.expanded) {
            return;
        }
        this.expanded = false;
        this.animateProgress(this.progress, 0.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // POSITIVE fills the whole view and relies on the outline clip to round it;
        // SECONDARY_NEGATIVE paints white and draws the border with the fixed corner radius.
        if (this.style == BottomButtonStyle.POSITIVE) {
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(),
                            backgroundPaint);
        } else if (this.style == BottomButtonStyle.SECONDARY_NEGATIVE) {
            canvas.drawColor(Color.WHITE);
            canvas.drawRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), cornerRadius, cornerRadius, strokePaint);
        }

        // Text and icon are centered as one group whose width grows with progress; with bounds
        // left 16, width 368, text 100, icon 24, gap 8 and progress 1, the group is 132 wide and
        // starts at 134, so left to right puts the icon at 134 and the text at 166.
        int textLeft;
        if (rightToLeft) {
            // Right to left swaps the order: the text starts the group and the icon slides after
            // it by progress times text width plus gap.
            textLeft = (int) (bounds.left + (bounds.width() - (textWidth + progress * (imageSize + imageMargin))) / 2.0f);
            imageLeft = (int) (bounds.left + (bounds.width() - (imageSize + progress * (textWidth + imageMargin))) / 2.0f);
            imageLeft = (int) (imageLeft + progress * (textWidth + imageMargin));
        } else {
            textLeft = (int) (bounds.left + (bounds.width() - (textWidth + progress * (imageSize + imageMargin))) / 2.0f);
            textLeft = (int) (textLeft + progress * (imageSize + imageMargin));
            imageLeft = (int) (bounds.left + (bounds.width() - (imageSize + progress * (textWidth + imageMargin))) / 2.0f);
        }

        canvas.drawText(this.displayText, textLeft, textBaseline, textPaint);
        // The spinner takes the icon's place, using the imageLeft just computed.
        if (this.showSpinner) {
            drawSpinner(canvas);
        } else if (this.icon != null) {
            this.icon.setBounds(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
            this.icon.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions start from buttonHeight, so with wrap_content the width is the compact
        // square size and only a larger spec widens the button.
        int w = resolveSizeAndState(this.buttonHeight, widthMeasureSpec, 1);
        int h = resolveSizeAndState(this.buttonHeight, heightMeasureSpec, 1);
        setMeasuredDimension(w, h);
        // Runs after setMeasuredDimension because layoutContent reads the measured width and
        // height.
        layoutContent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // A press outside the rounded shape returns false so the touch falls through the margin;
        // returning true inside keeps the view receiving the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (bounds.contains(event.getX(), event.getY())) {
                this.backgroundPaint.setColor(pressedColor);
                invalidate();
            } else {
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean success = false;
            if (bounds.contains(event.getX(), event.getY())) {
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
                success = true;
            }

            // The background goes back to the style color whether or not the release was inside
            // the bounds.
            this.backgroundPaint.setColor(positiveColor);
            invalidate();
            return success;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.backgroundPaint.setColor(positiveColor);
            invalidate();
        } else {
            // Other actions, such as moves, are not consumed.
            return false;
        }

        return true;
    }

    /**
     * Sets the drawable icon for this button's text.
     *
     * @param drawableResource The resource of a drawable or 0 for no icon.
     */
    public void setDrawable(int drawableResource) {
        BitmapDrawable res = null;
        if (drawableResource != 0) {
            // Any other drawable with a size of its own, such as a vector, is drawn into a bitmap first.
            res = UiUtil.resourceToBitmapDrawable(getContext(), drawableResource);
        }
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme there is no tint color, so no icon is kept.
        if (res != null && theme != null) {
            // An icon given after the button had none takes back the image size and margin.
            imageSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
            imageMargin = getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
            // The icon is scaled to an imageSize square once here instead of on every draw.
            this.icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(res.getBitmap(), imageSize, imageSize, true));
            UiUtil.tintDrawable(icon, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        } else {
            // Zero size and margin let layoutContent give the text the width the icon would have
            // used; the new size takes effect at the next layoutContent call.
            this.icon = null;
            imageMargin = 0;
            imageSize = 0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            backgroundPaint.setColor(positiveColor);
        } else {
            // Enabling again restores positiveColor, the current style's color.
            backgroundPaint.setColor(disabledColor);
        }
        invalidate();
    }

    /**
     * Sets the style of this button.
     *
     * @param style The BottomButtonStyle to apply to this button.
     */
    public void setStyle(BottomButtonStyle style) {
        // With no theme only the style changes and the colors stay as they were.
        this.style = style;
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            switch (this.style) {
                case POSITIVE:
                    positiveColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                    textPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
                    backgroundPaint.setColor(positiveColor);
                    strokePaint.setColor(positiveColor);
                    break;
                case SECONDARY_NEGATIVE:
                    // SECONDARY_NEGATIVE uses the negative text color for text, border and the
                    // stored main color alike.
                    positiveColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);
                    textPaint.setColor(positiveColor);
                    backgroundPaint.setColor(positiveColor);
                    strokePaint.setColor(positiveColor);
                    break;
            }
        }
        invalidate();
    }

    /**
     * Sets the text for the button.
     *
     * @param text The text to set on the button.
     */
    public void setText(int text) {
        setText(getContext().getString(text));
    }

    /**
     * Sets the text for the button.
     *
     * @param text The text to set on the button.
     */
    public void setText(String text) {
        Rect bounds = new Rect();
        // The view draws its own text, so the content description is what accessibility services
        // read.
        setContentDescription(text);
        this.text = text;
        // The text must be non-null since its length is read; layoutContent then refits size and
        // position for the current bounds.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textWidth = bounds.width();
        textCenterOffset = bounds.exactCenterY();
        updateTextBaseline();
        layoutContent();
        invalidate();
    }
}
