/*
 * onMeasure and onLayout walk the children in the same row-major order. GONE children are skipped
 * and take no slot, and a row closes after the column count is reached. onMeasure adds up the row
 * heights to get its own height; onLayout places each child after an even gap.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, as many per row as fit at the item width, spreading the spare
 * width evenly between the columns. Each row is as tall as its tallest child.
 */
public class SmartGridLayout extends ViewGroup {
    private int itemWidth;

    public SmartGridLayout(Context context) {
        super(context);
    }

    public SmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param itemWidth the width of each item, in pixels.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        requestLayout();
    }

    /**
     * Falls back to one column when no item width is set and never returns fewer than one, so rows
     * always advance; for example, 1000 px at 300 px per item gives 3 columns.
     */
    private int getColumnCount(int availableWidth) {
        if (itemWidth <= 0) {
            return 1;
        }
        return Math.max(1, availableWidth / itemWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int columns = getColumnCount(available);
        // An item wider than the available width is shrunk to fit, so a lone column still stays
        // inside the padding.
        int childWidth = itemWidth > 0 ? Math.min(itemWidth, available) : available;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.EXACTLY);

        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The height is left unspecified, so each child takes its natural height, and the
            // tallest child sets its row's height.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
            if (column == columns) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the last, partly filled row, which the loop leaves open.
        height += rowHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int columns = getColumnCount(available);
        int childWidth = itemWidth > 0 ? Math.min(itemWidth, available) : available;
        // The spare width is split into columns plus one equal gaps, one before each column and
        // one after the last; for example, 1000 px with 3 columns of 300 gives (1000 - 900) / 4 =
        // 25. Integer division may leave a few pixels unused on the right.
        int gap = columns > 0 ? (available - columns * childWidth) / (columns + 1) : 0;

        int top = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft() + gap + column * (childWidth + gap);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
            if (column == columns) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
