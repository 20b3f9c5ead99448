package epic.mychart.android.library.customobjects;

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

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * An implementation of {@link Drawable} that can be used anywhere a picture of a patient is
 * used, either as a full picture or an icon representing a user.
 * <p/>
 * This drawable will display a user's picture if it is provided with a non-null Bitmap on
 * {@link #setBitmap(Bitmap)}. If no picture is provided, then it will display the character set
 * with {@link #setInitial(char)}. If no picture is provided, and the initial character is a space,
 * then only the background will be drawn.
 */

public class PatientImageDrawable extends Drawable
{
    /** Rectangle bounds of the expected circle drawn for background. */
    private final RectF circleBounds = new RectF();
    /** Image we are using for avatar. */
    private Bitmap bitmap;
    /** Avatar created from {@link #bitmap} and {@link #imageBounds}. */
    private Bitmap avatarBitmap;
    /** Character for initial drawn for avatar. */
    private char[] initialChars = { ' ' };
    /** Color filter for all paints. */
    private ColorFilter colorFilter = null;
    /** Color filter for the image and mask. */
    // Overrides {@link #colorFilter} when non-null.
    private ColorFilter overlayColorFilter = null;
    /** Expected width of border around avatar image. */
    private int borderWidth;
    /** Rectangle bounds of the avatar image. */
    private RectF imageBounds = new RectF();
    /** Height of the text for character initial. */
    private int textHeight;

    /**
     * The smallest border allowed when no border width is set, 2dp converted to pixels.
     */
    private final float minPadding;

    /**
     * Background part of image drawn. This color will also be used to draw the background
     * when there is no image specified.
     */
    private final Paint backgroundPaint = new Paint();

    /**
     * Paint for the circular mask that clips the image to a circular shape.
     */
    private final Paint maskPaint;

    /** Paint for drawing initial character. */
    private final Paint textPaint;

    /** Paint for drawing bitmap avatar image. */
    private final Paint imagePaint;

    /**
     * Create a new {@link PatientImageDrawable} with the specified backgroundColor
     * uses white for the initial character.
     * @param context Context used for accessing resources.
     * @param backgroundColor Color for drawing background behind patient image and initial.
     * @param maskColor Color to mask the patient image with circular clip.
     */
    public PatientImageDrawable(Context context, int backgroundColor, int maskColor)
    {
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setColor(maskColor);
        maskPaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // ARGB value: white at alpha 0xEE, which is slightly translucent.
        textPaint.setColor(0xEEFFFFFF);

        imagePaint = new Paint();
        imagePaint.setFilterBitmap(true);
        // SRC_ATOP limits drawing to pixels already present in the destination.
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        minPadding = ThemeUiUtil.dpToPx(context, 2f);
    }

    private void measureText()
    {
        Rect rect = new Rect();
        // Only the first character is measured; textHeight is the height of its glyph bounds.
        textPaint.getTextBounds(initialChars, 0, 1, rect);

        // Use the total height of the text, since that will actually be the height drawn.
        textHeight = rect.height();
    }

    /**
     * Create a PatientImageDrawable with specified initial character
     */
    public static PatientImageDrawable createWithCharacter(Context context, final Bitmap bitmap,
                                                           char initial)
    {
        int coloring = AndroidCompat.getColorCompat(context, R.color.wp_LightGrey);
        PatientImageDrawable drawable = new PatientImageDrawable(context, coloring, coloring);
        drawable.setBitmap(bitmap);
        drawable.setInitial(initial);
        return drawable;
    }

    /**
     * Create a PatientImageDrawable with an initial set to the first character
     * of the provided String.
     */
    @SuppressWarnings({"StringEquality", "unused"})
    public static PatientImageDrawable createWithString(Context context, final Bitmap bitmap,
                                                        String initialString)
    {
        char firstChar = ' ';
        if (!StringUtils.isBlank(initialString))
        {
            // A null or blank string leaves a space, so only the background is drawn.
            firstChar = initialString.charAt(0);
        }
        return createWithCharacter(context, bitmap, firstChar);
    }

    private void updateAvatarBitmap()
    {
        // Before the first bounds change both rectangles are empty, so the avatar is built later
        // from onBoundsChange rather than here.
        if (bitmap != null && circleBounds.width() > 0 && circleBounds.height() > 0 &&
                imageBounds.width() > 0 && imageBounds.height() > 0)
        {
            avatarBitmap = createCircularBitmap(bitmap, imageBounds, maskPaint);
        }
        else
        {
            avatarBitmap = null;
        }
    }

    private static Bitmap createCircularBitmap(Bitmap raw, RectF outputFrame, Paint maskPaint)
    {

        // Center crop/scale the bitmap.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(raw, (int)outputFrame.width(),
                                                        (int)outputFrame.height());
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap maskedBitmap = Bitmap.createBitmap((int)outputFrame.width(),
                                                  (int)outputFrame.height(),
                                                  Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(maskedBitmap);

        // Draw a circle mask.
        canvas.drawCircle(outputFrame.height() / 2, outputFrame.height() / 2,
                          outputFrame.height() / 2, maskPaint);

        // Keep only the image that is overlapping the mask.
        Paint paint = new Paint();
        // SRC_ATOP draws the thumbnail only where the mask circle already put pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        return maskedBitmap;
    }

    /**
     * Return the Bitmap associated with this object, if any. Returns null if there is no Bitmap
     * associated with the object.
     */
    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * Sets the effect for the colorFilter on all paints.
     */
    public void updateColorFilters() {
        // The overlay filter, when set, replaces colorFilter for the mask and image only.
        ColorFilter filterToApply = this.overlayColorFilter;
        if (filterToApply == null) {
            filterToApply = this.colorFilter;
        }

        maskPaint.setColorFilter(filterToApply);

        imagePaint.setColorFilter(filterToApply);

        // Background paint and text must ignore the overlay color: always color filter only.
        backgroundPaint.setColorFilter(this.colorFilter);
        textPaint.setColorFilter(this.colorFilter);
    }

    /*
     * Methods that override Drawable.
     */

    @Override
    public void draw(Canvas canvas)
    {
        float radius = circleBounds.height() / 2;
        float imageRadius = imageBounds.height() / 2;

        //draw the background
        canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), radius, backgroundPaint);

        //draw the bitmap, draw an initial, or do nothing
        if(avatarBitmap != null) {
            // Avatar: We already included the background and mask.
            // Draw it directly over top of the background.
            canvas.drawBitmap(avatarBitmap, imageBounds.left, imageBounds.top, imagePaint);
        }
        else if (initialChars[0] != ' ')
            {

                // No image: draw the background over the image area and the initial
                // character on top of it.

                canvas.drawCircle(imageBounds.centerX(), imageBounds.centerY(),
                                  imageRadius, backgroundPaint);

                // Text is drawn from its baseline, so adding half the glyph height places the
                // initial roughly at the vertical centre.
                canvas.drawText(initialChars, 0 , 1, circleBounds.centerX(),
                                circleBounds.centerY() + textHeight / 2f, textPaint);
            }
    }

    /**
     * @param bitmap Nullable source for the picture.
     */
    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        updateAvatarBitmap();
    }

    public void setBorderWidth(Context context, int dp)
    {
        // Applied only at the next onBoundsChange; a value of 0 keeps the proportional default
        // border.
        borderWidth = (int)ThemeUiUtil.dpToPx(context, dp);
    }

    /**
     * Call this method to specify a {@link ColorFilter} that will be used to draw the image
     * and mask in place of the filter set with {@link #setColorFilter}.
     *
     * @param overlayColorFilter The color filter to apply when drawing this, or null to
     * remove any existing filter.
     */
    @SuppressWarnings("unused")
    public void setOverlayColorFilter(ColorFilter overlayColorFilter){
        this.overlayColorFilter = overlayColorFilter;
        updateColorFilters();
    }

    /**
     * Sets the character used in the absence of a Bitmap. This method can be used
     * even when a Bitmap is specified; the Bitmap will take precedence as the View
     * displayed.
     */
    public void setInitial(char initial)
    {
        // Remeasured at once so textHeight matches the new glyph before the next draw.
        initialChars[0] = initial;
        measureText();
    }

    /*
     * Methods that override Drawable.
     */

    @Override
    public void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        // If we are changing to non-square bounds, force them to be square.
        if (bounds.width() != bounds.height())
        {
            // Square must use smaller dimension length to avoid clipping.
            float centerX = (bounds.right + bounds.left) / 2f;
            float centerY = (bounds.bottom + bounds.top) / 2f;
            float length = Math.min(bounds.width(), bounds.height());
            // Centres a square on the smaller side: bounds 0,0,100,60 give centre 50,30, length 60
            // and a circle box of 20,0,80,60.
            circleBounds.set(Math.max(bounds.left, centerX - length / 2f),
                             Math.max(bounds.top, centerY - length / 2f),
                             Math.min(bounds.right, centerX + length / 2f),
                             Math.min(bounds.bottom, centerY + length / 2f));
        }
        else { // Square already. Use rect directly.
            circleBounds.set(bounds);
        }

        // Default border is 5% of the radius but at least minPadding: a radius of 100 gives 5 px,
        // and a radius of 20 gives minPadding because 1 px is smaller.
        float circleRadius = circleBounds.height() / 2;

        // We use a constant border width if specified, but a default proportional border.
        float effectiveBorderWidth = borderWidth > 0 ? borderWidth : Math.max(circleRadius * 0.05f, minPadding);

        // Image is clipped circle area inset by border amount.
        float imageRadius = circleRadius - effectiveBorderWidth;
        // The image square is the circle inset by the border: radius 50 with a border of 5 gives
        // an image radius of 45.
        float imageTop = circleBounds.centerY() - imageRadius;
        float imageBottom = circleBounds.centerY() + imageRadius;
        float imageLeft = circleBounds.centerX() - imageRadius;
        float imageRight = circleBounds.centerX() + imageRadius;
        imageBounds.set(imageLeft, imageTop, imageRight, imageBottom);

        // The initial's text size matches the circle radius.
        textPaint.setTextSize(circleRadius);
        // Text size must be set before measuring, or textHeight would reflect the previous size.
        measureText();
        // The avatar has to be rebuilt because its pixel size comes from the new imageBounds.
        updateAvatarBitmap();
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Alpha goes to all four paints so every layer fades together.
        backgroundPaint.setAlpha(alpha);
        maskPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        imagePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        this.colorFilter = cf;
        updateColorFilters();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }

    public Bitmap getImage()
    {
        return getBitmap();
    }

    public void setImageColorFilter(ColorFilter colorFilter)
    {
        setOverlayColorFilter(colorFilter);
    }
}
