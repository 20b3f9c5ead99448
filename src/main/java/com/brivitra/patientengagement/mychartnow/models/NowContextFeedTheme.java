/*
 * Supplies the feed card theme for one Now context. The context name is resolved once, in the
 * constructor. Card colour and background drawable are read from that context, while accent,
 * divider, corner radius and text colours are fixed values.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;

/**
 * Colours of the home page's item feed card for a "Now" context, taken from the context's header
 * colours. An unknown context name gets the default (None) look.
 */
public class NowContextFeedTheme implements IMyChartNowComponentAPI.IMyChartNowItemFeedTheme {

    private final NowContextID contextId;

    public NowContextFeedTheme(String contextName) {
        NowContextID id = NowContextID.getValueFromString(contextName);
        // Blank or unrecognised names map to None rather than null, so the getters below never see
        // a null context. For None the card colour then becomes the default header colour.
        contextId = id != null ? id : NowContextID.None;
    }

    @Override
    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public Drawable getBackgroundDrawable(Context context) {
        return contextId.getItemFeedHeaderBackgroundImage(context);
    }

    @Override
    public int getCardColor(Context context) {
        return contextId.getHeaderBackgroundColor(context);
    }

    @Override
    public int getAccentColor(Context context) {
        // With no context to resolve the resource, the accent falls back to white.
        return context != null ? context.getColor(R.color.wp_now_accent) : Color.WHITE;
    }

    @Override
    public int getDividerColor() {
        return 0x33FFFFFF;
    }

    @Override
    public int getCornerRadius() {
        return 8;
    }

    @Override
    public int getTitleTextColor() {
        return Color.WHITE;
    }

    @Override
    public int getSubtitleTextColor() {
        return 0xDDFFFFFF;
    }
}
