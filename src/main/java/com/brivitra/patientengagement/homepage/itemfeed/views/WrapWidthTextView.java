/*
 * A text view whose measured width shrinks to its widest laid-out line plus compound padding. This
 * removes the empty space that wrapped multi-line text leaves beside its shorter lines, while the
 * height from the normal measure is kept.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class WrapWidthTextView extends AppCompatTextView {

    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns 0 for a layout with no lines.
     */
    private float measureMaxLineWidth(Layout layout) {
        int lineCount = layout.getLineCount();
        float maxWidth = 0.0f;

        for (int i = 0; i < lineCount; i++) {
            if (layout.getLineWidth(i) > maxWidth) {
                maxWidth = layout.getLineWidth(i);
            }
        }

        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        // With no layout yet, the superclass's measured size stays. For example, lines of 120.3
        // and 80 px with 8 px compound padding on each side give ceil(120.3) + 16 = 137.
        if (layout != null) {
            int width = (int)Math.ceil(measureMaxLineWidth(layout)) +
                    getCompoundPaddingLeft() + getCompoundPaddingRight();
            int height = getMeasuredHeight();
            setMeasuredDimension(width, height);
        }
    }
}
