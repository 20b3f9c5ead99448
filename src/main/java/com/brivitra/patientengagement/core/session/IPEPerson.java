package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Base for users and patients; ContextProvider compares getIdentifier() against the ids stored in
 * contexts.
 */
public interface IPEPerson {
    String getIdentifier();
    void updateNickname(String nickname);
    String getNickname();
    void updatePhoto(Bitmap bitmap);
    int getColor(Context context);
    int getTextColor(Context context);
    void updateColorIndex(int colorIndex);
    /**
     * loadIfNeeded chooses whether the value may be loaded when it isn't already at hand.
     */
    String getNickname(Context context, boolean loadIfNeeded);
    Bitmap getPhoto(Context context, boolean loadIfNeeded);

    Bitmap getPhoto(Context context);
    String getFullname();

    /**
     * Gets a URL for a given UrlType.
     *
     * @param urlType One of the values in the UrlType enum
     * @return The URL
     */
    String getWebServiceUrl(UrlType urlType);
}
