package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Scales the bitmap, keeping its aspect ratio, so that it covers the goal width and height.
     * Returns the bitmap unchanged if it is null or a goal dimension is 0.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int goalWidth, int goalHeight) {
        if (bitmap == null || goalWidth == 0 || goalHeight == 0) {
            return bitmap;
        }

        float widthRatio = (float) bitmap.getWidth() / (float) goalWidth;
        float heightRatio = (float) bitmap.getHeight() / (float) goalHeight;
        // The smaller ratio makes the result cover both goals, possibly exceeding one of them. For
        // example, 400x200 with a goal of 100x100 gives a ratio of 2 and a result of 200x100.
        float maxRatio = Math.min (widthRatio, heightRatio);

        int width = (int) (bitmap.getWidth() / maxRatio);
        int height = (int) (bitmap.getHeight() / maxRatio);

        return scaleBitmap(bitmap, width, height);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, using a goal width of 1 and the given goal height.
     */
    public  static Bitmap fitSquare(Bitmap bitmap, int squareDimension) {
        // A width goal of 1 always yields the smaller ratio, so the result's height is
        // squareDimension and its width follows the aspect ratio.
        return scaleToFit(bitmap, 1, squareDimension);
    }

    /**
     * Creates a scaled copy of the bitmap with the given width and height.
     * Returns null if {@code bitmap} is null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, final int width, final int height) {
        if (bitmap == null) {
            return bitmap;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
