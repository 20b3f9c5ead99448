package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import java.io.Closeable;

/**
 * Helpers for attachment media: Base64 data and thumbnails of images and videos.
 */
public final class MediaUtil {

    /**
     * Thumbnail edge in pixels, and also the size the sample size is chosen against.
     */
    private static final int THUMBNAIL_SIZE = 96;

    private MediaUtil() {
    }

    public static byte[] decodeBytes(String base64) {
        return SessionUtil.decodeBytes(base64);
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        SessionUtil.closeQuietly(closeable);
    }

    /** A small square thumbnail of the image file, or null if it cannot be read. */
    @Nullable
    public static Bitmap getImageThumbnail(Context context, String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions and allocates no pixels; a missing or non-image file leaves
        // them at 0 or less.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the shorter side at least THUMBNAIL_SIZE so the crop never scales up. For a
        // 4000x3000 image, 3000/96 = 31, which the decoder rounds down to 16, so it decodes at
        // about 250x188.
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / THUMBNAIL_SIZE);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // extractThumbnail center-crops the decoded bitmap to a square of that size.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /** A thumbnail of the video file's first frame, or null. */
    @SuppressWarnings("deprecation")
    @Nullable
    public static Bitmap getVideoThumbnail(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
