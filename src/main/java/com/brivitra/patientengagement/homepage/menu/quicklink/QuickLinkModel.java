/*
 * Carries one quick link button's menu feature and its two colors, set once by the constructor and
 * read back through getters.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Class that holds all of the data for an individual quick links button.
 */

public class QuickLinkModel {

    private MenuFeature feature;

    private int primaryColor;

    private int secondaryColor;

    /**
     * No setter changes these fields, so a model keeps the values it was built with.
     */
    public QuickLinkModel(MenuFeature feature, int primaryColor, int secondaryColor) {
        this.feature = feature;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public MenuFeature getFeature() {
        return feature;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

}
