package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;

/**
 * A feature that can be shown and launched from the home page menu, its search, the quick links
 * and the feed's action buttons.
 */
public interface MenuFeature {

    /**
     * @return The feature's id (sent as the menu id in the menu audit), or null when it has none
     */
    String getId();

    /**
     * @return The text shown for the feature
     */
    CharSequence getDisplayText();

    /**
     * @return Other words that find this feature in the menu search
     */
    String[] getSynonyms();

    /**
     * @param context The context to load the icon with
     * @return The feature's icon
     */
    IImageDataSource getIcon(Context context);

    /**
     * @return The URI that opens the feature
     */
    String getLaunchUri();
}
