/*
 * Wraps a Bitmap chosen in Personalize, keeping it for display while storing JPEG bytes and a file
 * type for Gson serialization.
 */
package epic.mychart.android.library.personalize;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.utilities.SessionUtil;

import java.io.ByteArrayOutputStream;

/**
 * PhotoPayload - models photo used to save what a user chooses in Personalize
 */

class PhotoPayload {
    @SerializedName("Data") private int[] data;
    @SerializedName("FileType") private String fileType;
    /**
     * Transient, so only the data and fileType fields are serialized.
     */
    private transient Bitmap bitmap;

    /**
     * Create a PhotoPayload from bitmap.
     */
    PhotoPayload(Bitmap bitmap) {
        this.bitmap = bitmap;

        fileType = "JPG";
        // A null bitmap leaves data null.
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            SessionUtil.closeQuietly(byteArrayOutputStream);

            data = new int[imageBytes.length];
            for (int i=0; i<imageBytes.length; i++) {
                // Masking with 0xFF turns each signed byte into 0–255; for example, byte -1
                // becomes 255.
                data[i] = imageBytes[i] & 0xFF;
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
