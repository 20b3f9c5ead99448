/*
 * Draws a person's photo inside a rounded clip, which is a circle when the view is square, then
 * outlines the clip with a colored border. setPerson and setPersonWithColor store the photo and
 * the border color and invalidate the view. onDraw rebuilds the clip from the current size on
 * every draw, and it draws neither photo nor border while no photo is set.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;

public class PersonImageView extends View {
    // The scale relative to image height to draw the border stroke
    private static float scale = 0.07f;

    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private RectF bounds;
    private Path clipPath;
    private Bitmap photo;
    private Paint paint;
    private Rect sourceRect;
    private int color;

    public PersonImageView(Context context) {
        super(context);
        init();
    }

    public PersonImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PersonImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        init();
    }

    private void init() {
        bounds = new RectF();
        clipPath = new Path();
        sourceRect = new Rect();
        paint = new Paint();
        // Transparent until onDraw sets the stored color; the stroke style makes drawPath draw
        // only the outline.
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setPerson(IPEPerson person, int strokeWidth) {
        photo = person.getPhoto(getContext());
        color = person.getColor(getContext());
        invalidate();
    }

    /**
     * Same as setPerson, but uses the given border color instead of the person's own.
     */
    public void setPersonWithColor(IPEPerson person, int strokeWidth, int color) {
        photo = person.getPhoto(getContext());
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.left = 0;
        bounds.right = getWidth();
        bounds.top = 0;
        bounds.bottom = getHeight();

        clipPath.reset();
        // The corner radius is half the width, so for example a 100x100 view gets radius 50, which
        // is a full circle.
        clipPath.addRoundRect(bounds, (bounds.width() / 2), (bounds.width() / 2), Path.Direction.CW);
        clipPath.close();
        canvas.clipPath(clipPath);

        if (photo != null) {

            // Determine the space we're asking for vs the image dimensions.
            float canvasAspectRatio = (float) getWidth() / (float) getHeight();
            // For a 50x100 view (ratio 0.5) and a 200x200 photo, photoWidth is 100, so 50 pixels
            // are cropped from each side and source columns 50 to 150 are scaled into the view.
            int photoWidth = (int) (photo.getWidth() * canvasAspectRatio);
            int widthDifference = photo.getWidth() - photoWidth;
            int horizontalCropAmount = widthDifference / 2;

            // Crop horizontally to grab the center of the image, keeping its full height.
            sourceRect.left = horizontalCropAmount;
            sourceRect.top = 0;
            sourceRect.right = photo.getWidth() - horizontalCropAmount;
            sourceRect.bottom = photo.getHeight();

            // Draw the image within the clip path.
            canvas.drawBitmap(photo, sourceRect, bounds, null);

            paint.setColor(this.color);

            // Draw stroke depending on orientation
            paint.setStrokeWidth((this.getWidth() != this.getHeight()) ? (this.getHeight() * scale / 2) : (this.getHeight() * scale));
            // A 100px-high square view gets a 7px border, and a non-square one gets 3.5px; the
            // stroke is centered on the path and the canvas is still clipped, so only its inner
            // half shows.
            canvas.drawPath(clipPath, paint);

        }
    }
}
