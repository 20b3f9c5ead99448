/*
 * Clips a gif view's drawing to a region with a straight top and a bottom edge that bows downward
 * in a quadratic curve. Each layout pass and size change rebuilds the mask path from the part of
 * the view that is visible locally. onDraw clips to that path only when it is non-empty, and
 * otherwise draws as the plain gif view does.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.ui.GifView;

/**
 * A gif view that masks its content to draw a convex bottom curve
 */
public class NowCurveMaskedGifView extends GifView {

    private float curveDepth = 0;

    private Rect visibleRect;
    private Path maskPath;

    public NowCurveMaskedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions(context);
    }

    public NowCurveMaskedGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions(context);
    }

    private void initDimensions(@NonNull Context context) {
        // Converts 50 dp to pixels: at 480 dpi, 480 / 160 * 50 gives 150 px.
        curveDepth = context.getResources().getDisplayMetrics().densityDpi / 160f * 50;
        visibleRect = new Rect();
        maskPath = new Path();
    }

    @NonNull
    public final Path getMaskPath() {
        return maskPath;
    }

    protected void updateMaskPath() {
        Path path = getMaskPath();
        path.reset();

        // When nothing is visible the path stays reset, so onDraw skips clipping.
        if (!getLocalVisibleRect(visibleRect)){
            return;
        }

        int leftX = visibleRect.left;
        int rightX = visibleRect.right;
        int bottomY = getMeasuredHeight();

        path.moveTo(leftX, 0);
        path.lineTo(leftX, bottomY - curveDepth);
        // The control point sits on the bottom edge at the horizontal middle, but a quadratic
        // curve reaches only halfway to its control point. With height 400 and depth 150, the
        // sides end at 250 and the lowest point of the curve is at 325.
        path.quadTo((leftX + rightX) / 2, bottomY, rightX, bottomY - curveDepth);
        path.lineTo(rightX, 0);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskPath.isEmpty()){
            // no masking
            super.onDraw(canvas);
            return;
        }

        // Saving and restoring to this count keeps the clip from applying to anything drawn on the
        // canvas after this view.
        int count = canvas.save();

        canvas.clipPath(maskPath);
        super.onDraw(canvas);

        canvas.restoreToCount(count);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMaskPath();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaskPath();
    }
}
