package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Provides a view which can be scaled using the `progress` scale and changes position
 * between two location points.
 *
 * The locations and progress can be changed at any time, where a call to `refresh()` will
 * reposition and reflow the contents of the view.
 */
public abstract class FloatingButton extends FrameLayout {

    /**
     * Positions are margins within the parent, so the parent must supply LayoutParams with
     * margins, such as FrameLayout's.
     */
    private int startX, startY;
    private int endX, endY;
    protected float progress;
    protected View contentView;

    public FloatingButton(Context context) {
        super(context);

        inflateContent(context);
    }

    /**
     * Leaves contentView unset, so calling updateLayout on an instance built this way throws.
     */
    @Deprecated()
    public FloatingButton() {
        super(null);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateContent(context);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateContent(context);
    }

    /**
     * Called from the constructor, so subclass bindViews and getLayoutId run before subclass field
     * initializers. bindViews must come before refresh because overrides use the bound views.
     */
    private void inflateContent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(getLayoutId(), null);
        addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bindViews(contentView);
        refresh();
    }

    /**
     * Set a percentage of the way that this item should be positioned between the
     * start and end points.
     */
    public void setProgress(float progress) {

        // Clamped to [0, 1] so the interpolations never overshoot the start or end points.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 1) {
            progress = 1;
        }
        this.progress = progress;

        updateLayout(progress);
    }

    /**
     * Reposition and reflow the contents of this view along the starting point at the top,
     * to the end point at the bottom with the current scale.
     */
    protected void updateLayout(float progress) {
        int x = interpolate(progress, startX, endX);
        int y = interpolate(progress, startY, endY);

        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();

        // Subtracting the content padding lines up the visible content, not its padded box, with
        // the target point.
        x -= contentView.getPaddingStart();
        y -= contentView.getPaddingTop();

        if (layoutParams != null) {
            layoutParams.topMargin = y;
            layoutParams.setMarginStart(x);

            this.setLayoutParams(layoutParams);
        }
    }

    /**
     * Linear interpolation truncated toward zero. For start 100, end 40 and p 0.5, the result is
     * 70.
     */
    protected static int interpolate(float p, int start, int end) {
        int range = end - start;
        return (int) (start + (range * p));
    }

    /**
     * Set the end position marker from the top left corner of the view.
     */
    public void setEndLocation(int x, int y) {
        this.endX = x;
        this.endY = y;
        refresh();
    }

    /**
     * Set the start position marked from the top left corner of the view.
     */
    public void setStartLocation(int x, int y) {
        this.startX = x;
        this.startY = y;
        refresh();
    }

    /**
     * The starting Y location of the frame.
     */
    public float getStartLocationFrameY() {
        return startY;
    }

    /**
     * Apply any changes to the underlying hierarchy or view properties
     * after the start and end locations have been set.
     */
    protected void refresh() {
        updateLayout(progress);
    }

    /**
     * Implemented by subclasses to find all views used in this item.
     */
    protected abstract void bindViews(View view);

    /**
     * The layout resource id that this view uses.
     */
    protected abstract int getLayoutId();

}
