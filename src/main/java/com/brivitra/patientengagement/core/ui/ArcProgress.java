/*
 * Draws the ring in the largest centered square that fits inside the padding. It draws the whole
 * track in the unfinished color first, then the finished part over it from the same start angle.
 * The clamped progress is written as a percentage in the center, with an optional caption near the
 * bottom. Each setter stores its value and calls invalidate(), so the next onDraw uses it.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open ring (270 degrees, gap at the bottom) filled clockwise in proportion to a progress
 * percentage, with the percentage in the middle and a caption in the gap.
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;
    /**
     * Android measures angles clockwise from three o'clock, so starting at 135 degrees (lower
     * left) and sweeping 270 ends at 45 degrees (lower right), leaving a 90-degree gap at the
     * bottom.
     */
    private static final float START_ANGLE = 135f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int progress;
    private int max = 100;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.argb(0x4D, 0xFF, 0xFF, 0xFF);
    private String bottomText;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // A 4 dp stroke, converted to pixels by the screen density; for example, 12 px at density
        // 3.
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
        bottomTextPaint.setColor(Color.WHITE);
    }

    /**
     * @param progress the percentage done, kept within 0 and the maximum (100).
     */
    public void setProgress(int progress) {
        // For example, 130 becomes 100 and -5 becomes 0, so the sweep below never goes negative or
        // past the full ring.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
        bottomTextPaint.setColor(textColor);
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn when the square is no wider than the stroke, since the inset bounds
        // would then be empty or inverted.
        if (size <= stroke) {
            return;
        }
        // Centers the square in the padded area, then insets it by half the stroke so the thick
        // line stays inside the view; for example, 200 by 200 with no padding and a 12 px stroke
        // gives left 6 and right 194.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);

        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE, false, arcPaint);
        // Float division keeps fractional degrees; progress 40 of 100 gives 270 * 40 / 100 = 108
        // degrees.
        float finishedSweep = ARC_ANGLE * progress / (float) max;
        if (finishedSweep > 0) {
            arcPaint.setColor(finishedStrokeColor);
            canvas.drawArc(arcBounds, START_ANGLE, finishedSweep, false, arcPaint);
        }

        textPaint.setTextSize(size / 4f);
        // drawText positions text by its baseline, and ascent is negative, so subtracting half of
        // descent plus ascent centers the digits vertically on the ring.
        float centerY = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", arcBounds.centerX(), centerY, textPaint);

        if (bottomText != null && !bottomText.isEmpty()) {
            bottomTextPaint.setTextSize(size / 10f);
            // The caption's baseline sits one descent above the bottom of the bounds, in the gap;
            // its size is a tenth of the square, against a quarter for the percentage.
            canvas.drawText(bottomText, arcBounds.centerX(), arcBounds.bottom - bottomTextPaint.descent(), bottomTextPaint);
        }
    }
}
