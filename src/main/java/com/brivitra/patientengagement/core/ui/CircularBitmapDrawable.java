/*
 * Draws a round avatar: a filled outer circle in one color and, inside it, either the source
 * bitmap cropped to a circle or a placeholder circle with one character. All geometry is derived
 * in onBoundsChange, which squares the bounds, insets the inner circle by the padding, sizes the
 * text and builds the cropped bitmap once; draw then reuses these results.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A Drawable that displays a bitmap and draws a placeholder using a char drawn over a colored background if a null
 * Bitmap is provided.
 */
public class CircularBitmapDrawable extends Drawable {

    private final Paint circlePaint;
    private final Paint textPaint;
    private final Paint bitmapPaint;
    private final Paint backgroundPaint;
    /**
     * A one-element array so getTextBounds and drawText can take it with an offset and a length.
     */
    private final char[] initial;
    private final Bitmap source;
    /**
     * Stored in pixels; zero or less selects the padding computed from the radius in
     * onBoundsChange.
     */
    private final float padding;

    private final float minPadding;
    /**
     * bounds is the largest centered square inside the drawable bounds; circleBounds is the inner
     * circle's square, inset by the padding.
     */
    private final RectF bounds = new RectF();
    private final RectF circleBounds = new RectF();

    private int textHeight;
    /**
     * Cached circular crop at inner size; it stays null without a source, and draw then shows the
     * placeholder.
     */
    private Bitmap circularBitmap;


    /**
     * Creates a new CircularBitmapDrawable
     * @param context The context to load pixel values from resources with
     * @param source The original bitmap
     * @param fallbackInitial The initial to display if source is null
     * @param placeholderColor The color to use for the placeholder background should source be null
     * @param textColor The color of the outer circle drawn behind the image or placeholder
     * @param padding The extra padding to add in dp, or &lt;= 0 for default spacing
     */
    public CircularBitmapDrawable(Context context, Bitmap source, char fallbackInitial, int placeholderColor, int textColor, float padding) {
        this.source = source;
        this.initial = new char[1];
        this.initial[0] = fallbackInitial;
        this.padding = UiUtil.dpToPx(context, padding);

        this.circlePaint = new Paint();
        this.circlePaint.setColor(placeholderColor);
        this.circlePaint.setAntiAlias(true);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(textColor);
        this.backgroundPaint.setAntiAlias(true);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);


        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setColor(0xEEFFFFFF);

        this.minPadding = UiUtil.dpToPx(context, 2);

        measureText();
        // Bounds are still empty here, so nothing is built yet; the bitmap is made on the first
        // onBoundsChange.
        updateBitmap();
    }

    private void measureText() {
        Rect tempRect = new Rect();
        this.textPaint.getTextBounds(initial, 0, 1, tempRect);
        this.textHeight = tempRect.height();
    }

    private void updateBitmap() {
        if (this.source == null || this.bounds.width() <= 0 || this.bounds.height() <= 0) return;
        this.circularBitmap = createCircleBitmap(this.source, this.circleBounds, this.circlePaint);
    }

    private static Bitmap createCircleBitmap(Bitmap source, RectF circleBounds, Paint circlePaint) {
        // extractThumbnail scales and center-crops the source to the inner square. The filled
        // circle drawn first limits SRC_ATOP to the circle's pixels, so the corners stay
        // transparent.
        source = ThumbnailUtils.extractThumbnail(source, (int)circleBounds.width(), (int)circleBounds.height());

        Bitmap output = Bitmap.createBitmap((int)circleBounds.width(), (int)circleBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // For a 90x90 inner square the circle is centered at (45,45) with radius 45.
        float radius = circleBounds.height() / 2f;
        canvas.drawCircle(radius, radius, radius, circlePaint);

        Paint drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        canvas.drawBitmap(source, 0, 0, drawPaint);
        return output;
    }

    @Override
    public void draw(Canvas canvas) {        
        float radius = this.bounds.height() / 2f;
        float innerRadius = this.circleBounds.height() / 2f;
        canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), radius, this.backgroundPaint);
        if (circularBitmap != null) {
            canvas.drawBitmap(this.circularBitmap, this.circleBounds.left, this.circleBounds.top, this.bitmapPaint);
        } else {
            canvas.drawCircle(this.circleBounds.centerX(), this.circleBounds.centerY(), innerRadius, this.circlePaint);
            // A space as the initial leaves the placeholder blank.
            if(this.initial[0] != ' ') {
                // The baseline sits half the text height below center, so the glyph is centered
                // vertically.
                canvas.drawText(this.initial, 0, 1, this.bounds.centerX(), this.bounds.centerY() + (textHeight / 2f), this.textPaint);
            }
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // For bounds (0,0,200,100): left max(0,50)=50, top max(0,-50)=0, right min(200,150)=150,
        // bottom min(100,150)=100, giving the centered square 50,0,150,100.
        if(bounds.width() != bounds.height()) {
            this.bounds.set(
                    Math.max(bounds.left, (bounds.right + bounds.left - (bounds.bottom - bounds.top)) / 2f),
                    Math.max(bounds.top, (bounds.bottom + bounds.top - (bounds.right - bounds.left)) / 2f),
                    Math.min(bounds.right, (bounds.right + bounds.left + (bounds.bottom - bounds.top)) / 2f),
                    Math.min(bounds.bottom, (bounds.bottom + bounds.top + (bounds.right - bounds.left)) / 2f)
            );

        } else {
            this.bounds.set(bounds);
        }

        float radius = this.bounds.height() / 2f;
        // The default padding is 5% of the radius, but at least 2dp; with radius 50 at density 2
        // this is max(2.5, 4)=4, so the inner radius is 46.
        float actualPadding = this.padding > 0 ? this.padding : Math.max(radius * 0.05f, this.minPadding);
        float innerRadius = radius - actualPadding;
        
        float top = this.bounds.centerY() - innerRadius;
        float bottom = this.bounds.centerY() + innerRadius;
        float left = this.bounds.centerX() - innerRadius;
        float right = this.bounds.centerX() + innerRadius;

        this.circleBounds.set(left, top, right, bottom);
        // The text size equals the outer radius and is remeasured right after, so draw centers the
        // glyph with its new height.
        this.textPaint.setTextSize(radius);

        measureText();
        updateBitmap();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to all four paints so the ring, circle, bitmap and initial fade together.
        this.circlePaint.setAlpha(alpha);
        this.backgroundPaint.setAlpha(alpha);
        this.bitmapPaint.setAlpha(alpha);
        this.textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.circlePaint.setColorFilter(colorFilter);
        this.backgroundPaint.setColorFilter(colorFilter);
        this.bitmapPaint.setColorFilter(colorFilter);
        this.textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
