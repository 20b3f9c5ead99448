/*
 * Holds a provider photo parsed from JSON and turns it into a drawable, taking the image from
 * either a Base64 string or a raw byte array.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

class ProviderBlobPhotoResponse {
    @SerializedName("ProviderPhotoBase64")
    private String photoBase64;
    @SerializedName("ProviderPhoto")
    private byte[] photoBytes;

    BitmapDrawable toBitmapDrawable(Context context) {
        byte[] photoByteArray;
        // A non-blank Base64 string takes precedence over the byte array; with neither, or with
        // bytes that do not decode to a bitmap, the result is null.
        if (!StringUtils.isBlank(photoBase64)) {
            photoByteArray = Base64.decode(photoBase64, Base64.DEFAULT);
        } else if (photoBytes != null) {
            photoByteArray = photoBytes;
        } else
            return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
        if (bitmap != null)
            return new BitmapDrawable(context.getResources(), bitmap);
        else return null;
    }
}
