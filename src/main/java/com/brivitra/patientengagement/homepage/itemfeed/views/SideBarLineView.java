/*
 * Draws a vertical bar in a settable color along one side of the view: the right edge normally,
 * and the left edge when the wp_is_right_to_left resource is true. The bar is painted in three
 * pieces: a top cap, a middle and a bottom cap. Each cap is either rounded and inset by the
 * margin, or square and running to the view's edge, as the rounded-corner position chooses.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.homepage.R;

public class SideBarLineView extends View {

    public enum RoundedCornerPosition {
        Top, Bottom, Both, None
    }

    private Paint paint;
    private int lineColor = Color.BLACK;
    /**
     * Bar width in pixels. It is also the height of each end cap and, when halved, the corner
     * radius.
     */
    private int lineWidth;
    private int margin;
    private RoundedCornerPosition roundedCornerPosition = RoundedCornerPosition.None;

    public SideBarLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SideBarLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Resolves the sizes from resources once, in the constructor. Later resource changes do not
     * update lineWidth or margin.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(lineColor);

        lineWidth = getResources().getDimensionPixelSize(R.dimen.wp_feed_side_bar_line_width);
        margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    private boolean isBottomRounded() {
        return (this.roundedCornerPosition == RoundedCornerPosition.Bottom
                || this.roundedCornerPosition == RoundedCornerPosition.Both);
    }

    private boolean isTopRounded() {
        return (this.roundedCornerPosition == RoundedCornerPosition.Top
                || this.roundedCornerPosition == RoundedCornerPosition.Both);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(lineColor);

        int top, left, right, bottom;
        if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            left = 0;
            right = left + lineWidth;
        } else {
            left = getWidth() - lineWidth;
            right = getWidth();
        }

        // For lineWidth 4, margin 16 and height 100, top is 20 and bottom is 76. A rounded top cap
        // spans 16 to 20, the middle 18 to 78 and a rounded bottom cap 76 to 84, while square caps
        // would span 0 to 20 and 76 to 100.
        top = margin + lineWidth;
        bottom = getHeight() - margin - lineWidth;

        if (isTopRounded()) {
                canvas.drawRoundRect(
                    left,
                    margin,
                    right,
                    top,
                    lineWidth / 2,
                    lineWidth / 2,
                    paint
                );
        } else {
                canvas.drawRect(left, 0, right, top, paint);
            }

        // The middle overlaps each cap by half a width, so no gap shows where a rounded cap meets
        // it. Integer division makes that overlap 2 for a width of 5.
        canvas.drawRect(left, top - lineWidth / 2, right, bottom + lineWidth / 2, paint);

        if (isBottomRounded()) {
            canvas.drawRoundRect(
                left,
                bottom,
                right,
                getHeight() - margin,
                lineWidth / 2,
                lineWidth / 2,
                paint
            );
        } else {
            canvas.drawRect(left, bottom, right, getHeight(), paint);
        }
    }

    /**
     * Only stored; onDraw copies it into the paint at the next draw.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Only stored; onDraw reads it at the next draw to choose rounded or square caps.
     */
    public void setRoundedCornerPosition(RoundedCornerPosition position) {
        this.roundedCornerPosition = position;
    }
}
