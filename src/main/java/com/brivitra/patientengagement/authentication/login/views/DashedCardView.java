/*
 * Draws a view-sized rounded rectangle filled white with a dashed grey border on top. Its paints
 * and 16dp corner radius are built lazily on the first onDraw, since neither constructor
 * initializes them, and every later draw reuses them.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Draws a white rounded rectangle with a dashed border.
 */

public class DashedCardView extends View {
    private Paint strokePaint;
    private Paint fillPaint;
    private float cornerRadius;
    public DashedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DashedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dash length, gap and stroke width come from dimension resources in pixels; the two-value
     * array alternates one dash and one gap, starting at phase 0.
     */
    private void initPaints(){
        cornerRadius = UiUtil.dpToPx(getContext(), 16);

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.wp_White));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        float dashLength = getResources().getDimensionPixelSize(R.dimen.wp_dashed_length);
        float dashSpaceLength = getResources().getDimensionPixelSize(R.dimen.wp_dashed_space_length);
        float dashWidth = getResources().getDimensionPixelSize(R.dimen.wp_dashed_width);
        strokePaint.setPathEffect(new DashPathEffect(new float[] { dashLength, dashSpaceLength }, 0));
        strokePaint.setColor(getResources().getColor(R.color.wp_Grey69));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(dashWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // fillPaint doubles as the flag that all paints exist, since initPaints sets it together
        // with the stroke paint and radius.
        if(fillPaint == null){
            initPaints();
        }

        // The fill is drawn first so the dashed stroke lands on top of it and stays visible.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, fillPaint);

        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, strokePaint);
    }
}
